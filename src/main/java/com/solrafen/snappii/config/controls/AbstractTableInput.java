/*
 * Builds a table-style form input from a JSON control description: the constructor passes the
 * button to the parent, then reads an optional "tableInputView" object for a data source id,
 * label, navigation bar title, two button flags and nested child controls. Each child JSON object
 * becomes a Control through Config.getButtonFromObj and is stored with setControls, which is what
 * lets setEnableAutoFill later reach those children.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableInput extends FormInput {//FormInput already contains controls

	/**
	 * Stays -1 when the JSON gives no "tableInputView" or no "dataSourceId" inside it.
	 */
	private int dataSourceId = -1;

	private boolean showClearButton = false;
	private boolean showResetButton = false;

	public AbstractTableInput(SnappiiButton button, JsonObject json, Config config) {
		super(button);
		parseFromJson(json, config);
	}

	private void parseFromJson(JsonObject json, Config config) {
		if (json.has("tableInputView")) {
			JsonObject viewJsonObject = json.get("tableInputView").getAsJsonObject();
			if (viewJsonObject.has("dataSourceId")) {
				dataSourceId = viewJsonObject.get("dataSourceId").getAsInt();
			}
			if (viewJsonObject.has("title")) {
				setLabel(viewJsonObject.get("title").getAsString());
			}
			if (viewJsonObject.has("initNavigationBarTitle")) {
				setTitle(viewJsonObject.get("initNavigationBarTitle").getAsString());
			}
			if (viewJsonObject.has("showClearButton")) {
				// Only the integer 1 turns the flag on; any other number leaves it false, and a
				// non-numeric value makes getAsInt throw.
				showClearButton = viewJsonObject.get("showClearButton").getAsInt() == 1;
			}
			if (viewJsonObject.has("showResetButton")) {
				showResetButton = viewJsonObject.get("showResetButton").getAsInt() == 1;
			}
			JsonElement controlsJson = viewJsonObject.get("controls");
			if (controlsJson != null) {
				// "controls" may hold an array or a single object; both become a list, so one
				// child needs no array wrapper.
				List<JsonObject> jsonControls = getJsonArray(controlsJson);
				List<Control> controls = new ArrayList<Control>();
				for (JsonObject jsonControl : jsonControls) {
					Control cellControl = config
							.getButtonFromObj(jsonControl);
					controls.add(cellControl);
				}
				setControls(controls);
			}
		}
	}

	/**
	 * An array gives one entry per item, and a lone object gives a one-item list; null or a
	 * primitive gives an empty list. An array item that is not an object makes getAsJsonObject
	 * throw.
	 */
	public List<JsonObject> getJsonArray(JsonElement jsonElement) {
		List<JsonObject> controls = new ArrayList<JsonObject>();
		if (jsonElement != null) {
			if (jsonElement.isJsonArray()) {
				JsonArray jsonArray = jsonElement.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
					controls.add(jsonObjectItem);
				}
			} else if (jsonElement.isJsonObject()) {
				controls.add(jsonElement.getAsJsonObject());
			}
		}
		return controls;
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public boolean isShowClearButton() {
		return showClearButton;
	}

	public boolean isShowResetButton() {
		return showResetButton;
	}
	
	@Override
	public void setEnableAutoFill(boolean state) {
		super.setEnableAutoFill(state);
		// Inputs whose JSON had no "controls" may have no child list, so this returns after
		// updating only this input.
		if (getControls() == null) {
			return;
		}
		
		// Passes the same state to each child that is a FormInput; other child controls are
		// skipped.
		for (Control cellControl : getControls()) {
			if (cellControl instanceof FormInput) {
				((FormInput)cellControl).setEnableAutoFill(state);
			}
		}
	}
}
