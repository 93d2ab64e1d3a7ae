/*
 * Yes/no input. After LoginSignUpInput parses the shared JSON, it reads the display style and then
 * the labels or images that style needs, plus the yes and no values. DEFAULT reads text labels and
 * CHECKBOX reads images; whichever pair is not read keeps its empty-string default. The field id
 * starts as FieldId.EMPTY and changes only through setFieldId.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

public class BooleanInput extends LoginSignUpInput implements HasFieldId {

	public enum BooleanInputType {
		DEFAULT, CHECKBOX
	}

	private String yesLabel = "";
	private String noLabel = "";
	private String yesValue = "";
	private String noValue = "";
	private FieldId fieldId = FieldId.EMPTY;
	private String noImage = "";
	private String yesImage = "";
	private BooleanInputType type = BooleanInputType.DEFAULT;

	public BooleanInput(SnappiiButton button) {
		super(button);
	}

	public BooleanInput(SnappiiButton snappiiButton, JsonObject json) {
		super(snappiiButton, json);
		parseFromJson(json);
	}

	private void parseFromJson(JsonObject json) {
		JsonElement jsonType = json.get("booleanInputType");
		if (jsonType != null) {
			// A missing "booleanInputType" leaves the type as DEFAULT.
			setType(jsonType.getAsString());
		}
		switch (getType()) {
		case DEFAULT:
			// For DEFAULT, both labels are required; a missing key makes get return null and
			// getAsString throw.
			setYesLabel(json.get("yesLabel").getAsString());
			setNoLabel(json.get("noLabel").getAsString());
			break;
		case CHECKBOX:
			setYesImage(json.get("yesImage").getAsString());
			setNoImage(json.get("noImage").getAsString());
		// CHECKBOX runs on into the default case, which only breaks.
		default:
			break;
		}
		// Both values are read for every type and are required in the JSON.
		setYesValue(json.get("yesValue").getAsString());
		setNoValue(json.get("noValue").getAsString());
	}

	public String getYesLabel() {
		return yesLabel;
	}

	public void setYesLabel(String yesLabel) {
		this.yesLabel = yesLabel;
	}

	public String getNoLabel() {
		return noLabel;
	}

	public void setNoLabel(String noLabel) {
		this.noLabel = noLabel;
	}

	public String getYesValue() {
		return yesValue;
	}

	public void setYesValue(String yesValue) {
		this.yesValue = yesValue;
	}

	public String getNoValue() {
		return noValue;
	}

	public void setNoValue(String noValue) {
		this.noValue = noValue;
	}

	public FieldId getFieldId() {
		return fieldId;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * Any other string, such as "Checkbox" with a capital, leaves the current type unchanged; null
	 * throws NullPointerException.
	 */
	public void setType(String type) {
		if (type.equals("default")) {
			this.type = BooleanInputType.DEFAULT;
		} else if (type.equals("checkbox")) {
			this.type = BooleanInputType.CHECKBOX;
		}
	}

	public BooleanInputType getType() {
		return type;
	}

	public String getNoImage() {
		return noImage;
	}

	public void setNoImage(String noImage) {
		this.noImage = noImage;
	}

	public String getYesImage() {
		return yesImage;
	}

	public void setYesImage(String yesImage) {
		this.yesImage = yesImage;
	}
}
