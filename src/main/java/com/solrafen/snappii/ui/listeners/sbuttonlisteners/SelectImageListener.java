/*
 * Lets the user pick an image from the gallery or take a new photo, then offers the resulting JPEG
 * through a send chooser addressed from the button's configuration. execute shows a two-item
 * dialog. The chosen item builds an intent, records in an SBundle which branch was taken (and, for
 * the camera, the target file URI), and starts the intent for result under a request code from
 * ActivityResultBus. onActivityResult reads the same bundle keys from the SBundle it is given,
 * copies the image into storage and starts the chooser. The "activityResultType" and "output" keys
 * must therefore match between the two methods.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectImageListener implements Executor, WaitActivityResult {


    /**
     * Supplies the control id that keys the request, the camera file and the stored copy, plus the
     * subject and recipient of the send intent.
     */
    private EmailPhotoButton emailPhotoButton;

    /**
     * Must be a TabBottomAppActivity, because onClick casts it to start the picker; it also builds
     * the dialog and resolves picked content URIs.
     */
    private Context context;


    private static final String TAG = SelectImageListener.class.getSimpleName();



    public SelectImageListener(Context manifestContext, EmailPhotoButton emailPhotoButton) {
        this.emailPhotoButton = emailPhotoButton;

        this.context = manifestContext;

    }


    public void execute() {
        try {
            // LinkedHashMap keeps insertion order, so the dialog lists the library option first
            // and the camera second, and a clicked position maps back to the same key.
            final Map<String, String> actionList = new LinkedHashMap<String, String>();
            actionList.put(Utils.getLocalString("chooseLibraryOption"), "chooseLibraryOption");
            actionList.put(Utils.getLocalString("takePhotoOption"), "takePhotoOption");

            // The dialog shows the localized labels, and the map turns a clicked label back into
            // its fixed option key; two identical labels would collapse into one entry and one
            // item.
            final String items[] = actionList.keySet().toArray(new String[actionList.size()]);

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    SnappiiApplication application = SnappiiApplication.getInstance();

                    // A fresh SBundle per click carries this button's control id, which
                    // onActivityResult compares against its own.
                    SBundle sBundle = new SBundle(emailPhotoButton.getControlId());

                    Intent intent = null;
                    // Branching on the option key rather than the label keeps this independent of
                    // the localized text.
                    String option = actionList.get(items[item]);
                    if ("chooseLibraryOption".equals(option)) {
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        // Tells onActivityResult to read the picked content URI from the returned
                        // result data.
                        sBundle.getBundle().putString("activityResultType", "chooseLibraryOption");
                    } else if ("takePhotoOption".equals(option)) {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The camera writes into a file obtained for this control id; its URI is
                        // saved as "output" because the result is later read from that file rather
                        // than from the returned data.
                        File out = application.getFileManager().getFile(emailPhotoButton.getControlId());
                        Uri uri = Uri.fromFile(out);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                        sBundle.getBundle().putString("activityResultType", "takePhotoOption");
                        sBundle.getBundle().putString("output", uri.toString());
                    }

                    if (intent != null) {
                        // The request code is generated from the SBundle, so the bundle is
                        // attached to this request; intent is null only when the option matched
                        // neither key.
                        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
                        ((TabBottomAppActivity) context).startActivityForResult(intent, requestCode);
                    }
                }
            };


            // The dialog is cancelable, and Cancel only closes it without starting anything.
            new AlertDialog.Builder(context)
                    .setItems(items, onClickListener)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create().show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is only logged.
            Log.e(TAG, "Error on CameraView", e);
        }
    }

    /**
     * Returns false on every path, including a handled result; only results whose control id
     * equals this button's are processed, and RESULT_CANCELED does nothing.
     */
    public boolean onActivityResult(SBundle sbundle) {
        boolean isSameButton = emailPhotoButton.getControlId().equals(sbundle.getControlId());

        try {
            if (isSameButton) {
                switch (sbundle.getResultCode()) {
                    case Activity.RESULT_OK:
                        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
                        // Each result gets a new storage file named with the current milliseconds
                        // and a jpg extension, for example 1700000000000.jpg under this control
                        // id.
                        File out = fileManager.fileToStorage(emailPhotoButton.getControlId(), Long.toString(System.currentTimeMillis()), "jpg");

                        Uri outUri = null;

                        Bundle bundle = sbundle.getBundle();
                        String activityResultType = bundle.getString("activityResultType");
                        if ("takePhotoOption".equals(activityResultType)) {
                            String outFile = bundle.getString("output");
                            // Parses the saved URI string back into a path, copies the camera file
                            // into storage with Guava, and then deletes the original so only the
                            // stored copy remains.
                            File photoIn = new File(Uri.parse(outFile).getPath());

                            com.google.common.io.Files.copy(photoIn, out);
                            photoIn.delete();

                            outUri = Uri.fromFile(out);
                        } else if ("chooseLibraryOption".equals(activityResultType)) {
                            // In the library branch, the picked image's content URI comes from the
                            // result Intent and is streamed into the same target file.
                            InputStream photoIn = context.getContentResolver().openInputStream(sbundle.getData().getData());
                            fileManager.writeStreamToFile(photoIn, out);

                            outUri = Uri.fromFile(out);
                        }

                        // outUri stays null when the stored result type matches neither option,
                        // and then nothing is sent.
                        if (outUri!=null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_SUBJECT, emailPhotoButton.getSubject());
                            // EXTRA_EMAIL takes an array of addresses; here it holds only the
                            // configured one.
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailPhotoButton.getEmailAddress()});
                            intent.putExtra(Intent.EXTRA_TEXT, "Photo from Android device");
                            intent.putExtra(Intent.EXTRA_STREAM, outUri);
                            intent.setType("image/jpeg");


                            // The chooser lists every app that accepts an image/jpeg ACTION_SEND.
                            context.startActivity(Intent.createChooser(intent, "Send mail..."));
                        }

                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
            }

        } catch (Exception e) {
            // Copy, stream and start failures are logged, and the method still returns false.
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }
}
