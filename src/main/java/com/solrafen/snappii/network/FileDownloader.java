package com.solrafen.snappii.network;

import android.util.Log;

import com.solrafen.snappii.network.exceptions.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

/**
 * Downloads a URL into a file on the calling thread.
 */
public class FileDownloader {

    private static final String TAG = FileDownloader.class.getSimpleName();

    /**
     * Writes the body of the URL to the destination, replacing it. A status other than 2xx throws
     * NetworkException with that status and leaves the destination untouched.
     */
    public static void download(String url, File destination) throws IOException, NetworkException {
        Log.d(TAG, "Download " + url + " to " + destination);
        Request request = new Request.Builder().url(url).build();
        // OkHttp's execute is synchronous, so this blocks the calling thread until the response
        // arrives. Android does not allow network calls on the main thread.
        Response response = NewSnappiiRequestor.getHttpClient().newCall(request).execute();
        try {
            // The status is checked before any file work, so a failing status leaves the
            // destination and its folders as they were.
            if (!response.isSuccessful()) {
                throw new NetworkException("Cannot download " + url, response.code());
            }
            File parent = destination.getParentFile();
            // The result of mkdirs is not checked. A folder that cannot be made shows up as
            // FileNotFoundException from FileOutputStream.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = response.body().byteStream();
            // FileOutputStream truncates an existing file, which is how the destination gets
            // replaced.
            OutputStream out = new FileOutputStream(destination);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            // Closing the response releases the connection of the shared client even when the
            // status check or the copy throws.
            response.close();
        }
    }
}
