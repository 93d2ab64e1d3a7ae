/*
 * Fixed set of upload-data outcome codes, beginning with NONE.
 */
package com.solrafen.snappii.network;

public enum UploadDataErrorCode {
    NONE,
    TOKEN_EXPIRED,
    DUBLICATE_COLUMN,
    NO_COLUMN,
    INCORRECT_COLUMN_FORMAT,
    INCORRECT_FILE_FORMAT,
}
