/*
 * Reads the permissions object of the page's report into five flags that all start as permitted. A
 * flag is cleared only when the report gives it as false.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * What the form page tells about a loaded PDF: what its owner permits.
 */
public class PdfInfo {

    public Permissions permissions = new Permissions();

    public static PdfInfo fromJson(String json) {
        PdfInfo info = new PdfInfo();
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        JsonElement permissions = object.get("permissions");
        // Without a permissions object, or when it is not an object, all five flags stay true.
        if (permissions != null && permissions.isJsonObject()) {
            JsonObject p = permissions.getAsJsonObject();
            info.permissions.print = flag(p, "print");
            info.permissions.modify = flag(p, "modify");
            info.permissions.copy = flag(p, "copy");
            info.permissions.annotate = flag(p, "annotate");
            info.permissions.fillForms = flag(p, "fillForms");
        }
        return info;
    }

    private static boolean flag(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Missing or null gives true; a present value is read with getAsBoolean, so true stays
        // true and false clears the flag.
        return element == null || element.isJsonNull() || element.getAsBoolean();
    }

    /**
     * The document's permissions; a missing flag, or a document that states none, counts as
     * permitted.
     */
    public static class Permissions {
        public boolean print = true;
        public boolean modify = true;
        public boolean copy = true;
        public boolean annotate = true;
        public boolean fillForms = true;

        /**
         * False only when all five flags are false; the viewer then warns that the document cannot
         * be edited.
         */
        public boolean isAnythingPermitted() {
            return print || modify || copy || annotate || fillForms;
        }
    }
}
