/*
 * Runs one HTTP GET on an AsyncTask worker thread and reports the outcome on the main thread.
 * doInBackground builds the URL, executes the call synchronously and either returns the body text
 * or records the exception. onPostExecute then picks success or error for the optional handler.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.interfaces.AsyncHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class GetRequest extends AsyncTask<Void, Void, String> {
    private final AsyncHandler<String> handler;
    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    private Exception exception;

    public GetRequest(OkHttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    protected String doInBackground(Void... none) {
        String uri = this.uri;
        if (params != null) {
            String params;
            params = this.params.toString();
            uri += uri.indexOf('?') != -1 ? '&' : '?';
            uri += params;
        }
        Request request = new Request.Builder().url(uri).build();
        Log.d(NewSnappiiRequestor.TAG, "GET: " + uri);
        String response = null;
        try {
            Response httpResponse = client.newCall(request).execute();
            // The status code is not examined, so whatever body text is read becomes the result.
            response = httpResponse.body().string();
        } catch (Exception e) {
            Log.e(NewSnappiiRequestor.TAG, e.getMessage(), e);
            // Remembered so that onPostExecute can report it to the handler.
            exception = e;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String httpResponse) {
        // A non-null body wins; the stored exception is reported only when no body was read, and a
        // null handler silences both paths.
        if (httpResponse != null && handler != null) {
            handler.onSuccess(httpResponse);
        } else if (exception != null && handler != null) {
            handler.onError(exception);
        }
    }
}
