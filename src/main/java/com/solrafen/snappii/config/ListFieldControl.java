package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.SnappiiFrame;

/**
 * One element of a custom list cell or detail page: a "Label" showing a field tag, an "Image"
 * loaded from a field tag, or a button image. The font size is kept as the scaled number in text.
 */
public class ListFieldControl {

    /**
     * The element kind, such as "Label" or "Image".
     */
    private String controlType;
    /**
     * Position and size of the element within the cell or page.
     */
    private SnappiiFrame frame;
    private String fontSize;
    /**
     * For a Label, the shown text with its "<field>" tags.
     */
    private String text;
    /**
     * 0 until set.
     */
    private int color;
    /**
     * Where the image of an "Image" element or a button comes from.
     */
    private String url;

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
