package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * What the form page tells about a loaded PDF: its page count and what its owner permits.
 */
public class PdfInfo {

    public int pageCount;
    public Permissions permissions = new Permissions();

    public static PdfInfo fromJson(String json) {
        PdfInfo info = new PdfInfo();
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        JsonElement pages = object.get("pageCount");
        if (pages != null && !pages.isJsonNull()) {
            info.pageCount = pages.getAsInt();
        }
        JsonElement permissions = object.get("permissions");
        if (permissions != null && permissions.isJsonObject()) {
            JsonObject p = permissions.getAsJsonObject();
            info.permissions.print = flag(p, "print");
            info.permissions.modify = flag(p, "modify");
            info.permissions.copy = flag(p, "copy");
            info.permissions.annotate = flag(p, "annotate");
            info.permissions.fillForms = flag(p, "fillForms");
        } else {
            // A document that states no restrictions permits everything.
            info.permissions.print = true;
            info.permissions.modify = true;
            info.permissions.copy = true;
            info.permissions.annotate = true;
            info.permissions.fillForms = true;
        }
        return info;
    }

    private static boolean flag(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() || element.getAsBoolean();
    }

    /**
     * The document's permissions; a missing flag counts as permitted.
     */
    public static class Permissions {
        public boolean print;
        public boolean modify;
        public boolean copy;
        public boolean annotate;
        public boolean fillForms;

        public boolean isAnythingPermitted() {
            return print || modify || copy || annotate || fillForms;
        }
    }
}
