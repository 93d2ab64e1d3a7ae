/*
 * Application subclass that holds process-wide state behind a static instance. onCreate stores the
 * instance and the application context and creates the FormManager, file and drawable managers. It
 * also reads the version name, sets up ACRA crash reporting with screen-size data, sets the
 * ORMLite log level, and installs LeakCanary, ads and AWS. Configuration, processor URL, user info
 * and fonts come from a SnappiiAppModule supplied later through setAppModule; until then those
 * accessors return null or fall back to defaults. As a LocationListener it keeps only better
 * fixes, in preferences and in fields, and broadcasts them. Either continuous updates or a single
 * request can be chosen. A PayPal object is cached and rebuilt when the shipping flag changes, and
 * onTrimMemory clears the caches.
 */
package com.solrafen.snappii;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.paypal.android.MEP.PayPal;
import com.squareup.leakcanary.LeakCanary;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.ShoppingCart;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.paypal.PaypalSettings;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.SnappiiEmailIntentSender;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA setup: the listed report fields are collected and the user confirms in a dialog showing
 * crashReportMessage. Unsent reports are deleted at startup. The logcat arguments capture the last
 * 1000 lines with timestamps at Info level and above.
 */
@ReportsCrashes(
        mailTo = "support@crashreports.example",
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.IS_SILENT,
                ReportField.STACK_TRACE,
                ReportField.CRASH_CONFIGURATION,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,
                ReportField.INSTALLATION_ID,
                ReportField.DEVICE_FEATURES,
                ReportField.ENVIRONMENT,
                ReportField.SHARED_PREFERENCES,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE,
                ReportField.SETTINGS_GLOBAL,
                ReportField.CUSTOM_DATA,

        },
        mode = ReportingInteractionMode.DIALOG,
        resDialogText = com.xfusion_media.oregon_athletics.R.string.crashReportMessage,
        deleteOldUnsentReportsOnApplicationStart = true,
        logcatArguments = { "-t", "1000", "-v", "time", "*:I" }
)
public class SnappiiApplication extends Application implements LocationListener {

    private static final String TAG = SnappiiApplication.class.getName();

    // Application context, assigned in onCreate; static getContext() returns null before that.
    private static Context context;

    // Null until setAppModule is called, which is why getConfig, getProcessorUrl, getUserInfo and
    // clearMemoryCache all check it.
    private SnappiiAppModule appModule;

    private LocalizationProvider localizationProvider;

    private ShoppingCart shoppingCart = new ShoppingCart();

    private DrawableManager drawableManager;

    private FileManager fileManager;

    private int adBoundsCount;

    private String distanceUnits = "Kilometers";

    private static FormManager formManager;
    // Created lazily by getAppTheme on first use and then reused.
    private static AppTheme appTheme = null;

    private Location location;

    private Address address;

    private HashMap<String, Typeface> fontsMap = new HashMap<String, Typeface>();

    private Boolean loginSuccess;

    private Boolean waitLogin;

    private static SnappiiApplication instance;

    public static SnappiiApplication getInstance() {
        return instance;
    }

    public static FormManager getFormManager() {
        return formManager;
    }

    // Returns null while no app module is set, so callers such as the GCM registration code need
    // the module to be installed first.
    public static Config getConfig() {
        return getInstance().getAppModule() != null ? getInstance().getAppModule().getConfig() : null;
    }

    public static AppTheme getAppTheme() {
        if (appTheme == null) {
            appTheme = new AppTheme();
        }
        return appTheme;
    }

