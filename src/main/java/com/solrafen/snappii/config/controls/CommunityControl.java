/*
 * Holds the settings of a community screen: a title and a message that default to empty strings,
 * and a flag that stays false until it is set. The constructor only assigns the control id through
 * the inherited setter, so every other field keeps its default until a caller sets it.
 */
package com.solrafen.snappii.config.controls;

/**
 * Full-screen community: the list of questions, with an explanation shown to new users.
 */
public class CommunityControl extends SnappiiButton {

    /**
     * Empty rather than null by default, so a reader gets a string even if the setter never runs,
     * unless the setter is given null.
     */
    private String explainCommunityTitle = "";
    private String explainCommunityMessage = "";
    private boolean disableAddDiscussions;

    public CommunityControl(String controlId) {
        setControlId(controlId);
    }

    public String getExplainCommunityTitle() {
        return explainCommunityTitle;
    }

    public void setExplainCommunityTitle(String explainCommunityTitle) {
        this.explainCommunityTitle = explainCommunityTitle;
    }

    public String getExplainCommunityMessage() {
        return explainCommunityMessage;
    }

    public void setExplainCommunityMessage(String explainCommunityMessage) {
        this.explainCommunityMessage = explainCommunityMessage;
    }

    public boolean getDisableAddDiscussions() {
        return disableAddDiscussions;
    }

    public void setDisableAddDiscussions(boolean disableAddDiscussions) {
        this.disableAddDiscussions = disableAddDiscussions;
    }
}
