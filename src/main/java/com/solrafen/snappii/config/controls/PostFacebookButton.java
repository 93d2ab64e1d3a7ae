package com.solrafen.snappii.config.controls;

/**
 * Button that posts a fixed text, or the text of a data source field, to Facebook.
 */
public class PostFacebookButton extends SnappiiButton {

    /**
     * Both texts start empty rather than null, but the setters store whatever they get, null
     * included.
     */
    private String postText = "";
    private String textFieldId = "";

    public PostFacebookButton(SnappiiButton button) {
        super(button);
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getTextFieldId() {
        return textFieldId;
    }

    public void setTextFieldId(String textFieldId) {
        this.textFieldId = textFieldId;
    }
}
