package com.solrafen.snappii.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive, each under its own file name.
 */
public class Compress {

    /**
     * Log tag: the class's simple name.
     */
    private static final String TAG = Compress.class.getSimpleName();

    private final String[] files;
    private final String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    /**
     * Writes the archive, replacing an older one. Files that do not exist are left out; a failure
     * is logged and leaves no archive behind.
     *
     * @return true when the archive was written
     */
    public boolean zip() {
        File target = new File(zipFile);
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(target));
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                InputStream in = new FileInputStream(file);
                try {
                    // Entries carry only the file name, so two paths ending in the same name give
                    // a duplicate entry. ZipOutputStream then throws, and the whole archive fails.
                    out.putNextEntry(new ZipEntry(file.getName()));
                    org.apache.commons.io.IOUtils.copy(in, out);
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
            // Closed inside the try so that a failure while finishing the archive is also caught
            // and the partial file deleted.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + zipFile, e);
            // The stream is closed before the delete so the file is no longer held open.
            org.apache.commons.io.IOUtils.closeQuietly(out);
            target.delete();
            return false;
        }
    }
}
