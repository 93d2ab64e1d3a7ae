/*
 * Shows at most one of two launch-counted dialogs each time showReminders runs, using the settings
 * stored by init, which has to run first; until then showReminders neither counts nor shows
 * anything. The rating reminder is counted and checked first, and its result decides whether the
 * sign-up reminder may show on this launch. Each reminder subclass supplies only its texts and the
 * action of its positive button, while appLaunched and showIfExceeds come from
 * AbstractPopupReminder.
 */
package com.solrafen.snappii.ui.popupreminder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SignupClickListener;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.PlayStoreIntent;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's popup reminders: "rate this app" and, for users who are not signed in, "sign up".
 * Each counts app launches and shows itself once the configured number of launches is reached; a
 * condition of 0 switches that reminder off. At most one reminder is shown per launch, rating
 * first.
 */
public final class PopupReminders {
    private static final String TAG = PopupReminders.class.getSimpleName();

    /**
     * Static, so it holds for every later call until init replaces it; null means no reminder is
     * counted or shown.
     */
    private static Config.PopupMessageSettings settings;

    private PopupReminders() {
    }

    public static void init(Config.PopupMessageSettings popupMessageSettings) {
        settings = popupMessageSettings;
    }

    /**
     * Counts this launch for each enabled reminder and shows the first one that is due.
     */
    public static void showReminders(Context context) {
        if (settings == null) {
            return;
        }
        boolean shown = false;
        // A condition of 0 or below leaves the rating reminder neither counted nor shown.
        if (settings.rateshowCondition > 0) {
            RateAppReminder rateReminder = new RateAppReminder(context, settings);
            rateReminder.appLaunched();
            // The returned flag is taken as whether the rating dialog appeared, and it holds back
            // the sign-up dialog on this launch.
            shown = rateReminder.showIfExceeds(settings.rateshowCondition);
        }
        // Sign-up needs the tab activity to start from, a user who is not signed in, and sign-up
        // switched on in the app; without all of these this launch is not counted for it.
        if (settings.signupShowCondition > 0 && context instanceof TabBottomAppActivity
                && SnappiiApplication.getInstance().getUserInfo().isAnonymous() && LoginUtils.isSignUpEnabled()) {
            SignUpReminder signUpReminder = new SignUpReminder((TabBottomAppActivity) context);
            // Counted even when the rating dialog was shown, so every launch still moves the
            // sign-up reminder toward its condition; only the showing waits.
            signUpReminder.appLaunched();
            if (!shown) {
                signUpReminder.showIfExceeds(settings.signupShowCondition);
            }
        }
    }

    /**
     * Asks the user to rate the app; the positive answer opens the app's store page, or the
     * custom store address when the config sets one.
     */
    private static class RateAppReminder extends AbstractPopupReminder {
        private final Config.PopupMessageSettings settings;

        /**
         * The settings are passed in rather than read from the static field, so the positive
         * action uses the values current when this reminder was made.
         */
        RateAppReminder(Context context, Config.PopupMessageSettings settings) {
            super(context);
            this.settings = settings;
        }

        @Override
        protected String getDialogType() {
            return "rate_app_reminder";
        }

        @Override
        protected String getTitle() {
            return Utils.getLocalString("rateAppTitle", "Rate this app");
        }

        @Override
        protected String getMessage() {
            return Utils.getLocalString("rateAppMessage", "If you enjoy using this app, please take a moment to rate it. Thanks for your support!");
        }

        @Override
        protected String getPositiveButtonLabel() {
            return Utils.getLocalString("rateAppButton", "Rate it now");
        }

        @Override
        protected Runnable getPositiveAction() {
            return new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    String packageName = context.getPackageName();
                    try {
                        // The custom address is used only when the flag is on and the address is
                        // not blank; with the flag on but a blank address the store intent is
                        // used.
                        if (settings.useCustomStoreUrl && StringUtils.isNotBlank(settings.customStoreUrl)) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.customStoreUrl)));
                        } else {
                            context.startActivity(PlayStoreIntent.create(packageName));
                        }
                    } catch (ActivityNotFoundException e) {
                        // No store app: the store page is opened in a browser instead.
                        try {
                            // Also reached when a custom address had no app to open it, so that
                            // case too ends at the store's web page for this package, not at the
                            // custom address.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        } catch (ActivityNotFoundException e1) {
                            // With no browser either, the tap does nothing for the user beyond
                            // this log entry.
                            Log.e(TAG, "No app to open the store page", e1);
                        }
                    }
                }
            };
        }

        @Override
        protected String getNegativeButtonLabel() {
            return Utils.getLocalString("noThanksButton", "No, thanks");
        }

        @Override
        protected String getRemindMeLaterButtonLabel() {
            return Utils.getLocalString("remindMeLaterButton", "Remind me later");
        }
    }

    /**
     * Invites a user who is not signed in to register; the positive answer starts sign-up.
     */
    private static class SignUpReminder extends AbstractPopupReminder {
        /**
         * Kept as the tab activity because SignupClickListener is built from it when the user
         * agrees.
         */
        private final TabBottomAppActivity activity;

        SignUpReminder(TabBottomAppActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected String getDialogType() {
            return "signup_reminder";
        }

        @Override
        protected String getTitle() {
            return Utils.getLocalString("signUpReminderTitle", "Sign up");
        }

        @Override
        protected String getMessage() {
            return Utils.getLocalString("signUpReminderMessage", "Create an account to get the most out of this app.");
        }

        @Override
        protected String getPositiveButtonLabel() {
            return Utils.getLocalString("signUpNowButton", "Sign up now");
        }

        @Override
        protected Runnable getPositiveAction() {
            return new Runnable() {
                @Override
                public void run() {
                    // Runs at tap time, so the sign-up flow starts from the activity the reminder
                    // was created with.
                    new SignupClickListener(activity).execute();
                }
            };
        }

        @Override
        protected String getNegativeButtonLabel() {
            return Utils.getLocalString("noThanksButton", "No, thanks");
        }

        @Override
        protected String getRemindMeLaterButtonLabel() {
            return Utils.getLocalString("remindMeLaterButton", "Remind me later");
        }
    }
}
