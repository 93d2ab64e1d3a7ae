/*
 * Turns the server's JSON app description into one in-memory configuration object that holds app
 * settings, data sources and a registry of every UI control keyed by control id. parse() sets
 * everything up in a fixed order. It reads canvas, ad, popup, purchase and document-import
 * settings, then computes a screen scale, then reads scalar app properties and data sources. Next
 * it registers built-in helper controls, then turns each tab into a control tree through jsonToTab
 * and the recursive getButtonFromObj. The scale must exist before controls are parsed, because
 * frames and font sizes are multiplied by it. The built-ins must exist before tabs, because many
 * branches look them up by fixed id. At the end it rewrites navigation-button targets and caches
 * the raw JSON in a file that getJsonConfigString reads back.
 */
package com.solrafen.snappii.config;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.CustomButton;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.ListButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.MultilineEntryInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.NearbyNoCategoriesButton;
import com.solrafen.snappii.config.controls.NotificationItemControl;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PDFViewerControl;
import com.solrafen.snappii.config.controls.PayPalButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.RecordQuality;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SectionBreaker;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.ShoppingCartButton;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.TrackingDataMapping;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedMapToListWrapper;
import com.solrafen.snappii.config.controls.dynamic.DynamicControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.paypal.PaypalSettings;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.LogUtils;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SLocationValue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds one parsed configuration; instances come only from parse, which fills every field and
 * wires all controls together before returning.
 */
public class Config {

    public static final String TAG = Config.class.getName();

    /**
     * Maps integer keys to configuration file names. SparseArray.get returns null for any key
     * other than the three put below.
     */
    public static final SparseArray<String> configFiles = new SparseArray<String>();

    static {
        configFiles.put(0, "control.bin");
        configFiles.put(3, "control-smartphone.bin");
        configFiles.put(4, "control-tablet.bin");
    }

    /**
     * Optional; stays null when the JSON has no fontsUrl key.
     */
    private String fontsUrl;
    private Integer appDbId;
    private String appName = "";
    private String appUrl = "";
    private String appId = "";
    private String facebookAppId = "";
    private String appleAppId = "";
    private String appVersion = "";
    private String iTunesVersion = "";
    private String companyName = "";
    private String language = "en";
    private String requestProcessorUrl = "";
    private String adWhirlApplicationKey = "";
    private String showAds = "";
    private String snappiiVersion = "";
    private String stringsVersion = "";
    private String userId;
    /**
     * Filled from the registrationTypes array; stays null when the key is absent.
     */
    private String registrationTypes[];
    private String memberType;
    /**
     * Product ids checked by IsItemIdInPurchase; null when the config has no
     * membershipPurchaseItems, which makes every lookup return false.
     */
    private String[] membershipPurchaseItems;
    /**
     * Built in parse. Remote data sources appear twice, so the array can hold two entries with the
     * same id.
     */
    private DataSource[] dataSources;
    private CanvasSettings canvasSettings;
    private PaypalSettings paypalSettings;
    private String backButtonFunction;
    /**
     * Multiplier from canvas units to screen pixels. It stays 1 until parse replaces it, and parse
     * gives both axes the same value.
     */
    private double scaleX = 1;
    private double scaleY = 1;
    private int screenWidth;
    private int screenHeight;
    private boolean hasFavoritesTab;
    /**
     * Default text size returned by getInitTextSize; nothing in this class changes it.
     */
    private float initTextSize = 13;
    /**
     * Top-level tab controls in config order; null until parse fills it.
     */
    private List<Control> tabs = null;
    private String appState = "";
    private boolean forceUpdate = false;
    private boolean showSettingsButtonOnFirstTab = true;
    private boolean showLoginButtonOnFirstTab = true;
    /**
     * Created eagerly so callers always get an object; its fields keep their defaults when the
     * JSON has no popupMessagesSettings.
     */
    private PopupMessageSettings popupMessageSettings = new PopupMessageSettings();
    private String errorLogsEmail;
    private String defaultSignUpFormId;
    private String defaultLoginFormId;

    private InterstitialAdSettings interstitialAdSettings;

    /**
     * Set to true while parsing when any shopping-cart button or tab is met; public but also
     * reachable through its accessors.
     */
    public boolean shoppingCartExist = false;
    /**
     * Set to true when a browser button or browser tab is parsed; read through isWebViewExist.
     */
    private boolean webViewExist = false;
    /**
     * MIME type to control id, filled by parseDocumentImport; null when the config has no
     * documentImport array.
     */
    private HashMap<String, String> controlsForDocImport;

    /**
     * Every font name the config uses. It is seeded with two defaults in the constructor and grows
     * as controls with customFont are parsed.
     */
    private Set<String> fonts = new HashSet<String>();

    private PurchaseConfig purchaseConfig;

    /**
     * Registry of every statically built control. A later registration with the same id replaces
     * the earlier one after logging it.
     */
    private Map<String, Control> controlMap;
    /**
     * Controls that are produced on lookup by getControlById. Unlike controlMap, the first
     * registration for an id is kept.
     */
    private Map<String, DynamicControl> dynamicControls;
    /**
     * Old control id to new id, recorded for community tabs so navigation buttons aimed at the
     * community screen are redirected to its tab wrapper.
     */
    private Map<String, String> controlIdsToReplaceInNavigationButtons;
    /**
     * Every NavigationButton met while parsing, kept so their target ids can be rewritten once all
     * tabs exist.
     */
    private List<NavigationButton> navigationButtons;

    private String amazonBucketName;
    private String amazonBucketLabel;

    /**
     * Private so a Config can only be obtained from parse. It seeds the font set and creates the
     * two collections that parsing appends to.
     */
    private Config() {
        fonts.add("Tahoma");
        fonts.add("Verdana");
        this.controlIdsToReplaceInNavigationButtons = new HashMap<String, String>();
        this.navigationButtons = new ArrayList<NavigationButton>();
    }

    /**
     * Streams the raw JSON with a JsonReader instead of building a tree, so it can read the update
     * flag cheaply. It scans only top-level names, skips each other value, and stops at the first
     * forceUpdate key. For example, {"a":{...},"forceUpdate":1} skips "a" and returns true, while
     * a config without the key returns false.
     */
    public static boolean parseForceUpdate(String rawConfig) {
        JsonReader reader = new JsonReader(new StringReader(rawConfig));
        boolean result = false;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("forceUpdate")) {
                    // A value of 1 gives true and any other number gives false. A non-numeric
                    // value throws from nextInt, which is not an IOException and so is not caught
                    // below.
                    int forceUpdateValue = reader.nextInt();
                    if (forceUpdateValue == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                    // Leaving the loop at once means later keys are never read.
                    break;
                } else {
                    reader.skipValue();
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Can't find forceUpdate property. Error in JSON");
        }
        return result;
    }

    /**
     * Builds the whole configuration. windowRect supplies the device size used for scaling, and
     * rawConfig must be a JSON object. Any exception from a missing required key or a broken
     * control leaves the method, so callers get either a complete Config or an exception.
     */
    public static Config parse(final Rect windowRect, final String rawConfig) throws Exception {
        SystemClock.currentThreadTimeMillis();
        final Config config = new Config();
        final JsonParser JSON_PARSER = new JsonParser();
        // Parses the full text into a tree that every later step reads from; getAsJsonObject
        // throws if the top level is not an object.
        JsonObject jsonConfig = JSON_PARSER.parse(rawConfig).getAsJsonObject();
        System.gc();
        // When the canvas object is missing, a default canvas is built, so the scale computation
        // below always has a width and a scaling to work with.
        JsonObject canvasObj = jsonConfig.getAsJsonObject("canvasSettings");
        if (canvasObj != null) {
            config.canvasSettings = CanvasSettings.parse(canvasObj);
        } else {
            config.canvasSettings = new CanvasSettings();
            config.canvasSettings.setId(0);
            config.canvasSettings.setHeight(367);
            config.canvasSettings.setWidth(320);
            config.canvasSettings.setScaling(1);
            config.canvasSettings.setName("Universal");
            config.canvasSettings.setTabCount(4);
        }

        JsonObject interstitialsJson = jsonConfig.getAsJsonObject("interstitialAds");
        if (interstitialsJson != null) {
            config.interstitialAdSettings = InterstitialAdSettings.parse(interstitialsJson);
        }

        // Once this object is present, all four keys below are required: a missing one makes get
        // return null and the chained call throws.
        JsonObject popmsgSettingsJson = jsonConfig.getAsJsonObject("popupMessagesSettings");
        if (popmsgSettingsJson != null) {
            config.getPopupMessageSettings().rateshowCondition = popmsgSettingsJson.get("rateShowCondition").getAsInt();
            // Only the value 1 turns the custom store URL on; any other number turns it off.
            if (popmsgSettingsJson.get("useCustomStoreUrl").getAsInt() == 1)
                config.getPopupMessageSettings().useCustomStoreUrl = true;
            else
                config.getPopupMessageSettings().useCustomStoreUrl = false;
            config.getPopupMessageSettings().customStoreUrl = popmsgSettingsJson.get("customStoreUrl").getAsString();
            config.getPopupMessageSettings().signupShowCondition = popmsgSettingsJson.get("signupShowCondition").getAsInt();
        }

        // Both helpers only read top-level keys and touch no controls, so their place before
        // scaling is not significant.
        parseInAppPurchaseConfig(config, jsonConfig);
        parseDocumentImport(config, jsonConfig);

        Log.d(TAG, "Window rect: [" + windowRect.width() + ", " + windowRect.height() + "]");
        // the longer side is used as height, reduced by 96 px
        int screenHeight, screenWidth;
        // Picks the shorter window side as width whatever the orientation. For example, 1080x1920
        // and 1920x1080 both give width 1080 and height 1824.
        if (windowRect.width() < windowRect.height()) {
            screenHeight = windowRect.height() - 96;
            screenWidth = windowRect.width();
        } else {
            screenHeight = windowRect.width() - 96;
            screenWidth = windowRect.height();
        }
        CanvasSettings settings = config.getCanvasSettings();
        // Canvas units per screen pixel: the screen width divided by the canvas width after
        // dividing out its scaling factor. For example, a canvas width of 320 at scaling 1 gives a
        // scale of screenWidth divided by 320.
        double scale = screenWidth / (settings.getWidth() / settings.getScaling());

        // Both axes get the same factor, so shapes keep their proportions. This must happen before
        // any control is parsed, because getFrameFromObj and label font sizes multiply by these
        // values.
        config.setScaleX(scale);
        config.setScaleY(scale);
        config.setScreenWidth(screenWidth);
        config.setScreenHeight(screenHeight);

        JsonElement fontsUrlJson = jsonConfig.get("fontsUrl");
        if (fontsUrlJson != null) {
            config.fontsUrl = fontsUrlJson.getAsString();
        }

        // These keys are required: each getAsString or getAsInt is called on the result of get
        // without a null check, so a missing key ends parse with an exception.
        config.adWhirlApplicationKey = jsonConfig.get("adWhirlApplicationKey").getAsString();
        config.appDbId = jsonConfig.get("appDbId").getAsInt();
        config.appId = jsonConfig.get("appId").getAsString();
        config.appleAppId = jsonConfig.get("appleAppId").getAsString();
        config.appUrl = jsonConfig.get("appUrl").getAsString();
        config.appVersion = jsonConfig.get("appVersion").getAsString();
        config.companyName = jsonConfig.get("companyName").getAsString();
        config.iTunesVersion = jsonConfig.get("iTunesVersion").getAsString();
        config.language = jsonConfig.get("language").getAsString();
        config.requestProcessorUrl = jsonConfig.get("requestProcessorUrl").getAsString();
        config.showAds = jsonConfig.get("showAds").getAsString();
        config.snappiiVersion = jsonConfig.get("snappiiVersion").getAsString();
        config.stringsVersion = jsonConfig.get("stringsVersion").getAsString();
        config.appName = jsonConfig.get("appName").getAsString();
        JsonElement bfElement = jsonConfig.get("backButtonFunction");
        // Falls back to the literal "Close the app" when the key is absent.
        config.backButtonFunction = bfElement != null ? bfElement.getAsString() : "Close the app";
        JsonObject fbsettings = jsonConfig.getAsJsonObject("Facebook");
        // Reads the client id from the nested object; an empty string means no such settings block
        // was supplied.
        config.facebookAppId = fbsettings != null ? fbsettings.get("facebookClientId").getAsString() : "";
        // Both bucket values fall back to fixed defaults. The label becomes the first segment of
        // every path from getUploadPath.
        config.amazonBucketName = jsonConfig.has("amazonBucketName") ?
                jsonConfig.get("amazonBucketName").getAsString() : "snappii-production";
        config.amazonBucketLabel = jsonConfig.has("amazonBucketLabel") ?
                jsonConfig.get("amazonBucketLabel").getAsString() : "APP_STORAGE";

        JsonElement errorLogsEmailJsonElement = jsonConfig.get("errorLogsEmail");
        // The explicit JsonNull check is needed because calling getAsString on a JSON null throws
        // UnsupportedOperationException; the field then stays null.
        if (errorLogsEmailJsonElement != null && !errorLogsEmailJsonElement.isJsonNull()) {
            config.errorLogsEmail = errorLogsEmailJsonElement.getAsString();
        }
        // Optional; getUploadPath appends this value as its second path segment.
        if (jsonConfig.get("userId") != null) {
            config.userId = jsonConfig.get("userId").getAsString();
        }
        JsonElement appState = jsonConfig.get("appState");
        if (appState != null) {
            config.setAppState(appState.getAsString());
        }

        // The value 1 means true and any other number false; without the key the default false
        // stays.
        JsonElement appForceUpdate = jsonConfig.get("forceUpdate");
        if (appForceUpdate != null) {
            config.setForceUpdate(appForceUpdate.getAsInt() == 1);
        }

        // Absent keeps the default true; present, only 1 means true.
        JsonElement showSettingsButtonOnFirstTabEl = jsonConfig.get("showSettingsButtonOnFirstTab");
        if (showSettingsButtonOnFirstTabEl != null) {
            config.showSettingsButtonOnFirstTab = showSettingsButtonOnFirstTabEl.getAsInt() == 1;
        }

        // Reads the showLogoutButtonOnFirstTab key into showLoginButtonOnFirstTab. Absent keeps
        // the default true, and only 1 means true.
        JsonElement showLoginButtonOnFirstTabEl = jsonConfig.get("showLogoutButtonOnFirstTab");
        if (showLoginButtonOnFirstTabEl != null) {
            config.showLoginButtonOnFirstTab = showLoginButtonOnFirstTabEl.getAsInt() == 1;
        }


        // When the key is absent, dataSources stays null.
        JsonElement datasourcesArrayJsonElement = jsonConfig.get("dataSources");
        if (datasourcesArrayJsonElement != null) {

            JsonArray datasourcesArray = datasourcesArrayJsonElement.getAsJsonArray();
            List<DataSource> datasources = new ArrayList<DataSource>();

            for (int i = 0; i < datasourcesArray.size(); i++) {
                DataSource datasource = DataSource.parceFromJson(datasourcesArray.get(i).getAsJsonObject());
                // The data source with id -1 gets two extra fields: a "date" field of type date,
                // and a searchable, unsortable "reportContentTypeEnum" enum field whose values are
                // the PDF and XLS report titles.
                if (datasource.getId() == -1) {
                    DataField reportDateField = new DataField();
                    reportDateField.setId("date");
                    reportDateField.setName("date");
                    reportDateField.setFieldType("date");
                    datasource.getFields().add(reportDateField);
                    DataField reportContentType = new DataField();
                    reportContentType.setId("reportContentTypeEnum");
                    reportContentType.setName("Report type");
                    reportContentType.setFieldType("enum");
                    reportContentType.setEnumValues(Arrays.asList(SharedReport.Type.PDF.getTitle(), SharedReport.Type.XLS.getTitle()));
                    reportContentType.setSearchable(true);
                    reportContentType.setSortable(false);
                    datasource.getFields().add(reportContentType);
                    // The existing "reportContentType" field is made unsearchable, so searching on
                    // report type goes through the added "reportContentTypeEnum" field.
                    for (DataField dataField : datasource.getFields()) {
                        if (dataField.getId().equals("reportContentType")) {
                            dataField.setSearchable(false);
                        }
                    }
                }
                // The parsed source is always added first, so for a remote source the first entry
                // in the array is this one, and getDataSourceById stops at it.
                datasources.add(datasource);
                /* add shadow copy of remote datasource */
                if (datasource.isRemote()) {
                    // A remote data source is parsed a second time from the same JSON into an
                    // independent object that keeps the same id and follows the original in the
                    // array.
                    DataSource shadow = DataSource.parceFromJson(datasourcesArray.get(i).getAsJsonObject());
                    shadow.setId(shadow.getId());
                    datasources.add(shadow);
                }
            }
            // Converts to an array sized exactly to the list, shadows included.
            config.dataSources = datasources.toArray(new DataSource[datasources.size()]);
        }

        // The tabs array is required; a config without it fails here.
        final JsonArray tabsArray = jsonConfig.get("tabs").getAsJsonArray();
        // The registries are created only now, so nothing may register a control before this
        // point.
        config.controlMap = new HashMap<>();
        config.dynamicControls = new HashMap<>();
        config.tabs = new ArrayList<Control>();

        // Must come before the tab loop. Branches of jsonToTab and getButtonFromObj look up
        // "web-item", "nearby-item", "nearby-bisiness-list" and "scanner-detail" in controlMap and
        // would get null if this ran later.
        config.addAdditionalControl();

        // Tabs are parsed and appended in array order, and each returned tab object is registered
        // under its id. For form tabs this is the form itself, for other kinds the wrapper button.
        for (int i = 0; i < tabsArray.size(); i++) {
            JsonObject tabObj = tabsArray.get(i).getAsJsonObject();
            Control tabButton = config.jsonToTab(tabObj);
            config.addControlToControlMap(tabButton);
            config.tabs.add(tabButton);
            // Records the default sign-up or login form when the tab itself is that form.
            // getButtonFromObj does the same for forms nested in buttons, so whichever default is
            // seen last wins.
            if (tabButton instanceof SignUpControl && ((SignUpControl) tabButton).isDefaultForm()) {
                config.defaultSignUpFormId = tabButton.getControlId();
            } else if (tabButton instanceof LoginControl && ((LoginControl) tabButton).isDefaultForm()) {
                config.defaultLoginFormId = tabButton.getControlId();
            }
        }
        // The theme object comes from the application and is filled only after all controls exist;
        // it receives this config as well as the JSON.
        AppTheme theme = SnappiiApplication.getAppTheme();
        theme.parseFromJson(jsonConfig, config);

        JsonElement paypalJsonElement = jsonConfig.get("PayPal");
        if (paypalJsonElement != null) {
            JsonObject paypalObj = paypalJsonElement.getAsJsonObject();
            config.paypalSettings = PaypalSettings.parseJson(paypalObj);
        }

        // Copies the string array element by element; an empty JSON array gives an empty array
        // rather than null.
        JsonElement membershipPurchaseItem = jsonConfig.get("membershipPurchaseItems");
        if (membershipPurchaseItem != null) {
            JsonArray membersObj = membershipPurchaseItem.getAsJsonArray();
            String[] memberIds = new String[membersObj.size()];
            for (int i = 0; i < memberIds.length; i++) {
                memberIds[i] = membersObj.get(i).getAsString();
            }
            config.membershipPurchaseItems = memberIds;
        }

        JsonElement registrationTypes = jsonConfig.get("registrationTypes");
        if (registrationTypes != null) {
            JsonArray regTypesObj = registrationTypes.getAsJsonArray();
            String[] regTypes = new String[regTypesObj.size()];
            for (int i = 0; i < regTypes.length; i++) {
                regTypes[i] = regTypesObj.get(i).getAsString();
            }
            config.registrationTypes = regTypes;
        }

        JsonElement memberType = jsonConfig.get("memberType");
        if (memberType != null) {
            config.memberType = memberType.getAsString();
        }

        // Runs only after every tab is parsed, because the navigation buttons and the id
        // replacement map are both filled during control parsing.
        config.fixControlsIdsForNavigationButtons();

        // Caches the raw JSON so getJsonConfigString can later return it. A failed write is only
        // logged and parse still returns the config.
        writeConfigToFile(config, jsonConfig);

        return config;
    }

