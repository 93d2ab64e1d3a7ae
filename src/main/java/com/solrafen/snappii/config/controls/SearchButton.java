/*
 * Holds the settings of a full-screen search: the search type, the prompt and restriction texts,
 * switches for an online toggle and a search bar, a result-matching setting and a website URL. The
 * constructor sets only the control id; every other value arrives through a setter and is returned
 * as it was stored.
 */
package com.solrafen.snappii.config.controls;

/**
 * Full-screen search of businesses ("business" search type) or of web pages.
 */
public class SearchButton extends SnappiiButton {

    /**
     * Every field starts as an empty string, not null, so an unset value reads as "".
     */
    private String searchType = "";
    private String findDestinationText = "";
    private String forceResultMatch = "";
    private String searchRestrictionText = "";
    /**
     * The two show settings and the result match are kept as text rather than booleans, so callers
     * read whatever string the config held.
     */
    private String showOnlineSwitch = "";
    private String showSearchBar = "";
    private String websiteUrl = "";

    /**
     * Nothing but the id is set here; the other fields keep their empty defaults.
     */
    public SearchButton(String controlId) {
        setControlId(controlId);
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getFindDestinationText() {
        return findDestinationText;
    }

    public void setFindDestinationText(String findDestinationText) {
        this.findDestinationText = findDestinationText;
    }

    public String getForceResultMatch() {
        return forceResultMatch;
    }

    public void setForceResultMatch(String forceResultMatch) {
        this.forceResultMatch = forceResultMatch;
    }

    public String getSearchRestrictionText() {
        return searchRestrictionText;
    }

    public void setSearchRestrictionText(String searchRestrictionText) {
        this.searchRestrictionText = searchRestrictionText;
    }

    public String getShowOnlineSwitch() {
        return showOnlineSwitch;
    }

    public void setShowOnlineSwitch(String showOnlineSwitch) {
        this.showOnlineSwitch = showOnlineSwitch;
    }

    public String getShowSearchBar() {
        return showSearchBar;
    }

    public void setShowSearchBar(String showSearchBar) {
        this.showSearchBar = showSearchBar;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }
}