    @Override
    public void onCreate() {
        instance = this;

        super.onCreate();
        Log.i("SnappiiApplication", "onCreate");
        // The managers below receive this application context.
        context = getApplicationContext();

        formManager = new FormManager();

        fileManager = new FileManager(context);
        // DrawableManager takes the FileManager, so the FileManager has to be created first.
        drawableManager = new DrawableManager(context, fileManager);

        try {
            // Static and set once per process; it becomes an empty string if the package lookup
            // fails.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            Log.e(TAG, e.getMessage(), e);
        }

        // ACRA.init has to run before the error reporter is configured by the calls below.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new SnappiiEmailIntentSender());
        initCustomAcraData();
        ACRA.getErrorReporter().setEnabled(true);
        ACRA.getErrorReporter().putCustomData("build_version", "ab6d0a4");
        ACRA.getErrorReporter().putCustomData("build_date", "2016-07-04 19:32:29");

        // ORMLite reads this system property to set its logging level, here INFO.
        System.setProperty("com.j256.ormlite.logger.level", com.j256.ormlite.logger.Log.Level.INFO.name());

        LeakCanary.install(this);

        // Passes the device id list below to the ads module.
        SAds.init(ADS_TEST_DEVICES);
        AwsWrapper.init(this);

    }

    //add some custom data to ACRA report
    private void initCustomAcraData() {
        // Computes physical screen size from pixels and dpi. Example: 1080×1920 at 480 dpi gives
        // 2.25 × 4.0 inches, and sqrt(2.25² + 4.0²) ≈ 4.59 inches diagonal.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        float widthInches = widthPixels / xdpi;
        float heightInches = heightPixels / ydpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        ACRA.getErrorReporter().putCustomData("widthPixels", Integer.toString(widthPixels));
        ACRA.getErrorReporter().putCustomData("heightPixels", Integer.toString(heightPixels));
        ACRA.getErrorReporter().putCustomData("widthDpi", Float.toString(xdpi));
        ACRA.getErrorReporter().putCustomData("heightDpi", Float.toString(ydpi));
        ACRA.getErrorReporter().putCustomData("widthInches", Float.toString(widthInches));
        ACRA.getErrorReporter().putCustomData("heightInches", Float.toString(heightInches));
        ACRA.getErrorReporter().putCustomData("diagonalInches", Double.toString(diagonalInches));
    }

    private static final String[] ADS_TEST_DEVICES = {
            "47516513320978CADB43E397C2F9478B",
            "78EE44CA42D66F1AB05C701D365CC94F"
    };

    // Stored for callers through setWindowRect/getWindowRect; nothing here fills it.
    private Rect windowRect;

    private static String versionName;

    // Any existing location request is removed first, so enabling twice does not register twice.
    // Clearing the one-shot flag keeps continuous updates from being stopped after the first fix.
    public void setLocationUpdateEnabled(boolean enable) {
        Log.i(TAG, "Set location update: "+enable);

        LocationUtils.removeLocationUpdate(this);   // drop any active location update first
        if (enable) {
            runLocationRequestOnce = false;
            LocationUtils.requestLocationUpdate(this, false);
        }
    }

    // True while a single fix is wanted; onLocationChanged stops updates and resets it once a
    // better fix arrives.
    private boolean runLocationRequestOnce = false;

    public void requestLocationOnce() {
        runLocationRequestOnce = true;
        LocationUtils.requestLocationUpdate(this, true);
    }

