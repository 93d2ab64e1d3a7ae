package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

/**
 * The listener to take a photo for the picture button.
 */
public class TakePhotoListener implements TitledExecutor {
    private final Context context;
    private final PhotoInput input;

    /**
     * Initialize data.
     *
     * @param context      Activity context (need to start activities).
     * @param input        Control.
     */
    public TakePhotoListener(Context context, PhotoInput input) {
        this.context = context;
        this.input = input;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("takePhotoOption", "Take a Photo");
    }

    /**
     * Takes a photo with the camera.
     */
    @Override
    public void execute() {
        SBundle sBundle = new SBundle(input.getControlId());
        // The bundle is filled with the output URI before its request code is generated, so the
        // result handler can find where the camera wrote the photo.
        Intent intentLibrary = getIntentPhoto(sBundle, input.getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // The cast only succeeds when the listener was built with an Activity context; any other
        // Context throws ClassCastException here.
        Activity activity = (Activity) context;
        activity.startActivityForResult(intentLibrary, requestCode);
    }

    /**
     * Returns {@link Intent} to take photo.
     *
     * @param sBundle    {@link SBundle} to insert data to it.
     * @param controlId Unique identifier of View.
     * @return {@link android.content.Intent} for the camera.
     */
    protected Intent getIntentPhoto(SBundle sBundle, String controlId) {
        SnappiiApplication application = SnappiiApplication.getInstance();
        File file = application.getFileManager().getFile(controlId);
        // The camera app writes the full-size image to this file URI instead of returning a
        // thumbnail in the result.
        Uri fileUri = Uri.fromFile(file);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // This tag lets the result handler tell a camera result apart from other picker results on
        // the same control.
        sBundle.getBundle().putString("activityResultType", "takePhotoOption");
        sBundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, fileUri.toString());
        return intent;
    }

}
