package com.solrafen.snappii.network;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Reads the body of a successful server response.
 */
class ApiResponseHandler {

    /**
     * Reads the whole body and closes the reader.
     */
    public String handleToString(Reader reader) throws IOException {
        // The finally closes the reader even when reading throws, so the body is released on every
        // path.
        try {
            return IOUtils.toString(reader);
        } finally {
            reader.close();
        }
    }
}
