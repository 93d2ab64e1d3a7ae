/*
 * Gives the restart intent for an app module and fills an intent given for a restart.
 */
package com.solrafen.snappii.application;

import android.content.Intent;

public interface AppRestarter {

    Intent getRestartIntent(SnappiiAppModule appModule);

    void makeIntentForRestart(Intent intent, SnappiiAppModule appModule);
}
