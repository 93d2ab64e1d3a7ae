/*
 * Shows a date, time or date-and-time value as text and lets the user set it through the
 * platform's picker dialogs. A tap clones the current calendar, or takes the current moment, and
 * then opens the date picker, the time picker, or the date picker followed by the time picker, as
 * chosen by getFormat. onPicked builds a fresh SCalendarValue and passes it to setValue. setValue
 * stores a clone, fills in a missing format, shows the value's text, refreshes the required marker
 * and notifies the SViewListener when that listener wants updates. Only createView sets the
 * control field; without it, getFormat falls back to DATETIME unless the value carries a format.
 */
package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCalendarValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Date, time or date and time input: shows the chosen moment in the app's pattern (or the
 * placeholder while empty) and opens the platform's date picker, time picker, or both in turn,
 * when tapped. It is marked like an empty required field while required and empty.
 */
public class SDateTimeInputView extends TextView
        implements View.OnClickListener, SView<SCalendarValue>, SCanBeChanged, SCanBeCleared {

    private DatetimeInput control;
    private SCalendarValue value;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Starts as the DUMMY listener so setValue can call wantReceive without a null check, and
     * setSViewListener keeps the field non-null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    /**
     * Taken from the control in createView and read by onCreateDrawableState to decide on the
     * required marker.
     */
    private boolean required;

    public SDateTimeInputView(Context context) {
        super(context);
        setOnClickListener(this);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        ViewUtils.setBackgroundDrawable(this, getResources().getDrawable(R.drawable.input_background));
    }

    public static SDateTimeInputView createView(Context context, DatetimeInput control) {
        SDateTimeInputView view = new SDateTimeInputView(context);
        view.control = control;
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.required = control.isRequired();
        Config config = SnappiiApplication.getConfig();
        // Scales the configured text size by the horizontal scale factor and applies it in raw
        // pixels; for example, 20 times 1.5 gives 30 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        view.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        view.setHint(control.getPlaceHolder());
        return view;
    }

    /**
     * Picks the format in this order: the value's own format, then the control's format, then
     * DATETIME. For example, a value with no format on a control whose format is DATE gives DATE.
     */
    private DataType getFormat() {
        if (value != null && value.getFormat() != null) {
            return value.getFormat();
        }
        return control != null && control.getFormat() != null ? control.getFormat() : DataType.DATETIME;
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while the view is disabled, so no picker opens.
        if (!isEnabled()) {
            return;
        }
        Utils.hideKeyboard(getContext(), v);
        // Works on a clone, so a cancelled dialog or a half-finished date-then-time pick leaves
        // the stored value's calendar untouched. An empty value, or one without a calendar, starts
        // from the current moment.
        final Calendar calendar = value != null && !value.isEmpty() && value.getCalendar() != null
                ? (Calendar) value.getCalendar().clone() : Calendar.getInstance();
        // TIME opens only the time picker; DATE, DATETIME and any other format start with the date
        // picker.
        if (getFormat() == DataType.TIME) {
            pickTime(calendar);
        } else {
            pickDate(calendar);
        }
    }

    private void pickDate(final Calendar calendar) {
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                // DatePicker reports zero-based months, the same as Calendar, so the month goes in
                // unchanged.
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // For DATETIME the same calendar is handed on to the time picker, so the chosen
                // date is kept and the time is set on top of it.
                if (getFormat() == DataType.DATETIME) {
                    pickTime(calendar);
                } else {
                    onPicked(calendar);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final Calendar calendar) {
        // The dialog opens at the calendar's hour and minute and follows the device's 12- or
        // 24-hour setting.
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed because the picker only sets hours and minutes; milliseconds
                // are left as they were in the calendar.
                calendar.set(Calendar.SECOND, 0);
                onPicked(calendar);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getContext())).show();
    }

    private void onPicked(Calendar calendar) {
        // Builds a new value rather than editing the stored one, and marks it as neither empty nor
        // default. The enabled flag is carried over from the previous value when there is one.
        SCalendarValue newValue = new SCalendarValue(getControlId());
        newValue.setFormat(getFormat());
        newValue.setCalendar(calendar);
        newValue.setEmpty(false);
        newValue.setDefault(false);
        if (value != null) {
            newValue.setEnabled(value.isEnabled());
        }
        // setValue clones the value, shows its text and notifies the view listener. The user input
        // listener is told only after that, and only for picks, never for direct setValue calls.
        setValue(newValue);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public SCalendarValue getValue() {
        // Returns a clone, so changes a caller makes do not reach the stored value; returns null
        // until a value is set.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SCalendarValue value) {
        // Stores a clone tagged with this view's control id, so later changes to the caller's
        // object do not show here.
        this.value = value != null ? value.clone(getControlId()) : null;
        if (this.value != null && this.value.getFormat() == null) {
            this.value.setFormat(getFormat());
        }
        // The text is cleared when there is no value, when the value is flagged empty, or when its
        // text is blank; otherwise the value's own text is shown as it is.
        boolean empty = this.value == null || this.value.isEmpty() || StringUtils.isBlank(this.value.getTextValue());
        setText(empty ? "" : this.value.getTextValue());
        // Reruns onCreateDrawableState, so the required marker appears or disappears with the new
        // emptiness.
        refreshDrawableState();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void clear() {
        // Clearing keeps the current format and stores an explicitly empty value rather than null,
        // so getValue still returns a value with this control id.
        SCalendarValue empty = new SCalendarValue(getControlId());
        empty.setFormat(getFormat());
        empty.setTextValue("");
        empty.setEmpty(true);
        setValue(empty);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so REQUIRED_STATE_SET can be merged into the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // Only the empty flag counts here, whereas setValue also blanks the text when it is blank;
        // a value flagged non-empty but with blank text shows nothing and is not marked.
        boolean empty = value == null || value.isEmpty();
        if (required && empty && isEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled view is faded to 0.27 opacity, and the stored value's enabled flag follows.
        // The state is refreshed because the required marker only shows while the view is enabled.
        setAlpha(enabled ? 1f : 0.27f);
        if (value != null) {
            value.setEnabled(enabled);
        }
        refreshDrawableState();
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
