/*
 * Sends one HTTP POST on an AsyncTask and turns the outcome into a SyncCallResult. The request
 * body is URL-encoded form data unless any parameter is a File or InputStream, in which case it is
 * multipart. On a 200 response the body goes through the ApiResponseHandler; any other status is
 * parsed as an API error. An I/O failure becomes a network error with status 0. Exactly one
 * process method fills callResult per run. onPostExecute forwards that result to the optional
 * AsyncHandler.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

class PostRequest extends AsyncTask<Void, Void, SyncCallResult> {

    /**
     * Content type used for stream parts, whose file type is unknown.
     */
    private static final MediaType BINARY_DATA_TYPE = MediaType.parse("application/octet-stream");
    private final AsyncHandler<String> handler;
    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    /**
     * True only when an AsyncHandler was given; otherwise onPostExecute notifies nobody and the
     * result is only the task's return value.
     */
    private final boolean isAsync;
    private ApiResponseHandler responseHandler;
    /**
     * Written by processSuccess, processError or processException during doInBackground, then
     * returned to onPostExecute.
     */
    private SyncCallResult callResult = null;

    public PostRequest(OkHttpClient client, String uri, RequestParams params,
                       ApiResponseHandler handler,
                       final AsyncHandler<String> asyncHandler) {
        responseHandler = handler;
        this.handler = asyncHandler;
        this.client = client;
        this.uri = uri;
        this.params = params;
        isAsync = asyncHandler != null;
    }

    /**
     * Looks the type up from the file extension in the URL or name; the result is null when the
     * platform has no mapping, for example for a name without an extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Falls back to octet-stream, so "scan.jpg" gets its mapped image type while "notes" gets
     * "application/octet-stream".
     */
    private String getContentTypeFromFile(File file) {
        String type = getMimeType(file.getName());
        if (StringUtils.isBlank(type)) {
            type = "application/octet-stream";
        }
        return type;
    }

    @Override
    protected SyncCallResult doInBackground(Void... none) {

        RequestBody body = makeRequestBody();


        final Request httpRequest = new Request.Builder()
                .post(body).url(uri).build();

        String requestString = httpRequest.toString();
        Log.d(NewSnappiiRequestor.TAG, requestString);
        try {
            final Response httpResponse = client.newCall(httpRequest).execute();
            int statusCode = httpResponse.code();

            // Only exactly 200 counts as success; a 201 or 204 still goes through processError
            // with its body text.
            if (statusCode != 200) {
                String errResponse = httpResponse.body().string();
                processError(statusCode, errResponse);
            } else {
                String responseString = responseHandler.handleToString(httpResponse.body()
                        .charStream());
                processSuccess(responseString);
            }
        } catch (IOException e) {
            // Status 0 and the fixed message "Network error" mark failures where no HTTP status
            // was received.
            processException(0, "Network error", e);
        }
        return callResult;
    }

    private void processSuccess(String response) {
        try {
            callResult = new SyncCallResult();
            callResult.validResponse = response;
        } catch (Exception e) {
            Log.e(NewSnappiiRequestor.TAG, e.getMessage(), e);
            callResult = new SyncCallResult();
            callResult.exception = new NetworkException(StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "Unknown error", 500);
        }
    }

    /**
     * Builds the API exception from the error body and copies its code and message into the
     * result; if parsing throws, it falls back to processException with the raw status and body.
     */
    private void processError(int statusCode, String response) {
        try {
            SnappiiApiException exception = SnappiiApiException.fromResponse(response,
                    statusCode);
            callResult = new SyncCallResult();
            callResult.errorCode = exception.getSnappiiCode();
            callResult.errorMessage = exception.getSnappiiMessage();
            callResult.exception = exception;
        } catch (Exception e) {
            processException(statusCode, response, e);
        }
    }

    private void processException(int statusCode, String response, Exception e) {
        NetworkException nE = new NetworkException(
                response, e, statusCode);
        callResult = new SyncCallResult();
        callResult.errorCode = statusCode;
        callResult.errorMessage = response;
        callResult.exception = nE;
    }

    /**
     * Fills a form builder and a multipart builder side by side and picks one at the end. For
     * {name="a", photo=File scan.jpg} the result is multipart with a "name" field, a "photo" file
     * part and a "photo" text field. For {name="a"} alone it is a plain URL-encoded form.
     */
    private RequestBody makeRequestBody() {
        FormBody.Builder builder = new FormBody.Builder();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        boolean hasFiles = false;
        for (Map.Entry<String, Object> entry : params.getParams().entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            // Entries with a blank key or a null value are logged and skipped rather than sent.
            if (!StringUtils.isNotBlank(key) || value == null) {
                Log.e(NewSnappiiRequestor.TAG, "NULL in key name: " + params.toString());
                continue;
            }
            boolean shouldUseString = true;
            if (value instanceof File) {
                final File file = (File) value;
                shouldUseString = false;
                hasFiles = true;
                String contentType = getContentTypeFromFile(file);
                final MediaType mediaType = MediaType.parse(contentType);
                bodyBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
                // The key is also sent as a plain form field alongside the file part.
                bodyBuilder.addFormDataPart(key, key);
            } else if (value instanceof InputStream) {
                shouldUseString = false;
                hasFiles = true;
                // The key doubles as the part's file name, and the type is always
                // BINARY_DATA_TYPE.
                bodyBuilder.addFormDataPart(key, key, new InputStreamRequestBody((InputStream) value));
            }

            if (shouldUseString) {
                bodyBuilder.addFormDataPart(key, value.toString());
                builder.add(key, value.toString());
            }
        }

        if (hasFiles) {
            return bodyBuilder.build();
        }

        return builder.build();
    }

    @Override
    protected void onPostExecute(SyncCallResult callResult) {
        super.onPostExecute(callResult);
        if (isAsync) {
            // An error result calls onError with the stored exception; otherwise onSuccess
            // receives the parsed response string.
            if (!callResult.hasError()) {
                handler.onSuccess(callResult.validResponse);
            } else {
                handler.onError(callResult.exception);
            }
        }
    }

    /**
     * Streams the wrapped InputStream straight into the request sink. contentLength is not
     * overridden, so OkHttp treats the length as unknown.
     */
    private static class InputStreamRequestBody extends RequestBody {

        private InputStream inputStream;

        public InputStreamRequestBody(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public MediaType contentType() {
            return BINARY_DATA_TYPE;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            IOUtils.copy(inputStream, sink.outputStream());
        }
    }
}