    /**
     * Writes the whole JSON to a file named by getConfigFileCacheName. createNewFile does nothing
     * when the file exists and Files.write replaces its contents, so a re-parse of the same app
     * version overwrites the cache.
     */
    private static void writeConfigToFile(Config config, JsonObject jsonConfig) {
        File configFile = SnappiiApplication.getInstance().getFileManager().getFile(getConfigFileCacheName(config));
        try {
            configFile.createNewFile();
            Files.write(jsonConfig.toString(), configFile, Charsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write config to file");
        }
    }

    /**
     * Builds a MIME type to control id map from the documentImport array; each entry needs both
     * mimeType and controlId. When two entries share a MIME type, the later one replaces the
     * earlier.
     */
    private static void parseDocumentImport(Config config, JsonObject jsonConfig) {
        if (jsonConfig.has("documentImport")) {
            HashMap<String, String> controlsMap = new HashMap<String, String>();
            JsonArray controlsJson = jsonConfig.getAsJsonArray("documentImport");
            for (int i = 0; i < controlsJson.size(); i++) {
                JsonObject controlJson = controlsJson.get(i).getAsJsonObject();
                String mime = controlJson.get("mimeType").getAsString();
                String controlId = controlJson.get("controlId").getAsString();
                controlsMap.put(mime, controlId);
            }
            // The map is attached only when the key exists, so getDefaultControlForMimeType must
            // handle a null map.
            config.controlsForDocImport = controlsMap;
        }
    }

    /**
     * Parses the In-App purchase configuration.
     */
    private static void parseInAppPurchaseConfig(Config config, JsonObject jsonConfig) {
        // Tracks whether either subscriptions or an ad-removal product was found. When neither
        // was, no PurchaseConfig is attached and getPurchaseConfig returns null.
        boolean isPurchaseConfigExist = false;
        PurchaseConfig purchaseConfig = new PurchaseConfig();

        // ========== Subscription ==========
        JsonElement subscriptionsElement = jsonConfig.get("subscriptions");
        if (subscriptionsElement != null) {
            JsonObject subscriptionsJsonObject = subscriptionsElement.getAsJsonObject();

            // Optional value: the catch covers both a missing key (null from get) and a
            // non-numeric value, leaving null in either case.
            Integer maxFreeSubmissions = null;
            try {
                maxFreeSubmissions = subscriptionsJsonObject.get("MaxFreeSubmissions").getAsInt();
            } catch (Exception e) {
                // Not found., Value has different type
            }
            purchaseConfig.setMaxFreeSubmissions(maxFreeSubmissions);

            // Required once the subscriptions object exists; no fallback is given.
            String freeSubmissionsRate = subscriptionsJsonObject.get("FreeSubmissionsRate").getAsString();
            purchaseConfig.setFreeSubmissionRate(freeSubmissionsRate);

            // Defaults to 0 when missing or not a number, so registration is enforced only for an
            // explicit 1.
            int enforceRegistration = 0;
            try {
                enforceRegistration = subscriptionsJsonObject.get("enforceRegistration").getAsInt();
            } catch (Exception e) {
                // Not found, Value has different type
            }
            purchaseConfig.setEnforceRegistration(enforceRegistration == 1);

            JsonArray productsJsonArray = subscriptionsJsonObject.get("products").getAsJsonArray();
            // Each product id goes to the monthly slot when its rate is exactly "monthly"; every
            // other rate, including a misspelling, goes to the yearly slot. With two products of
            // the same rate, the later one replaces the earlier.
            for (JsonElement productsJsonElement : productsJsonArray) {
                JsonObject productJsonObject = productsJsonElement.getAsJsonObject();

                String productId = productJsonObject.get("productId").getAsString();
                String rate = productJsonObject.get("rate").getAsString();

                if ("monthly".equals(rate)) {
                    purchaseConfig.setMonthlySubscription(productId);
                } else {
                    purchaseConfig.setYearlySubscription(productId);
                }
            }
            isPurchaseConfigExist = true;
        }

        // ========== AdRemoval ==========
        JsonElement adRemovelJsonElement = jsonConfig.get("adRemovalProductId");
        // The ad-removal product alone is enough to attach a PurchaseConfig.
        if (adRemovelJsonElement != null) {
            String asString = adRemovelJsonElement.getAsString();
            purchaseConfig.setAdRemovalProductId(asString);
            isPurchaseConfigExist = true;
        }

        if (isPurchaseConfigExist) {
            config.setPurchaseConfig(purchaseConfig);
        }
    }


    /**
     * Cache file name built from the database id and version. For example, appDbId 42 and
     * appVersion "1.3" give "42-1.3", so each app version keeps its own cached copy.
     */
    private static String getConfigFileCacheName(Config config) {
        return config.getAppDbId() + "-" + config.getAppVersion();
    }


    /**
     * Method parses json object with "red", "green", "blue" and "alpha" fields and returns it as a color
     *
     * @param colorObj json object
     */
    public static int jsonToColor(JsonObject colorObj) {
        // alpha is a fraction from 0 to 1 and is scaled to 0..255. The int cast truncates, so 0.5
        // gives 127.5 and then 127. The color channels are used as given.
        double alpha = colorObj.get("alpha").getAsDouble();
        alpha *= 255;
        int alphaI = (int) alpha;
        int red = colorObj.get("red").getAsInt();
        int green = colorObj.get("green").getAsInt();
        int blue = colorObj.get("blue").getAsInt();
        // Color.argb packs the four bytes into one ARGB int, for example alpha 1.0 with red 255
        // and green and blue 0 gives 0xFFFF0000.
        return Color.argb(alphaI, red, green, blue);

    }

    /**
     * Method parses json object with "red", "green", "blue" and "alpha" fields and returns it as a color
     *
     * @param color json object
     */
    public static int jsonToIntColor(JsonObject color) {
        // Same packing as jsonToColor, done by shifts instead of Color.argb. For alpha between 0
        // and 1 the floor followed by the cast gives the same byte as a plain cast, so both
        // methods return the same int.
        double alpha = color.get("alpha").getAsDouble();
        alpha *= 255;
        alpha = Math.floor(alpha);
        int alphaI = (int) alpha;
        int red = color.get("red").getAsInt();
        int green = color.get("green").getAsInt();
        int blue = color.get("blue").getAsInt();
        // With alpha 255 the shift sets the sign bit, so opaque colors come out as negative ints;
        // that is the normal ARGB representation.
        return alphaI << 24 | red << 16 | green << 8 | blue;

    }


    /**
     * Builds one control from its JSON and registers it. Properties shared by all kinds go onto a
     * plain SnappiiButton, then the controlType string picks a subclass. Either the subclass is
     * built from the base and replaces it under the same id, or a new full-screen target takes the
     * original id while the base gets a fresh guid and points at it. An unknown type returns the
     * plain button.
     */
    public Control getButtonFromObj(JsonObject ctrlObj) {
        try {
            SnappiiButton base = new SnappiiButton();

            // Ad settings are read from the control object itself and carried over to whatever
            // subclass is built from this base.
            base.setAdSettings(AdSettings.parse(ctrlObj));


            // The frame is scaled from canvas units to pixels with the scale set in parse.
            JsonElement frame = ctrlObj.get("frame");
            if (frame != null) {
                SnappiiFrame snappiiFrame = getFrameFromObj(frame.getAsJsonObject());
                base.setFrame(snappiiFrame);
            }

            // The image variant is assumed first and switched to text only when imageUrl is
            // missing or blank.
            JsonElement imageUrl = ctrlObj.get("imageUrl");
            base.setControlType(ControlType.BUTTON_IMAGE);

            if (imageUrl != null && StringUtils.isNotBlank(imageUrl.getAsString())) {
                base.setImageUrl(imageUrl.getAsString());
            } else {
                base.setControlType(ControlType.BUTTON_TEXT);
            }

            JsonElement controlId = ctrlObj.get("controlId");
            // The id is taken before dispatch, because full-screen branches move it to their
            // target control and give the base a new guid.
            base.setControlIdFromJson(controlId);

            JsonElement tableInputId = ctrlObj.get("tableInputId");
            // The literal "_dontuse_" is treated the same as a missing table input id.
            if (tableInputId != null && !"_dontuse_".equals(tableInputId.getAsString())) {
                base.setTableInputId(tableInputId.getAsString());
            }
            // store initial controlType from server
            String type = ctrlObj.get("controlType").getAsString();
            base.setControlTypeConfig(type);

            // Defaults to an empty string so the chart and reminder branches fall through to their
            // else cases when the key is absent.
            String frameType = "";
            if (ctrlObj.has("frameType")) {
                frameType = ctrlObj.get("frameType").getAsString();
            }

            if (ctrlObj.has("linkedLabelId")) {
                base.setLinkedControlId(ctrlObj.get("linkedLabelId").getAsString());
            }

            base.setTheme(ButtonTheme.parseFromJson(ctrlObj, this));


            // Every key that some branch may need is fetched up front, and each holds null when
            // absent. Branches that call getAsString or getAsInt on one of them without a null
            // check make that key required for their type.
            JsonElement emailAddress = ctrlObj.get("emailAddress");
            JsonElement emailFieldId = ctrlObj.get("emailFieldId");
            JsonElement textFieldId = ctrlObj.get("textFieldId");
            JsonElement text = ctrlObj.get("text");
            JsonElement urlFieldId = ctrlObj.get("urlFieldId");
            JsonElement mediaFieldId = ctrlObj.get("mediaFieldId");
            JsonElement thumbnailFieldId = ctrlObj.get("thumbnailFieldId");
            JsonElement dataSourceId = ctrlObj.get("dataSourceId");
            JsonElement url = ctrlObj.get("url");
            JsonElement mediaUrl = ctrlObj.get("mediaUrl");
            JsonElement thumbnailUrl = ctrlObj.get("thumbnailUrl");
            JsonElement imageFieldId = ctrlObj.get("imageFieldId");
            JsonElement isSharingEnabled = ctrlObj.get("isSharingEnabled");
            JsonElement mode = ctrlObj.get("mode");
            JsonElement operationName = ctrlObj.get("operationName");
            JsonElement consumerId = ctrlObj.get("consumerId");
            JsonElement type1 = ctrlObj.get("type");
            JsonElement initNavigationBarTitle = ctrlObj.get("initNavigationBarTitle");
            JsonElement locationFieldId = ctrlObj.get("locationFieldId");
            JsonElement tabId = ctrlObj.get("tabId");
            JsonElement tabType = ctrlObj.get("tabType");
            JsonElement required = ctrlObj.get("required");
            JsonElement scrollable = ctrlObj.get("scrollable");
            JsonElement parameterName = ctrlObj.get("parameterName");
            JsonElement name = ctrlObj.get("name");
            JsonElement fieldId = ctrlObj.get("fieldId");
            JsonElement placeHolder = ctrlObj.get("placeHolder");
            JsonElement isAutoMoveIfHidden = ctrlObj.get("autoMoveOtherControlToFillSpace");

            // Enable and show formulas are attached to the base; several full-screen branches
            // later clear them from the target so they apply only to the button.
            Formula enablingFormula = parseEnableDisableFormula(ctrlObj);
            Formula viewingFormula = parseShowHideFormula(ctrlObj);
            base.setEnablingFormula(enablingFormula);
            base.setViewingFormula(viewingFormula);

            if (name != null) {
                base.setName(name.getAsString());
            }


            JsonElement formView = ctrlObj.get("formView");
            JsonElement viewing = ctrlObj.get("showButtons");
            JsonElement reload = ctrlObj.get("reload");
            JsonElement showMessages = ctrlObj.get("showMessages");
            JsonElement subject = ctrlObj.get("subject");
            JsonElement phoneNumber = ctrlObj.get("phoneNumber");
            JsonElement phoneFieldId = ctrlObj.get("phoneFieldId");
            JsonElement addressFieldId = ctrlObj.get("addressFieldId");
            JsonElement codeImageFieldId = ctrlObj.get("codeImageFieldId");
            JsonElement codeDataFieldId = ctrlObj.get("codeDataFieldId");
            JsonElement codeImageParameterName = ctrlObj.get("imageParameterName");
            JsonElement cameraFacing = ctrlObj.get("camera");
            JsonElement title = ctrlObj.get("title");
            // The plain title becomes the label. The navigation-bar title, when present, takes
            // priority over it as the screen title.
            if (title != null) {
                base.setLabel(title.getAsString());
            }
            if (initNavigationBarTitle != null) {
                base.setTitle(initNavigationBarTitle.getAsString());
            } else if (title != null) {
                base.setTitle(title.getAsString());
            }

            // Every custom font name is added to the shared font set, so getFonts reports all
            // fonts the config uses.
            JsonElement customFontEl = ctrlObj.get("customFont");
            if (customFontEl != null) {
                String fontName = customFontEl.getAsString();
                base.setCustomFontName(fontName);
                fonts.add(fontName);
            }

            if (type.equals("EmailButton") || type.equals("SendEmailButton")) {
                EmailButton btn = new EmailButton(base);
                if (emailAddress != null) {
                    btn.setEmailAddress(emailAddress.getAsString());
                }
                if (emailFieldId != null) {
                    // Angle brackets are stripped from field references, so "<email>" becomes the
                    // field id "email".
                    btn.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (textFieldId != null) {
                    btn.setEmailTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    btn.setEmailText(text.getAsString());
                }

                base = btn;
            } else if (type.equals("VideoButton") || type.equals("Video")) {
                // Full-screen pattern: the VideoButton takes the original control id, so anything
                // that opens that id reaches the video screen. The base button gets a new guid and
                // links to the video instead.
                VideoButton videoBtn = new VideoButton(base.getControlId());
                base.setControlId(Utils.guid());
                videoBtn.setControlType(ControlType.FULL_SCREEN);
                JsonElement YouTubeUrl = ctrlObj.get("YouTubeUrl");
                if (YouTubeUrl != null) {
                    videoBtn.setVideoUrl(YouTubeUrl.getAsString());
                }
                if (urlFieldId != null) {
                    videoBtn.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
                }
                // The target is registered on its own, because only the base button is registered
                // at the end of the method.
                addControlToControlMap(videoBtn);
                base.setControl(videoBtn);
            } else if (type.equals("Label")) {
                Label label = new Label(base);
                JsonElement adjustsFontSizeToWidth = ctrlObj.get("adjustsFontSizeToWidth");
                if (adjustsFontSizeToWidth != null) {
                    label.setAdjustsFontSizeToWidth(adjustsFontSizeToWidth.getAsInt());
                }
                JsonElement autoHeight = ctrlObj.get("autoHeight");
                if (autoHeight != null) {
                    label.setAutoHeight(autoHeight.getAsString());
                }
                label.setColor(jsonToColor(ctrlObj.get("color").getAsJsonObject()));

                // Font sizes are given in canvas units and multiplied by scaleY: 14 at a scale of
                // 3 becomes 42.
                label.setFontSize(ctrlObj.get("fontSize").getAsDouble() * scaleY);
                JsonElement minFontSize = ctrlObj.get("minFontSize");
                if (minFontSize != null) {
                    label.setMinFontSize(minFontSize.getAsDouble() * scaleY);
                }
                JsonElement numberOfLines = ctrlObj.get("numberOfLines");
                if (numberOfLines != null) {
                    label.setNumberOfLines(numberOfLines.getAsInt());
                }
                if (text != null) {
                    String textString = text.getAsString();
                    // A text containing both angle brackets is treated as a data field reference
                    // instead of literal text.
                    if (textString.contains("<") && textString.contains(">")) {
                        label.setTextFieldId(FieldId.parseFromJson(text));
                    } else {
                        label.setText(textString);
                    }
                }
                JsonElement textAlignment = ctrlObj.get("textAlignment");
                if (textAlignment != null) {
                    label.setTextAlignment(textAlignment.getAsString());
                }
                JsonElement verticalAlign = ctrlObj.get("verticalAlign");
                if (verticalAlign != null) {
                    label.setVerticalAlign(verticalAlign.getAsString());
                }

                // This second pass decides the final text. An explicit textFieldId key wins, and
                // its text is still kept. Otherwise a text that is exactly one "<...>" token
                // becomes a field reference unless useDataSource is "0", and anything else is
                // stored as literal text.
                String textString = "";

                if (text != null) {
                    textString = text.getAsString();
                }
                if (textFieldId != null) {
                    label.setTextFieldId(FieldId.parseFromJson(textFieldId));
                    label.setText(textString);
                } else {
                    // matches requires the whole string to be a single token: "<price>" matches,
                    // while "Price: <price>" and "<a><b>" do not, because the class excludes
                    // brackets.
                    Pattern pattern = Pattern.compile("<([^<>]*)>");
                    if (pattern.matcher(textString).matches()) {
                        JsonElement useDataSourceJsonElement = ctrlObj.get("useDataSource");
                        boolean useDataSource = true;
                        if (useDataSourceJsonElement != null) {
                            String isUseDataSourceString = useDataSourceJsonElement.getAsString();
                            // Only the string "0" turns the data source off; an absent key leaves
                            // it on.
                            useDataSource = !"0".equals(isUseDataSourceString);
                        }
                        if (useDataSource) {
                            label.setTextFieldId(FieldId.parseFromJson(text));
                        } else {
                            label.setText(textString);
                        }
                    } else {
                        label.setText(textString);
                    }
                }
                // Assigned before the remaining label settings; those go through the label
                // reference, so the order does not matter.
                base = label;

                if (dataSourceId != null) {
                    // A non-numeric data source id is logged and skipped, and the label is built
                    // without one.
                    try {
                        label.setDataSourceId(dataSourceId.getAsInt());
                    } catch (NumberFormatException e) {
                        Log.e(e.getMessage(), e.getMessage(), e);
                    }
                }

                if (ctrlObj.has("forButton")) {
                    label.setForButton(ctrlObj.get("forButton").getAsInt() == 1);
                }

                // The linked button id is read only when forButton equals 1.
                if (ctrlObj.has("forButton") && ctrlObj.get("forButton").getAsInt() == 1) {
                    if (ctrlObj.has("linkedButtonId")) {
                        label.setLinkedControlId(ctrlObj.get("linkedButtonId").getAsString());
                    }
                }
            } else if (type.equals("Image")) {
                Image image = new Image(base);
                if (url != null) {
                    String urlString = url.getAsString();
                    // A url holding both angle brackets names a field through FieldId.fromString.
                    // An explicit imageFieldId below, applied afterwards, replaces it.
                    if (urlString.contains("<") && urlString.contains(">")) {
                        image.setImageFieldId(FieldId.fromString(urlString));
                    } else {
                        image.setImageUrl(urlString);
                    }
                }
                if (imageFieldId != null) {
                    image.setImageFieldId(FieldId.parseFromJson(imageFieldId));
                }
                if (ctrlObj.has("keepImageRatio")) {
                    image.setKeepOriginalRatio(ctrlObj.get("keepImageRatio").getAsInt() == 1);
                }
                base = image;
            } else if ("AudioPlayer".equals(type)) {
                // The player also receives the raw JSON so it can read its own extra keys.
                AudioPlayer audioPlayer = new AudioPlayer(base, ctrlObj);
                if (mediaFieldId != null) {
                    audioPlayer.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrl != null) {
                    audioPlayer.setMediaUrl(mediaUrl.getAsString());
                }
                base = audioPlayer;
            } else if ("VideoPlayer".equals(type)) {
                VideoPlayer vp = new VideoPlayer(base);
                if (mediaFieldId != null) {
                    vp.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrl != null) {
                    vp.setMediaUrl(mediaUrl.getAsString());
                }
                if (thumbnailFieldId != null) {
                    vp.setThumbnailFieldId(thumbnailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (thumbnailUrl != null) {
                    vp.setThumbnailUrl((thumbnailUrl.getAsString()));
                }
                base = vp;
            } else if (type.equals("LoginButton")) {
                LoginButton login = new LoginButton(base);

                if (mode != null) {
                    String modeStr = mode.getAsString();
                    // Only the exact string "General" enables general mode; any other mode string
                    // disables it.
                    login.setGeneralMode(modeStr.equals("General"));
                }

                if (operationName != null) {
                    login.setOperationName(operationName.getAsString());
                }

                if (consumerId != null) {
                    login.setConsumerId(consumerId.getAsInt());
                }

                base = login;
            } else if (type.equals("SignupButton")) {
                SignupButton signupButton = new SignupButton(base);
                base = signupButton;
            } else if (type.equals("BrowserButton")) {
                BrowserButton browser;
                // type "view" means framed view, otherwise full screen
                if (type1 != null && "view".equals(type1.getAsString())) {
                    browser = new BrowserButton(base);
                    browser.setControlType(ControlType.FRAME);
                    base = browser;
                } else {
                    browser = new BrowserButton(base.getControlId());
                    base.setControlId(Utils.guid());
                    browser.setControlType(ControlType.FULL_SCREEN);
                    addControlToControlMap(browser);
                    base.setControl(browser);
                }

                // Everything from here on is set on the browser object, whichever of the two
                // layouts was chosen above.
                if (ctrlObj.has("enableFileDownload")) {
                    browser.setFileDownload(ctrlObj.get("enableFileDownload").getAsInt() == 1);
                }

                if (url != null) {
                    browser.setUrl(url.getAsString());
                }

                JsonElement html = ctrlObj.get("html");
                if (html != null) {
                    browser.setHtml(html.getAsString());
                }

                if (urlFieldId != null) {
                    browser.setUrlFieldId(urlFieldId.getAsString().replace("<", "").replace(">", ""));
                }

                JsonElement htmlFieldId = ctrlObj.get("htmlFieldId");
                if (htmlFieldId != null) {
                    browser.setHtmlFieldId(htmlFieldId.getAsString().replace("<", "").replace(">", ""));
                }

                JsonElement codeSource = ctrlObj.get("codeSource");
                if (codeSource != null) {
                    browser.setCodeSource(codeSource.getAsString());
                }

                JsonElement zipFileUrl = ctrlObj.get("zipFileUrl");
                if (zipFileUrl != null) {
                    browser.setZipFileUrl(zipFileUrl.getAsString());
                }

                JsonElement indexPath = ctrlObj.get("indexPath");
                if (indexPath != null) {
                    browser.setIndexPath(indexPath.getAsString());
                }

                JsonElement newWebTab = ctrlObj.get("newWebTab");
                if (newWebTab != null) {
                    // This key is read with getAsBoolean, while most flags in this method are
                    // compared with 1.
                    browser.setNewWebTab(newWebTab.getAsBoolean());
                }
                if (type1 != null) {
                    browser.setType(type1.getAsString());
                }

                // Flags that the config contains at least one web view; read by isWebViewExist.
                webViewExist = true;
            } else if (type.equals("CallButton")) {
                CallButton call = new CallButton(base);
                if (phoneNumber != null) {
                    call.setPhoneNumber(phoneNumber.getAsString());
                }
                if (phoneFieldId != null) {
                    call.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                base = call;
            } else if (type.equals("SendTextButton")) {
                SendSMSButton sendSmsButton = new SendSMSButton(base);
                if (phoneNumber != null) {
                    sendSmsButton.setPhoneNumber(phoneNumber.getAsString());
                }
                if (phoneFieldId != null) {
                    sendSmsButton.setPhoneFieldId(phoneFieldId.getAsString());
                }
                if (text != null) {
                    sendSmsButton.setMessageText(text.getAsString());
                }
                if (textFieldId != null) {
                    sendSmsButton.setMessageTextFieldId(textFieldId.getAsString());
                }

                base = sendSmsButton;
            } else if (type.equals("AddToContactsButton")) {
                AddToContactsButton base2 = new AddToContactsButton(base);
                JsonElement nameFieldId = ctrlObj.get("nameFieldId");
                if (nameFieldId != null) {
                    base2.setNameFieldId(nameFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (addressFieldId != null) {
                    base2.setAddressFieldId(addressFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (phoneFieldId != null) {
                    base2.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (emailFieldId != null) {
                    base2.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement companyFieldId = ctrlObj.get("companyFieldId");
                if (companyFieldId != null) {
                    base2.setCompanyFieldId(companyFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement homePageFieldId = ctrlObj.get("homePageFieldId");
                if (homePageFieldId != null) {
                    base2.setHomePageFieldId(homePageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                base = base2;

            } else if (type.equals("PostFacebookButton")) {
                PostFacebookButton post = new PostFacebookButton(base);
                if (textFieldId != null) {
                    post.setTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    post.setPostText(text.getAsString());
                }
                base = post;
            } else if (type.equals("PostTwitterButton")) {
                PostTwitterButton postTwitterButton = new PostTwitterButton(base);
                // imageUrl is read without a null check, so this type needs the key.
                postTwitterButton.setImageUrl(imageUrl.getAsString());
                if (textFieldId != null) {
                    postTwitterButton.setTextFieldId(textFieldId.getAsString().replace("<", "")
                            .replace(">", ""));
                }
                if (text != null) {
                    postTwitterButton.setPostText(text.getAsString());
                }
                base = postTwitterButton;
            } else if (type.equals("MapButton")) {
                // parseMapButton gives the base a new guid and registers the map under the id
                // passed here, so the original id is read before the call.
                MapNearbyControl map = parseMapButton(ctrlObj, base, base.getControlId(),
                        initNavigationBarTitle != null ? initNavigationBarTitle.getAsString() : null,
                        locationFieldId != null ? locationFieldId.getAsString() : null);

                base.setControl(map);
            } else if (type.equals("RSSReaderButton")) {
                RSSReaderButton rss = new RSSReaderButton(base.getControlId());
                base.setControlId(Utils.guid());
                rss.setControlType(ControlType.FULL_SCREEN);
                // initNavigationBarTitle is required for this type; it serves as both the feed and
                // the button title.
                rss.setTitle(initNavigationBarTitle.getAsString());
                base.setTitle(initNavigationBarTitle.getAsString());
                if (tabId != null) {
                    rss.setTabId(tabId.getAsString());
                }
                if (tabType != null) {
                    rss.setTabType(tabType.getAsString());
                }
                if (urlFieldId != null) {
                    rss.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
                }
                if (url != null) {
                    rss.setUrl(url.getAsString());
                }
                // Article pages open in the shared "web-item" browser registered by
                // addAdditionalControl.
                rss.setControl(controlMap.get("web-item"));
                addControlToControlMap(rss);
                base.setControl(rss);
            } else if (type.equals("TextInput")) {
                TextInput input = new TextInput(base, ctrlObj);
                // scrollable is required for text inputs, and only "1" makes the field scrollable.
                input.setScrollable("1".equals(scrollable.getAsString()));
                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                base = input;
            } else if (type.equals("AudioInput")) {
                AudioInput input = new AudioInput(base);
                // maxDuration and quality are required for audio and video inputs;
                // RecordQuality.fromString turns the quality string into its enum.
                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));
                if (mediaFieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(mediaFieldId));
                }
                base = input;
            } else if (type.equals("VideoInput")) {
                VideoInput input = new VideoInput(base);
                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));
                if (mediaFieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(mediaFieldId));
                }
                if (thumbnailFieldId != null) {
                    input.setThumbnailFieldId(thumbnailFieldId.getAsString()
                            .replace("<", "").replace(">", ""));
                }

                base = input;
            } else if (type.equals("NumberCalculatedField") || type.equals("DatetimeCalculatedField") || type.equals("TextCalculatedField")) {
                // The three calculated field kinds share one class, which reads its own settings
                // from the JSON and this config.
                CalculatedField input = new CalculatedField(base, ctrlObj, this);
                base = input;
            } else if (type.equals("DSCalculatedField")) {
                DSCalculatedField input = new DSCalculatedField(base, ctrlObj, this);
                base = input;
            } else if (type.equals("DatetimeInput")) {
                DatetimeInput input = new DatetimeInput(base, ctrlObj);
                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                base = input;
            } else if (type.equals("DocumentUploadInput")) {
                DocumentUploadInput documentUploadInput = new DocumentUploadInput(base);
                if (urlFieldId != null) {
                    documentUploadInput.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
                }
                if (imageFieldId != null) {
                    documentUploadInput.setImageFieldId(FieldId.parseFromJson(imageFieldId));
                }
                if (ctrlObj.has("cloudStorage")) {
                    documentUploadInput.setCloudStorage(ctrlObj.get("cloudStorage").getAsString());
                }
                if (ctrlObj.has("useForImport")) {
                    documentUploadInput.setUseForImport(ctrlObj.get("useForImport").getAsBoolean());
                }

                String documentType = "";
                if ((ctrlObj.get("documentType") != null)) {
                    documentType = ctrlObj.get("documentType").getAsString();
                }
                // "PDF" must match exactly, "any" matches in any case, and anything else,
                // including a missing key, gives INVALID.
                if (documentType.equals("PDF")) {
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.PDF);
                } else if (documentType.equalsIgnoreCase("any")) {
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.ANY);
                } else {
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.INVALID);
                }

                // The flag is on only when the key exists and equals 1.
                documentUploadInput.setShowActionForAddedElements(ctrlObj.has("showActionForAddedElements")
                        && ctrlObj.get("showActionForAddedElements").getAsInt() == 1);

                if (ctrlObj.has("helpMode")) {
                    // A helpMode key requires helpMessageUrl as well.
                    documentUploadInput.setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
                    documentUploadInput.setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
                }

                JsonElement docUrlWebParamName = ctrlObj.get("docUrlWebParamName");
                if (docUrlWebParamName != null) {
                    documentUploadInput.setParameterName(docUrlWebParamName.getAsString());
                }

                base = documentUploadInput;
            } else if (type.equals("EmailPhotoButton")) {
                EmailPhotoButton photo = new EmailPhotoButton(base);
                // emailAddress and subject are required for this type.
                photo.setEmailAddress(emailAddress.getAsString());
                photo.setSubject(subject.getAsString());
                base = photo;
            } else if (type.equals("PhotoInput")) {
                PhotoInput photo = new PhotoInput(base);
                // parameterName and allowMemos are required for photo inputs; memos are allowed
                // only for the value 1.
                photo.setParameterName(parameterName.getAsString());
                if (imageFieldId != null) {
                    photo.setFieldId(FieldId.parseFromJson(imageFieldId));
                }
                if (name != null) {
                    photo.setName(name.getAsString());
                }
                if (ctrlObj.has("allowedImageSource")) {
                    // Only the two lowest flag bits of the configured value are kept.
                    photo.setAllowedActions(parseAllowedImageSources(ctrlObj));
                }

                photo.setAllowMemos(1 == ctrlObj.get("allowMemos").getAsInt());
                base = photo;
            } else if (type.equals("LocationInput")) {
                LocationInput loc = new LocationInput(base);
                if (parameterName != null) {
                    loc.setParameterName(parameterName.getAsString());
                }

                // The address, latitude, longitude and include-map-image keys are required for
                // location inputs.
                loc.setAddressParameterName(ctrlObj.get("addressParameterName").getAsString());
                loc.setIncludeMapImage("1".equals(ctrlObj.get("includeMapImage").getAsString()));
                loc.setLatitudeParameterName(ctrlObj.get("latitudeParameterName").getAsString());
                loc.setLongitudeParameterName(ctrlObj.get("longitudeParameterName").getAsString());
                JsonElement mapImageParameterName = ctrlObj.get("mapImageParameterName");
                if (name != null) {
                    loc.setName(name.getAsString());
                }
                if (mapImageParameterName != null) {
                    loc.setMapImageParameterName(mapImageParameterName.getAsString());
                }
                if (locationFieldId != null) {
                    loc.setLocationFieldId(FieldId.parseFromJson(locationFieldId));
                }

                if (addressFieldId != null) {
                    loc.setAddressFieldId(FieldId.parseFromJson(addressFieldId));
                }

                JsonElement mapImageFieldId = ctrlObj.get("mapImageFieldId");
                if (mapImageFieldId != null) {
                    loc.setMapImageFieldId(FieldId.parseFromJson(mapImageFieldId));
                }
                if (ctrlObj.get("default") != null) {
                    // Only the exact placeholder "<user.location>" marks the input as defaulting
                    // to the user's location.
                    loc.setDefaultValue("<user.location>".equals(ctrlObj.get("default").getAsString()));
                }
                base = loc;
            } else if (type.equals("BarCodeInput") || type.equals("QRCodeInput")) {
                CodeInput codeInput = new CodeInput(base);
                // Both code types share CodeInput, and the QR flag separates them.
                if (type.equals("QRCodeInput")) {
                    codeInput.setQRCode(true);
                }
                codeInput.setParameterName(parameterName.getAsString());
                // parameterName and imageParameterName are required for code inputs.
                codeInput.setParameterImageName(codeImageParameterName.getAsString());
                if (codeDataFieldId != null) {
                    codeInput.setCodeDataFieldId(FieldId.parseFromJson(codeDataFieldId));
                }
                if (codeImageFieldId != null) {
                    codeInput.setCodeImageFieldId(FieldId.parseFromJson(codeImageFieldId));
                }
                if (name != null) {
                    codeInput.setName(name.getAsString());
                }
                if (cameraFacing != null) {
                    // Only "front" selects the front camera; any other value selects the back
                    // camera.
                    codeInput.setUseFrontCamera("front".equals(cameraFacing.getAsString()));
                }
                base = codeInput;
            } else if (type.equals("CustomButton")) {
                CustomButton custom = new CustomButton(base);
                custom.setTitle(initNavigationBarTitle.getAsString());
                // Child controls are parsed recursively, so each nested control is registered in
                // controlMap before this button is.
                JsonArray controlsJson = ctrlObj.get("controls").getAsJsonArray();
                List<Control> controls = new ArrayList<Control>();
                for (int j = 0; j < controlsJson.size(); j++) {
                    JsonObject obj = controlsJson.get(j).getAsJsonObject();
                    controls.add(getButtonFromObj(obj));
                }
                custom.setControls(controls);
                base = custom;
            } else if (type.equals("MultipleChoiceList")) {
                MultipleChoiceList input = new MultipleChoiceList(base, ctrlObj, this);
                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                base = input;
            } else if (type.equals("NearbyNoCategoriesButton")) {
                NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(base.getControlId());
                base.setControlId(Utils.guid());
                nearby.setControlType(ControlType.FULL_SCREEN);
                // dataSource and initNavigationBarTitle are required. Results open in the shared
                // "nearby-item" control.
                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());
                JsonElement searchText = ctrlObj.get("searchText");
                if (searchText != null) {
                    nearby.setSearchText(searchText.getAsString());
                }
                nearby.setTitle(initNavigationBarTitle.getAsString());
                base.setTitle(initNavigationBarTitle.getAsString());
                if (imageUrl != null) {
                    nearby.setImageUrl(imageUrl.getAsString());
                } else {
                    // With no imageUrl, a fixed placeholder image URL is used.
                    nearby.setImageUrl("http://cdn.example/temp/app.png");
                }
                if (title != null) {
                    nearby.setLabel(title.getAsString());
                }

                nearby.setControl(controlMap.get("nearby-item"));
                addControlToControlMap(nearby);

                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    // The forceResultMatch value is stored as the exclusion setting for search.
                    nearby.setExcludeFromSearch(forceResultMatch.getAsString());
                }
                base.setControl(nearby);
            } else if (type.equals("NearbyButton")) {
                NearbyButton nearby = new NearbyButton(base.getControlId());
                base.setControlId(Utils.guid());
                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());
                nearby.setTitle(initNavigationBarTitle.getAsString());
                base.setTitle(initNavigationBarTitle.getAsString());
                if (tabType != null) {
                    nearby.setTabType(tabType.getAsString());
                }
                if (tabId != null) {
                    nearby.setTabId(tabId.getAsString());
                }
                if (imageUrl != null) {
                    nearby.setImageUrl(imageUrl.getAsString());
                } else {
                    nearby.setImageUrl("http://cdn.example/temp/app.png");
                }
                if (title != null) {
                    nearby.setLabel(title.getAsString());
                }
                // Unlike the no-categories variant, this one opens the shared
                // "nearby-bisiness-list" control.
                nearby.setControl(controlMap.get("nearby-bisiness-list"));
                addControlToControlMap(nearby);
                base.setControl(nearby);
            } else if (type.equals("SearchButton")) {
                SearchButton search = new SearchButton(base.getControlId());
                base.setControlId(Utils.guid());
                search.setControlType(ControlType.FULL_SCREEN);
                JsonElement findDestinationText = ctrlObj.get("findDestinationText");
                if (findDestinationText != null) {
                    search.setFindDestinationText(findDestinationText.getAsString());
                }
                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    search.setForceResultMatch(forceResultMatch.getAsString());
                }
                JsonElement searchRestrictionText = ctrlObj.get("searchRestrictionText");
                if (searchRestrictionText != null) {
                    search.setSearchRestrictionText(searchRestrictionText.getAsString());
                }

                // searchType is required, and it must be set before the check below that picks the
                // detail control.
                search.setSearchType(ctrlObj.get("searchType").getAsString());

                JsonElement showOnlineSwitch = ctrlObj.get("showOnlineSwitch");
                if (showOnlineSwitch != null) {
                    search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
                }
                JsonElement showSearchBar = ctrlObj.get("showSearchBar");
                if (showSearchBar != null) {
                    search.setShowSearchBar(showSearchBar.getAsString());
                }
                JsonElement websiteUrl = ctrlObj.get("websiteUrl");
                if (websiteUrl != null) {
                    search.setWebsiteUrl(websiteUrl.getAsString());
                }

                // A "business" search opens results in "nearby-item"; any other search type opens
                // them in the "web-item" browser.
                if ("business".equals(search.getSearchType())) {
                    search.setControl(controlMap.get("nearby-item"));
                } else {
                    search.setControl(controlMap.get("web-item"));
                }
                addControlToControlMap(search);
                base.setControl(search);
            } else if (type.equals("ListButton")) {
                ListButton list = new ListButton(base.getControlId());
                base.setControlId(Utils.guid());
                list.setControlType(ControlType.FULL_SCREEN);

                list.setTitle(initNavigationBarTitle.getAsString());
                base.setTitle(initNavigationBarTitle.getAsString());
                if (tabType != null) {
                    list.setTabType(tabType.getAsString());
                }
                if (tabId != null) {
                    list.setTabId(tabId.getAsString());
                }
                // The list item control gets an id derived from the list id, for example
                // "simple-list-item" followed by that id, and is registered together with the
                // list.
                ListItemControl listCtrl = getListControl(ctrlObj.get("control").getAsJsonObject(), list.getControlId());
                addControlToControlMap(listCtrl);
                list.setControl(listCtrl);
                addControlToControlMap(list);

                base.setControl(list);
            } else if (type.equals("FormReportListButton")
                    || type.equals("TableSelectionInput")
                    || type.equals("AdvancedListButton")
                    || type.equals("AdvancedGalleryButton")
                    || type.equals("AdvancedMapButton")){
                // All five advanced types share one parser that strips the trailing Button from
                // the type name.
                base = parseAdvancedControl(type, ctrlObj, base);
            } else if (type.equals("PayPal")) {
                PayPalButton paypal = new PayPalButton(base);
                paypal.setControlType(ControlType.FRAME);
                // Every key read here is required for a payment button, and the flags count as
                // true only for the string "1".
                paypal.setDescription(ctrlObj.get("description").getAsString());
                paypal.setEnableShipping("1".equals(ctrlObj.get("enableShipping").getAsString()));
                paypal.setEnableTax("1".equals(ctrlObj.get("enableTax").getAsString()));
                paypal.setItemDescription(ctrlObj.get("itemDescription").getAsString());
                paypal.setItemId(ctrlObj.get("itemId").getAsString());
                paypal.setItemName(ctrlObj.get("itemName").getAsString());
                paypal.setItemPrice(ctrlObj.get("itemPrice").getAsString());
                paypal.setPaypalButtonSize(ctrlObj.get("paypalButtonSize").getAsString());
                paypal.setEditAmount("1".equals(ctrlObj.get("editAmount").getAsString()));
                base = paypal;
            } else if (type.equals("ShoppingCartButton")) {
                ShoppingCartButton cart = new ShoppingCartButton(base.getControlId());
                base.setControlId(Utils.guid());
                cart.setControlType(ControlType.FULL_SCREEN);
                cart.setDescription(ctrlObj.get("description").getAsString());
                cart.setEnableShipping("1".equals(ctrlObj.get("enableShipping")
                        .getAsString()));
                // Marks that the app has a cart; read through isShoppingCartExist.
                setShoppingCartExist(true);
                addControlToControlMap(cart);
                base.setControl(cart);
            } else if (type.equals("QRScannerButton")) {
                QRScannerButton qrcode = new QRScannerButton(base.getControlId());
                base.setControlId(Utils.guid());
                qrcode.setControlType(ControlType.FULL_SCREEN);
                // The three display flags are required, and each is true only for "1".
                qrcode.setLoadQRCodeList("1".equals(ctrlObj.get("loadQRCodeList")
                        .getAsString()));
                qrcode.setShowScanButton("1".equals(ctrlObj.get("showScanButton")
                        .getAsString()));
                qrcode.setNotShowActions("1".equals(ctrlObj.get("notShowActions")
                        .getAsString()));
                // Scan results open in the shared "scanner-detail" control from
                // addAdditionalControl.
                qrcode.setControl(controlMap.get("scanner-detail"));
                if (cameraFacing != null) {
                    qrcode.setUseFrontCamera("front".equals(cameraFacing.getAsString()));
                }
                addControlToControlMap(qrcode);
                base.setControl(qrcode);
            } else if (type.equals("QRCodeButton")) {
                // Unlike the scanner, this button keeps the base id but still links to the shared
                // detail control.
                QRCodeButton qrCode = new QRCodeButton(base);
                qrCode.setQrCodeContent(ctrlObj.get("qrCodeContent").getAsString());
                qrCode.setQrCodeImageUrl(ctrlObj.get("qrCodeImageUrl").getAsString());
                qrCode.setControl(controlMap.get("scanner-detail"));
                base = qrCode;
            } else if (type.equals("DrawingButton")) {
                DrawingButton draw = new DrawingButton(base.getControlId());
                base.setControlId(Utils.guid());
                draw.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(draw);
                base.setControl(draw);
            } else if (type.equals("DrawingInput")) {
                DrawingInput drawing = new DrawingInput(base);
                // parameterName and name are required for drawing inputs.
                drawing.setParameterName(parameterName.getAsString());
                drawing.setName(name.getAsString());
                if (imageFieldId != null) {
                    drawing.setFieldId(FieldId.parseFromJson(imageFieldId));
                }
                base = drawing;
            } else if (type.equals("CalculatorButton")) {
                // A calculator is a form in calculator mode with one page built from
                // formView.controls and an empty action list.
                UniversalFormControl calc = new UniversalFormControl(base);
                calc.setCalculator(true);
                JsonObject viewObj = formView.getAsJsonObject();
                if (viewObj.has("initNavigationBarTitle")) {
                    calc.setTitle(viewObj.get("initNavigationBarTitle").getAsString());
                }
                JsonArray controlsArray = viewObj.get("controls").getAsJsonArray();
                List<Control> controls = new ArrayList<Control>();
                for (int j = 0; j < controlsArray.size(); j++) {
                    controls.add(getButtonFromObj(controlsArray.get(j).getAsJsonObject()));
                }
                List<List<Control>> controlPages = new ArrayList<List<Control>>();
                controlPages.add(controls);
                calc.setPages(controlPages);
                calc.setActions(new ArrayList<FormAction>());
                base = calc;
            } else if (type.equals("TableInput")) {
                TableInput table = new TableInput(base, ctrlObj, this);
                table.setControlType(ControlType.FRAME);
                // name and parameterName are required for table inputs.
                table.setName(name.getAsString());
                table.setParameterName(parameterName.getAsString());
                base = table;
            } else if (type.equals("ClearButton")) {
                // The type string "ClearButton" yields a ResetButton, while "Clear" yields a
                // ClearButton.
                ResetButton clearBtn = new ResetButton(base);
                base = clearBtn;
            } else if (type.equals("Clear")) {
                ClearButton clearBtn = new ClearButton(base);
                base = clearBtn;
            } else if (type.equals("TrackingButton")) {
                TrackingButton trackingButton = new TrackingButton(base);
                if (dataSourceId != null) {
                    trackingButton.setDatasourceId(dataSourceId.getAsInt());
                }

                // The start and stop labels and images, roadType, collectionTime and synchTime are
                // all required for tracking buttons.
                trackingButton.setStartLabel(ctrlObj.get("startLabel").getAsString());
                trackingButton.setStopLabel(ctrlObj.get("stopLabel").getAsString());
                trackingButton.setStartImage((ctrlObj.get("startImage").getAsString()));
                trackingButton.setStopImage(ctrlObj.get("stopImage").getAsString());


                JsonElement enableAutorun = ctrlObj.get("enableAutorun");
                if (enableAutorun != null) {
                    trackingButton.setEnableAutorun(enableAutorun.getAsInt() == 1);
                }
                trackingButton.setRoadType(ctrlObj.get("roadType").getAsString());
                trackingButton.setCollectionTime(ctrlObj.get("collectionTime").getAsLong());
                trackingButton.setSynchTime(ctrlObj.get("synchTime").getAsLong());

                JsonArray dataMappingArray = ctrlObj.get("fieldsMapping").getAsJsonArray();
                List<TrackingDataMapping> trackingDataMappings = new ArrayList<TrackingDataMapping>();
                // Each mapping pairs a formula with a data source field whose angle brackets are
                // stripped.
                for (JsonElement dataMappingJson : dataMappingArray) {
                    TrackingDataMapping dataMappingItem = new TrackingDataMapping();
                    dataMappingItem.setFormula(dataMappingJson.getAsJsonObject().get("formula").getAsString());
                    dataMappingItem.setFieldId(dataMappingJson.getAsJsonObject().get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    trackingDataMappings.add(dataMappingItem);
                }
                trackingButton.setDataMapping(trackingDataMappings);

                JsonElement showNotification = ctrlObj.get("showNotification");
                if (showNotification != null) {
                    trackingButton.setShowNotification(showNotification.getAsInt() == 1);

                }

                // The image style is used only when both start and stop images are non-blank;
                // otherwise the button shows text.
                if (trackingButton.getStartImage() != null
                        && StringUtils.isNotBlank(trackingButton.getStartImage())
                        && trackingButton.getStopImage() != null
                        && StringUtils.isNotBlank(trackingButton.getStopImage())) {
                    trackingButton.setControlType(ControlType.BUTTON_IMAGE);
                } else {
                    trackingButton.setControlType(ControlType.BUTTON_TEXT);
                }
                base = trackingButton;
            } else if (type.equals("ForgotPasswordButton")) {
                ForgotPasswordButton forgotPasswordButton = new ForgotPasswordButton(base);
                base = forgotPasswordButton;
            } else if (type.equals("BooleanInput")) {
                BooleanInput booleanInput = new BooleanInput(base, ctrlObj);
                if (fieldId != null) {
                    booleanInput.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (parameterName != null) {
                    booleanInput.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    booleanInput.setName(name.getAsString());
                }
                base = booleanInput;
            } else if (type.equals("LogoutButton")) {
                LogoutButton logoutBtn = new LogoutButton(base);
                if (mode != null) {
                    String modeStr = mode.getAsString();
                    logoutBtn.setGeneralMode(modeStr.equals("General"));
                }
                if (operationName != null) {
                    logoutBtn.setOperationName(operationName.getAsString());
                }
                if (consumerId != null) {
                    logoutBtn.setConsumerId(consumerId.getAsInt());
                }
                base = logoutBtn;
            } else if (type.equals("RemoveAccountButton")) {
                RemoveAccountButton btn = new RemoveAccountButton(base);
                base = btn;
            } else if (type.equals("SubmitButton")) {
                SubmitButton submitBtn = new SubmitButton(base);
                if (mode != null) {
                    String modeStr = mode.getAsString();
                    // A missing mode defaults to "General".
                    submitBtn.setSubmitMode(modeStr);
                } else {
                    submitBtn.setSubmitMode("General");
                }
                JsonElement ignoreValidation = ctrlObj.get("ignoreValidation");
                if (ignoreValidation != null) {
                    submitBtn.setIgnoreValidation(ignoreValidation.getAsInt() == 1);
                }
                if (showMessages != null) {
                    submitBtn.setShowMessages(showMessages.getAsInt() == 1);
                }
                JsonElement command = ctrlObj.get("command");
                if (command != null) {
                    submitBtn.setCustomCommand(command.getAsString());
                }
                base = submitBtn;
            } else if (type.equals("PDFViewer")) {
                // type "view" embeds a PDF viewer in the screen; anything else builds a PDF button
                // with an optional second icon.
                if (type1 != null && "view".equals(type1.getAsString())) {
                    PDFViewerControl pdfViewerControl = new PDFViewerControl(base);
                    pdfViewerControl.setControlType(ControlType.FRAME);
                    if (url != null) {
                        pdfViewerControl.setUrl(url.getAsString());
                    }
                    if (fieldId != null) {
                        pdfViewerControl.setFieldId(FieldId.parseFromJson(fieldId));
                    }
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        pdfViewerControl.setIcon2(icon2.getAsString());
                    }
                    base = pdfViewerControl;
                } else {
                    PDFButton btn = new PDFButton(base);
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        btn.setImageUrl2(icon2.getAsString());
                    }
                    if (url != null) {
                        btn.setUrl(url.getAsString());
                    }
                    if (fieldId != null) {
                        btn.setFieldId(FieldId.parseFromJson(fieldId));
                    }
                    base = btn;
                }
            } else if (type.equals("UniversalFormButton") || type.equals("FormButton")
                    || type.equals("AdvancedFormButton") || "SignupFormButton".equals(type)
                    || "LoginFormButton".equals(type) || "PDFormButton".equals(type)) {
                // Picks the form subclass from the type; every other form type listed above
                // becomes a plain UniversalFormControl.
                UniversalFormControl form;
                if (type.equals("LoginFormButton")) {
                    LoginControl loginControl = new LoginControl(base);
                    form = loginControl;
                } else if (type.equals("SignupFormButton")) {
                    SignUpControl signUpControl = new SignUpControl(base);
                    form = signUpControl;
                } else if ("PDFormButton".equals(type)) {
                    final PdfFormControl pdfFormControl = new PdfFormControl(base, ctrlObj);
                    form = pdfFormControl;
                } else {
                    form = new UniversalFormControl(base);
                }

                // formView is required. Settings come from the outer object, while pages and
                // controls come from the view; controls are parsed recursively and registered as
                // they go.
                JsonObject viewObj = formView.getAsJsonObject();
                parseCommonFormParameters(form, ctrlObj, viewObj);
                parseFormControls(form, viewObj);

                JsonElement titleObject = viewObj.get("initNavigationBarTitle");
                // The view's initNavigationBarTitle is required and titles both the button and the
                // form.
                base.setTitle(titleObject.getAsString());
                form.setTitle(titleObject.getAsString());

                List<FormAction> actions = parseSubmitActions(viewObj);
                if (type.equals("AdvancedFormButton")) {
                    // Advanced forms append a datasource submit action after the configured
                    // actions.
                    actions.add(parseAdvancedFormDsAction(ctrlObj));
                }

                if ("SignupFormButton".equals(type)) {
                    // Sign-up and login forms put their own submit action first, so it comes
                    // before any configured action in the list.
                    actions.add(0, new FormAction("submitSignUp"));
                } else if ("LoginFormButton".equals(type)) {
                    actions.add(0, new FormAction("submitLogin"));
                }

                form.setActions(actions);

                if (form instanceof PdfFormControl) {
                    ((PdfFormControl) form).matchDataSourceTypes(this);
                }

                // Only login forms read isDefaultForm here, and a missing key means false.
                if (form instanceof LoginControl) {
                    ((LoginControl) form).setDefaultForm(ctrlObj.get("isDefaultForm") != null
                            && ctrlObj.get("isDefaultForm").getAsInt() == 1);
                }

                // Records the default form id; parse checks the same for tabs, and whichever
                // default is seen last wins.
                if (form instanceof SignUpControl && ((SignUpControl) form).isDefaultForm()) {
                    this.defaultSignUpFormId = form.getControlId();
                } else if (form instanceof LoginControl && ((LoginControl) form).isDefaultForm()) {
                    this.defaultLoginFormId = form.getControlId();
                }

                form.setUseInvisibleFormMode(ctrlObj.get("useInvisibleFormMode") != null
                        && ctrlObj.get("useInvisibleFormMode").getAsInt() == 1);

                // Frame type, report sharing and auto-fill are parsed only for these two form
                // types.
                if (type.equals("UniversalFormButton") || type.equals("PDFormButton")) {
                    parseFormFrameType(form, ctrlObj);
                    parseShareReportSettings(form, ctrlObj);
                    parseAutoFillSettings(form, ctrlObj);
                }

                FormAction dsAction = form.getDataSourceAction();
                // Sort and filter options are read only when the form has a datasource action,
                // because the filter needs that action's data source.
                if (dsAction != null) {
                    parseDatasourceSubmitSortAndFilter(form, ctrlObj, dsAction);
                }
                if (form instanceof PdfFormControl) {
                    // Every PDF form ends up full screen with the fixed frame (0, 0, -1, -1). In
                    // button view it also follows the full-screen pattern: the base gets a new
                    // guid and links to the form, and the form loses the button's formulas.
                    if (form.getFrameType() == UniversalForm.FrameType.BUTTON_VIEW) {
                        base.setControl(form);
                        base.setControlId(Utils.guid());
                        addControlToControlMap(form);
                        form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
                        form.setControlType(ControlType.FULL_SCREEN);
                        form.setFrame(new SnappiiFrame(0, 0, -1, -1));
                        form.setEnablingFormula(null);
                        form.setViewingFormula(null);
                    } else {
                        form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
                        form.setControlType(ControlType.FULL_SCREEN);
                        form.setFrame(new SnappiiFrame(0, 0, -1, -1));
                        base = form;
                    }
                } else {
                    base = form;
                }
            } else if (type.equals("ShareButton")) {
                ShareButton shareButton = new ShareButton(base);
                // emailAddress, subject, message and shareOptions are required. Empty option
                // strings are skipped, and a non-array shareOptions adds no options.
                shareButton.setEmailAddress(emailAddress.getAsString());
                shareButton.setSubject(subject.getAsString());
                shareButton.setMessage(ctrlObj.get("message").getAsString());

                JsonElement shareOptions = ctrlObj.get("shareOptions");
                if (shareOptions.isJsonArray()) {
                    JsonArray shareOptionsArray = shareOptions.getAsJsonArray();
                    for (int j = 0; j < shareOptionsArray.size(); j++) {
                        String val = shareOptionsArray.get(j).getAsString();
                        if (val.length() > 0) {
                            shareButton.getShareOptions().add(val);
                        }
                    }
                }
                JsonElement isAttachScreenshot = ctrlObj.get("isAttachScreenshot");
                shareButton.setAttachScreenshot(isAttachScreenshot != null && isAttachScreenshot.getAsInt() == 1);

                JsonElement sharePredefinedOnly = ctrlObj.get("sharePredefinedOnly");
                shareButton.setSharePredefinedOnly(sharePredefinedOnly != null && sharePredefinedOnly.getAsInt() == 1);
                base = shareButton;
            } else if (type.equals("SelectContactButton")) {
                SelectContactButton contactButton = new SelectContactButton(base);
                if (ctrlObj.get("formulaFields") != null) {
                    JsonArray fields = ctrlObj.get("formulaFields").getAsJsonArray();
                    contactButton.setFieldsFromJsonArray(fields);
                }
                base = contactButton;
            } else if (type.equals("SubscriptionButton")) {
                SubscriptionButton subscriptionButton = new SubscriptionButton(base);
                // The product id is read from the googlePlayProductId key; when it is missing, no
                // product id is set.
                JsonElement iTunesProductId = ctrlObj.get("googlePlayProductId");
                if (iTunesProductId != null) {
                    subscriptionButton.setProductId(iTunesProductId.getAsString());
                }
                base = subscriptionButton;
            } else if (type.equals("CalculateButton")) {
                CalculateButton calculateButton = new CalculateButton(base);
                if (ctrlObj.has("calculateFields")) {
                    JsonArray fieldIds = ctrlObj.get("calculateFields").getAsJsonArray();
                    // Field ids are appended in config order to the list the button already holds.
                    for (int i = 0; i < fieldIds.size(); i++) {
                        String id = fieldIds.get(i).getAsString();
                        calculateButton.getCalculatedFieldsId().add(id);
                    }
                }
                base = calculateButton;
            } else if (type.equals("GetDirectionsButton")) {
                GetDirectionsButton getDirectionsButton = new GetDirectionsButton(base);
                if (locationFieldId != null) {
                    getDirectionsButton.setLocationFieldId(FieldId.parseFromJson(locationFieldId));
                }
                base = getDirectionsButton;
            } else if (type.equals("NavigationButton")) {
                NavigationButton navigationButton = new NavigationButton(base);

                JsonObject navigationPath = ctrlObj.getAsJsonObject("navigationPath");
                if (navigationPath != null) {
                    // The target id is taken from the nested navigationPath object; when that
                    // object is missing, no target is set.
                    navigationButton.setReferControlId(navigationPath.get("controlId").getAsString());
                }
                base = navigationButton;
                // Kept so the target id can be redirected once all tabs are parsed.
                navigationButtons.add(navigationButton);
            } else if (type.equals("AddToFavoritesButton")) {
                AddToFavoritesButton addToFavoritesButton = new AddToFavoritesButton(base, ctrlObj, this);
                base = addToFavoritesButton;
            } else if (type.equals("SelectButton")) {
                SelectButton selectButton = new SelectButton(base, ctrlObj);
                base = selectButton;
            } else if (type.equals("DataUploadButton")) {
                FileUploadInput fileUploadInput = new FileUploadInput(base, ctrlObj, this);
                base = fileUploadInput;
            } else if ("ChartButton".equals(type)) {
                ChartControl chartControl = new ChartControl(base, ctrlObj, this);
                // fullScreenView returns the chart itself as a full-screen control, and framedView
                // embeds it with optional field and parameter bindings. Any other value, including
                // the empty default, uses the full-screen pattern with the formulas left on the
                // button.
                if ("fullScreenView".equals(frameType)) {
                    chartControl.setControlType(ControlType.FULL_SCREEN);
                    base = chartControl;
                } else if ("framedView".equals(frameType)) {
                    chartControl.setControlType(ControlType.FRAME);
                    if (imageFieldId != null) {
                        chartControl.setFieldId(FieldId.parseFromJson(imageFieldId));
                    }
                    if (parameterName != null) {
                        chartControl.setParameterName(parameterName.getAsString());
                    }
                    base = chartControl;
                } else {
                    chartControl.setControlType(ControlType.FULL_SCREEN);

                    // enabling and viewing formula belongs to button, and should be removed from chart
                    chartControl.setEnablingFormula(null);
                    chartControl.setViewingFormula(null);

                    addControlToControlMap(chartControl);
                    base.setControlId(Utils.guid());
                    base.setControl(chartControl);
                }
            } else if ("ReminderButton".equals(type)) {
                ReminderButton reminderButton = new ReminderButton(base);
                // The reminder is always full screen. Only fullScreenView returns it directly; any
                // other frame type wraps it behind the button with a new id.
                reminderButton.setControlType(ControlType.FULL_SCREEN);
                if ("fullScreenView".equals(frameType)) {
                    base = reminderButton;
                } else {
                    // enabling and viewing formula belongs to button, and should be removed from reminder
                    reminderButton.setEnablingFormula(null);
                    reminderButton.setViewingFormula(null);

                    addControlToControlMap(reminderButton);
                    base.setControlId(Utils.guid());
                    base.setControl(reminderButton);
                }
            } else if ("RadioInput".equals(type)) {
                RadioInput radioInput = new RadioInput(base, ctrlObj, this);
                if (name != null) {
                    radioInput.setName(name.getAsString());
                }
                base = radioInput;
            } else if ("RadioGroup".equals(type)) {
                RadioGroup radioGroup = new RadioGroup(base, ctrlObj, this);
                if (fieldId != null) {
                    radioGroup.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (name != null) {
                    radioGroup.setName(name.getAsString());
                }

                base = radioGroup;
            } else if ("SectionBreak".equals(type)) {
                SectionBreaker sectionBreaker = new SectionBreaker(base);
                sectionBreaker.parseFromJson(ctrlObj);
                base = sectionBreaker;
            } else if ("MultilineEntry".equals(type)) {
                MultilineEntryInput multilineEntry = new MultilineEntryInput(base, ctrlObj, this);
                multilineEntry.setControlType(ControlType.FRAME);
                if (name != null) {
                    multilineEntry.setName(name.getAsString());
                }
                if (parameterName != null) {
                    multilineEntry.setParameterName(parameterName.getAsString());
                }
                base = multilineEntry;
            }

            // Registers whatever object is being returned. In the full-screen pattern the base
            // already carries its new guid, so it does not replace the target registered under the
            // original id.
            addControlToControlMap(base);

            if (base instanceof FormInput) {
                FormInput formInput = (FormInput) base;
                // The shared input settings are parsed after the type-specific setters, so the
                // data type and limits read below come from this call.
                FormInput.parseFromJson(ctrlObj, formInput);

                if (formInput instanceof TextInput) {
                    TextInput textInput = (TextInput) formInput;
                    DataType dataType = textInput.getDataType();
                    List<Validation> validations = textInput.getValidations();
                    // Adds validations by data type. A max value of 0 means no limit: TEXT with 50
                    // gives maxChars(50), and NUMBER or CURRENCY with 100 gives maxNumber(100).
                    // EMAIL, WEB_SITE and PHONE always get their validation, PASSWORD only on
                    // sign-up fields, and CUSTOM only with a non-empty regex.
                    switch (dataType) {

                        case TEXT:
                            if (textInput.getMaxValue() != 0) {
                                validations.add(ValidationsFactory.maxChars(textInput.getMaxValue()));
                            }
                            break;
                        case CURRENCY:
                        case NUMBER:
                            if (textInput.getMaxValue() != 0) {
                                validations.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(textInput.getMaxValue())));
                            }
                            break;
                        case EMAIL:
                            validations.add(ValidationsFactory.email());
                            break;
                        case PASSWORD:
                            if (textInput.isSignupField()) {
                                validations.add(ValidationsFactory.password());
                            }
                            break;
                        case WEB_SITE:
                            validations.add(ValidationsFactory.webAddress());
                            break;
                        case PHONE:
                            validations.add(ValidationsFactory.phone());
                            break;
                        case CUSTOM:
                            Instructions instructions = textInput.getInstructions();
                            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                                validations.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Both flags are set last so they land on the final returned object; each is true only
            // for 1.
            base.setSharingEnabled(isSharingEnabled != null && isSharingEnabled.getAsInt() == 1);
            base.setAutoMoveIfHidden(isAutoMoveIfHidden != null && isAutoMoveIfHidden.getAsInt() == 1);
            return base;

        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception exc) {
            // Builds a message naming the failing control. For example, controlType "Label" with
            // title "Price" gives "...Error at Label  Price".
            String message = "Invalid config. Cannot parse controls. ";
            String controlWithError = "";
            if (ctrlObj != null && ctrlObj.has("controlType")) {
                controlWithError += ctrlObj.get("controlType").getAsString();
            }
            if (ctrlObj != null && ctrlObj.has("title")) {
                controlWithError += "  " + ctrlObj.get("title").getAsString();
            }
            if (ctrlObj != null && ctrlObj.has("name")) {
                controlWithError += "  " + ctrlObj.get("name").getAsString();
            }

            if (StringUtils.isNotEmpty(controlWithError)) {
                message += "Error at " + controlWithError;
            }

            Log.e(TAG, ctrlObj.toString());
            IllegalArgumentException exception = new IllegalArgumentException(message);
            // The original exception is kept as the cause, so its stack trace is not lost.
            exception.initCause(exc);
            throw exception;
        }
    }

    /**
     * Keeps only the two lowest bits of the configured value: 7 gives 3, 2 gives 2 and 4 gives 0.
     */
    private int parseAllowedImageSources(JsonObject ctrlObj) {
        int allowedActions = 0;
        int imageSourceFlagsConfig = ctrlObj.get("allowedImageSource").getAsInt();
        allowedActions |= imageSourceFlagsConfig & 1;
        allowedActions |= imageSourceFlagsConfig & 2;
        return allowedActions;
    }

    /**
     * Builds the map behind a map button or tab. With no location field and no fixed locations it
     * makes a nearby-business map opening "nearby-item". Otherwise it makes a MapButton that can
     * show a data field, a pin field and a fixed point. The base always gets a new guid while the
     * map keeps controlId, and the caller must link the base to the returned map.
     */
    private MapNearbyControl parseMapButton(JsonObject ctrlObj, SnappiiButton base, String controlId, String initNavigationBarTitle, String locationFieldId) {
        MapNearbyControl map;
        JsonElement locations = ctrlObj.get("locations");
        if (locationFieldId == null && locations == null) {
            map = new MapNearbyControl(base.getControlId());
            map.setControl(controlMap.get("nearby-item"));
        } else {
            map = new MapButton(base.getControlId());
            if (locationFieldId != null) {
                MapButton mb = (MapButton) map;
                mb.setLocationFieldId(locationFieldId.replace("<", "").replace(">", ""));
            }
            JsonElement pinFieldId = ctrlObj.get("pinFieldId");
            if (pinFieldId != null) {
                MapButton mb = (MapButton) map;
                mb.setPinFieldId(pinFieldId.getAsString().replace("<", "").replace(">", ""));
            }
            if (locations != null) {
                JsonObject obj = locations.getAsJsonObject();
                // A fixed point is set only when both latitude and longitude exist; textAddress is
                // optional.
                if (obj.get("latitude") != null && obj.get("longitude") != null) {
                    SLocationValue location = new SLocationValue();
                    location.setLatitude(obj.get("latitude").getAsDouble());
                    location.setLongitude(obj.get("longitude").getAsDouble());
                    if (obj.get("textAddress") != null) {
                        location.setDescription(obj.get("textAddress").getAsString());
                    }
                    MapButton mb = (MapButton) map;
                    mb.setLocation(location);
                }
            }
        }
        // Runs after the map was built from the original id, so the map keeps that id while the
        // button gets a new one.
        base.setControlId(Utils.guid());
        map.setControlType(ControlType.FULL_SCREEN);
        if (controlId != null) {
            map.setControlId(controlId);
        }
        if (initNavigationBarTitle != null) {
            map.setTitle(initNavigationBarTitle);
            base.setTitle(initNavigationBarTitle);
        }

        // The map is registered here; the caller only links the button to it.
        addControlToControlMap(map);
        return map;
    }

    private SnappiiButton parseAdvancedControl(String type, JsonObject ctrlObj, SnappiiButton base) {
        JsonObject control = ctrlObj.get("control").getAsJsonObject();

        AdvancedControlBase advancedControl;
        // Strips a trailing "Tab" and then a trailing "Button": "AdvancedListTab" becomes
        // "AdvancedList", "FormReportListButton" becomes "FormReportList", and
        // "TableSelectionInput" is unchanged.
        String advancedType = type.replaceAll("(Tab$)", "").replaceAll("(Button)$", ""); // deleting suffix from tab or button types

        switch (advancedType) {
            case "FormReportList":
                advancedControl = new FormReportList(base, ctrlObj.get("control").getAsJsonObject(), this);
                break;
            case "AdvancedMap":
                AdvancedMapControl mapControl = new AdvancedMapControl(base, ctrlObj.get("control").getAsJsonObject(), this);

                // Map controls also register a list wrapper as a dynamic control and remember its
                // id as their list view.
                AdvancedMapToListWrapper advancedMapToListWrapper = new AdvancedMapToListWrapper(mapControl);
                addDynamicControl(advancedMapToListWrapper.getControlId(), advancedMapToListWrapper);

                mapControl.setListRepresentationControlId(advancedMapToListWrapper.getControlId());
                advancedControl = mapControl;
                break;
            case "AdvancedGallery":
                advancedControl = new AdvancedGalleryControl(base, ctrlObj.get("control").getAsJsonObject(), this);
                break;
            case "AdvancedList":
                advancedControl = new AdvancedListControl(base, control, this);
                break;
            case "TableSelectionInput":
                advancedControl = new TableSelectionControl(base, control, this);
                String listTitle = control.get("listTitle") != null ? control.get("listTitle").getAsString() : "";
                String initNavigationBarTitle = control.get("initNavigationBarTitle") != null ?
                        control.get("initNavigationBarTitle").getAsString() : "";
                // Table selection takes its screen title and label from the nested control object,
                // with empty strings when they are missing.
                advancedControl.setTitle(initNavigationBarTitle);
                advancedControl.setLabel(listTitle);
                break;
            default:
                // InvalidParameterException extends IllegalArgumentException, so getButtonFromObj
                // rethrows it unchanged.
                throw new InvalidParameterException("Unknown type of advanced control: " + advancedType);
        }

        //parse and set add form controls to advanced list control
        if (advancedControl.isCustomAddForm()) {
            String customAddFormId = advancedControl.getAddFormControlId();
            final String dynCustomAddFormId = customAddFormId + "_add";
            addDynamicControl(dynCustomAddFormId, new AdvancedControlCustomForm(advancedControl, customAddFormId, DataSourceEnums.SubmissionType.ADD));
            advancedControl.setAddFormControlId(dynCustomAddFormId);
        } else {
            final String addFormControlId = advancedControl.getControlId() + "_add";
            advancedControl.setAddFormControlId(addFormControlId);
            addDynamicControl(addFormControlId, new AdvancedControlDefaultForm(advancedControl, DataSourceEnums.SubmissionType.ADD, addFormControlId));
        }

        //parse and set update form controls to advanced list control
        if (advancedControl.isCustomUpdateForm()) {
            String customUpdateFormId = advancedControl.getUpdateFormControlId();
            final String dynCustomUpdateFormId = customUpdateFormId + "_update";
            addDynamicControl(dynCustomUpdateFormId, new AdvancedControlCustomForm(advancedControl, customUpdateFormId, DataSourceEnums.SubmissionType.UPDATE));
            advancedControl.setUpdateFormControlId(dynCustomUpdateFormId);
        } else {
            final String updateFormControlId = advancedControl.getControlId() + "_update";
            advancedControl.setUpdateFormControlId(updateFormControlId);
            addDynamicControl(updateFormControlId, new AdvancedControlDefaultForm(advancedControl, DataSourceEnums.SubmissionType.UPDATE, updateFormControlId));
        }

        // A detail screen wrapper is registered only when the control defines detail view
        // controls.
        if (advancedControl.getDetailViewControls() != null) {
            AdvancedControlDetailWrapper detailView = new AdvancedControlDetailWrapper(advancedControl);
            addDynamicControl(detailView.getControlId(), detailView);
        }

        ControlType controlType = advancedControl.getControlType();
        // A control with no type defaults to full screen, which sends it through the wrapping
        // branch below.
        if (controlType == null) {
            controlType = ControlType.FULL_SCREEN;
            advancedControl.setControlType(controlType);
        }

        // FRAME returns the advanced control itself. FULL_SCREEN gives the base a new guid,
        // registers the control under the original id, and moves the formulas to the button only.
        // Any other type leaves the base unchanged, and the advanced control is not registered
        // here.
        switch (controlType) {
            case FRAME:
                base = advancedControl;
                break;
            case FULL_SCREEN:
                base.setControlId(Utils.guid());
                addControlToControlMap(advancedControl);
                base.setControl(advancedControl);

                // enabling and viewing formula belongs to button, and should be removed from the advanced control
                advancedControl.setEnablingFormula(null);
                advancedControl.setViewingFormula(null);
                break;
            default:
                break;
        }

        // In the FRAME case base is the advanced control, so this line sets its title to itself.
        base.setTitle(advancedControl.getTitle());

        return base;
    }

    private void parseShareReportSettings(UniversalFormControl form, JsonObject json) {

        if (json.has("allowUserChooseFormat")) {
            // Flags are true only for the string "1".
            boolean allowUserChooseFormat = "1".equals(json.get("allowUserChooseFormat").getAsString());

            form.setAllowUserChooseFormat(allowUserChooseFormat);
        }

        if (json.has("enableFormReportSharing")) {
            boolean enableFormReportSharing = "1".equals(json.get("enableFormReportSharing").getAsString());
            form.setEnableFormReportSharing(enableFormReportSharing);
            if (enableFormReportSharing) {
                // When sharing is on, the sharing mode is required. BY_USER_CHOICE also needs
                // reportDialogText, and BY_INPUT_CHOICE needs booleanInputForChoice.
                UniversalForm.FormReportSharingMode formReportSharingMode = UniversalForm.FormReportSharingMode.fromValue(json.get("formReportSharingMode").getAsString());
                form.setFormReportSharingMode(formReportSharingMode);
                if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_USER_CHOICE) {
                    form.setReportDialogText(json.get("reportDialogText").getAsString());
                } else if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
                    form.setBooleanInputForChoiceId(json.get("booleanInputForChoice").getAsString());
                }
            }
        }
    }

    /**
     * Always attaches an AutoFillSettings object; without autoFillOptions it simply has mapping
     * turned off.
     */
    private void parseAutoFillSettings(UniversalFormControl form, JsonObject json) {

        AutoFillSettings result = new AutoFillSettings();

        if (json.has("autoFillOptions")) {
            JsonObject autoFillOptions = json.getAsJsonObject("autoFillOptions");

            // useFieldsMapping is required inside autoFillOptions; only 1 enables the remaining
            // keys.
            result.setUseFieldsMapping(autoFillOptions.get("useFieldsMapping").getAsInt() == 1);

            if (result.isUseFieldsMapping()) {
                result.setDataSourceId(autoFillOptions.get("autoFillDataSourceId").getAsInt());

                result.setAggregateFunction(AggregateFunction.fromString(autoFillOptions.get("autoFillAggregateFunction").getAsString()));

                if (autoFillOptions.has("autoFilllistSortOptions")) {
                    result.setSortOptions(ParsingUtils.parseServerSortConditions(autoFillOptions.get("autoFilllistSortOptions")));
                }

                if (autoFillOptions.has("autoFilllistSearchOptions")) {
                    // The filter needs the data source's fields; an unknown id is logged and null
                    // is passed on.
                    DataSource dataSource = getDataSourceById(result.getDataSourceId());
                    ParsingUtils.ServerSearchConditions autoFillFilter = ParsingUtils.parseServerConditions(autoFillOptions.get("autoFilllistSearchOptions"),
                            dataSource);
                    result.setFilterOptions(autoFillFilter);
                }

                // fieldsMapping is required when mapping is on. Brackets are stripped from the
                // data source field but not from the input field id.
                JsonArray dataMappingArray = autoFillOptions.get("fieldsMapping").getAsJsonArray();

                for (JsonElement dataMappingJson : dataMappingArray) {
                    DataMapping dataMappingItem = new DataMapping();
                    dataMappingItem.setInputFieldId(dataMappingJson.getAsJsonObject().get("inputField").getAsString());
                    dataMappingItem.setFieldId(dataMappingJson.getAsJsonObject().get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    result.getFieldsMapping().add(dataMappingItem);
                }
            }

        } else {
            result.setUseFieldsMapping(false);
        }

        form.setAutoFillSettings(result);
    }

    /**
     * Builds a list screen from its cell layout and detail-page layout; listCellView.cellControls
     * and listDetailView.pageControls are both required.
     */
    private ListItemControl getListControl(JsonObject obj, String controlId) {
        ListItemControl control = new ListItemControl("simple-list-item" + controlId);
        control.setControlType(ControlType.FULL_SCREEN);
        JsonArray cellObjArray = obj.get("listCellView").getAsJsonObject().get("cellControls").getAsJsonArray();
        List<ListFieldControl> cellControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < cellObjArray.size(); i++) {
            cellControls.add(getFieldControlFromObj(cellObjArray.get(i).getAsJsonObject()));
        }

        control.setCellControls(cellControls);
        JsonArray pageObjArray = obj.get("listDetailView").getAsJsonObject().get("pageControls").getAsJsonArray();
        List<ListFieldControl> pageControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < pageObjArray.size(); i++) {
            pageControls.add(getFieldControlFromObj(pageObjArray.get(i).getAsJsonObject()));
        }
        control.setPageControls(pageControls);
        return control;
    }

    /**
     * Builds a lightweight field control for list cells and detail pages; controlType and frame
     * are required.
     */
    private ListFieldControl getFieldControlFromObj(JsonObject obj) {
        ListFieldControl control = new ListFieldControl();
        control.setControlType(obj.get("controlType").getAsString());
        control.setFrame(getFrameFromObj(obj.get("frame").getAsJsonObject()));
        String controlType = control.getControlType();
        if ("Label".equals(controlType)) {
            // The font size arrives as a string and is stored as a scaled string: "12" at a scale
            // of 3 becomes "36.0". parse gives scaleX and scaleY the same value, so the choice of
            // axis does not change the result.
            double fontSize = Double.parseDouble(obj.get("fontSize").getAsString());
            control.setFontSize(Double.toString(scaleX * fontSize));
            control.setText(obj.get("text").getAsString());
            control.setColor(jsonToColor(obj.get("color").getAsJsonObject()));
        } else if ("Image".equals(controlType)) {
            control.setUrl(obj.get("url").getAsString());
        } else {
            /**Control is button*/
            control.setUrl(obj.get("imageUrl").getAsString());
        }
        return control;
    }

    /**
     * Missing keys count as 0. Vertical values use scaleY and horizontal values use scaleX; at a
     * scale of 3, {width:100, height:40, top:10, left:20} becomes 300, 120, 30 and 60.
     */
    private SnappiiFrame getFrameFromObj(JsonObject frameObject) {
        SnappiiFrame frame = new SnappiiFrame();
        double height = frameObject.has("height") ? frameObject.get("height").getAsDouble() : 0;
        double width = frameObject.has("width") ? frameObject.get("width").getAsDouble() : 0;
        double top = frameObject.has("top") ? frameObject.get("top").getAsDouble() : 0;
        double left = frameObject.has("left") ? frameObject.get("left").getAsDouble() : 0;
        frame.setHeight(scaleY * height);
        frame.setWidth(scaleX * width);
        frame.setTop(scaleY * top);
        frame.setLeft(scaleX * left);


        return frame;
    }

    /**
     * Registers the built-in screens under fixed ids that other branches look up by string. The
     * SnappiiButton wrappers give plain buttons that open them. A config control that reuses one
     * of these ids is registered later and replaces the built-in, with a log entry.
     */
    private void addAdditionalControl() {
        NearbyBusinessListControl nearbyBisnessList = new NearbyBusinessListControl("nearby-bisiness-list");
        nearbyBisnessList.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyBisnessList);

        NearbyItemControl nearbyItem = new NearbyItemControl("nearby-item");
        nearbyItem.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyItem);
        // The business list opens the same "nearby-item" instance registered just above.
        nearbyBisnessList.setControl(nearbyItem);

