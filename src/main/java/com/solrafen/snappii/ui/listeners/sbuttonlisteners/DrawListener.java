/*
 * Opens DrawActivity so the user can draw on an image input. execute registers an SBundle, tagged
 * with the control id and the draw result type, with ActivityResultBus and starts the activity for
 * a result. The intent carries the current image path when the input has one, the source size, the
 * control id and the brush settings from the input view.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SImageValue;

public class DrawListener implements TitledExecutor {

    /**
     * Must be an Activity, because execute casts it to start DrawActivity for a result.
     */
    private final Context context;
    private final SImageInputView inputView;
    private Control control;

    public DrawListener(Context context, Control control, SImageInputView inputView) {
        this.context = context;
        this.control = control;
        this.inputView = inputView;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("drawPhotoOption", "Draw");
    }

    @Override
    public void execute() {
        SBundle sBundle = new SBundle(control.getControlId());
        // The bundle is tagged inside getIntentDraw before the request code is generated, so the
        // registered bundle already has the result type.
        Intent intentDraw = getIntentDraw(sBundle, control.getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ((Activity) context).startActivityForResult(intentDraw, requestCode);
    }

    /**
     * Return intent that opens the drawing activity
     * @param sBundle
     * @return new Intent
     */
    private Intent getIntentDraw(SBundle sBundle, String controlId) {
        Intent intent = new Intent(context, DrawActivity.class);
        // The value is read even when the input is empty, but its path is sent only for a
        // non-empty input, so an empty input leaves image_uri out of the intent.
        SImageValue imageValue = inputView.getValue();
        if(!inputView.isEmpty()) {
            intent.putExtra("image_uri", imageValue.getPath());
        }

        // The source width and height are sent whether or not an image exists.
        int srcWidth = inputView.getSrcWidth();
        int srcHeight = inputView.getSrcHeight();
        intent.putExtra("src_width", srcWidth);
        intent.putExtra("src_height", srcHeight);
        intent.putExtra("control_id", controlId);

        // Brush size and color are read from the input view on each launch.
        intent.putExtra("stroke_width", inputView.getBrushSize());
        intent.putExtra("brush_color", inputView.getBrushColor());

        sBundle.getBundle().putString("activityResultType", "drawPhotoOption");
        return intent;
    }
}
