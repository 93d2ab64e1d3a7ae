/*
 * Gallery-style data control: the base class parses the shared settings first, then parse reads
 * the gallery mode, column count, a scaled cell width and the show-detail-on-scroll flag.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class AdvancedGalleryControl extends AdvancedControlBase {
    private int galleryMode = 0, columnsCount = 0;

    public AdvancedGalleryControl(Control button, JsonObject json, Config config) {
        super(button, json, config);

        parse(json, config);
    }

    private void parse(JsonObject json, Config config) {
        // "galleryMode" is required; without it json.get returns null and the call throws.
        galleryMode = json.get("galleryMode").getAsInt();
        if (json.get("columnsCount") != null) {
            columnsCount = json.get("columnsCount").getAsInt();
        }
        if (json.get("listCellView") != null && !json.get("listCellView").isJsonNull()) {
            JsonObject cellViewObj = json.get("listCellView").getAsJsonObject();
            if (cellViewObj.get("cellWidth") != null) {
                // The width is multiplied by the config's horizontal scale and truncated: 100 at
                // scale 1.5 gives 150, and at 1.33 gives 133.
                setCellViewWidth((int) (cellViewObj.get("cellWidth").getAsInt() * config.getScaleX()));
            }
        }

        JsonElement showDetailOnScrollElement = json.get("showDetailOnScroll");
        if (showDetailOnScrollElement != null) {
        	// Compared as a string, so both the number 1 and the string "1" turn it on.
        	setShowDetailOnScroll("1".equals(showDetailOnScrollElement.getAsString()));
        }
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    public int getColumnsCount() {
        return columnsCount;
    }
}
