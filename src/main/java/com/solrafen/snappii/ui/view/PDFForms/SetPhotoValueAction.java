/*
 * Lets a user fill a PDF form field with a photo taken by the camera app. Running the action
 * launches an image capture that writes to a file fixed at construction, and the returned path
 * comes back through setExternalValue. The type picks the icon, and whether the path is first
 * turned into a link before prepareImage processes it.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;
import com.xfusion_media.oregon_athletics.R;

class SetPhotoValueAction extends SetValueFromActivityAction {
    public static final int LINK_TYPE = 0;
    public static final int PHOTO_TYPE = 1;
    private Uri resultFileUri;
    private int type = PHOTO_TYPE;

    public SetPhotoValueAction(Context context, String elementTitle, String actionTitle, PdfField itemOptions, int type) {
        super(context, actionTitle, itemOptions, elementTitle);
        this.type = type;
        // The output file comes from the file manager by element title, so every run of one action
        // targets the same file.
        resultFileUri = Uri.fromFile(SnappiiApplication.getInstance().getFileManager().getFile(elementTitle));
    }

    @Override
    public int getIcon() {
        int iconResourceId = R.drawable.camera;
        switch (type) {
            case LINK_TYPE:
                iconResourceId = R.drawable.photo_link;
                break;
            case PHOTO_TYPE:
                iconResourceId = R.drawable.camera;
                break;
        }

        return iconResourceId;
    }

    @Override
    public void setExternalValue(Object value) {
        try {
            // The value must be a String path. A failed cast, or any failure in the link or image
            // steps, is logged and no value change is notified.
            String path = (String) value;

            switch (type) {
                case LINK_TYPE:
                    path = PdfViewer.coverNotUploadedLink(path);

                    break;
                case PHOTO_TYPE:
                    path = (String) value;
                    break;
            }

            path = PdfViewer.prepareImage(path);

            notifyValueChanged(path);

        } catch (Exception e) {
            Log.e(PdfViewer.TAG, e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        super.run();
        startPhotoActivity();
    }

    Uri getResultFileUri() {
        return resultFileUri;
    }

    private void startPhotoActivity() {
        String parentControlId = getParentControlId();
        SBundle bundle = new SBundle(parentControlId);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        // EXTRA_OUTPUT tells the camera where to write the full image. The same URI is also kept
        // as a string in the bundle, with the photo result type and field id, so the result
        // handler can find the file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("fieldId", getItemOptions().fieldId);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getResultFileUri());
        bundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, getResultFileUri().toString());
        bundle.getBundle().putString("activityResultType", "photo");
        bundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestCode);
    }
}
