package com.solrafen.snappii.config.controls;

/**
 * Screen showing one community question with its responses.
 */
public class CommunityQuestionControl extends SnappiiButton {

    /**
     * Built from an id alone, not from an existing SnappiiButton.
     */
    public CommunityQuestionControl(String controlId) {
        setControlId(controlId);
    }
}
