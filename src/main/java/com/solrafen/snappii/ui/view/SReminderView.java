/*
 * Builds a small reminder form in a vertical layout: name and note fields, buttons that show the
 * date and the time, a repeat choice, a vibrate box and a Save button. The date and time buttons
 * open picker dialogs that write into one shared Calendar field and then refresh both button
 * labels through showTime. Save turns the selections into an AlarmRecord, stores it through
 * AlarmHelper and schedules it with SnappiiAlarmManager. The view takes part in the SView contract
 * only through its frame, visibility and control id; it holds no value and ignores the view
 * listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.media.RingtoneManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * The reminder screen of a ReminderButton: a name, a note, a date and time, how often it repeats
 * (once, every day as an alarm, every week) and whether it vibrates. Save stores the reminder
 * (AlarmHelper) and schedules it (SnappiiAlarmManager); when it goes off, AlarmActivity shows it.
 */
public class SReminderView extends LinearLayout implements SView<SValue> {

    private static final String TAG = SReminderView.class.getSimpleName();

    /**
     * The one moment that both pickers edit and that save stores as the start time.
     */
    private final Calendar time = Calendar.getInstance();
    private final EditText name;
    private final EditText note;
    private final Button date;
    private final Button clock;
    private final Spinner repeat;
    private final CheckBox vibrate;
    private String controlId;
    private SnappiiFrame frame;

    public SReminderView(Context context, ReminderButton control) {
        super(context);
        setOrientation(VERTICAL);
        controlId = control.getControlId();
        frame = control.getFrame();
        // Starts one hour from now with seconds and milliseconds zeroed; for example, created at
        // 14:37:52 it starts at 15:37:00.
        time.add(Calendar.HOUR_OF_DAY, 1);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        name = addEditText(Utils.getLocalString("reminderNamePlaceholder", "Reminder"));
        // The name field starts with the control's title; if the user blanks it, save falls back
        // to the hint.
        name.setText(control.getTitle());
        note = addEditText(Utils.getLocalString("reminderTextPlaceholder", "Note"));
        date = addButton(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                        // Only year, month and day change; the hour and minute already chosen are
                        // kept.
                        time.set(year, month, day);
                        showTime();
                    }
                }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        clock = addButton(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // This time picker always uses 24-hour mode, whatever the device setting.
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
                        time.set(Calendar.HOUR_OF_DAY, hour);
                        time.set(Calendar.MINUTE, minute);
                        showTime();
                    }
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
            }
        });
        // The items are positional, with 0 for once, 1 for every day and 2 for every week. save
        // reads the selected index, so reordering them changes what is stored.
        repeat = new Spinner(context, Spinner.MODE_DIALOG);
        repeat.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[]{
                Utils.getLocalString("reminderOnce", "Once"),
                Utils.getLocalString("reminderDaily", "Every day"),
                Utils.getLocalString("reminderWeekly", "Every week")}));
        addView(repeat);
        vibrate = new CheckBox(context);
        vibrate.setText(Utils.getLocalString("reminderVibrate", "Vibrate"));
        addView(vibrate);
        // The Save button is not kept in a field; addButton returns it so its label can be set.
        addButton(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                save();
            }
        }).setText(Utils.getLocalString("saveButton", "Save"));
        // Fills both button labels, which stay empty until this call.
        showTime();
    }

    public static SView createView(Context context, ReminderButton control) {
        return new SReminderView(context, control);
    }

    /**
     * Stores and schedules the reminder. A reminder that rings once must be in the future, or it
     * would never ring.
     */
    private void save() {
        AlarmRecord record = new AlarmRecord();
        // Index 1 maps to ALARM, index 2 to REPEATBLE with a weekly unit, and any other index,
        // including 0, to ONE_SHOT.
        switch (repeat.getSelectedItemPosition()) {
            case 1:
                record.setType(AlarmRecord.Type.ALARM);
                break;
            case 2:
                record.setType(AlarmRecord.Type.REPEATBLE);
                record.setRepeatUnit(AlarmRecord.RepeatUnit.WEEKLY);
                break;
            default:
                record.setType(AlarmRecord.Type.ONE_SHOT);
                // Only the one-shot choice is checked against the clock, and the check needs a
                // strictly later time, so a time equal to now is rejected too. Daily and weekly
                // reminders pass with any time.
                if (!time.after(Calendar.getInstance())) {
                    Toast.makeText(getContext(), Utils.getLocalString("reminderInPastMessage",
                            "Choose a time in the future."), Toast.LENGTH_LONG).show();
                    return;
                }
        }
        record.setAppName(SnappiiApplication.getConfig().getAppName());
        // A blank or whitespace-only name becomes the hint text, the local string for "Reminder".
        record.setName(StringUtils.defaultIfBlank(name.getText().toString(), name.getHint().toString()));
        record.setDescription(note.getText().toString());
        record.setStartTime(time.getTime());
        // Always uses the device's default alarm ringtone, since the form offers no choice of
        // sound.
        record.setRingtoneUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        record.setVibrate(vibrate.isChecked());

        // The helper is closed in the finally block on both success and failure.
        AlarmHelper alarmHelper = new AlarmHelper(getContext());
        try {
            // The record is stored before it is scheduled. If storing throws SQLException,
            // activateAlarm is not reached and a generic error toast is shown instead.
            alarmHelper.addAlarm(record);
            SnappiiAlarmManager.activateAlarm(getContext(), record);
            Toast.makeText(getContext(), Utils.getLocalString("reminderSavedMessage", "The reminder is set."),
                    Toast.LENGTH_LONG).show();
        } catch (SQLException e) {
            Log.e(TAG, "Cannot save the reminder", e);
            Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
        } finally {
            alarmHelper.close();
        }
    }

    private void showTime() {
        // Each label shows its own part of the same moment in the local format.
        date.setText(DateTimeUtils.formatDateToLocalString(time.getTime(), DataType.DATE));
        clock.setText(DateTimeUtils.formatDateToLocalString(time.getTime(), DataType.TIME));
    }

    private EditText addEditText(String hint) {
        EditText text = new EditText(getContext());
        text.setHint(hint);
        addView(text);
        return text;
    }

    /**
     * Appends the button to this layout and returns it so the caller can keep it or label it.
     */
    private Button addButton(OnClickListener listener) {
        Button button = new Button(getContext());
        button.setOnClickListener(listener);
        addView(button);
        return button;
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

    /**
     * The reminder is stored on save; the screen holds no form value.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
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
    }
}