        SnappiiButton nearByItemWrapper = new SnappiiButton();
        nearByItemWrapper.setControlId("nearby-item-wrapper");
        nearByItemWrapper.setControl(nearbyItem);
        addControlToControlMap(nearByItemWrapper);

        MapNearbyControl mapNearbyControl = new MapNearbyControl("nearby-map-view");
        mapNearbyControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(mapNearbyControl);

        SnappiiButton mapNearbyWrapper = new SnappiiButton();
        mapNearbyWrapper.setControlId("nearby-map-view-wrapper");
        mapNearbyWrapper.setControl(mapNearbyControl);
        addControlToControlMap(mapNearbyWrapper);

        MoreTabControl moreTabControl = new MoreTabControl("more-tab-control");
        moreTabControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(moreTabControl);

        SnappiiButton moreButton = new SnappiiButton();
        // The "more" button's name comes from the localized string resource.
        moreButton.setName(Utils.getLocalString("moreTitle"));
        moreButton.setControlId("more-tab-button");
        moreButton.setControl(moreTabControl);

        addControlToControlMap(moreButton);
        moreButton.setControl(moreTabControl);

        ScannerDetailControl detailControl = new ScannerDetailControl("scanner-detail");
        detailControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(detailControl);

        BrowserButton browserButton = new BrowserButton("web-item");
        browserButton.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(browserButton);

