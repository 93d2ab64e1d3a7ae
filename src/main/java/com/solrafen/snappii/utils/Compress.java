package com.solrafen.snappii.utils;

import android.util.Log;

import java.io.BufferedInputStream;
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

    private static final String TAG = Compress.class.getSimpleName();
    private static final int BUFFER_SIZE = 8192;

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
            byte[] buffer = new byte[BUFFER_SIZE];
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + zipFile, e);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // already failing
                }
            }
            target.delete();
            return false;
        }
    }
}
