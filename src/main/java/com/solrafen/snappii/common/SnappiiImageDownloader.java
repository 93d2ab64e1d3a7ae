package com.solrafen.snappii.common;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Image downloader of the image loader that fetches http(s) images through the app's OkHttp
 * client, so they go through the same settings as the app's other requests. Other schemes
 * (files, content, assets, drawables) are read as the base downloader reads them.
 */
public class SnappiiImageDownloader extends BaseImageDownloader {

    private final OkHttpClient client;

    public SnappiiImageDownloader(Context context, OkHttpClient client) {
        super(context);
        this.client = client;
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // Only http(s) images reach this method; the base downloader reads the other schemes
        // itself.
        Request request = new Request.Builder().get().url(imageUri).build();
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        // A failed status or a missing body ends as an IOException. A body that is present is
        // closed first so the connection is given back.
        if (!response.isSuccessful() || body == null) {
            if (body != null) {
                body.close();
            }
            throw new IOException("Image request failed with " + response.code() + ": " + imageUri);
        }
        // contentLength() is -1 when the response states no length, and the cast keeps that -1.
        return new ContentLengthInputStream(body.byteStream(), (int) body.contentLength());
    }
}
