package com.solrafen.snappii.application;

import java.io.File;

public interface FontsDiskCache {

    /**
     * @return the stored font file, or null when it is not on disk
     */
    File get(String typefaceName);

    /**
     * True exactly when get would return a file for the name.
     */
    boolean contains(String typefaceName);

    /**
     * @return the path a downloaded font is to be written to
     */
    File createFileForFont(String fontName);
}
