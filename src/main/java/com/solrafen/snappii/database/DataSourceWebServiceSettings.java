package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Settings of a web-service data source, parsed from its "webServiceSettings" object:
 * {"oAuthMode": "none", "selectCommand": {"requestParams": [{"name": "city", "required": 1}]},
 * "addCommand": {...}, "updateCommand": {...}, "deleteCommand": {...}}. A command the service
 * offers is present as an object; an absent one is not offered.
 */
public class DataSourceWebServiceSettings implements DataSource.ActionsProvider, Serializable {

    /**
     * Changing this breaks reading instances serialized under the current value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An input parameter that a web-service command declares.
     */
    public static class WebServiceRequestParam implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String name;
        public final boolean required;

        public WebServiceRequestParam(String name, boolean required) {
            this.name = name;
            this.required = required;
        }
    }

    /**
     * Kept when the JSON has no "oAuthMode" or gives null.
     */
    private String oAuthMode = "none";
    private boolean hasSelectCommand;
    private boolean hasAddCommand;
    private boolean hasUpdateCommand;
    private boolean hasDeleteCommand;
    private final HashMap<String, WebServiceRequestParam> selectRequestParams = new HashMap<>();

    public static DataSourceWebServiceSettings parseFromJson(JsonObject json) {
        DataSourceWebServiceSettings settings = new DataSourceWebServiceSettings();
        if (json.has("oAuthMode") && !json.get("oAuthMode").isJsonNull()) {
            settings.oAuthMode = json.get("oAuthMode").getAsString();
        }
        // A command given as anything other than an object, such as true or null, counts as not
        // offered.
        settings.hasSelectCommand = isCommand(json.get("selectCommand"));
        settings.hasAddCommand = isCommand(json.get("addCommand"));
        settings.hasUpdateCommand = isCommand(json.get("updateCommand"));
        settings.hasDeleteCommand = isCommand(json.get("deleteCommand"));
        if (settings.hasSelectCommand) {
            JsonObject selectCommand = json.getAsJsonObject("selectCommand");
            // Parameters are read only for an offered select command. A "requestParams" that is
            // not an array is ignored.
            if (selectCommand.has("requestParams") && selectCommand.get("requestParams").isJsonArray()) {
                for (JsonElement element : selectCommand.getAsJsonArray("requestParams")) {
                    // Each entry must be an object with a "name"; any other entry makes parsing
                    // throw.
                    JsonObject param = element.getAsJsonObject();
                    String name = param.get("name").getAsString();
                    // A repeated name keeps the last entry.
                    settings.selectRequestParams.put(name,
                            new WebServiceRequestParam(name, DataField.readFlag(param, "required", false)));
                }
            }
        }
        return settings;
    }

    private static boolean isCommand(JsonElement element) {
        return element != null && element.isJsonObject();
    }

    /**
     * "none" when the service needs no OAuth sign-in.
     */
    public String getoAuthMode() {
        return oAuthMode;
    }

    @Override
    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return hasDeleteCommand;
    }

    /**
     * The select command's declared input parameters by name; the live map.
     */
    public HashMap<String, WebServiceRequestParam> getSelectRequestParams() {
        return selectRequestParams;
    }
}
