package com.solrafen.snappii.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.values.SFileValue;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the app: names, extensions and types of files, copying, unpacking, and taking
 * content behind a Uri into the app's storage.
 */
public class IOUtils {

    private static final String TAG = IOUtils.class.getSimpleName();

    private IOUtils() {
    }

    /**
     * True when the path, a plain path or a "file://" Uri, names an existing file.
     */
    public static boolean isFileExists(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }
        return toFile(path).exists();
    }

    /**
     * The extension of the last path segment of a path or URL, without the dot and ignoring a
     * query or fragment, e.g. "pdf" for "http://h/a/report.pdf?x=1"; "" when there is none.
     */
    public static String getFileExtension(String pathOrUrl) {
        if (StringUtils.isBlank(pathOrUrl)) {
            return "";
        }
        String path = pathOrUrl;
        // The query and fragment are cut first. Otherwise "report.pdf?x=1" would give "pdf?x=1".
        int cut = StringUtils.indexOfAny(path, '?', '#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // Only the last segment is used, so a dot in a folder name, as in "a.b/c", gives "".
        String extension = FilenameUtils.getExtension(FilenameUtils.getName(path));
        return extension == null ? "" : extension;
    }

    /**
     * The MIME type of a file by its extension, e.g. "application/pdf"; the wildcard type when it
     * is not known.
     */
    public static String getMimeType(Context context, File file) {
        // Lower-cased because MimeTypeMap looks up lower-case extensions.
        String extension = getFileExtension(file.getName()).toLowerCase();
        String mimeType = null;
        if (StringUtils.isNotEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        return mimeType != null ? mimeType : "*/*";
    }

    /**
     * Copies the file, replacing the destination; the destination's folders are made when missing.
     */
    public static void copy(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        // The result of mkdirs is not checked. A missing folder shows up as the FileOutputStream's
        // exception.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                org.apache.commons.io.IOUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Unpacks a zip stream into the folder, keeping the entries' folders. An entry that would land
     * outside the folder is refused. The stream is closed.
     */
    public static void unzip(InputStream inputStream, File targetDir) throws IOException {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Cannot create " + targetDir);
        }
        // The trailing separator stops a sibling such as "/data/out2" from passing as inside
        // "/data/out".
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(inputStream);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                // Canonical paths resolve "..", so an entry such as "../x" is refused. Entries
                // unpacked before it stay on disk.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // ZipInputStream ends at the entry's boundary, so only this entry is
                        // copied.
                        org.apache.commons.io.IOUtils.copy(zip, out);
                    } finally {
                        out.close();
                    }
                }
                zip.closeEntry();
            }
        } finally {
            // This also closes the caller's stream.
            zip.close();
        }
    }

    /**
     * The display name of the content behind the Uri, e.g. "scan.pdf"; for Uris without one, its
     * last path segment; "" when neither is known.
     */
    public static String getFilenameFromUri(Context context, Uri uri) {
        String name = null;
        // Only content Uris are queried; other schemes use the last path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // The index is -1 when the provider has no display-name column.
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "No display name for " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (StringUtils.isBlank(name)) {
            name = uri.getLastPathSegment();
        }
        return name == null ? "" : name;
    }

    /**
     * Copies the content behind the Uri into the app's storage, under the folder and with the
     * extension given, and returns the new file; null when the content cannot be read.
     */
    public static File resolveContent(Context context, String dir, String ext, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
            // A random name keeps copies from overwriting each other.
            file = fileManager.fileToStorage(dir, UUID.randomUUID().toString(), ext);
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            org.apache.commons.io.IOUtils.copy(in, out);
            return file;
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + uri, e);
            if (file != null) {
                // The partial copy is deleted.
                file.delete();
            }
            return null;
        } finally {
            // Both streams are closed on every path, the early return included.
            org.apache.commons.io.IOUtils.closeQuietly(in);
            org.apache.commons.io.IOUtils.closeQuietly(out);
        }
    }

    /**
     * Deletes the local file of a value when the app made it, that is when it lies in the app's
     * own storage or cache; remote paths and the user's own files are left alone.
     */
    public static void removeLocalImageFile(SFileValue value) {
        if (value == null || StringUtils.isBlank(value.getPath())) {
            return;
        }
        File file = toFile(value.getPath());
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        // Only files under the app's storage or cache folder are deleted. Anything else, including
        // a path that is not a file, is left alone.
        if (file.isFile() && (isInside(file, fileManager.getFileStorageDir()) || isInside(file, fileManager.getCacheDir()))) {
            if (!file.delete()) {
                Log.w(TAG, "Cannot delete " + file);
            }
        }
    }

    private static boolean isInside(File file, File dir) {
        if (dir == null) {
            return false;
        }
        try {
            // The separator is appended so the folder itself and siblings sharing its prefix do
            // not count as inside.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the file is kept.
            return false;
        }
    }

    /**
     * The file of a plain path or a "file://" Uri.
     */
    public static File toFile(String path) {
        // Uri.getPath decodes escapes, e.g. "%20" becomes a space.
        if (path.startsWith("file:")) {
            String uriPath = Uri.parse(path).getPath();
            // When the Uri has no path, the raw string is used as it is.
            return new File(uriPath != null ? uriPath : path);
        }
        return new File(path);
    }
}
