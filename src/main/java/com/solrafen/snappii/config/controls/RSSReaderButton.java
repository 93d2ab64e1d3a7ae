package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Full-screen reader of an RSS feed from a fixed URL or a data source field; items open in the web
 * item control.
 */
public class RSSReaderButton extends SnappiiButton {

    private String url = "";
    /**
     * Starts as FieldId.EMPTY rather than null, and the strings start empty.
     */
    private FieldId urlFieldId = FieldId.EMPTY;
    private String tabType = "";
    private String tabId = "";

    /**
     * Built from a control id alone; every other setting starts empty until a setter fills it.
     */
    public RSSReaderButton(String controlId) {
        setControlId(controlId);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public String getTabType() {
        return tabType;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }
}