        SnappiiButton htmlButton = new SnappiiButton();
        htmlButton.setControlId("html-button");
        htmlButton.setControl(browserButton);
        addControlToControlMap(htmlButton);

        ReviewListControl reviewListControl = new ReviewListControl();
        reviewListControl.setControlId("review-list");
        reviewListControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(reviewListControl);

        SnappiiButton wrapper = new SnappiiButton();
        wrapper.setControl(reviewListControl);
        wrapper.setControlId("review-list-wrapper");
        addControlToControlMap(wrapper);

        AudioPlayer audioPlayer = new AudioPlayer();
        audioPlayer.setControlId("audio-player");
        audioPlayer.setShowSeekBar(true);
        addControlToControlMap(audioPlayer);
    }

    /**
     * Method parses json object with parameters for Tab button control obtained from server.
     *
     * @param tabObj json object
     * @return Tab button control.
     */
    private Control jsonToTab(JsonObject tabObj) {
        // Creates the tab button, reads the properties every tab shares, and then branches on
        // tabType much like getButtonFromObj. Most kinds use the full-screen pattern, where the
        // target keeps the tab id and the tab gets a new guid. Form tabs other than PDF and
        // calculator tabs return the form itself.
        SnappiiButton tab = new SnappiiButton();

        tab.setAdSettings(AdSettings.parse(tabObj));

        tab.setControlType(ControlType.BUTTON_IMAGE);
        // tabType is required, and the branch below is chosen by exact string match.
        String tabType = tabObj.get("tabType").getAsString();
        // The navigation-bar title is preferred and title is the fallback; one of the two must
        // exist.
        JsonElement titleElement = tabObj.get("initNavigationBarTitle");
        if (titleElement == null) {
            titleElement = tabObj.get("title");
        }
        tab.setTitle(titleElement.getAsString());

        JsonElement customFontEl = tabObj.get("customFont");
        if (customFontEl != null) {
            String fontName = customFontEl.getAsString();
            tab.setCustomFontName(fontName);
            fonts.add(fontName);
        }

        // tabId gives the starting id, and a controlId key, when present, replaces it.
        tab.setControlId(tabObj.get("tabId").getAsString());
        if (tabObj.get("controlId") != null) {
            tab.setControlId(tabObj.get("controlId").getAsString());
        }
        JsonElement tabImageUrl = tabObj.get("tabImageUrl");
        if (tabImageUrl != null) {
            tab.setImageUrl(tabImageUrl.getAsString());
        } else {
            // With no tabImageUrl, a fixed placeholder image URL is used.
            tab.setImageUrl("http://cdn.example/temp/app.png");
        }

        tab.setName(tabObj.get("tabName").getAsString());
        tab.setControlTypeConfig(tabType);

        JsonElement url = tabObj.get("url");

        JsonElement allowedUserTypes = tabObj.get("allowedUserTypes");
        if (allowedUserTypes != null) {
            tab.setAllowedUserTypes(UserTypeSettings.GetSettingsFromJson(allowedUserTypes.getAsJsonArray()));
        }

        JsonElement permissionOptionJsonElement = tabObj.get("permissionOption");

        if (permissionOptionJsonElement != null) {
            String permissionOption = permissionOptionJsonElement.getAsString();

            // Tabs use their own formula keys. formulaType "show" gives a normal formula, any
            // other value an inverted one, and viewingFormula is then required.
            if ("formula".equals(permissionOption)) {
                Formula formula = new Formula();
                if ("show".equals(tabObj.get("formulaType").getAsString())) {
                    formula.setInverted(false);
                } else {
                    formula.setInverted(true);
                }
                formula.setFormula(tabObj.get("viewingFormula").getAsString());
                tab.setViewingFormula(formula);
            }
        }

        JsonElement dataSource = tabObj.get("dataSource");
        JsonElement viewing = tabObj.get("showButtons");
        JsonElement reload = tabObj.get("reload");
        JsonElement cameraFacing = tabObj.get("camera");

        if (tabType.equals("Custom")) {
            CustomButton custom = new CustomButton(tab);
            JsonArray controlArray = tabObj.get("controls").getAsJsonArray();
            List<Control> buttons = new ArrayList<Control>();
            for (int j = 0; j < controlArray.size(); j++) {
                JsonObject ctrlObj = controlArray.get(j).getAsJsonObject();
                buttons.add(getButtonFromObj(ctrlObj));
            }

            // When the only child has exactly one nested control and it is a VideoButton, the tab
            // holds that nested list directly instead of the child button.
            if (buttons.size() == 1 && (buttons.get(0).getControls() != null && buttons.get(0).getControls().size() == 1 && buttons.get(0).getControls().get(0) instanceof VideoButton)) {
                buttons = buttons.get(0).getControls();
            }
            custom.setControls(buttons);
            custom.setTitle(tab.getTitle());

            tab = custom;
        } else if (tabType.equals("Browser")) {
            // Same full-screen pattern as the browser button, and the tab also marks that a web
            // view exists.
            BrowserButton browser = new BrowserButton(tab.getControlId());
            browser.setTitle(tab.getTitle());
            tab.setControlId(Utils.guid());
            browser.setControlType(ControlType.FULL_SCREEN);
            if (url != null) {
                browser.setUrl(url.getAsString());
            }

            JsonElement html = tabObj.get("html");
            if (html != null) {
                browser.setHtml(html.getAsString());
            }

            JsonElement codeSource = tabObj.get("codeSource");
            if (codeSource != null) {
                browser.setCodeSource(codeSource.getAsString());
            }

            JsonElement zipFileUrl = tabObj.get("zipFileUrl");
            if (zipFileUrl != null) {
                browser.setZipFileUrl(zipFileUrl.getAsString());
            }

            JsonElement indexPath = tabObj.get("indexPath");
            if (indexPath != null) {
                browser.setIndexPath(indexPath.getAsString());
            }

            addControlToControlMap(browser);
            tab.setControl(browser);

            webViewExist = true;
        } else if (tabType.equals("RssReader")) {
            RSSReaderButton rss = new RSSReaderButton(tab.getControlId());
            rss.setTitle(tab.getTitle());
            tab.setControlId(Utils.guid());
            rss.setControlType(ControlType.FULL_SCREEN);
            // url is required for feed tabs; articles open in the shared "web-item".
            rss.setUrl(url.getAsString());
            rss.setControl(controlMap.get("web-item"));

            addControlToControlMap(rss);
            tab.setControl(rss);
        } else if (tabType.equals("Deals")) {
            NotificationsControl nots = new NotificationsControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            nots.setControlType(ControlType.FULL_SCREEN);
            // Each Deals tab creates and registers a fresh "notification-item"; with two such tabs
            // the later one replaces the earlier in controlMap.
            SnappiiButton notificationItemControl = new NotificationItemControl("notification-item");
            notificationItemControl.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(notificationItemControl);
            nots.setControl(notificationItemControl);
            addControlToControlMap(nots);
            tab.setControl(nots);
        } else if (tabType.equals("NearbyNoCategories")) {
            NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            // dataSource is required for both nearby tab kinds.
            nearby.setDataSource(dataSource.getAsString());
            JsonElement searchText = tabObj.get("searchText");
            if (searchText != null) {
                nearby.setSearchText(searchText.getAsString());
            }
            JsonElement forceResultMatch = tabObj.get("forceResultMatch");
            if (forceResultMatch != null) {
                nearby.setExcludeFromSearch(forceResultMatch.getAsString());
            }
            nearby.setControlType(ControlType.FULL_SCREEN);
            nearby.setControl(controlMap.get("nearby-item"));
            addControlToControlMap(nearby);
            tab.setControl(nearby);
        } else if (tabType.equals("Nearby")) {
            NearbyButton nearby = new NearbyButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            nearby.setDataSource(dataSource.getAsString());
            nearby.setControlType(ControlType.FULL_SCREEN);
            nearby.setControl(controlMap.get("nearby-bisiness-list"));
            addControlToControlMap(nearby);
            tab.setControl(nearby);
        } else if (tabType.equals("CustomList")) {
            ListButton list = new ListButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            ListItemControl listCtrl = getListControl(tabObj.get("control").getAsJsonObject(), list.getControlId());
            list.setControl(listCtrl);
            addControlToControlMap(listCtrl);
            list.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(list);
            tab.setControl(list);
        } else if (tabType.equals("Favorites")) {
            FavoritesControl fav = new FavoritesControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            // Set when a favorites tab exists; read through isHasFavoritesTab.
            hasFavoritesTab = true;
            fav.setControlType(ControlType.FULL_SCREEN);
            fav.setControl(controlMap.get("nearby-item"));

            addControlToControlMap(fav);
            tab.setControl(fav);
        } else if (tabType.equals("Search")) {
            SearchButton search = new SearchButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            JsonElement findDestinationText = tabObj.get("findDestinationText");
            if (findDestinationText != null) {
                search.setFindDestinationText(findDestinationText.getAsString());
            }
            JsonElement forceResultMatch = tabObj.get("forceResultMatch");
            if (forceResultMatch != null) {
                search.setForceResultMatch(forceResultMatch.getAsString());
            }
            JsonElement searchRestrictionText = tabObj.get("searchRestrictionText");
            if (searchRestrictionText != null) {
                search.setSearchRestrictionText(searchRestrictionText.getAsString());
            }

            // searchType is required and picks the detail control below: "business" opens
            // "nearby-item", and anything else opens "web-item".
            search.setSearchType(tabObj.get("searchType").getAsString());

            JsonElement showOnlineSwitch = tabObj.get("showOnlineSwitch");
            if (showOnlineSwitch != null) {
                search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
            }
            JsonElement showSearchBar = tabObj.get("showSearchBar");
            if (showSearchBar != null) {
                search.setShowSearchBar(showSearchBar.getAsString());
            }
            JsonElement websiteUrl = tabObj.get("websiteUrl");
            if (websiteUrl != null) {
                search.setWebsiteUrl(websiteUrl.getAsString());
            }
            search.setControlType(ControlType.FULL_SCREEN);
            if ("business".equals(search.getSearchType())) {
                search.setControl(controlMap.get("nearby-item"));
            } else {
                search.setControl(controlMap.get("web-item"));
            }
            addControlToControlMap(search);
            tab.setControl(search);
        } else if (tabType.equals("UniversalFormTab")
                || tabType.equals("Form")
                || tabType.equals("AdvancedForm")
                || tabType.equals("LoginFormTab")
                || tabType.equals("SignupFormTab")
                || tabType.equals("PDFormTab")) {

            // Form tabs pass the tab object as both settings and view, because a tab carries its
            // controls directly rather than under formView.
            UniversalFormControl form;
            if (tabType.equals("LoginFormTab")) {
                LoginControl loginControl = new LoginControl(tab);
                form = loginControl;
            } else if (tabType.equals("SignupFormTab")) {
                SignUpControl signUpControl = new SignUpControl(tab);
                form = signUpControl;
            } else if (tabType.equals("PDFormTab")) {
                final PdfFormControl pdfFormControl = new PdfFormControl(tab, tabObj);
                form = pdfFormControl;
            } else {
                form = new UniversalFormControl(tab);
            }
            if (form instanceof PdfFormControl) {
                ((PdfFormControl) form).setPdfFormTemplate(tabObj.get("pdfFormTemplate").getAsString());
                if (tabObj.has("helpMode")) {
                    ((PdfFormControl) form).setHelpMessageMode(HelpMessageMode.fromInt(tabObj.get("helpMode").getAsInt()));
                    ((PdfFormControl) form).setHelpMessageUrl(tabObj.get("helpMessageUrl").getAsString());
                }
            }
            if (form instanceof LoginControl) {
                ((LoginControl) form).setDefaultForm(tabObj.get("isDefaultForm") != null
                        && tabObj.get("isDefaultForm").getAsInt() == 1);
            }
            parseCommonFormParameters(form, tabObj, tabObj);
            parseFormControls(form, tabObj);
            form.setTitle(tab.getTitle());
            List<FormAction> actions = parseSubmitActions(tabObj);
            if (tabType.equals("AdvancedForm")) {
                actions.add(parseAdvancedFormDsAction(tabObj));
            }

            // Sign-up and login tabs put their submit action first, as the button branch does.
            if (tabType.equals("SignupFormTab")) {
                actions.add(0, new FormAction("submitSignUp"));
            } else if (tabType.equals("LoginFormTab")) {
                actions.add(0, new FormAction("submitLogin"));
            }

            form.setActions(actions);

            // Tabs never read frameType; report sharing and auto-fill apply only to these two tab
            // types.
            if (tabType.equals("UniversalFormTab") || tabType.equals("PDFormTab")) {
                parseShareReportSettings(form, tabObj);
                parseAutoFillSettings(form, tabObj);
            }

            FormAction dsAction = form.getDataSourceAction();
            if (dsAction != null) {
                parseDatasourceSubmitSortAndFilter(form, tabObj, dsAction);
            }
            // PDF form tabs stay behind the tab button, which gets a new guid, while the form
            // keeps the tab id and is shown full screen. Other form tabs become the tab
            // themselves.
            if (form instanceof PdfFormControl) {
                tab.setControlId(Utils.guid());
                tab.setControl(form);
                addControlToControlMap(form);
                form.setControlType(ControlType.FULL_SCREEN);
            } else {
                tab = form;
            }
        } else if (tabType.equals("Community")) {
            CommunityControl comm = new CommunityControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            // explainCommunityMessage and explainCommunityTitle are required; add-discussions is
            // disabled only for 1.
            comm.setExplainCommunityMessage(tabObj.get("explainCommunityMessage").getAsString());
            comm.setExplainCommunityTitle(tabObj.get("explainCommunityTitle").getAsString());

            JsonElement disableAddDiscussions = tabObj.get("disableAddDiscussions");

            comm.setDisableAddDiscussions(disableAddDiscussions != null && disableAddDiscussions.getAsInt() == 1);
            comm.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(comm);

            // Each community tab creates and registers its own "question-item" detail control
            // under that fixed id.
            SnappiiButton control = new CommunityQuestionControl("question-item");
            control.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(control);
            comm.setControl(control);
            tab.setControl(comm);
            // Navigation buttons that target the community id are redirected to the tab's new id
            // once parsing ends.
            this.controlIdsToReplaceInNavigationButtons.put(comm.getControlId(), tab.getControlId());
        } else if (tabType.equals("Map")) {
            // Map tabs pass their own title and no location field, so the map is a plain
            // field-less map unless the tab JSON has fixed locations.
            MapNearbyControl map = parseMapButton(tabObj, tab, tab.getControlId(),
                    tab.getTitle(), null);
            tab.setControl(map);
        } else if (tabType.equals("Drawing")) {
            DrawingButton draw = new DrawingButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            draw.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(draw);
            tab.setControl(draw);
        } else if (tabType.equals("ShoppingCart")) {
            ShoppingCartButton cart = new ShoppingCartButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            cart.setControlType(ControlType.FULL_SCREEN);
            cart.setDescription(tabObj.get("description").getAsString());
            cart.setEnableShipping("1".equals(tabObj.get("enableShipping")
                    .getAsString()));
            setShoppingCartExist(true);
            addControlToControlMap(cart);
            tab.setControl(cart);
        } else if (tabType.equals("QRScanner")) {
            QRScannerButton scaner = new QRScannerButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            scaner.setControlType(ControlType.FULL_SCREEN);
            scaner.setLoadQRCodeList("1".equals(tabObj.get("loadQRCodeList")
                    .getAsString()));
            scaner.setShowScanButton("1".equals(tabObj.get("showScanButton")
                    .getAsString()));
            scaner.setNotShowActions("1".equals(tabObj.get("notShowActions")
                    .getAsString()));
            addControlToControlMap(scaner);
            scaner.setControl(controlMap.get("scanner-detail"));

            if (cameraFacing != null) {
                scaner.setUseFrontCamera("front".equals(cameraFacing.getAsString()));
            }

            tab.setControl(scaner);
        } else if (tabType.equals("QRCode")) {
            // A copy of the tab gets a new guid and opens a scanner detail screen that keeps the
            // original tab id. useFrontCamera is true whenever the key exists, whatever its value.
            SnappiiButton newTab = new SnappiiButton(tab);
            ScannerDetailControl scannerDetailControl = new ScannerDetailControl(tab.getControlId());
            scannerDetailControl.setControlType(ControlType.FULL_SCREEN);
            newTab.setControlId(Utils.guid());
            newTab.setControl(scannerDetailControl);
            scannerDetailControl.setQrCodeContent(tabObj.get("qrCodeContent").getAsString());
            scannerDetailControl.setQrCodeImageUrl(tabObj.get("qrCodeImageUrl").getAsString());
            scannerDetailControl.setUseFrontCamera(tabObj.get("useFrontCamera") != null);
            addControlToControlMap(scannerDetailControl);
            tab = newTab;
        } else if (tabType.equals("Calculator")) {
            UniversalFormControl calculator = new UniversalFormControl(tab);
            calculator.setTitle(tab.getTitle());
            calculator.setCalculator(true);
            // Controls are read from the array under the ControlProperty.CONTROLS key and become
            // the calculator's only page.
            JsonArray controlArray = tabObj.get(ControlProperty.CONTROLS).getAsJsonArray();
            List<Control> buttons = new ArrayList<Control>();
            for (int j = 0; j < controlArray.size(); j++) {
                JsonObject ctrlObj = controlArray.get(j).getAsJsonObject();
                buttons.add(getButtonFromObj(ctrlObj));
            }
            List<List<Control>> controlPages = new ArrayList<List<Control>>();
            controlPages.add(buttons);
            calculator.setPages(controlPages);
            calculator.setActions(new ArrayList<FormAction>());
            tab = calculator;
        } else if (tabType.equals("FormReportListTab")
                || tabType.equals("AdvancedListTab")
                || tabType.equals("AdvancedGalleryTab")
                || tabType.equals("AdvancedMapTab")) {
            tab = parseAdvancedControl(tabType, tabObj, tab);
        } else if (tabType.equals("Logout")) {
            LogoutButton logoutTab = new LogoutButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            logoutTab.setTitle(tab.getTitle());
            if (tabObj.get("mode") != null) {
                String mode = tabObj.get("mode").getAsString();
                logoutTab.setGeneralMode(mode.equals("General"));
            }
            JsonElement operationName = tabObj.get("operationName");
            if (operationName != null) {
                logoutTab.setOperationName(operationName.getAsString());
            }
            JsonElement consumerId = tabObj.get("consumerId");
            // consumerId is applied only when non-blank, so an empty string is skipped instead of
            // failing getAsInt.
            if (consumerId != null && StringUtils.isNotBlank(consumerId.getAsString())) {
                logoutTab.setConsumerId(consumerId.getAsInt());
            }
            addControlToControlMap(logoutTab);
            tab.setControl(logoutTab);
        } else if (tabType.equals("PDFViewerTab")) {
            PDFViewerControl pdfViewerTab = new PDFViewerControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            pdfViewerTab.setControlType(ControlType.FULL_SCREEN);
            if (url != null) {
                pdfViewerTab.setUrl(url.getAsString());
            }
            addControlToControlMap(pdfViewerTab);
            tab.setControl(pdfViewerTab);
        }

        // Every returned tab is marked as a tab view with view type 0. For form tabs this marks
        // the form itself.
        tab.setControlView(Control.ControlView.TAB);
        tab.setControlViewType(0);
        return tab;
    }

    /**
     * Parses the sort and filter options used by the form's datasource action.
     */
    private void parseDatasourceSubmitSortAndFilter(UniversalFormControl form, JsonObject ctrlObj, FormAction dsAction) {
        // Sort options are read from listSortOptions and attached to the form, whether or not the
        // key is present.
        JsonElement listSortOptions = ctrlObj.get("listSortOptions");
        ParsingUtils.ServerSortConditions serverSortConditions = ParsingUtils.parseServerSortConditions(listSortOptions);
        form.setServerSortOptions(serverSortConditions);

        // Filters are resolved against the data source of the form's datasource action; an unknown
        // id yields null after a log entry.
        DataSource dataSource = getDataSourceById(dsAction.getDataSourceId());

        JsonElement listSearchOptions = ctrlObj.get("listSearchOptions");
        ParsingUtils.ServerSearchConditions serverSearchConditions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        form.setServerSearchCondition(serverSearchConditions);
    }

    /**
     * Linear scan that returns the first match. For a remote source this is the original entry,
     * not its shadow copy. Not found logs an error and returns null.
     */
    public DataSource getDataSourceById(int id) {
        DataSource dataSource = null;
        for (DataSource ds : this.dataSources) {
            if (ds.getId() == id) {
                dataSource = ds;
                break;
            }
        }
        if (dataSource == null) {
            Log.e(TAG, "Can't find DataSource with id = " + id);
        }
        return dataSource;
    }

    /**
     * Returns null unless useFormulaForEnable is "1". The formula is inverted unless
     * formulaEnableType is exactly "enable", so "disable" inverts while a missing type does not.
     * The formula text is optional.
     */
    private Formula parseEnableDisableFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;

        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForEnable");
        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString());

            if (isEnableDisableFormulaActive) {
                enablingFormula = new Formula();

                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaEnableType");
                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {
                    isEnableDisableFormulaInverse = !"enable".equals(formulaForEnableDisableTypeJsonElement.getAsString());
                }
                enablingFormula.setInverted(isEnableDisableFormulaInverse);

                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("enableFormula");
                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }

    /**
     * Same logic as the enable formula but for visibility, using the keys that end in New:
     * inverted unless formulaTypeNew is exactly "show".
     */
    private Formula parseShowHideFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;

        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForViewingNew");
        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString());

            if (isEnableDisableFormulaActive) {
                enablingFormula = new Formula();

                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaTypeNew");
                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {
                    isEnableDisableFormulaInverse = !"show".equals(formulaForEnableDisableTypeJsonElement.getAsString());
                }
                enablingFormula.setInverted(isEnableDisableFormulaInverse);

                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("viewingFormulaNew");
                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }

    /**
     * Builds a "submitByDatasource" action. dataSourceId is required, while multipleAdding and
     * autoFillData are optional and true only for 1.
     */
    private FormAction parseAdvancedFormDsAction(JsonObject json) {
        FormAction dbAction = new FormAction();
        dbAction.setActionType("submitByDatasource");
        JsonElement dataSourceId1 = json.get("dataSourceId");
        dbAction.setDataSourceId(dataSourceId1.getAsInt());

        if (json.get("multipleAdding") != null) {
            int flag = json.get("multipleAdding").getAsInt();
            dbAction.setMultipleAdding(flag == 1);
        }
        if (json.get("autoFillData") != null) {
            dbAction.setAutoFillData(json.get("autoFillData").getAsInt() == 1);
        }
        return dbAction;
    }

    /**
     * Returns the configured actions in array order, or an empty list when the key is missing.
     */
    private List<FormAction> parseSubmitActions(JsonObject json) {
        List<FormAction> actions;
        if (!json.has("actions")) {
            // mutable, callers may add further actions
            actions = new ArrayList<FormAction>();
        } else {
            JsonArray actionsArray = json.get("actions").getAsJsonArray();
            actions = new ArrayList<FormAction>();
            for (int j = 0; j < actionsArray.size(); j++) {
                actions.add(FormAction.getFromJsonObject(actionsArray.get(j).getAsJsonObject()));
            }
        }
        return actions;
    }

    /**
     * Button flags come from ctrlObj and are false unless present with value 1. The two page flags
     * come from viewObj and keep their defaults when absent; for tabs both objects are the same.
     */
    private void parseCommonFormParameters(UniversalFormControl form, JsonObject ctrlObj, JsonObject viewObj) {
        JsonElement showMessages = ctrlObj.get("showMessages");
        form.setShowMessages(showMessages != null && showMessages.getAsInt() == 1);

        JsonElement actionAfterSubmit = ctrlObj.get("actionAfterSubmit");
        if (actionAfterSubmit != null) {
            form.setActionAfterSubmit(UniversalForm.ActionAfterSubmit.fromValue(actionAfterSubmit.getAsString()));
        }

        JsonElement showSubmitButton = ctrlObj.get("showSubmitButton");
        form.setShowSubmitButton(showSubmitButton != null && showSubmitButton.getAsInt() == 1);

        JsonElement showClearButton = ctrlObj.get("showClearButton");
        form.setShowClearButton(showClearButton != null && showClearButton.getAsInt() == 1);

        JsonElement showResetButton = ctrlObj.get("showResetButton");
        form.setShowResetButton(showResetButton != null && showResetButton.getAsInt() == 1);

        if (viewObj.get("showPercentComplete") != null) {
            form.setPercent(viewObj.get("showPercentComplete").getAsInt() == 1);
        }

        if (viewObj.get("showSubmitButtonOnEachPage") != null) {
            form.setSubmitButtonOnEachPage(viewObj.get("showSubmitButtonOnEachPage").getAsInt() == 1);
        }

        if (ctrlObj.has("successfulSubmitMessage")) {
            form.setSuccessfulSubmitMessage(ctrlObj.get("successfulSubmitMessage").getAsString());
        }

        if (ctrlObj.has("submitStartedMessage")) {
            form.setSubmitStartedMessage(ctrlObj.get("submitStartedMessage").getAsString());
        }

        if (ctrlObj.has("submitButtonLabel")) {
            form.setSubmitButtonLabel(ctrlObj.get("submitButtonLabel").getAsString());
        }
    }

    /**
     * Maps frame-type strings; any unrecognized string becomes BUTTON_VIEW, and a missing key
     * leaves the form's current frame type.
     */
    private void parseFormFrameType(UniversalFormControl form, JsonObject json) {
        if (json.has("frameType")) {
            String frameType = json.get("frameType").getAsString();
            if ("framedView".equals(frameType)) {
                form.setFrameType(UniversalForm.FrameType.FRAMED_VIEW);
            } else if ("buttonView".equals(frameType)) {
                form.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
            } else if ("Full Screen View".equals(frameType)) {
                form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
            } else {
                form.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
            }
        }
    }

    /**
     * With pagination equal to 1, each entry of controlPages becomes a page with a required
     * formTitle. Otherwise the controls array forms a single page and no page titles are set.
     */
    private void parseFormControls(UniversalFormControl form, JsonObject json) {
        List<List<Control>> controlPages = new ArrayList<List<Control>>();
        List<String> pageTitles = new ArrayList<String>();

        if (json.get("pagination") != null && json.get("pagination").getAsInt() == 1) {
            JsonArray pages = json.get("controlPages").getAsJsonArray();

            for (JsonElement page : pages) {
                String formTitle = page.getAsJsonObject().get("formTitle").getAsString();
                pageTitles.add(formTitle);
                JsonArray controlsArray = page.getAsJsonObject().get("controls").getAsJsonArray();
                List<Control> controls = new ArrayList<Control>();

                for (int j = 0; j < controlsArray.size(); j++) {
                    controls.add(getButtonFromObj(controlsArray.get(j).getAsJsonObject()));
                }

                controlPages.add(controls);
            }
            form.setPages(controlPages);
            form.setPageTitles(pageTitles);

        } else {
            JsonArray controlsArray = json.get("controls").getAsJsonArray();
            List<Control> controls = new ArrayList<Control>();

            for (int j = 0; j < controlsArray.size(); j++) {
                controls.add(getButtonFromObj(controlsArray.get(j).getAsJsonObject()));
            }
            controlPages.add(controls);
            form.setPages(controlPages);
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getRequestProcessorUrl() {
        return requestProcessorUrl;
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public String getAppName() {
        return appName;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public float getInitTextSize() {
        return initTextSize;
    }

    public String getAppState() {
        return appState;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public PaypalSettings getPaypalSettings() {
        return paypalSettings;
    }

    public String[] getRegistrationTypes() {
        return registrationTypes;
    }

    public String getMemberType() {
        return memberType;
    }

    /**
     * Exact string comparison against the membership product ids; returns false when none were
     * configured.
     */
    public boolean IsItemIdInPurchase(String itemId) {
        boolean found = false;
        if (membershipPurchaseItems != null) {
            for (String membershipPurchaseItem : membershipPurchaseItems) {
                if (membershipPurchaseItem.equals(itemId)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public boolean isHasFavoritesTab() {
        return hasFavoritesTab;
    }

    public DataSource[] getDataSources() {
        return dataSources;
    }

    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }

    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    /**
     * Looks in the static registry first and then asks a dynamic control to produce its control
     * for this config. An unknown id returns null. The unchecked cast means a wrong expected type
     * fails only at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControlById(String controlId) {
        Control control = controlMap.get(controlId);
        if (control == null) {
            DynamicControl dynamicControl = dynamicControls.get(controlId);
            if (dynamicControl != null) {
                control = dynamicControl.getControl(this);
            } else {
                control = null;
            }
        }
        return (T) control;
    }

    /**
     * A duplicate id is logged with details of both controls, and the new control then replaces
     * the old one.
     */
    public void addControlToControlMap(Control button) {
        if (controlMap.containsKey(button.getControlId())) {
            logControlIdCopy(button, controlMap.get(button.getControlId()));
        }
        controlMap.put(button.getControlId(), button);
    }

    private void logControlIdCopy(Control newControl, Control prevControl) {
        // Logging is wrapped so a failure while describing either control never interrupts
        // parsing.
        try {
            Log.e(TAG, "Control ID copy. New control: " + LogUtils.makeLogInfoForControl(newControl)
                    + "\tPrev control: " + LogUtils.makeLogInfoForControl(prevControl));

        } catch (Exception e) {
            Log.e(TAG, "Control ID copy. Error: " + e.getMessage(), e);
        }
    }


    /**
     * Unlike addControlToControlMap, a duplicate id keeps the first dynamic control and only logs
     * the rejected one.
     */
    public void addDynamicControl(String id, DynamicControl control) {
        if (!dynamicControls.containsKey(id)) {
            dynamicControls.put(id, control);
        } else {
            Log.e(TAG, "Dynamic control ID copy " + control);
        }
    }

    public Map<String, Control> getControlMap() {
        return controlMap;
    }

    public String getUserId() {
        return userId;
    }

    public String getFontsUrl() {
        return fontsUrl;
    }

    public String getErrorLogsEmail() {
        return errorLogsEmail;
    }

    /**
     * Reads back the file written at the end of parse under the same name; throws IOException when
     * that write failed or the file was removed.
     */
    public String getJsonConfigString() throws IOException {
        File configFile = SnappiiApplication.getInstance().getFileManager().getFile(getConfigFileCacheName(this));
        return Files.toString(configFile, Charsets.UTF_8);
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    /**
     * Exact MIME type match against the document import map; returns null when no map was
     * configured or the type is missing.
     */
    public String getDefaultControlForMimeType(String mimeType) {
        if (controlsForDocImport != null && controlsForDocImport.containsKey(mimeType))
            return controlsForDocImport.get(mimeType);
        else
            return null;
    }


    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public String getDefaultSignUpFormId() {
        return defaultSignUpFormId;
    }

    public List<Control> getTabs() {
        return this.tabs;
    }

    public Set<String> getFonts() {
        return fonts;
    }

    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    public PurchaseConfig getPurchaseConfig() {
        return this.purchaseConfig;
    }

    public void setPurchaseConfig(PurchaseConfig purchaseConfig) {
        this.purchaseConfig = purchaseConfig;
    }

    public PopupMessageSettings getPopupMessageSettings() {
        return this.popupMessageSettings;
    }


    /**
     * Plain holder whose public fields parse assigns directly; the defaults 0, false and "" stay
     * when the JSON has no popupMessagesSettings object.
     */
    public static class PopupMessageSettings {

        public int rateshowCondition = 0;
        public boolean useCustomStoreUrl = false;
        public String customStoreUrl = "";
        public int signupShowCondition = 0;
    }

    public String getBucketName() {
        return amazonBucketName;
    }

    public String getBucketLabel() {
        return amazonBucketLabel;
    }

    /**
     * Builds an upload folder as label/user/app/kind[/control]/. For example, label "APP_STORAGE",
     * user "u1", app "a1", AUDIO and control "c9" give "APP_STORAGE/u1/a1/Audio/c9/", while IMAGE
     * gives ".../UserImages/" with no control id. A null user id appears as the text "null".
     */
    public String getUploadPath(String controlId, ContentType uploadContentType) {

        StringBuilder pathBuilder = new StringBuilder()
                .append(getBucketLabel()).append("/")
                .append(getUserId()).append("/")
                .append(getAppId()).append("/");

        switch (uploadContentType) {
            case IMAGE:
                pathBuilder.append("UserImages");
                break;
            case PDF_REPORT:
                pathBuilder.append("PdfReports").append("/")
                        .append(controlId);
                break;

            case AUDIO:
                pathBuilder.append("Audio").append("/")
                        .append(controlId);
                break;
            case VIDEO:
                pathBuilder.append("Video").append("/")
                        .append(controlId);
                break;

            default:
                // Only the four listed content types can be uploaded; any other type throws.
                throw new IllegalArgumentException("cannot upload content with type " + uploadContentType);
        }
        return pathBuilder.append("/").toString();
    }

    public boolean isShoppingCartExist() {
        return shoppingCartExist;
    }

    public void setShoppingCartExist(boolean shoppingCartExist) {
        this.shoppingCartExist = shoppingCartExist;
    }

    public boolean isWebViewExist() {
        return webViewExist;
    }

    /**
     * Redirects each recorded navigation button whose target id has a replacement. Targets without
     * one are left as they are.
     */
    private void fixControlsIdsForNavigationButtons() {
        for (NavigationButton navigationButton : navigationButtons) {
            String referControlId = navigationButton.getReferControlId();
            String replacementId = controlIdsToReplaceInNavigationButtons.get(referControlId);
            if (replacementId != null) {
                navigationButton.setReferControlId(replacementId);
            }
        }
    }

}
