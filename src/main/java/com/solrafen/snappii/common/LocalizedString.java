/*
 * Immutable pair of a localization key and its default text, created only through the from factory
 * since the constructor is private. toString yields the default text, so an instance can be shown
 * directly.
 */
package com.solrafen.snappii.common;

public class LocalizedString {
	private String localizationId = "";
	private String defaultString = "";

	private LocalizedString(String localizationId, String defaultString) {
		this.localizationId = localizationId;
		this.defaultString = defaultString;
	}

	public static LocalizedString from(String localizationId, String defaultString) {
		return new LocalizedString(localizationId, defaultString);
	}
	
	public String getLocalizationId() {
		return localizationId;
	}
	
	public String getDefaultString() {
		return defaultString;
	}
	
	@Override
	public String toString() {
		return getDefaultString();
	}
}
