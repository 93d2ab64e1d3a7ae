/*
 * Lets a photo input pick an existing image from the device's gallery. execute tags an SBundle
 * with the control id and a result type, registers it with ActivityResultBus to get a request
 * code, and starts the pick activity for a result. Subclasses can override getIntentLibrary to
 * change the pick intent.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

public class ChooseFromLibraryListener implements TitledExecutor {

    /**
     * Must be an Activity, because execute casts it to start an activity for a result.
     */
    private final Context context;
    private final PhotoInput input;
    private final SFormValue formValue;
    private final SView view;
    private final View parentView;

    public ChooseFromLibraryListener(Context context, PhotoInput input, SFormValue formValue, SView view, View parentView) {
        this.context = context;
        this.input = input;
        this.formValue = formValue;
        this.view = view;
        this.parentView = parentView;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("chooseLibraryOption", "Choose from library");
    }

    @Override
    public void execute() {
        SBundle sBundle = new SBundle(input.getControlId());
        Intent intentLibrary = getIntentLibrary(sBundle);
        // The code is generated after getIntentLibrary has tagged the bundle, so the registered
        // bundle already carries the result type.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ((Activity) context).startActivityForResult(intentLibrary, requestCode);
    }

    /**
     * Return intent, that obtains image from library, with setting some necessary data related to it.
     * @param sBundle
     * @return new intent
     */
    protected Intent getIntentLibrary(SBundle sBundle) {
        // Only the MIME type is set on the intent; the result type goes into the bundle, so it
        // stays tied to the request code and is not sent to the picker app.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        sBundle.getBundle().putString("activityResultType", "chooseLibraryOption");
        return intent;
    }
}
