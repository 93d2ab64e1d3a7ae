/*
 * Stores a data source name and a tab type and id for this screen. The constructor sets only the
 * control id, so each string stays empty until its setter runs.
 */
package com.solrafen.snappii.config.controls;

/**
 * Full-screen list of the categories of businesses near the user, from a places data source.
 */
public class NearbyButton extends SnappiiButton {

    /**
     * Empty strings by default, so the getters never return null unless a setter is given null.
     */
    private String dataSource = "";
    private String tabType = "";
    private String tabId = "";

    public NearbyButton(String controlId) {
        setControlId(controlId);
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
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
