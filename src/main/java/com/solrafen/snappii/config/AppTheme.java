/*
 * Holds the app's colors, font and button theme as read from the configuration JSON. parseFromJson
 * must be called before the getters: until then every color except the white background is zero,
 * and the font and button theme are null.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AppTheme
{
	private String globalFont;
	/**
	 * Opaque white as an ARGB int. parseFromJson always overwrites it.
	 */
	private int backgroundColor = 0xffffffff;
	private int foregroundColor;
	private int searchBackgroundColor;
	private int navBarColor;

	//application row settings :
	private int listBackgroundColor;
	private int listAltBackgroundColor;
	private int listHeaderColor;
	private int listTextColor;

	private ButtonTheme buttonTheme;
	
	private String logoIcon = "";
	

	/**
	 * Every object read here with get(...).getAsJsonObject() must be present, because a missing
	 * key returns null and the call then fails; only globalFont and icon are optional. Colors are
	 * converted by Config.jsonToColor.
	 */
	public void parseFromJson(JsonObject jsonConfig, Config config)
	{
		// parse themes
		JsonObject themeJSObj = jsonConfig.get("theme").getAsJsonObject();
		// viewTheme supplies only the background color.
		JsonObject viewTheme = themeJSObj.get("viewTheme").getAsJsonObject();

		JsonElement globalFontJson = themeJSObj.get("globalFont");
		if (globalFontJson != null)
		{
			this.globalFont = globalFontJson.getAsString();
		}
		else
		{
			this.globalFont = "Default";
		}

		//parse background
		JsonObject backgroundColorJson = viewTheme.get("backgroundColor").getAsJsonObject();
		backgroundColor = Config.jsonToColor(backgroundColorJson);

		//parse topbar
		JsonObject searchBarThemeJSObj = themeJSObj.get("searchBarTheme").getAsJsonObject();
		JsonObject searchTintJSObj = searchBarThemeJSObj.get("tintColor").getAsJsonObject();
		this.searchBackgroundColor = Config.jsonToColor(searchTintJSObj);

		JsonObject navBarThemeJSObj = themeJSObj.get("navBarTheme").getAsJsonObject();
		JsonObject navTintJSObj = navBarThemeJSObj.get("tintColor").getAsJsonObject();
		this.navBarColor = Config.jsonToColor(navTintJSObj);

		//parse table
		JsonObject tableTheme = themeJSObj.get("tableTheme").getAsJsonObject();
		JsonObject sectionTextColonJSObj = tableTheme.get("sectionTextColor").getAsJsonObject();
		// The foreground color comes from the table's section text color, not from the view theme.
		this.foregroundColor = Config.jsonToColor(sectionTextColonJSObj);

		//parse table settings :
		JsonObject cellTheme = tableTheme.get("cellTheme").getAsJsonObject();
		JsonObject backgroundColorFromCellTheme = cellTheme.get("backgroundColor").getAsJsonObject();
		this.listBackgroundColor = Config.jsonToColor(backgroundColorFromCellTheme);

		JsonObject altBackgroundColor = cellTheme.get("altBackgroundColor").getAsJsonObject();
		this.listAltBackgroundColor = Config.jsonToColor(altBackgroundColor);

		// The cell text color feeds the list header color, and the detail text color feeds the
		// list text color.
		JsonObject textColor = cellTheme.get("textColor").getAsJsonObject();
		this.listHeaderColor = Config.jsonToColor(textColor);

		JsonObject detailTextColor = cellTheme.get("detailTextColor").getAsJsonObject();
		this.listTextColor = Config.jsonToColor(detailTextColor);

		buttonTheme = ButtonTheme.parseFromJson(themeJSObj, config);
		
		// The icon is read from the top level of the config, not from the theme, and stays empty
		// when absent.
		JsonElement icon = jsonConfig.get("icon");
		if (icon!=null)
		{
			logoIcon = icon.getAsString();
		}
	}
	
	//Application row settings getters:
	public String getGlobalFont() {
		return globalFont;
	}

	public int getListBackgroundColor() {
		return listBackgroundColor;
	}

	public int getListAltBackgroundColor() {
		return listAltBackgroundColor;
	}

	public int getListHeaderColor() {
		return listHeaderColor;
	}

	public int getListTextColor() {
		return listTextColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getForegroundColor() {
		return foregroundColor;
	}

	public int getNavBarColor() {
		return navBarColor;
	}

	public int getSearchBackgroundColor() {
		return searchBackgroundColor;
	}

	public ButtonTheme getButtonTheme() {
		return buttonTheme;
	}

}
