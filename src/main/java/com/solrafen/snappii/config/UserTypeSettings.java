package com.solrafen.snappii.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Set;

/**
 * The user types ("anonymous" or a member type) that may see a tab or control, from the config's
 * "allowedUserTypes" array of type names.
 */
public class UserTypeSettings {

    private final Set<String> allowedTypes = new HashSet<String>();

    /**
     * Each array item is a user type name; an empty array allows no one.
     */
    public static UserTypeSettings GetSettingsFromJson(JsonArray allowedUserTypes) {
        UserTypeSettings settings = new UserTypeSettings();
        // The array must not be null.
        for (JsonElement type : allowedUserTypes) {
            // Items must be strings, matched later case-sensitively. Duplicates collapse into one
            // entry.
            settings.allowedTypes.add(type.getAsString());
        }
        return settings;
    }

    /**
     * Exact, case-sensitive match of the user's type; null is never allowed.
     */
    public boolean isTypeAllowed(String userType) {
        return userType != null && allowedTypes.contains(userType);
    }
}
