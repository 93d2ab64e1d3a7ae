package com.solrafen.snappii.network.transferobjects;

/**
 * One response to a community question; the date arrives as a GMT string and is replaced by its
 * local form before display.
 */
public class CommunityResponse {

    private String text;
    private String date;

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    /**
     * The only writable field; the text always stays as the server sent it.
     */
    public void setDate(String date) {
        this.date = date;
    }
}
