/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves: the
 * registration state the app reads and writes, kept in the app's own preferences. Registering asks
 * the push service, a device service that is not here; its answer comes to the app's receiver as a
 * REGISTRATION intent (GCMBaseIntentService handles it and keeps the id it is given).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String KEY_REGISTRATION_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.putExtra("sender", String.join(",", senderIds));
        intent.putExtra("app", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        setRegistrationId(context, "");
        setRegisteredOnServer(context, false);
        context.sendBroadcast(new Intent(ACTION_UNREGISTER).putExtra("app", context.getPackageName()));
    }

    public static String getRegistrationId(Context context) {
        // There is no app version check here, unlike the GCM library, which returns an empty id
        // once the app's version has changed.
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, regId).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
