package com.solrafen.snappii.config.controls;

import java.io.Serializable;

/**
 * Place and size of a control in pixels, already scaled to the screen. A width or height of -1
 * stretches the control to its parent's size.
 */
public class SnappiiFrame implements Serializable {

    /**
     * Doubles keep the fraction of scaled sizes; for example, 3 at scale 1.5 stays 4.5.
     */
    private double left;
    private double top;
    private double width;
    private double height;

    /**
     * Every value starts at 0, and a zero width or height is not the -1 stretch value.
     */
    public SnappiiFrame() {
    }

    /**
     * Left and top stay 0, so the frame sits at its parent's top-left corner.
     */
    public SnappiiFrame(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public SnappiiFrame(double left, double top, double width, double height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
