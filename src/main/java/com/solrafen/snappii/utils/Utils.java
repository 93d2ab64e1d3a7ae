/*
 * Static helpers for the app: localized strings, device and subscription tag substitution,
 * currency text built from the default locale with the symbol removed, date parsing by field type,
 * package and connectivity checks, and screen-size classification. Many helpers read shared state
 * through SnappiiApplication (its context, config, user info and localization provider) instead of
 * taking it as parameters, so their results depend on that state. Currency formatting and parsing
 * both build their formatter through getCurrencyFormat, so both use the same pattern. The tag
 * replacers all go through the private replaceAll, which can wrap each inserted value in double
 * quotes for JSON.
 */
package com.solrafen.snappii.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ServerFilteredControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    /**
     * Case-insensitive regexes for the same five device tags that replaceDeviceTags substitutes.
     */
    public static final String[] DEVICE_VALUES = new String[]{"(?i)<device.language>", "(?i)<device.model>",
            "(?i)<device.version>", "(?i)<device.platform>", "(?i)<device.id>"};

    private static final String TAG = Utils.class.getName();

    /**
     * Random UUID in its 36-character hyphenated text form, so each call gives a new value.
     */
    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Falls back to the literal "(unknown)" when the package is not installed, rather than
     * throwing.
     */
    public static String getApplicationName(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * If the package lookup fails, the error is logged and "1" is returned, so callers never get
     * an exception from here.
     */
    public static String getBuildVersion(Context context) {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception exc) {
            Log.e(TAG, "On get build version", exc);
            versionName = "1";
        }

        return versionName;
    }

    public static String getDeviceId() {
        return DeviceInfo.getInstance(SnappiiApplication.getContext()).getDeviceId();
    }

    public static String removeTags(String htmlString) {
        // The reluctant ".*?" strips each tag on its own; a greedy match would delete all text
        // between the first '<' and the last '>'. Only &quot; is decoded, and other entities stay
        // as they are.
        return htmlString.replaceAll("\\<.*?\\>", "").replace("&quot;", "\"");
    }

    public static String getLocalString(String id) {
        return getLocalString(id, "--");
    }

    /**
     * When the application has no localization provider yet, the default is returned unchanged.
     */
    public static String getLocalString(String id, String defaultValue) {
        LocalizationProvider localizationProvider = SnappiiApplication.getInstance().getLocalizationProvider();
        return localizationProvider != null ? localizationProvider.get(id, defaultValue) : defaultValue;
    }

    public static String getLocalString(LocalizedString localizedString) {
        return getLocalString(localizedString.getLocalizationId(), localizedString.getDefaultString());
    }

    /**
     * Replaces every "%@" in the localized text: "Hello %@" with "world" gives "Hello world".
     * Blank results are returned without replacement.
     */
    public static String getLocalString(String id, String defaultValue, String replace) {
        String value = getLocalString(id, defaultValue);
        if (StringUtils.isNotBlank(value))
            value = value.replace("%@", replace);
        return value;
    }

    public static Address getCurrentAddress() {
        return PreferenceManager.getInstance().getCurrentAddress();
    }

    public static void showAlertMessage(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The OK label comes from the "okButton" key and falls back to "--" if that key is
        // missing.
        builder.setMessage(message).setCancelable(true)
                .setPositiveButton(getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static boolean isConnected() {

        ConnectivityManager conMgr = (ConnectivityManager) SnappiiApplication.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        // Any one of no active network, not connected or not available counts as offline.
        if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable()) {
            return false;
        }

        return true;
    }

    public static String getCurrencyFromBigDecimal(BigDecimal bigDecimal) {
        DecimalFormat formatter = getCurrencyFormat();
        return formatter.format(bigDecimal);
    }

    /**
     * Starts from the default locale's currency format, then blanks the currency symbol and strips
     * the currency sign and non-breaking spaces from the pattern, so a pattern such as ¤#,##0.00
     * becomes #,##0.00. setParseBigDecimal makes parse return a BigDecimal, which the cast in
     * getBigDecimalFromCurrency relies on.
     */
    private static DecimalFormat getCurrencyFormat() {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols formatSymbols = formatter.getDecimalFormatSymbols();
        formatSymbols.setCurrencySymbol("");
        formatter.setDecimalFormatSymbols(formatSymbols);
        String pattern = formatter.toPattern().replace("\u00A0", "").replace("\u00A4", "").trim();
        formatter.applyPattern(pattern);
        formatter.setParseBigDecimal(true);
        return formatter;
    }

    /**
     * Parses locale-formatted text back to a plain decimal string: "1,234.50" gives "1234.50" with
     * a US-style locale. A ParseException is logged and gives "".
     */
    public static String getBigDecimalFromCurrency(String currencyString) {
        BigDecimal bigDecimal = null;
        DecimalFormat formatter = getCurrencyFormat();
        try {
            bigDecimal = (BigDecimal) formatter.parse(currencyString);
        } catch (ParseException exc) {
            Log.e(TAG, exc.getMessage());
        }
        return bigDecimal == null ? "" : bigDecimal.toString();
    }

    /**
     * Rounds to two places with HALF_UP before formatting: "12.345" gives 12.35, and "1234.5"
     * gives "1,234.50" with a US-style locale. Any exception, such as text that is not a number,
     * is logged and gives "".
     */
    public static String convertBigDecimalToCurrency(String bigDecimalString) {
        BigDecimal bigDecimal = null;
        try {
            bigDecimal = new BigDecimal(bigDecimalString).setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
        return bigDecimal == null ? "" : getCurrencyFromBigDecimal(bigDecimal);
    }

    /**
     * Returns null for blank input or a parse failure.
     */
    public static Date parseFormulaResult(String formulaResult, String dataFieldType) {
        Date date = null;

        if (StringUtils.isNotBlank(formulaResult)) {

            // The formatter gets a pattern here that is replaced below; the default time zone is
            // set before parsing.
            SimpleDateFormat formatter = new SimpleDateFormat(DateTimeUtils.getDateTimeFormat());
            formatter.setTimeZone(TimeZone.getDefault());

            try {
                // Only "datetime" and "date" are matched exactly; any other type is parsed with
                // the time-only pattern.
                if (dataFieldType.equals("datetime")) {
                    formatter.applyPattern(DateTimeUtils.getDateTimeFormat());
                } else if (dataFieldType.equals("date")) {
                    formatter.applyPattern(DateTimeUtils.getDateFormat());
                } else {
                    formatter.applyPattern(DateTimeUtils.getTimeFormat());
                }

                date = formatter.parse(formulaResult);
            } catch (ParseException exc) {
                Log.e(TAG, exc.getMessage());
            }
        } else {
            Log.w(TAG, "Empty string date to parsing");
        }
        return date;
    }

    public static String replaceDeviceTags(String str) {

        return replaceDeviceTags(str, false);
    }

    /**
     * The literal "TIMESTAMP" is matched case-sensitively and becomes the current date and time in
     * the default locale's format. Device tags are matched ignoring case, so "<Device.Model>" is
     * also replaced. With asJSON each value is inserted in double quotes.
     */
    public static String replaceDeviceTags(final String value, boolean asJSON) {

        String replaced = value.replace("TIMESTAMP", SimpleDateFormat.getDateTimeInstance().format(new Date()));

        final boolean containsTags =
                StringUtils.containsIgnoreCase(replaced, "<device");

        // The substring check skips the DeviceInfo lookup and the five regex passes when no device
        // tag is present.
        if (containsTags) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(SnappiiApplication.getContext());

            replaced = replaceAll(replaced, "(?i)<device.version>", deviceInfo.getDeviceAndroidVersion(), asJSON);
            replaced = replaceAll(replaced, "(?i)<device.model>", deviceInfo.getDeviceModel(), asJSON);
            replaced = replaceAll(replaced, "(?i)<device.language>", deviceInfo.getDeviceLanguage(), asJSON);
            replaced = replaceAll(replaced, "(?i)<device.id>", deviceInfo.getDeviceId(), asJSON);
            replaced = replaceAll(replaced, "(?i)<device.platform>", "android", asJSON);

        }

        return replaced;
    }

    public static String replaceSubscriptionTags(String source) {
        return replaceSubscriptionTags(source, false);
    }

    /**
     * Only the "<currentSubscription.status>" tag is replaced, case-insensitively, with the status
     * text from PurchaseHelper.
     */
    public static String replaceSubscriptionTags(final String value, boolean asJSON) {

        String replaced = value;

        String regex = "(?i)<currentSubscription.status>";
        String statusString = PurchaseHelper.getSubscriptionStatusString();
        replaced = replaceAll(replaced, regex, statusString, asJSON);

        return replaced;
    }

    /**
     * Builds an object literal with unquoted keys by string formatting. With no logged-in user an
     * empty UserLoginInfo supplies the values. Commas in the coordinates become periods, so a
     * latitude of "50,45" is written as 50.45 and location reads "lat,lon".
     */
    public static String getUserInfoInJSON() {
        SnappiiApplication application = SnappiiApplication.getInstance();
        UserLoginInfo userLoginInfo = application.getUserInfo();

        if (userLoginInfo == null) {
            userLoginInfo = new UserLoginInfo();
        }

        return "{" + String.format("userId:\"%s\",", userLoginInfo.getId())
                + String.format("userName:\"%s\",", userLoginInfo.getName())
                + String.format("emailAddress:\"%s\",", userLoginInfo.getEmail())
                + String.format("location:\"%s\",",
                        String.format("%s,%s", userLoginInfo.getLatitude().replace(",", "."),
                                userLoginInfo.getLongitude().replace(",", ".")))
                + String.format("userType:\"%s\",", userLoginInfo.getUserType())
                + String.format("memberId:\"%s\"}", userLoginInfo.getMemberId());
    }

    /**
     * Simple counter: next returns the current value and then increments it, so seed 5 yields 5,
     * 6, 7.
     */
    public static class Sequence {
        private int current;

        public Sequence(int seed) {
            current = seed;
        }

        public int next() {
            return current++;
        }
    }

    /**
     * Computes the physical diagonal from pixels and the per-axis dpi. For 1080x1920 at 420 dpi
     * that is 2.57 by 4.57 inches, about 5.24 inches diagonal, so LARGE; XLARGE starts at 6.5
     * inches.
     */
    public static int getDeviceType() {
        final DisplayMetrics metrics = SnappiiApplication.getContext().getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (diagonalInches >= 6.5) {
            // 6.5inch device or bigger
            return Configuration.SCREENLAYOUT_SIZE_XLARGE;
        } else {
            return Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    /**
     * True only when getDeviceType reports XLARGE, that is, a diagonal of at least 6.5 inches.
     */
    public static boolean isTablet() {
        return getDeviceType() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Any existing file with that name is overwritten. PNG is lossless, so the quality value 90
     * has no effect.
     */
    public static File saveBitmapToFile(String dir, String fileName, Bitmap bm) throws IOException {
        File imageFile = new File(dir, fileName);

        FileOutputStream fos = new FileOutputStream(imageFile);

        bm.compress(Bitmap.CompressFormat.PNG, 90, fos);

        fos.flush();
        fos.close();
        return imageFile;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 10dp at density 2.625 gives 26.25
     * + 0.5 = 26.75, which becomes 26.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Only null becomes "N/A"; an empty string is returned as it is.
     */
    public static String checkStringForNull(String val) {
        return StringUtils.defaultString(val, "N/A");
    }

    /**
     * A null view is ignored. Focus is cleared after the keyboard is hidden so the field does not
     * keep the cursor.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }

    }

    public static Uri resIdToUri(int id) {
        return Uri.parse("drawable://" + id);
    }

    /**
     * True when Gson parses the text without a JsonSyntaxException. Other exception types are not
     * caught here and reach the caller.
     */
    public static boolean maybeJson(String maybeJsonText) {
        boolean validJson;
        try {
            new JsonParser().parse(maybeJsonText);
            validJson = true;
        } catch (JsonSyntaxException jse) {
            validJson = false;
        }
        return validJson;
    }

    /**
     * Does nothing when no config is loaded.
     */
    public static void resetAllInnerServerFilters(String controlId) {
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            Control control = config.getControlById(controlId);
            resetAllInnerServerFilters(control);
        }
    }

    /**
     * Clears filters only on descendants, never on the control passed in. For UniversalForm
     * children it also walks the children of each page control, then recurses into the child's own
     * controls, so nested containers at any depth are reached.
     */
    private static void resetAllInnerServerFilters(Control control) {
        List<Control> controls = control.getControls();
        if (controls != null && !controls.isEmpty()) {

            for (Control innerControl : controls) {
                if (innerControl != null) {
                    if (innerControl instanceof ServerFilteredControl) {
                        ((ServerFilteredControl) innerControl).clearFilterValues();
                    }
                    if (innerControl instanceof UniversalForm) {
                        List<List<Control>> uFormPages = innerControl.getPages();
                        for (List<Control> pageControls : uFormPages) {
                            for (Control pageControl : pageControls) {
                                resetAllInnerServerFilters(pageControl);
                            }
                        }
                    }
                    resetAllInnerServerFilters(innerControl);
                }
            }
        }
    }

    /**
     * The search string is a regex and the value goes into String.replaceAll; asJSON wraps the
     * value in double quotes.
     */
    private static String replaceAll(final String string, String search, String replacement, boolean asJSON) {
        String replaced;
        if (asJSON) {
            replaced = string.replaceAll(search, "\"" + replacement + "\"");
        } else {
            replaced = string.replaceAll(search, replacement);
        }
        return replaced;
    }

    /**
     * The target package is taken from the intent. An installed and enabled app is launched, a
     * disabled one gets its system settings screen, and a missing one gets a store listing.
     */
    public static void runExternalApp(Context context, String appName, Intent startAppIntent) {
        final String packageName = startAppIntent.getPackage();

        final PackageManager pm = context.getPackageManager();

        try {
            // check if the app is installed
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            final boolean isAppEnabled = applicationInfo.enabled;
            // if enabled, start it
            if (isAppEnabled) {
                context.startActivity(startAppIntent);
            } else {
                Toast.makeText(context, "You must enable \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
                // if app isn't enabled, open its settings screen
                final Uri applicationPackageUri = Uri.parse("package:" + packageName);
                final Intent appInfoIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        applicationPackageUri);
                // Each fallback intent is started only if some activity resolves it, which avoids
                // an ActivityNotFoundException.
                if (appInfoIntent.resolveActivity(pm) != null) {
                    context.startActivity(appInfoIntent);
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "You must install \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
            // if app isn't installed, open the app's play store
            final Intent marketIntent = PlayStoreIntent.create(packageName);
            if (marketIntent.resolveActivity(pm) != null) {
                context.startActivity(marketIntent);
            }
        }
    }

    /**
     * Null counts as empty, and so does a latitude or longitude of exactly 0.0. Because
     * Double.compare is used, -0.0 is not equal to 0.0, so a coordinate of -0.0 does not count as
     * empty.
     */
    public static boolean isLocationEmpty(Location location) {
        return location == null || Double.compare(location.getLongitude(), 0.0) == 0 || Double.compare(location.getLatitude(), 0.0) == 0;
    }
}
