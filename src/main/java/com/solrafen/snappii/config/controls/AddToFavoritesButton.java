package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that adds the bound data source item to a favorites data source, either as a reference
 * to the item or as a copy of its mapped fields, under a name the user may edit.
 */
public class AddToFavoritesButton extends SnappiiButton {

    /**
     * A favorites field and the field of the parent item it shows; ids have no angle brackets.
     */
    public static class FavoritesMappingItem {
        public String favoritesFieldId;
        public String parentFieldId;
    }

    private int dataSourceId;
    /**
     * REFERENCE and PARENT are kept when the JSON names no mode or view type, or an unknown one.
     */
    private FavoritesUtils.FavoritesMode favoritesMode = FavoritesUtils.FavoritesMode.REFERENCE;
    private FavoritesUtils.DetailViewType detailViewType = FavoritesUtils.DetailViewType.PARENT;
    private String nameDefaultValue = "";
    private boolean allowEnterName = false;
    private String removeTitle = "";
    private String removeImageUrl = "";
    /**
     * Kept in the order of the JSON array.
     */
    private final List<FavoritesMappingItem> favoritesMapping = new ArrayList<FavoritesMappingItem>();

    public AddToFavoritesButton(SnappiiButton button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json);
    }

    /**
     * "dataSourceId" is required. The mode and detail view type are matched by constant name in
     * any case ("reference", "parent"); an unknown or missing one keeps REFERENCE and PARENT.
     */
    private void parseFromJson(JsonObject json) {
        // A missing "dataSourceId" throws, so the whole button fails to parse.
        dataSourceId = json.get("dataSourceId").getAsInt();
        JsonElement mode = json.get("favoritesMode");
        if (mode != null) {
            for (FavoritesUtils.FavoritesMode value : FavoritesUtils.FavoritesMode.values()) {
                // Names match in any case, so "Reference" and "REFERENCE" give the same constant.
                if (value.name().equalsIgnoreCase(mode.getAsString())) {
                    favoritesMode = value;
                }
            }
        }
        JsonElement viewType = json.get("detailViewType");
        if (viewType != null) {
            for (FavoritesUtils.DetailViewType value : FavoritesUtils.DetailViewType.values()) {
                if (value.name().equalsIgnoreCase(viewType.getAsString())) {
                    detailViewType = value;
                }
            }
        }
        JsonElement nameDefault = json.get("nameDefaultValue");
        // JSON null is treated like a missing key and keeps "".
        if (nameDefault != null && !nameDefault.isJsonNull()) {
            nameDefaultValue = nameDefault.getAsString();
        }
        JsonElement allowEnter = json.get("allowEnterName");
        if (allowEnter != null) {
            // Only 1 lets the user enter a name; 0 or any other number does not.
            allowEnterName = allowEnter.getAsInt() == 1;
        }
        JsonElement removeTitleJson = json.get("removeTitle");
        if (removeTitleJson != null && !removeTitleJson.isJsonNull()) {
            removeTitle = removeTitleJson.getAsString();
        }
        JsonElement removeImageUrlJson = json.get("removeImageUrl");
        if (removeImageUrlJson != null && !removeImageUrlJson.isJsonNull()) {
            removeImageUrl = removeImageUrlJson.getAsString();
        }
        JsonElement mapping = json.get("favoritesMapping");
        // A missing or non-array mapping leaves the list empty.
        if (mapping != null && mapping.isJsonArray()) {
            JsonArray mappingArray = mapping.getAsJsonArray();
            for (JsonElement itemJson : mappingArray) {
                JsonObject itemObj = itemJson.getAsJsonObject();
                FavoritesMappingItem item = new FavoritesMappingItem();
                // Each entry requires "favoritesField". Brackets are stripped, so "<title>"
                // becomes "title".
                item.favoritesFieldId = itemObj.get("favoritesField").getAsString().replace("<", "").replace(">", "");
                JsonElement parentField = itemObj.get("parentField");
                // A missing or null "parentField" gives "", a favorites field with no source
                // field.
                item.parentFieldId = parentField != null && !parentField.isJsonNull()
                        ? parentField.getAsString().replace("<", "").replace(">", "") : "";
                favoritesMapping.add(item);
            }
        }
    }

    /**
     * The favorites data source the item is added to.
     */
    public int getDataSourceId() {
        return dataSourceId;
    }

    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return favoritesMode;
    }

    public FavoritesUtils.DetailViewType getDetailViewType() {
        return detailViewType;
    }

    /**
     * The suggested name of the favorite; it may hold "<field>" tags of the item.
     */
    public String getNameDefaultValue() {
        return nameDefaultValue;
    }

    public boolean isAllowEnterName() {
        return allowEnterName;
    }

    /**
     * The live list; changes made by a caller change the button.
     */
    public List<FavoritesMappingItem> getFavoritesMapping() {
        return favoritesMapping;
    }

    /**
     * Title shown once the item is in the favorites, when a tap removes it.
     */
    public String getRemoveTitle() {
        return removeTitle;
    }

    /**
     * Image shown once the item is in the favorites, when a tap removes it.
     */
    public String getRemoveImageUrl() {
        return removeImageUrl;
    }
}
