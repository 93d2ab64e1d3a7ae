package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

/**
 * Launcher: has AppLoaderService load the app (the one in the "appLoadRequest" extra on a restart,
 * else this build's app) and opens the main screen once it is loaded. The stored reminders are
 * scheduled again, as the system forgets them when the device restarts.
 */
public class StartActivity extends BaseSplashScreen {

    @Override
    protected void onInitialized() {
        // The extra is present only when the app is restarted with a request; a normal launch
        // loads the app whose id is in this build's resources.
        AppLoadRequest request = getIntent().getParcelableExtra("appLoadRequest");
        if (request == null) {
            request = new AppLoadRequest(getResources().getInteger(R.integer.appDbId));
        }
        Intent intent = new Intent(this, AppLoaderService.class);
        intent.putExtra("appLoadRequest", request);
        // The app is loaded by the service, off this screen; this activity opens the main screen
        // or shows an error once loading ends.
        startService(intent);
        // This runs on every launch, not only after a device restart.
        SnappiiAlarmManager.sheduleAlarms(this);
    }

    /**
     * A document the app was opened with is passed on, for the main screen to import.
     */
    @Override
    protected void onAppLoaded(SnappiiAppModule app) {
        Intent intent = new Intent(this, TabBottomAppActivity.class);
        // On a launch without a document, both data and type are null and the main screen gets
        // neither.
        intent.setDataAndType(getIntent().getData(), getIntent().getType());
        startActivity(intent);
        // Finished so that going back from the main screen leaves the app instead of showing the
        // splash again.
        finish();
    }

    @Override
    protected void onAppLoadError(SnappiiAppModule app, AppLoadRequest request, Exception ex) {
        String message = getLoadingErrorMessage(ex);
        new AlertDialog.Builder(this)
                .setTitle(Utils.getLocalString("alertErrorTitle", "Error"))
                .setMessage(message != null ? message : ex.toString())
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * The owner of a customized app picks the branch to load; the loading thread waits for it.
     */
    public void onEventMainThread(final BusMessages.ChooseAppBranch chooseAppBranch) {
        // Removed at once, as a sticky event is delivered again to every later registration and
        // would show the dialog twice.
        EventBus.getDefault().removeStickyEvent(chooseAppBranch);
        String[] branches = {
                Utils.getLocalString("productionBranch", "Production"),
                Utils.getLocalString("developmentBranch", "Development")
        };
        // Not cancelable, as the loading thread waits until a branch is picked.
        new AlertDialog.Builder(this)
                .setTitle(Utils.getLocalString("chooseAppBranchTitle", "Which version to open?"))
                .setCancelable(false)
                .setItems(branches, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 1 is the production branch, 2 the development one
                        chooseAppBranch.setBranch(which + 1);
                    }
                })
                .create().show();
    }
}
