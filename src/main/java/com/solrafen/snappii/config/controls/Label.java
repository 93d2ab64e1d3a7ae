/*
 * Holds how a label is drawn: fixed text or a bound text field, colour, font sizes, line count,
 * sizing and alignment settings, a data source id and a button flag. Each field has a plain getter
 * and setter with no logic between them. Strings and the text field start empty rather than null,
 * the numbers start at zero, the data source id starts at -1 and the flag is false.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Text on a form, either fixed or taken from a data source field, with its font, colour and
 * alignment. Font sizes are already scaled to the screen.
 */
public class Label extends SnappiiButton {

    private String text = "";
    private FieldId textFieldId = FieldId.EMPTY;
    private int color;
    private double fontSize;
    private double minFontSize;
    private int numberOfLines;
    /**
     * Kept as an int rather than a boolean, so callers compare the stored number themselves; it is
     * 0 until set.
     */
    private int adjustsFontSizeToWidth;
    /**
     * These three are strings stored as given, with no check of their content here; an unset one
     * reads as the empty string.
     */
    private String autoHeight = "";
    private String textAlignment = "";
    private String verticalAlign = "";
    /**
     * Starts at -1 rather than 0, so an id that was never set is not mistaken for id 0.
     */
    private int dataSourceId = -1;
    private boolean forButton;

    public Label(SnappiiButton button) {
        super(button);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public FieldId getTextFieldId() {
        return textFieldId;
    }

    public void setTextFieldId(FieldId textFieldId) {
        this.textFieldId = textFieldId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public double getMinFontSize() {
        return minFontSize;
    }

    public void setMinFontSize(double minFontSize) {
        this.minFontSize = minFontSize;
    }

    public int getNumberOfLines() {
        return numberOfLines;
    }

    public void setNumberOfLines(int numberOfLines) {
        this.numberOfLines = numberOfLines;
    }

    public int getAdjustsFontSizeToWidth() {
        return adjustsFontSizeToWidth;
    }

    public void setAdjustsFontSizeToWidth(int adjustsFontSizeToWidth) {
        this.adjustsFontSizeToWidth = adjustsFontSizeToWidth;
    }

    public String getAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(String autoHeight) {
        this.autoHeight = autoHeight;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isForButton() {
        return forButton;
    }

    public void setForButton(boolean forButton) {
        this.forButton = forButton;
    }
}
