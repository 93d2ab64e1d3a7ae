/*
 * Map-style data control. After the base class parses the shared settings, mapParse reads the
 * location field, pin icon and pin-image field, an optional annotation view with its size and
 * child controls, and whether a "tracking" value is present. The constructor then parses
 * TrackingSettings only when tracking was turned on. The list-representation control id, the
 * tracking flag and the tracking settings can also be changed later through setters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class AdvancedMapControl extends AdvancedControlBase {
	/**
	 * Left null when the JSON has no "locationFieldId".
	 */
	private String locationFieldId;

	/**
	 * Not read from JSON; only setListRepresentationControlId sets it.
	 */
	private String listRepresentationControlId;
	private boolean enableTracking = false;
	
	public boolean isEnableTracking() {
		return enableTracking;
	}

	public void setEnableTracking(boolean enableTracking) {
		this.enableTracking = enableTracking;
	}

	/**
	 * Both stay 0 when "annotationView" or its size keys are absent.
	 */
	private int annotationHeight, annotationWidth;
	private String pinIcon;
	private String pinIconField;
	/**
	 * Null unless the JSON has a non-null "annotationView", so callers must handle null.
	 */
	private List<Control> annotationControls;

	private TrackingSettings trackingSettings;

	public AdvancedMapControl(Control button, JsonObject json, Config config) {
		super(button, json, config);
		// Must run before the tracking check, because mapParse is what turns tracking on when the
		// "tracking" key holds a value.
		this.mapParse(json, config);
		if (isEnableTracking()) {
			// getAsJsonObject throws if "tracking" holds a primitive or array rather than an
			// object.
			setTrackingSettings(TrackingSettings.parse(json.get("tracking").getAsJsonObject()));
		}
	}
	
	private void mapParse(JsonObject json, Config config) {
		if (json.get("locationFieldId") != null) {
			locationFieldId = json.get("locationFieldId").getAsString();
		}
		if (json.get("differentMapPinsIcon") != null) {
			pinIcon = json.get("differentMapPinsIcon").getAsString();
		}
		if (json.get("mapPinsImageFieldId") != null) {
			pinIconField = json.get("mapPinsImageFieldId").getAsString();
		}
		if (json.get("annotationView") != null && !json.get("annotationView").isJsonNull()) {
			JsonObject cellViewObj = json.get("annotationView").getAsJsonObject();
			if (cellViewObj.get("cellHeight") != null) {
				annotationHeight = cellViewObj.get("cellHeight").getAsInt();
			}
			if (cellViewObj.get("cellWidth") != null) {
				annotationWidth = cellViewObj.get("cellWidth").getAsInt();
			}
			// Inside "annotationView", "cellControls" is required and must be an array, otherwise
			// this line throws.
			JsonArray controlArray = cellViewObj.get("cellControls").getAsJsonArray();
			annotationControls = new ArrayList<Control>();
			for (int i = 0; i < controlArray.size(); i++) {
				annotationControls.add(config.getButtonFromObj(controlArray.get(i).getAsJsonObject()));
			}
		}
		// A JSON null value here does not enable tracking.
		if (json.get("tracking") != null && !json.get("tracking").isJsonNull()){
			setEnableTracking(true);
		}
	}

	
	public String getLocationFieldId() {
		return locationFieldId;
	}

	public int getAnnotationHeight() {
		return annotationHeight;
	}

	public int getAnnotationWidth() {
		return annotationWidth;
	}

	public List<Control> getAnnotationControls() {
		return annotationControls;
	}

	public String getListRepresentationControlId() {
		return listRepresentationControlId;
	}

	public void setListRepresentationControlId(String listRepresentationControlId) {
		this.listRepresentationControlId = listRepresentationControlId;
	}

	public String getPinIconField() {
		return pinIconField;
	}

	public String getPinIcon() {
		return pinIcon;
	}

	public TrackingSettings getTrackingSettings() {
		return trackingSettings;
	}

	public void setTrackingSettings(TrackingSettings trackingSettings) {
		this.trackingSettings = trackingSettings;
	}
	
}
