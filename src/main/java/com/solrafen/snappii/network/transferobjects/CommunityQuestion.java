package com.solrafen.snappii.network.transferobjects;

/**
 * One community question as the server sends it; the date arrives as a GMT string and is replaced
 * by its local form before display.
 */
public class CommunityQuestion {

    private int id;
    private String text;
    private String date;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    /**
     * The only writable field: the GMT date from the server is replaced with its local form here.
     */
    public void setDate(String date) {
        this.date = date;
    }
}
