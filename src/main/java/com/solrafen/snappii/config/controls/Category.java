package com.solrafen.snappii.config.controls;

/**
 * A category of nearby businesses: its name and icon, and the query that lists its businesses.
 */
public class Category {

    private String name = "";
    private String icon = "";
    /**
     * All three start empty rather than null, so getters return null only after a setter passes
     * one.
     */
    private String query = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
