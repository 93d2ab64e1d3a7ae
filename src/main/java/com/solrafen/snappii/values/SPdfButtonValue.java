package com.solrafen.snappii.values;

/**
 * Value of a PDF button: its title and image like any button, the URL of the PDF it opens, and
 * the images shown before and after the PDF is stored on the device.
 */
public class SPdfButtonValue extends SImageValue {

    private static final long serialVersionUID = -6014557407452330880L;

    /**
     * All three start as "" rather than null.
     */
    private String pdfUrl = "";
    private String loadedImageUrl = "";
    private String notLoadedImageUrl = "";

    public SPdfButtonValue() {
    }

    public SPdfButtonValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SPdfButtonValue other) {
        // The base copy also brings the path, which holds the button's image.
        super.copyTo(other);
        other.pdfUrl = this.pdfUrl;
        other.loadedImageUrl = this.loadedImageUrl;
        other.notLoadedImageUrl = this.notLoadedImageUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getLoadedImageUrl() {
        return loadedImageUrl;
    }

    public void setLoadedImageUrl(String loadedImageUrl) {
        this.loadedImageUrl = loadedImageUrl;
    }

    public String getNotLoadedImageUrl() {
        return notLoadedImageUrl;
    }

    public void setNotLoadedImageUrl(String notLoadedImageUrl) {
        this.notLoadedImageUrl = notLoadedImageUrl;
    }

    /**
     * A copy of the button, its URLs included, that belongs to another control.
     */
    @Override
    public SPdfButtonValue clone(String newControlId) {
        SPdfButtonValue cloned = new SPdfButtonValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
