package com.solrafen.snappii.values;

/**
 * What a web view shows: a URL, an HTML text, or an HTML bundle (a zip file with the path of its
 * index page inside), and how it shows it.
 */
public class SWebViewValue extends SValue {

    private static final long serialVersionUID = -8195424437616596440L;

    /**
     * All text fields start empty rather than null, and both flags start false.
     */
    private String url = "";
    private String html = "";
    private String zipFileUrl = "";
    private String indexPath = "";
    private String codeSource = "";
    private boolean newWebTab = false;
    private boolean pdfViewer = false;

    public SWebViewValue() {
    }

    public SWebViewValue(String controlId) {
        super(controlId);
    }

    /**
     * A field left out of this list is lost by clone().
     */
    protected final void copyTo(SWebViewValue other) {
        super.copyTo(other);
        other.url = this.url;
        other.html = this.html;
        other.zipFileUrl = this.zipFileUrl;
        other.indexPath = this.indexPath;
        other.codeSource = this.codeSource;
        other.newWebTab = this.newWebTab;
        other.pdfViewer = this.pdfViewer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    /**
     * Where the content comes from; "Zip file" for an HTML bundle.
     */
    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    /**
     * True when links open outside the app rather than in the same view.
     */
    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    /**
     * True when the URL is a PDF document to show.
     */
    public boolean isPDFViewer() {
        return pdfViewer;
    }

    public void setPDFViewer(boolean pdfViewer) {
        this.pdfViewer = pdfViewer;
    }

    @Override
    public SWebViewValue clone(String newControlId) {
        SWebViewValue cloned = new SWebViewValue();
        copyTo(cloned);
        // Set after copyTo(), which would otherwise leave the original's control id on the copy.
        cloned.setControlId(newControlId);
        return cloned;
    }
}
