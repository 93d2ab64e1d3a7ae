package com.solrafen.snappii.interfaces;

/**
 * Implemented by controls that have a configured default value.
 */
public interface HasDefaultValue {
    /**
     * @return the default value text as configured
     */
    String getDefaultValue();
}
