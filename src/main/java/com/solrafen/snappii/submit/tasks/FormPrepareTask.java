package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;

/**
 * A step that readies the form value before its actions run, e.g. by uploading the files it
 * refers to and putting their URLs in place of the local paths.
 */
public abstract class FormPrepareTask extends SubmitTask {

    protected static final String TAG = FormPrepareTask.class.getSimpleName();

    private final UploadProgressListener uploadProgressListener;

    public FormPrepareTask(SFormValue formValue, UploadProgressListener uploadProgressListener) {
        super(formValue);
        this.uploadProgressListener = uploadProgressListener;
    }

    /**
     * Uploads a local file into the app's storage folder for the control and kind of content and
     * returns its URL. A blank path or one that is already a URL (http or https) is returned as it
     * is, and so is a file of a kind the storage has no folder for (UNKNOWN).
     *
     * @param path a local path or a "file://" Uri
     * @throws IOException when the file is missing or the upload fails
     */
    protected String uploadIfNeeded(String path, String controlId, ContentType contentType) throws IOException {
        // Remote files, which start with "http" (this covers https), are already uploaded and stay
        // as they are.
        if (StringUtils.isBlank(path) || path.startsWith("http")) {
            return path;
        }
        if (contentType == ContentType.UNKNOWN) {
            Log.w(TAG, "No storage folder for the content of " + controlId + "; kept local: " + path);
            return path;
        }
        File file = IOUtils.toFile(path);
        if (!file.isFile()) {
            throw new IOException("File to upload not found: " + path);
        }
        Config config = SnappiiApplication.getConfig();
        String extension = IOUtils.getFileExtension(file.getName());
        // The file gets a random name, so uploads of same-named files never overwrite each other.
        // "photo.jpg" becomes the folder followed by "<uuid>.jpg"; a name without an extension
        // gets no dot.
        String key = config.getUploadPath(controlId, contentType) + UUID.randomUUID().toString()
                + (StringUtils.isEmpty(extension) ? "" : "." + extension);
        URL url = AwsWrapper.getInstance().uploadFile(config.getBucketName(), key, file, uploadProgressListener);
        Log.d(TAG, "Uploaded " + path + " to " + url);
        return url.toString();
    }
}
