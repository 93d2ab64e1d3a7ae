/*
 * Shows a photo or drawing input as an image icon, holding its SImageValue and, for drawings, a
 * brush size and colour. createView picks the kind from the control's class and copies its id,
 * frame and required flag, and taps are forwarded to an SButtonListener. When an activity result
 * for this control arrives through onActivityResult, the photographed, drawn or library image is
 * copied into storage as a new file, the previous local file is deleted, and setValue updates the
 * display and notifies listeners. saveState and restoreState carry the brush settings for drawing
 * inputs only.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.common.io.Files;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.values.SImageValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class SImageInputView extends ImageIconInputView<SImageValue> implements View.OnClickListener, CanSaveState,
        SCanBeChanged, SCanBeCleared, SClickable, SView<SImageValue>, WaitActivityResult {

    public static final String TAG = SImageInputView.class.getSimpleName();

    /**
     * createView uses TYPE_DRAWING for a DrawingInput and TYPE_PHOTO for every other control.
     */
    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_DRAWING = 2;

    private SImageValue value;

    /**
     * Defaults that clear() restores: black and size 10.
     */
    private int brushColor = Color.BLACK;
    private float brushSize = 10;
    private SButtonListener sButtonClickListener;
    private int type;

    public SImageInputView(Context context, int type) {
        super(context);

        this.value = SImageValue.createEmpty();
        init(type);
    }

    private void init(int type) {
        this.type = type;
        setDefaultIcon();
    }

    /**
     * A type other than the two constants leaves the current icon unchanged.
     */
    private void setDefaultIcon() {
        switch (type) {
            case TYPE_PHOTO:
                setIconResourceId(R.drawable.ic_input_photo);
                break;
            case TYPE_DRAWING:
                setIconResourceId(R.drawable.ic_input_drawing);
                break;
        }
    }

    public static SImageInputView createView(Context context, Control snappiiButton) {
        SImageInputView sPhotoInputView = new SImageInputView(context, snappiiButton instanceof DrawingInput? TYPE_DRAWING : TYPE_PHOTO);

        sPhotoInputView.setControlId(snappiiButton.getControlId());
        sPhotoInputView.setFrame(snappiiButton.getFrame());

        // Other control classes keep the view's default required flag.
        if (snappiiButton instanceof PhotoInput) {
            sPhotoInputView.setRequired(((PhotoInput) snappiiButton).isRequired());
        } else if (snappiiButton instanceof DrawingInput) {
            sPhotoInputView.setRequired(((DrawingInput) snappiiButton).isRequired());
        }

        return sPhotoInputView;
    }

    @Override
    public SImageValue getValue() {
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SImageValue value) {
        // A null value is replaced by an empty one, so the code below never sees null.
        if(value == null){
            value = SImageValue.createEmpty();
        }

        this.value = value.clone(getControlId());

         // The display follows the incoming value: empty hides the image, a non-empty value with a
         // blank path shows the default icon, and otherwise the image at the path is shown.
         if(value.isEmpty()) {
             hideImage();
         } else {
             if(StringUtils.isNotBlank(value.getPath())) {
                 showImage(value.getPath());
             } else {
                 setDefaultIcon();
             }
         }

        super.setValue(this.value);

        // Listeners are notified only when they report wantReceive.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Results addressed to other controls are ignored; the method returns false in every case.
        boolean rightRequest = getControlId().equals(sbundle.getControlId());
        try {
            if (rightRequest) {
                // The cast assumes the view lives in a TabBottomAppActivity; a ClassCastException
                // lands in the catch below and is only logged.
                TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
                switch (sbundle.getResultCode()) {
                    case Activity.RESULT_OK:
                        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
                        // The stored file is named from the current time in milliseconds with a
                        // jpg extension, under this control's id.
                        File resultFile = fileManager.fileToStorage( getControlId(), Long.toString(System.currentTimeMillis()), "jpg");
                        SImageValue val = new SImageValue();
                        Bundle bundle =  sbundle.getBundle();
                        String resultType = bundle.getString("activityResultType");
                        if ("takePhotoOption".equals(resultType)) {
                            // The camera's temporary file is found under MediaStore.EXTRA_OUTPUT
                            // as a URI, copied into storage, and then deleted.
                            String tempPath = bundle.getString(MediaStore.EXTRA_OUTPUT);
                            File tempFile = new File(Uri.parse(tempPath).getPath());
                            Files.copy(tempFile, resultFile);
                            tempFile.delete();
                            val.setPath(Uri.fromFile(resultFile).toString());
                            val.setEmpty(false);
                        } else if ("drawPhotoOption".equals(resultType)) {
                            String path = sbundle.getData().getExtras().getString("image_uri");
                            // Breaking here leaves the switch before the old file is removed and
                            // before setValue, so the control keeps its image.
                            if(path == null) {
                                break;
                            }
                            File from = new File(path);
                            Files.copy(from, resultFile);
                            from.delete();
                            val.setPath(Uri.fromFile(resultFile).toString());
                            val.setEmpty(false);
                            // Brush size and colour come back with the drawing; when an extra is
                            // absent the current value is kept.
                            brushSize = sbundle.getData().getExtras().getFloat("stroke_width", brushSize);
                            brushColor = sbundle.getData().getExtras().getInt("brush_color", brushColor);
                        } else if ("chooseLibraryOption".equals(resultType)) {
                            // The picked item is read through the content resolver and written
                            // into the new file.
                            InputStream inputStream = activity.getContentResolver().openInputStream(sbundle.getData().getData());
                            fileManager.writeStreamToFile(inputStream, resultFile);
                            val.setPath(Uri.fromFile(resultFile).toString());
                            val.setEmpty(false);
                        }

                        // The previous local file is removed only once the new one is in place,
                        // so a failure before here keeps the control's image.
                        removeOldLocalImageFile();
                        setValue(val);
                        notifyUserInputListener();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Deletes the file behind the current value, so it must run before setValue replaces that
     * value.
     */
    public void removeOldLocalImageFile() {
        IOUtils.removeLocalImageFile(value);
    }


    @Override
    public void clear(){
        // Works on the result of getValue, then setValue hides the image and notifies listeners;
        // the brush then returns to its defaults.
        SImageValue v = getValue();
        v.setEmpty(true);
        v.setPath(null);
        v.setTextValue(null);
        setValue(v);

        brushSize = 10;
        brushColor = Color.BLACK;
    }

    @Override
    public void setEnabled(boolean enabled){
        // Only acts on a change, and also marks the held value enabled or disabled.
        if(isEnabled() != enabled){
            super.setEnabled(enabled);
            if(value != null){
                value.setEnabled(enabled);
            }
        }
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        // Photo inputs save nothing here; only drawings carry brush settings.
        if (type == TYPE_DRAWING) {
            stateBundle.setDrawInputBrushSize(getControlId(), brushSize);
            stateBundle.setDrawInputColor(getControlId(), brushColor);
        }
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        if (type == TYPE_DRAWING) {
            brushSize = stateBundle.getDrawInputBrushSize(getControlId());
            brushColor = stateBundle.getDrawInputColor(getControlId());
        }
    }

    @Override
    protected ImageView.ScaleType scaleType() {
        ImageView.ScaleType scaleType;
        // Both kinds stretch the image to the view with FIT_XY; any other type uses the parent's
        // scale type.
        switch (type) {
            case TYPE_PHOTO:
                scaleType = ImageView.ScaleType.FIT_XY;
                break;
            case TYPE_DRAWING:
                scaleType = ImageView.ScaleType.FIT_XY;
                break;
            default:
                scaleType = super.scaleType();
                break;
        }
        return scaleType;
    }

    /**
     * Falls back to the measured width when no image width is known, for example before an image
     * is loaded.
     */
    public int getSrcWidth() {
        Integer width = getImageWidth();
        return width != null ? width : getMeasuredWidth();
    }

    public int getSrcHeight() {
        Integer height = getImageHeight();
        return height != null ? height : getMeasuredHeight();
    }

    public int getBrushColor() {
        return brushColor;
    }

    public float getBrushSize() {
        return brushSize;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

}
