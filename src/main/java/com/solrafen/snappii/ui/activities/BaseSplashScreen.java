/*
 * Base class for splash activities. It checks Google Play services, waits for the first layout,
 * and then waits for app-loading results on EventBus. onCreate clears stale sticky events, and
 * onPostCreate runs onInitialized once the decor view has been laid out. Events are received only
 * between onResume and onPause, as sticky subscriptions. Each handler removes its sticky event
 * before passing the result to the abstract onAppLoaded or onAppLoadError, so a message is handled
 * only once even across pause and resume. Subclasses supply the three abstract hooks, and
 * getLoadingErrorMessage turns load failures into display text.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

public abstract class BaseSplashScreen extends AppCompatActivity {


    private static final String TAG = BaseSplashScreen.class.getName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // A failure in base setup or in the Play services check shows a toast and finishes the
        // activity. If Play services are unavailable, the method returns early, and the error
        // dialog's dismiss listener closes the activity.
        try {
            super.onCreate(savedInstanceState);
            if (!checkGooglePlayServices(this)) {
                return;
            }
        } catch (Exception exc) {
            Log.e(TAG, "On splash screen show", exc);
            Toast.makeText(this, "App was launched incorrectly", Toast.LENGTH_LONG).show();
            finish();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // From API 21 on, marks the process as dumpable through prctl; any failure is only
                // logged.
                Os.prctl(OsConstants.PR_SET_DUMPABLE, 1, 0, 0, 0);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Clears sticky events left from an earlier run, so registerSticky in onResume does not
        // replay an old load result.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Left empty so the back button cannot leave the splash screen while loading.
     */
    @Override
    public void onBackPressed() {

    }

    private void initWindowRect() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // Stores the visible display frame in the application object for code that needs the
        // usable window size.
        SnappiiApplication.getInstance().setWindowRect(r);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped when the activity is being restored from saved state. Posting to the decor view
        // delays the frame measurement and onInitialized until after the first layout pass.
        if (savedInstanceState == null) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    initWindowRect();
                    BaseSplashScreen.this.onInitialized();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        EventBus eventBus = EventBus.getDefault();
        // registerSticky also delivers any matching sticky event that was already posted, so a
        // load that finished during a pause is still seen.
        eventBus.registerSticky(this);
    }

    public void onEventMainThread(final BusMessages.AppLoadedMessage message) {
        EventBus.getDefault().removeStickyEvent(message);
        onAppLoaded(message.appModule);
    }

    /**
     * Asks the user about an update and posts their choice back as an AppUpdateResponse carrying
     * the original request; no other code path answers it.
     */
    public void onEventMainThread(final BusMessages.AppUpdateRequest updateRequest) {
        EventBus.getDefault().removeStickyEvent(updateRequest);
        new AlertDialog.Builder(this).setMessage("Update available")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault()
                                .post(new BusMessages.AppUpdateResponse(updateRequest, true));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault()
                                .post(new BusMessages.AppUpdateResponse(updateRequest, false));
                    }
                }).create().show();
    }

    public void onEventMainThread(BusMessages.AppLoadError error) {
        EventBus.getDefault().removeStickyEvent(error);
        onAppLoadError(error.appModule, error.appLoadRequest, error.exception);
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // Unregistering here pairs with onResume, so no event reaches a paused activity; sticky
        // messages wait until the next resume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    protected abstract void onInitialized();

    protected abstract void onAppLoaded(SnappiiAppModule app);

    protected abstract void onAppLoadError(SnappiiAppModule app, AppLoadRequest request, Exception ex);


    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's
     * recovery dialog, or a plain error dialog when recovery is not possible, and dismissing
     * either one finishes the activity.
     */
    public static boolean checkGooglePlayServices(final Activity activity) {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (ConnectionResult.SUCCESS != errorCode) {
            Dialog errorDlg;
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                errorDlg = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 9000);
            } else {
                errorDlg = new AlertDialog.Builder(activity)
                        .setMessage("Can not load Google play services.")
                        .setTitle("Error")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
            }
            errorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
            errorDlg.show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Expired-app exceptions map to string resources: the trial type is tested before the owner
     * type, and any other expired type gets the invited-user text. Every other throwable gives its
     * own message, which may be null.
     */
    protected String getLoadingErrorMessage(Throwable t) {
        String message;
        if (t instanceof CustomizableAppExpiredException) {
            int messageResourceId;
            if (t instanceof CustomizableAppOwnerTrialExpiredException) {
                messageResourceId = R.string.appOwnerTrialExpired;
            } else if (t instanceof CustomizableAppOwnerExpiredException) {
                messageResourceId = R.string.appOwnerAccountExpired;
            } else {
                messageResourceId = R.string.invitedUserAccountExpired;
            }
            message = getResources().getString(messageResourceId);
        } else {
            message = t.getMessage();
        }
        return message;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.v(TAG, "onNewIntent " + intent);
        super.onNewIntent(intent);
    }


}
