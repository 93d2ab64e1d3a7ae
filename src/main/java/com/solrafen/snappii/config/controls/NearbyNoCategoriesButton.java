/*
 * Stores the data source, search text and exclusion text of this screen as plain strings, with no
 * parsing here. The constructor sets only the control id, so all three read as empty strings until
 * their setters run.
 */
package com.solrafen.snappii.config.controls;

/**
 * Full-screen list of businesses near the user that match a search text, without a category
 * list first.
 */
public class NearbyNoCategoriesButton extends SnappiiButton {

    private String dataSource = "";
    private String searchText = "";
    /**
     * Held as one string, not a list.
     */
    private String excludeFromSearch = "";

    public NearbyNoCategoriesButton(String controlId) {
        setControlId(controlId);
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getExcludeFromSearch() {
        return excludeFromSearch;
    }

    public void setExcludeFromSearch(String excludeFromSearch) {
        this.excludeFromSearch = excludeFromSearch;
    }
}
