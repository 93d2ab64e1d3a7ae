/*
 * Builds the intent that relaunches the app at StartActivity. It clears the current task and
 * carries the module's load request as an extra under "appLoadRequest".
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.ui.activities.StartActivity;

public class LiveAppRestarter implements AppRestarter {

    @Override
    public Intent getRestartIntent(SnappiiAppModule appModule) {
        Context context = appModule.getApplicationContext();
        Intent intent = new Intent(context, StartActivity.class);
        makeIntentForRestart(intent, appModule);
        return intent;
    }

    @Override
    public void makeIntentForRestart(Intent intent, SnappiiAppModule appModule) {
        // CLEAR_TASK together with NEW_TASK removes the existing activities so StartActivity
        // becomes the task's only activity. NEW_TASK also allows starting it from the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("appLoadRequest", appModule.getLoadRequest());
    }

}
