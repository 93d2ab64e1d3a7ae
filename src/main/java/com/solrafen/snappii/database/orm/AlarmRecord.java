/*
 * A reminder and its schedule, stored as one row of the Alarms table. Its fields give the firing
 * rule, the snooze length, the sound and vibration, and whether the reminder is active.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A reminder set by the user. ONE_SHOT rings once at the start time, ALARM every day at that
 * time, REPEATBLE every repeat period of repeat units from the start time. Serializable because it
 * travels in the alarm intent.
 */
@DatabaseTable(tableName = "Alarms")
public class AlarmRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        ONE_SHOT,
        ALARM,
        REPEATBLE
    }

    public enum RepeatUnit {
        /**
         * Each unit holds its length in seconds, for example WEEKLY is 604800.
         */
        MINUTE(60),
        HOURLY(60 * 60),
        DAILY(24 * 60 * 60),
        WEEKLY(7 * 24 * 60 * 60);

        private final int seconds;

        RepeatUnit(int seconds) {
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    /**
     * Null until addAlarm stores the record and the database assigns the id.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(columnName = "appName")
    private String appName;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "description")
    private String description;

    @DatabaseField(columnName = "type")
    private Type type = Type.ONE_SHOT;

    @DatabaseField(columnName = "startTime")
    private Date startTime;

    /**
     * Together with the DAILY default unit, this gives a period of one day.
     */
    @DatabaseField(columnName = "repeatPeriod")
    private int repeatPeriod = 1;

    @DatabaseField(columnName = "repeatUnit")
    private RepeatUnit repeatUnit = RepeatUnit.DAILY;

    /**
     * Five minutes by default.
     */
    @DatabaseField(columnName = "snoozeDurationInSec")
    private int snoozeDuraionInSec = 5 * 60;

    @DatabaseField(columnName = "ringtoneUri")
    private String ringtoneUri;

    @DatabaseField(columnName = "vibrate")
    private boolean vibrate;

    /**
     * New reminders start active, so getActiveAlarms returns them.
     */
    @DatabaseField(columnName = "active")
    private boolean active = true;

    public AlarmRecord() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(int repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public RepeatUnit getRepeatUnit() {
        return repeatUnit;
    }

    public void setRepeatUnit(RepeatUnit repeatUnit) {
        this.repeatUnit = repeatUnit;
    }

    /**
     * The repeat period in seconds, e.g. 3 HOURLY gives 10800.
     */
    public int getRepeatPeriodInSec() {
        // A null unit gives 0 whatever the period, for example 2 WEEKLY gives 1209600 but 2 with
        // no unit gives 0.
        return repeatPeriod * (repeatUnit != null ? repeatUnit.getSeconds() : 0);
    }

    public int getSnoozeDuraionInSec() {
        return snoozeDuraionInSec;
    }

    public void setSnoozeDuraionInSec(int snoozeDuraionInSec) {
        this.snoozeDuraionInSec = snoozeDuraionInSec;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
