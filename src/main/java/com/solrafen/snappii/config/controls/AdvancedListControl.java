/*
 * List-style data control whose JSON parsing is all done by AdvancedControlBase; it also
 * implements AdvancedList.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class AdvancedListControl extends AdvancedControlBase implements AdvancedList {
	public AdvancedListControl(Control button, JsonObject json, Config config) {
		super(button, json, config);
	}
}
