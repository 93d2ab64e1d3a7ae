/*
 * Copies the data behind a content Uri into a local file on a background thread and returns that
 * file's absolute path, or an empty string when opening or copying fails. The extension is read
 * from the Uri's file name first, so the local copy obtained from the app's FileManager keeps it.
 */
package com.solrafen.snappii.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.snappii.SnappiiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ResolveFileContentTask extends AsyncTask<Uri, Void, String> {
    private static final String TAG = ResolveFileContentTask.class.getSimpleName();
    private Context context;

    public ResolveFileContentTask(Context context) {
        this.context = context;
    }

    @Override
    protected final String doInBackground(Uri... params) {
        // Only the first Uri is used; any others passed to execute are ignored.
        Uri returnUri = params[0];

        String filenameFromUri = IOUtils.getFilenameFromUri(context, returnUri);

        String fileExtension = IOUtils.getFileExtension(filenameFromUri);

        ContentResolver contentResolver = context.getContentResolver();
        try {
            InputStream inputStream = contentResolver.openInputStream(returnUri);
            File file = SnappiiApplication.getInstance().getFileManager().getFile(returnUri.getPath(), fileExtension);
            OutputStream outputStream = new FileOutputStream(file);
            IoUtils.copyStream(inputStream, outputStream, null);
            // Closing flushes the copied bytes before the path is returned.
            outputStream.close();

            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Callers detect failure by an empty string, not null.
        return "";
    }
}
