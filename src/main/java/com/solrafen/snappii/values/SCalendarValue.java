package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date, time or date and time (by its format: DATE, TIME or DATETIME). The text is the moment in
 * the app's local pattern for that format; setting either the text or the calendar updates the
 * other.
 */
public class SCalendarValue extends SValue {

    private static final long serialVersionUID = -8950427707291781227L;

    /**
     * Starts at the moment the value is created, in the default time zone.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * DATETIME unless set. setFormat does not rewrite the text; only a later setCalendar writes it
     * in the new pattern.
     */
    private DataType format = DataType.DATETIME;

    public SCalendarValue() {
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SCalendarValue other) {
        super.copyTo(other);
        // Calendar is mutable, so the copy gets its own calendar and changing one moment leaves
        // the other as it is.
        other.calendar = (Calendar) this.calendar.clone();
        other.format = this.format;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Sets the moment and writes it into the text in the pattern of the format.
     */
    public void setCalendar(Calendar calendar) {
        // The calendar is kept as given, so changes made to it later are not written into the
        // text.
        this.calendar = calendar;
        // This calls super, so the text just made is not parsed back into a new calendar.
        super.setTextValue(DateTimeUtils.formatDateToLocalString(calendar.getTime(), format));
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    /**
     * Text in the pattern of the format also sets the calendar; other text leaves it unchanged.
     */
    @Override
    public void setTextValue(String textValue) {
        super.setTextValue(textValue);
        if (textValue != null && !textValue.trim().isEmpty()) {
            // Parsed by the field type of the format. A null result leaves the previous calendar
            // in place.
            Date date = Utils.parseFormulaResult(textValue, getFieldType());
            if (date != null) {
                // A new calendar rather than changing the time of the current one, so a calendar
                // passed earlier to setCalendar is left unchanged.
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(date);
                calendar = parsed;
            }
        }
    }

    /**
     * The data field type matching the format: "date", "time" or "datetime".
     */
    private String getFieldType() {
        if (format == DataType.DATE) {
            return "date";
        } else if (format == DataType.TIME) {
            return "time";
        }
        return "datetime";
    }

    @Override
    public SCalendarValue clone(String newControlId) {
        SCalendarValue cloned = new SCalendarValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
