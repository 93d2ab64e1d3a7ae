package com.solrafen.snappii.database;

import org.apache.commons.lang3.StringUtils;

/**
 * An input parameter sent with a web-service select. The value source is a constant or a
 * "<variable>" placeholder; the value is what is sent once the placeholder is resolved.
 */
public class ServerRequestParam {

    private final String name;
    private final String valueSource;
    private final boolean required;
    /**
     * The value is the only field that changes after construction.
     */
    private String value;

    public ServerRequestParam(String name, String valueSource, boolean required) {
        this.name = name;
        this.valueSource = valueSource;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Null until resolved.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A required parameter is ready once it has a non-empty value; an optional one always is.
     */
    public boolean isReady() {
        // An empty value does not make a required parameter ready; an optional parameter is ready
        // even with a null value.
        return !required || StringUtils.isNotEmpty(value);
    }
}
