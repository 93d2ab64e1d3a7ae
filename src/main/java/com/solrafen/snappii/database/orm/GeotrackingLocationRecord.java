/*
 * A stored location fix tied to a control and a session, with position, accuracy and time, for the
 * locations table.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A device position collected during a geotracking session, kept until it is sent.
 */
@DatabaseTable(tableName = "locations")
public class GeotrackingLocationRecord {

    /**
     * Assigned by the database when the row is created.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    /**
     * Has a setter only; nothing here reads it back.
     */
    @DatabaseField(columnName = "controlId")
    private String controlId;

    /**
     * Fixes sharing this value belong to the same tracking session.
     */
    @DatabaseField(columnName = "sessionId")
    private String sessionId;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "accuracy")
    private float accuracy;

    /**
     * Milliseconds since the epoch, as the location fix gives it.
     */
    @DatabaseField(columnName = "utcTime")
    private long utcTime;

    public GeotrackingLocationRecord() {
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }
}
