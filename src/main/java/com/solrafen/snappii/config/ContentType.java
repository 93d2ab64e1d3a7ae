package com.solrafen.snappii.config;

/**
 * Kind of content uploaded to the app storage; Config.getUploadPath picks the folder from it.
 */
public enum ContentType {
    IMAGE,
    PDF_REPORT,
    AUDIO,
    VIDEO,
    /**
     * Content of none of the kinds above.
     */
    UNKNOWN
}