    @Override
    public void onLocationChanged(Location location) {

        PreferenceManager preferences = PreferenceManager.getInstance();


        // Compares against the location saved in preferences, not the field. A fix that is not
        // better is ignored completely, so a one-shot request keeps listening until a better fix
        // comes.
        boolean isBetterLocation = LocationUtils.isBetterLocation(location, preferences.getCurrentLocation());
        if (isBetterLocation) {
            preferences.setCurrentLocation(location);
            setLocation(location);
            Address address = LocationUtils.getAddressByLocation(location);
            preferences.setCurrentAddress(address);

            // The new fix and its address are kept both in preferences and in the fields read by
            // getLocation/getAddress.
            setAddress(address);


            // Broadcast only after both stores are updated, so receivers that read back the
            // location see the new values.
            LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);

            if (runLocationRequestOnce) {
                LocationUtils.removeLocationUpdate(this);
                runLocationRequestOnce = false;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void cleanPayPal() {
        mPayPal = null;
    }

    // Returns the cached PayPal object, rebuilding it only when none exists or its shipping flag
    // differs. Example: cached with shipping on, a call with false rebuilds it. With no config, no
    // PayPal settings, or an exception during setup, the previous value, possibly null, is
    // returned.
    public PayPal getPayPal(boolean enableShipping) {
        Config config = getConfig();
        if (config != null) {
            if (mPayPal == null || mPayPal.getShippingEnabled() != enableShipping) {
                try {
                    PaypalSettings paypalSettings = config.getPaypalSettings();
                    if (paypalSettings != null) {

                        // The sandbox environment uses a fixed app id; the live environment uses
                        // the id from the PayPal settings.
                        if (paypalSettings.isSandbox()) {
                            mPayPal = PayPal.initWithAppID(getContext(), "YOUR_PAYPAL_SANDBOX_APP_ID", PayPal.ENV_SANDBOX);
                        } else {
                            mPayPal = PayPal.initWithAppID(getContext(), paypalSettings.getLiveAppId(), PayPal.ENV_LIVE);
                        }

                        mPayPal.setLanguage("en_US");

                        mPayPal.setShippingEnabled(enableShipping);
                        // Dynamic amount calculation is turned off, so the library does not
                        // recompute amounts.
                        mPayPal.setDynamicAmountCalculationEnabled(false);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "PayPal init:", e);
                }
            }
        }
        return mPayPal;
    }


    public static Context getContext() {
        return context;
    }

    public boolean isPreview() {
        return getResources().getBoolean(com.xfusion_media.oregon_athletics.R.bool.isPreviewApp);
    }

    // Synchronized accessor; without an app module it falls back to the
    // DefaultProcessorUrlProvider singleton.
    public synchronized String getProcessorUrl() {
        return appModule != null
                ? appModule.getProcessorUrlProvider().getProcessorUrl()
                : DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
    }

    // Never returns null: it falls back to UserLoginInfo.EMPTY_USER when there is no module or no
    // stored user.
    public UserLoginInfo getUserInfo() {
        UserLoginInfo res = null;
        if (getAppModule() != null) {
            res = getAppModule().getUserCredentialsProvider().getUserInfo();
        }
        if (res == null) {
            res = UserLoginInfo.EMPTY_USER;
        }
        return res;
    }

    // Does nothing when no app module is set, so the user info is dropped.
    public void setUserInfo(UserLoginInfo userInfo) {
        if (getAppModule() != null) {
            getAppModule().getUserCredentialsProvider().storeUserInfo(userInfo);
        }
    }

    private PayPal mPayPal;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getDistanceUnits() {
        return distanceUnits;
    }

    public void setDistanceUnits(String distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    // Returns the live map, so callers that add to it change the shared font cache.
    public HashMap<String, Typeface> getFontsMap() {
        return fontsMap;
    }

    public DrawableManager getDrawableManager() {
        return drawableManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public int getAdBoundsCount() {
        return adBoundsCount;
    }

    public void setAdBoundsCount(int adBoundsCount) {
        this.adBoundsCount = adBoundsCount;
    }

    private PurchasesInfo purchasesInfo;

    public PurchasesInfo getPurchasesInfo() {
        return purchasesInfo;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    @Deprecated
    public Boolean getLoginSuccess() {
        return loginSuccess;
    }

    @Deprecated
    public void setLoginSuccess(Boolean loginSuccess) {
        this.loginSuccess = loginSuccess;
    }

    // Reads and writes the waitLogin field. These Boolean flags start as null.
    @Deprecated
    public Boolean getSubmitAfterLogin() {
        return waitLogin;
    }

    @Deprecated
    public void setSubmitAfterLogin(Boolean submitAfterLogin) {
        this.waitLogin = submitAfterLogin;
    }

    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    public void setLocalizationProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    public void setAppModule(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    // Clears the data source, image loader and formula caches, and the font cache only when an app
    // module exists.
    private void clearMemoryCache() {
        DataSourceManager.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearMemoryCache();
        FormulasEngine.clearCache();
        if (appModule != null) {
            appModule.getFontsProvider().clearMemoryCache();
        }
    }

    // Every trim level, low or high, clears all memory caches; the level is only logged.
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e(TAG, "onTrimMemory at level " + level);
        clearMemoryCache();
    }

    public void setWindowRect(Rect rect) {
        windowRect = rect;
    }

    public Rect getWindowRect() {
        return windowRect;
    }
}
