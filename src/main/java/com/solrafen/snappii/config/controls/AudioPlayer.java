/*
 * Holds an audio player control's settings. The JSON constructor copies the button's shared state,
 * then reads three display toggles and builds a colour theme. The media URL and media field id are
 * only set through setters. The no-argument constructor leaves every toggle on and the theme null.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ControlTheme;

public class AudioPlayer extends SnappiiButton {

	private String mediaUrl;
	private String mediaFieldId;
	
	/**
	 * All three default to true, so a key missing from the JSON keeps that element shown.
	 */
	private boolean showStopButton = true;
	private boolean showSeekBar = true;
	private boolean showElapsedTime = true;
	
	private ControlTheme colorTheme;

	public AudioPlayer() {
	}
	
	public AudioPlayer(SnappiiButton button, JsonObject ctrlObj) {
		super(button);
		parse(ctrlObj);
	}

	private void parse(JsonObject ctrlObj) {
		if (ctrlObj.has("showStopButton")) {
			// Only 1 turns the element on; any other integer turns it off.
			setShowStopButton(1 == ctrlObj.get("showStopButton").getAsInt());
		}
		if (ctrlObj.has("showSeekBar")) {
			setShowSeekBar(1 == ctrlObj.get("showSeekBar").getAsInt());
		}
		if (ctrlObj.has("showElapsedTime")) {
			setShowElapsedTime(1 == ctrlObj.get("showElapsedTime").getAsInt());
		}
		parseColorTheme(ctrlObj);
	}
	
	private void parseColorTheme(JsonObject ctrlObj) {
		// Each parse builds a new theme and replaces any earlier one.
		colorTheme = new ControlTheme();
		colorTheme.setBackgroundColor(Config.jsonToColor(ctrlObj.getAsJsonObject("backgroundColor")));
		colorTheme.setTextColor(Config.jsonToColor(ctrlObj.getAsJsonObject("foregroundColor")));
		// "transparentBackground" is required: without it get returns null and getAsInt throws;
		// only 1 makes the theme translucent.
		colorTheme.setTranslucent(ctrlObj.get("transparentBackground").getAsInt() == 1);
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getMediaFieldId() {
		return mediaFieldId;
	}

	public void setMediaFieldId(String mediaFieldId) {
		this.mediaFieldId = mediaFieldId;
	}

	public boolean isShowStopButton() {
		return showStopButton;
	}

	public void setShowStopButton(boolean showStopButton) {
		this.showStopButton = showStopButton;
	}

	public boolean isShowSeekBar() {
		return showSeekBar;
	}

	public void setShowSeekBar(boolean showSeekBar) {
		this.showSeekBar = showSeekBar;
	}

	public boolean isShowElapsedTime() {
		return showElapsedTime;
	}

	public void setShowElapsedTime(boolean showElapsedTime) {
		this.showElapsedTime = showElapsedTime;
	}
	
	public ControlTheme getColorTheme() {
		return colorTheme;
	}

	public void setColorTheme(ControlTheme colorTheme) {
		this.colorTheme = colorTheme;
	}
}
