package com.solrafen.snappii.config.controls;

/**
 * Full-screen custom list; its item control describes the cells and the detail page.
 */
public class ListButton extends SnappiiButton {

    /**
     * Tab type and id start empty, not null; NearbyButton holds the same pair.
     */
    private String tabType = "";
    private String tabId = "";

    public ListButton(String controlId) {
        setControlId(controlId);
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
