/*
 * Lists the kinds of value a control can hold and turns two sets of config strings into them. Each
 * parser falls back to TEXT for strings it does not recognise.
 */
package com.solrafen.snappii.config.controls;

public enum DataType {
    TEXT,
    NUMBER,
    EMAIL,
    PASSWORD,
    DATETIME,
    DATE,
    TIME,
    BOOLEAN,
    DATASOURCE,
    CURRENCY,
    WEB_SITE,
    PHONE,
    CUSTOM;

    /**
     * Maps form-input type names such as "email address" or "web site". Comparing with the literal
     * first keeps a null argument safe, giving TEXT. "boolean" is not listed here, so it also
     * resolves to TEXT. BOOLEAN and DATASOURCE are never returned by this method.
     */
    public static DataType resolveType(String stringType) {
        DataType type = TEXT; // default
        if ("text".equals(stringType)) {
            type = TEXT;
        } else if ("number".equals(stringType)) {
            type = NUMBER;
        } else if ("email address".equals(stringType)) {
            type = EMAIL;
        } else if ("password".equals(stringType)) {
            type = PASSWORD;
        } else if ("date".equals(stringType)) {
            type = DATE;
        } else if ("time".equals(stringType)) {
            type = TIME;
        } else if ("datetime".equals(stringType)) {
            type = DATETIME;
        } else if ("currency".equals(stringType)) {
            type = CURRENCY;
        } else if ("web site".equals(stringType)) {
            type = WEB_SITE;
        } else if ("phone number".equals(stringType)) {
            type = PHONE;
        } else if ("custom".equals(stringType)) {
            type = CUSTOM;
        }

        return type;
    }

    /**
     * Maps data source field types. "address" counts as TEXT here. A String switch throws
     * NullPointerException when fieldType is null, and any unlisted string keeps TEXT.
     */
    public static DataType dataFieldToDataType(String fieldType) {
        DataType dataType = TEXT;

        switch (fieldType) {
            case "text":
            case "address":
                dataType = TEXT;
                break;
            case "numeric":
                dataType = NUMBER;
                break;
            case "boolean":
                dataType = BOOLEAN;
                break;
            case "datetime":
                dataType = DATETIME;
                break;
            case "date":
                dataType = DATE;
                break;
            case "time":
                dataType = TIME;
                break;
        }

        return dataType;
    }
}
