package com.solrafen.snappii.ui.view.PDFForms;

/**
 * Kinds of fields on a PDF form page: text (typed, or fixed text placed on the page), text that
 * carries an image or a location, an image, and a check box.
 */
public enum FieldType {
    TEXT("text"),
    STATIC_TEXT("staticText"),
    TEXT_IMAGE("textImage"),
    TEXT_LOCATION("textLocation"),
    IMAGE("image"),
    CHECKBOX("checkbox"),
    /**
     * Missing and unrecognized names map here; PdfViewer offers typing text for it.
     */
    UNKNOWN("unknown");

    private final String jsonName;

    FieldType(String jsonName) {
        this.jsonName = jsonName;
    }

    public String getJsonName() {
        return jsonName;
    }

    /**
     * The type named in the page's JSON; an unknown name gives UNKNOWN.
     */
    public static FieldType fromJsonName(String name) {
        if (name != null) {
            for (FieldType type : values()) {
                // Either name matches, ignoring case, so "textImage", "TEXT_IMAGE" and "TextImage"
                // all give TEXT_IMAGE.
                if (type.jsonName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
