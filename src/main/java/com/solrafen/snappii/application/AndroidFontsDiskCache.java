/*
 * Maps each typeface name to a file in the file manager's permanent "fonts" directory. get and
 * contains report only files that already exist, returning null or false otherwise, while
 * createFileForFont returns the same path with no existence check.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.common.FileManager;

import java.io.File;

public class AndroidFontsDiskCache implements FontsDiskCache {
    private static final String TAG = AndroidFontsDiskCache.class.getSimpleName();

    private FileManager fileManager;
    private File fontsDirectory;

    public AndroidFontsDiskCache(FileManager fileManager) {
        this.fileManager = fileManager;
        // Resolved once here, so every lookup uses the same directory.
        this.fontsDirectory = fileManager.getPermanentDirectory("fonts");
    }

    @Override
    public File get(String typefaceName) {
        File file = getTypefaceFile(typefaceName);
        if (file == null || !file.exists()) {
            file = null;
        }
        return file;
    }

    @Override
    public boolean contains(String typefaceName) {
        File file = getTypefaceFile(typefaceName);
        return file != null && file.exists();
    }

    @Override
    public File createFileForFont(String fontName) {
        return getTypefaceFile(fontName);
    }

    private File getTypefaceFile(String typefaceName) {
        return fileManager.getFileFromDirectory(typefaceName, fontsDirectory);
    }
}
