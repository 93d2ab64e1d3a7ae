/*
 * Hosts the app's bottom tab bar and drives its start-up, rendering and shutdown. onCreate builds
 * the TabHost and registers a local navigation receiver, then sets up purchases. On a fresh start
 * it runs startApp; when restoring from a saved bundle it re-renders with tab-change reporting
 * switched off. renderApp keeps each tab whose visibility formula or allowed user types allow it,
 * folds any overflow into a More tab, and builds the indicators and touch handlers. Sticky
 * event-bus messages, received only between onResume and onPause, trigger reloads, refreshes, exit
 * and purchases, and getState/loadState carry fields across recreation.
 */
package com.solrafen.snappii.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.SubscriptionsDialogFragment;
import com.solrafen.snappii.ui.listeners.STabActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.popupreminder.PopupReminders;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.DoubleActionHandler;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.PreferencesListener;
import com.solrafen.snappii.utils.StartupManager;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TabBottomAppActivity extends Activity implements TabHost.OnTabChangeListener, HasSerializableState {

    protected TabHost tabHost; // гловной таб хост, для нашего приложения

    /**
     * Used as the log tag for every message this activity writes.
     */
    private static final String TAG = TabBottomAppActivity.class.getSimpleName();

    /**
     * Bundle key under which the State snapshot is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_KEY = TabBottomAppActivity.class.getSimpleName() + "_state";

    /**
     * These app fields are only copied into and out of State; appVersion and appName also appear
     * in the startApp error log.
     */
    private String appVersion;
    private String appVersionMinor;
    private String itunesVersion;
    private String appName;
    private Integer appId;
    private boolean isFinished;

    private PreferenceManager preferenceManager;
    /**
     * Tag (control id) of the tab last touched; a touch whose tag equals it counts as a repeat tap
     * on the active tab.
     */
    private String prevTabId;

    private NavigationBroadcastReceiver broadcastReceiver;
    /**
     * Tab id to reselect after tabs are rebuilt; onTabChanged writes it, renderApp() clears it,
     * and loadState restores it.
     */
    private String currentTab;

    private NewSnappiiRequestor requestor;

    /**
     * exitFromApp exits only when execute() returns true on a second press; otherwise it shows a
     * prompt. onPause cancels the pending first press.
     */
    private DoubleActionHandler doubleBackPressHandler = new DoubleActionHandler ( 2000 );

    /**
     * Set false while a restored state is re-rendered, so tab selections made by TabHost during
     * the rebuild are neither reported nor forwarded to the form manager.
     */
    private boolean notifyTabChanged = true;
    /**
     * Replaced with a new instance on every renderApp, so each render evaluates formulas against
     * the current config tabs.
     */
    private TabsVisibilityManager tabsVisibilityManager;
    /**
     * Created in initPurchase only when the config has a purchase config; disposed and nulled in
     * onDestroy.
     */
    private PurchaseHelper purchaseHelper;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        Log.i ( TAG, "onCreate " + savedInstanceState );
        super.onCreate ( savedInstanceState );

        Config config = SnappiiApplication.getConfig ();

        boolean isCleanRun;

        // A null bundle means a fresh launch; otherwise the activity is being recreated and must
        // restore its fields first.
        if ( savedInstanceState == null ) {
            isCleanRun = true;
        } else {
            // On recreation the application config may be gone; this check restarts the start
            // screen and aborts onCreate before anything reads the config.
            if ( checkConfigAndGoodbye ()) return;
            // Loaded before rendering so currentTab and prevTabId are ready when renderApp(true)
            // reselects the tab.
            loadState ( savedInstanceState.getSerializable ( STATE_KEY ));
            isCleanRun = false;
        }

        setContentView ( R.layout.main_tab_fragment_layout );

        tabHost = ( TabHost ) findViewById ( android.R.id.tabhost );
        // The listener is set before any tab exists, so onTabChanged also fires for the selections
        // TabHost makes while tabs are being added.
        tabHost.setOnTabChangedListener ( this );

        // must be called before tabs are added
        tabHost.setup ();

        preferenceManager = PreferenceManager.getInstance ();

        requestor = new NewSnappiiRequestor ();

        // The action bar is hidden; the menu is still built through onCreateOptionsMenu.
        ActionBar actionBar = getActionBar ();
        if ( actionBar != null ) {
            actionBar.hide ();
        }

        // register receiver
        broadcastReceiver = new NavigationBroadcastReceiver ( this );
        // Local-only registration; onDestroy unregisters the same receiver instance.
        LocalBroadcastManager.getInstance ( this ).registerReceiver (
                broadcastReceiver,
                new IntentFilter ( "com.solrafen.snappii.SNAPPII_ACTION" ));

        // Built here only to ask whether any tab formula depends on purchases before choosing the
        // start order below; renderApp replaces it.
        tabsVisibilityManager = new TabsVisibilityManager ( config.getTabs () );
        PopupReminders.init ( config.getPopupMessageSettings () );

        final boolean finalIsCleanRun = isCleanRun;
        // Deferred start: a fresh run calls startApp and logs any exception, while a restore
        // re-renders in place without resetting the form manager's tabs.
        Runnable startActivity = new Runnable () {
            @Override
            public void run () {
                if ( finalIsCleanRun ) {
                    try {
                        startApp ();
                    } catch ( Exception exc ) {
                        Log.e ( TAG, "App activity: AppVersion=" + appVersion +
                                "; AppName=" + appName, exc );
                    }
                } else {
                    // Suppresses reporting and form switching for the selections TabHost fires
                    // while rebuilding; the flag is restored right after.
                    notifyTabChanged = false;
                    renderApp ( true );
                    notifyTabChanged = true;
                }
            }
        };

        // When a tab formula depends on purchases, the first render waits until initPurchase
        // reaches one of its completion paths. Otherwise purchases are still set up, but without a
        // callback, and the app starts at once.
        if ( tabsVisibilityManager.hasFormulaWithIap ()) {
            initPurchase ( startActivity );
        } else {
            initPurchase ( null );
            startActivity.run ();
        }
    }

    /**
     * Returns true after finishing this activity and starting StartActivity with clear-top and
     * new-task flags when the application config is null; callers must return immediately on true.
     */
    private boolean checkConfigAndGoodbye () {
        Config config = SnappiiApplication.getConfig ();

        if ( config == null ) {
            Log.e ( TAG, "Config is null. Goodbye" );
            Intent restartIntent = new Intent ( this, StartActivity.class );
            restartIntent.setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
            finish ();
            startActivity ( restartIntent );
            return true;
        }

        return false;
    }

    @Override
    protected void onResume () {
        super.onResume ();
        // Registers this activity with the form manager on every resume, so it follows a recreated
        // instance.
        SnappiiApplication.getFormManager ().setActivity ( this );
        // Sticky registration delivers bus messages posted while the activity was paused; the
        // handlers below that call removeStickyEvent stop a message from being delivered again on
        // the next resume.
        EventBus.getDefault ().registerSticky ( this );
    }

    /**
     * Full re-render: clearing currentTab leaves the first tab selected, and passing false resets
     * the form manager's tab list.
     */
    public void renderApp () {
        currentTab = "";
        renderApp ( false );
    }

    public void renderApp ( boolean fromRestoredState ) {
        PreferencesListener.getInstance ().init ();
        Config config = SnappiiApplication.getConfig ();
        // A fresh manager is created so getTabsVisibleByFormula attaches its listener to an
        // instance built from the current tab list.
        tabsVisibilityManager = new TabsVisibilityManager ( config.getTabs() );

        String userType;
        if ( "anonymous".equals ( SnappiiApplication.getInstance ().getUserInfo ().getUserType () )) {
            userType = "anonymous";
        } else {
            userType = SnappiiApplication.getInstance ().getUserInfo ().getUserType ();
        }

        // Only logs device and screen details; any failure is logged and rendering continues.
        try {
            ApplicationInfo app = getPackageManager ().getApplicationInfo ( getPackageName (),
                    PackageManager.GET_META_DATA );
            Log.i ( TAG, "Device: " + Build.MODEL + ", OS Version: " + Build.VERSION.RELEASE + ", Uid: " + app.uid +
                    ", screenW: " + config.getScreenWidth () + ", screenH: " + config.getScreenHeight () );
        } catch ( Exception e ) {
            Log.e ( TAG, e.getMessage (), e );
        }

        // render tabs in config order
        tabHost.clearAllTabs ();
        List<Control> allTabs = config.getTabs ();
        final String finalUserType = userType;
        List<Control> availableTabs = new ArrayList<> ();

        Map<String, Boolean> visibilityByFormula = getTabsVisibleByFormula ( allTabs );

        // A tab is shown when its formula result is true. Without a formula result, it is shown
        // only if it has allowed user types that accept the current user type. For example, a tab
        // with no formula and null allowed types is hidden.
        for ( Control tab : allTabs ) {
            String tabId = tab.getControlId ();
            boolean isAvailable;
            if ( visibilityByFormula.containsKey ( tabId )) {
                isAvailable = visibilityByFormula.get ( tabId );
            } else {
                UserTypeSettings allowedUserTypes = tab.getAllowedUserTypes ();
                if ( allowedUserTypes != null && allowedUserTypes.isTypeAllowed ( finalUserType ) ) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
            }
            if ( isAvailable ) {
                availableTabs.add ( tab );
            }
        }

        // On a restore the existing form-manager tabs are kept so their forms survive; the loop
        // below adds only ids that are not registered yet.
        if (!fromRestoredState ) {
            SnappiiApplication.getFormManager ().resetTabs ();
        }

        for ( Control tab : availableTabs ) {
            Log.d ( TAG, tab.getName () );
            if ( ! SnappiiApplication.getFormManager ().containsTab ( tab.getControlId () )) {
                SnappiiApplication.getFormManager ().addTab ( tab );
            }
        }

        // Captured before the rebuild, because adding the first tab makes TabHost select it and
        // call onTabChanged, which overwrites currentTab.
        String selectedTab = currentTab;

        // more than 5 tabs: keep 4 and move the remaining ones into the More tab
        final int tabCount = availableTabs.size ();
        int maxTabNum = 5;
        // With 7 available tabs the loop moves indices 4, 5 and 6 into the More tab, leaving 4
        // tabs plus More, which is 5 items. With exactly 5 tabs no More tab is made.
        if ( tabCount > maxTabNum ) {
            SnappiiButton showMoreTab = ( SnappiiButton ) config.getControlById ( "more-tab-button" );
            String tabImageUrl = "drawable://2130837693";
            showMoreTab.setImageUrl ( tabImageUrl );

            MoreTabControl moreTabControl = ( MoreTabControl ) config.getControlById ( "more-tab-control" );
            List<Control> tabOnMoreTab = new ArrayList<> ();

            for ( int i = maxTabNum - 1; i < tabCount; i++ ) {
                tabOnMoreTab.add ( availableTabs.get ( i ) );
                // Each moved tab is also put into the config's control map.
                config.addControlToControlMap ( availableTabs.get ( i ) );
            }

            moreTabControl.setControls ( tabOnMoreTab );
            // The moved tabs are removed from the bar list, and the More button, which points at
            // the control holding them, is appended last.
            availableTabs.removeAll ( tabOnMoreTab );

            showMoreTab.setControl ( moreTabControl );

            availableTabs.add ( showMoreTab );
            // The More button is registered with the form manager only on a fresh render; on a
            // restore it is already there.
            if ( ! fromRestoredState ) {
                SnappiiApplication.getFormManager ().addTab ( showMoreTab );
            }
        }

        if ( availableTabs != null && !availableTabs.isEmpty ()) {
            for ( Control tab : availableTabs ) {
                // A tab whose spec fails to build is logged and skipped, so the remaining tabs
                // still render.
                try {
                    TabHost.TabSpec spec = makeNewTabSpec ( tab );
                    tabHost.addTab ( spec );
                } catch ( Exception exc ) {
                    Log.e ( TAG, "On render tab: " + tab.getName () + ", " + tab.getName (), exc );
                }
            }

            // Widget children are matched to availableTabs by index because the tabs were added in
            // list order.
            TabWidget tabWidget = tabHost.getTabWidget ();
            for ( int i = 0; i < tabWidget.getChildCount (); i++ ) {
                View v = tabWidget.getChildAt ( i );
                Control tab = availableTabs.get ( i );
                // The control id stored as the view tag is what the touch handler compares with
                // prevTabId and passes to STabActionFactory.
                v.setTag ( tab.getControlId () );
                v.setOnTouchListener ( new View.OnTouchListener () {
                    @Override
                    public boolean onTouch ( View v, MotionEvent event ) {
                        // On release, a repeat tap on the active tab hides the keyboard and resets
                        // the form manager's current form. Then the tag is recorded and the tab's
                        // action is run.
                        if ( event.getAction () == MotionEvent.ACTION_UP ) {
                            if ( v.getTag ().equals ( prevTabId )) {
                                Utils.hideKeyboard ( TabBottomAppActivity.this, v );
                                SnappiiApplication.getFormManager ().resetCurrentForm ();
                            }
                            prevTabId = v.getTag ().toString ();
                            onTabChanged ( v );
                        }
                        // Returning false lets TabHost still handle the touch and switch tabs
                        // itself.
                        return false;
                    }
                });
            }

            // On the first render the first tab counts as already touched, so tapping it again is
            // treated as a repeat tap.
            if ( StringUtils.isEmpty ( prevTabId )) {
                prevTabId = tabWidget.getChildAt ( 0 ).getTag ().toString ();
            }

            // Reselects the saved tab by its tag (the control id set in makeNewTabSpec); if it is
            // empty, the first tab stays selected.
            if ( StringUtils.isNotEmpty ( selectedTab ) ) {
                tabHost.setCurrentTabByTag ( selectedTab );
            }

            // Start-up actions carried by the launching intent run only after the tabs exist.
            if ( StartupManager.isCustomStartup ( getIntent () ) ) {
                StartupManager.doStartup ( this, getIntent (), requestor );
            }
        } else {
            Toast.makeText ( this, "There is no available content for you", Toast.LENGTH_LONG ).show ();
        }

        LinearLayout baseLayout = ( LinearLayout ) findViewById ( R.id.base_layout );
        baseLayout.setBackgroundColor ( SnappiiApplication.getAppTheme ().getBackgroundColor () );

        ActionBarPresenter actionBarPresenter = SnappiiApplication.getInstance ().getAppModule ().getActionBarPresenter ();
        actionBarPresenter.applyStyle ( this, SnappiiApplication.getAppTheme () );

        // Both flags are read and then cleared, so a user or location change clears the
        // data-source cache once, on the next render.
        boolean userChanged = PreferencesListener.getInstance ().isUserChanged ();
        boolean locationChanged = PreferencesListener.getInstance ().isLocationChanged ();

        PreferencesListener.getInstance ().setUserChanged ( false );
        PreferencesListener.getInstance ().setLocationChanged ( false );

        if ( userChanged || locationChanged ) {
            DataSourceManager.getInstance ().clearCache ();
        }
    }

    /**
     * Attaches a listener that writes each recalculated visibility into a map keyed by control id,
     * then enables the manager and recalculates all tabs. The map is returned right after
     * recalculateAll, so it holds only the results reported by then. Tabs without an entry fall
     * back to the user-type check in renderApp.
     */
    private HashMap<String, Boolean> getTabsVisibleByFormula ( List<Control> tabs ) {
        Log.d ( TAG, "Enter getTabsVisibleByFormula" );
        final HashMap<String, Boolean> result = new HashMap<> ();
        tabsVisibilityManager.setListener ( new TabsVisibilityManager.Listener () {
            @Override
            public void showRecalculated ( String controlId, boolean isVisible ) {
                Log.d ( TAG, "getTabsVisibleByFormula  " + controlId + "  " + isVisible );
                result.put ( controlId, isVisible );
            }
        });

        tabsVisibilityManager.setEnabled ( true );
        tabsVisibilityManager.recalculateAll ();

        return result;
    }

    /**
     * @return return tabSpec with custom view
     */
    private TabHost.TabSpec makeNewTabSpec ( Control tab ) {
        // The spec tag is the control id, which setCurrentTabByTag in renderApp relies on.
        TabHost.TabSpec spec = tabHost.newTabSpec ( tab.getControlId () );
        // Every tab returns the same tabcontent container, so all tabs share one content view.
        spec.setContent ( new TabHost.TabContentFactory () {
            @Override
            public View createTabContent ( String tag ) {
                return findViewById ( android.R.id.tabcontent );
            }
        } );

        // Inflated without attaching, because TabHost adds the indicator to the widget itself.
        View tabIndicator = LayoutInflater.from ( this ).inflate (
                R.layout.tab_indicator,
                tabHost.getTabWidget (),
                false );

        TextView title = ( TextView ) tabIndicator.findViewById ( R.id.tab_title );
        // Two decoding passes: the first turns entities into text and the second renders the
        // resulting markup. For example, "&lt;b&gt;Home&lt;/b&gt;" becomes "<b>Home</b>" and is
        // then shown as bold "Home".
        title.setText ( Html.fromHtml ( Html.fromHtml ( tab.getName() ).toString() ));
        title.setTypeface ( StylingUtils.getTypeFaceOneOf ( tab.getCustomFontName () ));

        ImageView icon = ( ImageView ) tabIndicator.findViewById ( R.id.tab_icon );
        DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager ();
        // The icon is loaded on a background thread and set on the ImageView once fetched.
        dm.fetchDrawableOnThread ( tab.getImageUrl (), icon );
        spec.setIndicator ( tabIndicator );
        return spec;
    }

    @Override
    protected void onSaveInstanceState ( Bundle outState ) {
        super.onSaveInstanceState ( outState );
        // Saves the snapshot from getState so onCreate can pass it to loadState.
        outState.putSerializable ( STATE_KEY, getState ());
    }

    @Deprecated
    public void forceSendActivityResults () {
        // Does nothing when the fragment tagged "mainFragment" is absent or is not a FormFragment.
        Fragment fragment = getFragmentManager ().findFragmentByTag ( "mainFragment" );

        if ( fragment instanceof FormFragment ) {
            (( FormFragment ) fragment).sendActivityResults ();
        }
    }

    @Override
    protected void onPause () {
        super.onPause ();

        // Pairs with registerSticky in onResume, so bus messages are delivered only while the
        // activity is in the foreground.
        EventBus.getDefault ().unregister ( this );

        // Any playing audio session is paused when the activity leaves the foreground.
        PlaybackSession currentPlaying = AudioController.getInstance ( this ).getCurrentPlaying ();
        if ( currentPlaying != null ) {
            currentPlaying.pause ();
        }

        doubleBackPressHandler.cancel ();
    }

    @Override
    protected void onStop () {
        super.onStop ();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        // Location updates are switched off first; the receiver, requestor and purchase helper are
        // then released. The two fields are nulled so a repeated release is skipped.
        SnappiiApplication.getInstance ().setLocationUpdateEnabled ( false );

        if ( broadcastReceiver != null ) {
            LocalBroadcastManager.getInstance ( this ).unregisterReceiver ( broadcastReceiver );
            broadcastReceiver = null;
        }

        if ( requestor != null ) {
            requestor.destroy ();
        }

        if ( purchaseHelper != null ) {
            Log.d ( TAG, "Destroying IAP helper" );
            purchaseHelper.dispose ();
            purchaseHelper = null;
        }
    }

    @Override
    public void onBackPressed () {
        // Back is handled in order: the fragment back stack, then the form's own back navigation,
        // then the configured back-button function. "Close the app" needs a double press, and
        // "None" or any other value does nothing.
        if ( getFragmentManager ().getBackStackEntryCount () > 0 ) {
            getFragmentManager ().popBackStackImmediate ();
        } else if ( ! navigateBack () ) {
            if ( SnappiiApplication.getConfig () != null ) {
                String backButtonFunction = SnappiiApplication.getConfig ().getBackButtonFunction ();
                switch ( backButtonFunction ) {
                    case "Close the app":
                        exitFromApp ( false );
                        break;
                    case "None":
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        // Returns false, so no menu is shown, when the app module or its presenter is missing. The
        // current tab index lets the presenter choose the items, and onTabChanged invalidates the
        // menu so it is rebuilt.
        boolean handled = false;
        MenuInflater inflater = getMenuInflater ();

        SnappiiAppModule appModule = SnappiiApplication.getInstance ().getAppModule ();
        if ( appModule != null ) {
            ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter ();
            if ( actionBarPresenter != null ) {
                int menuRes = actionBarPresenter.getMenu ();
                inflater.inflate ( menuRes, menu );
                actionBarPresenter.configureMenu ( this, menu, appModule,
                        SnappiiApplication.getConfig (), SnappiiApplication.getFormManager (),
                        tabHost.getCurrentTab () );
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        ActionBarPresenter actionBarPresenter =
                SnappiiApplication.getInstance ().getAppModule ().getActionBarPresenter ();
        // The presenter gets the click first; the framework default runs only if the presenter
        // returns false.
        return actionBarPresenter.processMenuItemClick ( this, item ) ||
               super.onOptionsItemSelected ( item );
    }

    /**
     * Re-renders in place from renderApp(), unlike reloadApp, which starts the module's restart
     * intent and finishes this activity.
     */
    private void refresh () {
        Log.i ( TAG, "Refresh activity" );
        renderApp ();
    }

    private void reloadApp () {
        SnappiiAppModule appModule = SnappiiApplication.getInstance ().getAppModule ();
        Intent intent = appModule.getAppRestarter ().getRestartIntent ( appModule );
        startActivity ( intent );
        finish ();
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        try {
            // Results are routed three ways. A pending SBundle registered for the request code
            // receives the result code and data. Code 1488 shows an order message and clears the
            // shopping cart on success. Code 5080 goes to the purchase helper, and anything it
            // does not handle goes to the framework. Exceptions are only logged.
            SBundle bundleForActivity = ActivityResultBus.getInstance ().getData ( requestCode );

            if ( bundleForActivity != null ) {
                bundleForActivity.setResultCode ( resultCode );
                bundleForActivity.setData ( data );
            } else
            if ( requestCode == 1488 ) {
                String res = "";
                switch ( resultCode ) {
                    case Activity.RESULT_OK:
                        SnappiiApplication.getInstance ().getShoppingCart ().clear ();
                        res = Utils.getLocalString ( "paypalOrderSuccessMessage" );
                        break;
                    case Activity.RESULT_CANCELED:
                        res = Utils.getLocalString ( "paypalOrderCancelledTitle" );
                        break;
                }

                // A result code other than OK or CANCELED leaves res empty, so no toast is shown.
                if ( StringUtils.isNotBlank ( res )) {
                    Toast.makeText ( this, res, Toast.LENGTH_LONG ).show ();
                }
            } else {
                boolean handledByPurchase = false;
                if ( purchaseHelper != null && requestCode == 5080 ) {
                    handledByPurchase = purchaseHelper.handleActivityResult ( requestCode, resultCode, data );
                }
                if ( !handledByPurchase ) super.onActivityResult ( requestCode, resultCode, data );
            }
        } catch ( Exception exc ) {
            Log.e ( TAG, "OnActivityResult base activity", exc );
        }
    }

    private void exitFromApp ( boolean force ) {
        // force skips the double-press check; it is used by the ExitFromApplication message.
        if ( force || doubleBackPressHandler.execute ()) {
            ExitAppBehaviour exitBehaviour = SnappiiApplication.getInstance ().getAppModule ().getExitBehaviour ();
            exitBehaviour.exit ( this );
        } else {
            Toast.makeText ( this, "Press BACK again to exit", Toast.LENGTH_SHORT ).show ();
        }
    }

    /**
     * @return true: "Back" was processed by fragment, false - Back was not processed
     */
    private boolean navigateBack () {
        // A missing main fragment means the back press is not handled here.
        FormFragment fragment = ( FormFragment ) getFragmentManager ().findFragmentByTag ( "mainFragment" );
        return fragment != null ? fragment.goBack () : false;
    }

    @Override
    public Serializable getState () {
        // The currentTab in the snapshot is taken from prevTabId, the tag of the last touched tab.
        State state = new State ();
        state.appId = appId;
        state.appName = appName;
        state.appVersion = appVersion;
        state.appVersionMinor = appVersionMinor;
        state.itunesVersion = itunesVersion;
        state.isFinished = isFinished;
        state.prevTabId = prevTabId;
        state.currentTab = prevTabId;
        return state;
    }

    @Override
    public void loadState ( Serializable state ) {
        // Anything that is not a State is ignored, leaving the fields unchanged.
        if ( state instanceof State ) {
            State typedState = ( State ) state;
            appId = typedState.appId;
            appName = typedState.appName;
            appVersion = typedState.appVersion;
            appVersionMinor = typedState.appVersionMinor;
            itunesVersion = typedState.itunesVersion;
            isFinished = typedState.isFinished;
            prevTabId = typedState.prevTabId;
            currentTab = typedState.currentTab;
        }
    }

    /**
     * Serialized into the saved bundle, so its fields must stay serializable.
     */
    public static class State implements Serializable {
        Integer appId;
        String appName;
        String appVersion;
        String appVersionMinor;
        String itunesVersion;
        boolean isFinished;
        String prevTabId;
        String currentTab;
        boolean firstStart;
    }

    /**
     * Clears the preference cache before the config is applied and the first render runs.
     */
    public void startApp () {
        PreferenceManager.resetCache ();

        Log.i ( TAG, "Start APP" );
        onConfigLoaded ( SnappiiApplication.getConfig () );
    }

    @Override
    public void onTabChanged ( String tabId ) {
        // Called both for user taps and for selections TabHost makes while adding tabs.
        Utils.hideKeyboard(this, getCurrentFocus ());

        if ( notifyTabChanged ) {
            UserActivitySender.sendActivity ( "ClickedTabNative", tabId );
            SnappiiApplication.getFormManager ().changeTab ( tabId );
        }

        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance ();
        InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig ().getInterstitialAdSettings ();
        // onConfigLoaded sets the counter to -1, so the automatic selection during the first
        // render brings it to 0, and the first user tab change brings it to 1.
        if ( interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnTabs () ) {
            int adBoundsCount = snappiiApplication.getAdBoundsCount ();
            snappiiApplication.setAdBoundsCount ( ++adBoundsCount );
        }

        currentTab = tabId;
        // Rebuilds the options menu, which onCreateOptionsMenu configures for the current tab
        // index.
        invalidateOptionsMenu ();
    }

    public PurchaseHelper getPurchaseHelper () {
        return purchaseHelper;
    }

    public void setPurchaseHelper ( PurchaseHelper purchaseHelper ) {
        this.purchaseHelper = purchaseHelper;
    }

    /**
     * Stores the theme's background and foreground colors as ints in the "colortheme" preferences;
     * apply writes them asynchronously.
     */
    private void saveColorSetting ( AppTheme appTheme ) {
        SharedPreferences settings = PreferenceManager.getSharedPreferences ( "colortheme" );
        SharedPreferences.Editor editor = settings.edit ();

        editor.putInt ( "background", appTheme.getBackgroundColor () );
        editor.putInt ( "foreground", appTheme.getForegroundColor () );

        editor.apply ();
    }

    /**
     * Requires both the push-receive permission and the module's notification support.
     */
    private boolean appSupportPushNotifications () {
        String mkey = "com.google.android.c2dm.permission.RECEIVE";
        int res = checkCallingOrSelfPermission ( mkey );

        NotificationSupport notificationSupport =
                SnappiiApplication.getInstance ().getAppModule ().getNotificationSupport ();
        return res == PackageManager.PERMISSION_GRANTED &&
               notificationSupport.isSupportPushNotifications ();
    }

    /**
     * Applied on a fresh start only: push registration or unregistration, ad counter reset, saved
     * colors and menu refresh, then onFontsLoaded performs the first render.
     */
    private void onConfigLoaded ( Config config ) {
        SnappiiApplication.getInstance ().cleanPayPal ();

        if ( appSupportPushNotifications () ) {
            registryNotification ();
        } else {
            disableNotifications ();
        }
        InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings ();
        if ( interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnTabs () ) {
            SnappiiApplication.getInstance ().setAdBoundsCount ( -1 );
        }

        saveColorSetting ( SnappiiApplication.getAppTheme () );
        invalidateOptionsMenu ();

        onFontsLoaded ();
    }

    private void disableNotifications () {
        NotificationSupport notificationSupport =
                SnappiiApplication.getInstance ().getAppModule ().getNotificationSupport ();
        notificationSupport.unregister ( this );
    }

    /**
     * Every path ends by running afterInit when it is non-null: no purchase config, failed setup,
     * and successful setup followed by either a successful or a failed purchase-info update. Setup
     * and the update complete through callbacks.
     */
    private void initPurchase ( final Runnable afterInit ) {
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig ().getPurchaseConfig ();
        if ( purchaseConfig != null ) {
            Log.d ( TAG, "Start init purchases" );
            String iapKey = SnappiiApplication.getInstance ().getString ( R.string.iap );
            purchaseHelper = new PurchaseHelper ( SnappiiApplication.getContext (), iapKey );
            purchaseHelper.enableDebugLogging ( true, TAG );
            setPurchaseHelper ( purchaseHelper );

            purchaseHelper.startSetup ( new PurchaseHelper.OnIabSetupFinishedListener () {
                @Override
                public void onIabSetupFinished ( IabResult result ) {
                    Log.i ( TAG, "Purchases configured. " + result.toString () );
                    if ( result.isSuccess () ) {
                        purchaseHelper.updatePurchaseInfo ( new BaseAsyncHandler<PurchasesInfo> () {

                            @Override
                            public void onSuccess ( PurchasesInfo result ) {
                                Log.i ( TAG, "Purchases info successfully updated" );
                                super.onSuccess ( result );
                                if ( afterInit != null ) {
                                    afterInit.run ();
                                }
                            }

                            @Override
                            public void onError ( Exception e ) {
                                Log.i ( TAG, "Purchases info update failed", e );
                                super.onError ( e );
                                if ( afterInit != null ) {
                                    afterInit.run ();
                                }
                            }
                        } );
                    } else if ( afterInit != null ) {
                        afterInit.run ();
                    }
                }
            } );
        } else {
            Log.e ( TAG, "Purchase is not configured" );
            if ( afterInit != null ) {
                afterInit.run ();
            }
        }
    }

    /**
     * Renders first, then restores the distance unit, location and address from preferences. An
     * address failure is caught separately so the location-update choice still runs. A stored
     * location equal to the default triggers a single location request; otherwise continuous
     * updates follow the use-current-location preference. Popups and the offline-submit broadcast
     * run even if that block fails.
     */
    private void onFontsLoaded () {
        renderApp ( false );

        try {
            String distanceUnit = preferenceManager.getDistanceUnit ();
            SnappiiApplication.getInstance ().setDistanceUnits ( distanceUnit );

            Location location = preferenceManager.getCurrentLocation ();
            SnappiiApplication.getInstance ().setLocation ( location );

            try {
                Address address = preferenceManager.getCurrentAddress ();
                SnappiiApplication.getInstance ().setAddress ( address );
            } catch ( Exception e ) {
                Log.e ( TAG, e.getMessage (), e );
            }

            SnappiiApplication snappiiApplication = SnappiiApplication.getInstance ();

            Log.i ( TAG, "Stored settings was read" );

            if ( location.equals ( LocationUtils.getDefaultLocation () ) ) {
                snappiiApplication.requestLocationOnce ();
            } else {
                if ( preferenceManager.getUseCurrentLocation () ) {
                    snappiiApplication.setLocationUpdateEnabled ( true );
                } else {
                    snappiiApplication.setLocationUpdateEnabled ( false );
                }
            }
        } catch ( Exception exc ) {
            Log.e ( TAG, "Error on location getting", exc );
        }

        showPopups ();


        // Sent as a global broadcast with the action supplied by OfflineSubmitService.
        Intent offlineSubmit = new Intent ( OfflineSubmitService.getOfflineSubmitIntentAction ( this ) );
        sendBroadcast ( offlineSubmit );
    }

    private void showPopups () {
        PopupReminders.showReminders ( this );
    }

    private void registryNotification () {
        NotificationSupport notificationSupport =
                SnappiiApplication.getInstance ().getAppModule ().getNotificationSupport ();
        // Registers with the sender id from the string resources, using the application context.
        notificationSupport.register ( getApplicationContext (),
                getString (R.string.senderId) );
    }

    private boolean onTabChanged ( View view ) {
        // A new factory resolves the tab's executor from the view and its tag on each tap; the
        // result is true only when an executor was found and run.
        STabActionFactory tabListenerFactory = new STabActionFactory ();
        Executor executor = tabListenerFactory.getListener ( view, view.getTag ().toString () );
        boolean executed = false;
        if ( executor != null ) {
            executor.execute ();
            executed = true;
        }
        return executed;
    }

    @Override
    protected void onNewIntent ( Intent intent ) {
        super.onNewIntent ( intent );

        // A new intent delivered to the running activity goes straight to start-up handling once
        // the config is known to exist.
        if ( checkConfigAndGoodbye ()) return;

        StartupManager.doStartup ( this, intent, requestor );
    }

    /**
     * Refresh and reload messages both restart the app through reloadApp.
     */
    public void onEventMainThread ( BusMessages.RefreshApplication refreshMessage ) {
        EventBus.getDefault ().removeStickyEvent ( refreshMessage );
        reloadApp ();
    }

    public void onEventMainThread ( BusMessages.ExitFromApplication exitMessage ) {
        EventBus.getDefault ().removeStickyEvent ( exitMessage );
        exitFromApp ( true );
    }

    public void onEventMainThread ( BusMessages.ReloadApplication reloadApplication ) {
        EventBus.getDefault ().removeStickyEvent ( reloadApplication );
        reloadApp ();
    }


    public void onEventMainThread ( BusMessages.UserInfoChanged message ) {
        EventBus.getDefault ().removeStickyEvent ( message );
        // The app module decides from the new login info whether a full restart is needed or an
        // in-place re-render is enough.
        if ( SnappiiApplication.getInstance ().getAppModule ()
                .shouldReloadAfterLoginChange ( message.loginInfo ) ) {
            reloadApp ();
        } else {
            refresh ();
        }
    }

    public void onEventMainThread ( BusMessages.StartPurchaseEvent message ) {
        EventBus.getDefault ().removeStickyEvent ( message );
        if ( purchaseHelper == null ) {
            Log.e ( TAG, "PurchaseHelper is null while trying to launch purchase process for item " + message.productId );
        } else {
            // The listener keeps the helper, product and calling control so it can report the
            // purchase and refresh purchase info. Flows use request code 5080, so onActivityResult
            // hands the result back to the helper.
            ItemPurchaseListener purchaseListener = new ItemPurchaseListener ( purchaseHelper, message.productId, message.callerControlId );
            try {
                // Only the "subs" and "inapp" type strings start a flow; any other value starts
                // nothing.
                switch ( message.purchaseItemType ) {
                    case "subs":
                        purchaseHelper.launchPurchaseFlow ( this, message.productId, 5080, purchaseListener );
                        break;
                    case "inapp":
                        purchaseHelper.launchSubscriptionPurchaseFlow ( this, message.productId, 5080, purchaseListener );
                        break;
                }
            } catch ( IllegalStateException ex ) {
                Log.e ( TAG, ex.getMessage (), ex );
                Toast.makeText ( this, "An error occured. Please try again", Toast.LENGTH_SHORT ).show ();
            }
        }
    }

    public void onEventMainThread ( BusMessages.NeedSubscription needSubscriptionMessage ) {
        showSubscriptionsDialog ( needSubscriptionMessage.callerControlId );
    }

    /**
     * Passes the calling control id to the dialog as wrapped arguments and shows it under the tag
     * "SubscriptionsDialog".
     */
    private void showSubscriptionsDialog ( String callerControlId ) {
        Bundle args = SubscriptionsDialogFragment.wrapControlIdParam ( callerControlId );
        SubscriptionsDialogFragment subscriptionsDialog = new SubscriptionsDialogFragment ();
        subscriptionsDialog.setArguments ( args );
        subscriptionsDialog.show ( getFragmentManager (), "SubscriptionsDialog" );
    }

    /**
     * Receives the result of a single purchase flow. On success it reports the purchase with the
     * order id, time, SKU and item type, then refreshes purchase info; on failure it does nothing.
     */
    private static class ItemPurchaseListener implements PurchaseHelper.OnIabPurchaseFinishedListener {
        private PurchaseHelper purchaseHelper;
        private final String productId;
        private String callerControlId;

        public ItemPurchaseListener ( PurchaseHelper purchaseHelper, String productId, String callerControlId ) {
            this.purchaseHelper = purchaseHelper;
            this.productId = productId;
            this.callerControlId = callerControlId;
        }

        @Override
        public void onIabPurchaseFinished ( IabResult result, Purchase info ) {
            // update purchases
            if ( result.isSuccess () ) {
                UserActivitySender.sendProductPurchased ( callerControlId,
                        info.getOrderId (),
                        new Date( info.getPurchaseTime () ),
                        info.getSku (),
                        "",
                        info.getItemType () );
                // Purchase info is refreshed after each successful purchase.
                purchaseHelper.updatePurchaseInfo ( new BaseAsyncHandler<PurchasesInfo> () {
                    @Override
                    public void onSuccess ( PurchasesInfo result ) {
                        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig ().getPurchaseConfig ();
                        if ( purchaseConfig.isEnforceRegistration () ) {
                            UserLoginInfo userInfo = SnappiiApplication.getInstance ().getUserInfo ();
                            if ( userInfo.equals ( UserLoginInfo.EMPTY_USER ) ) {
                            }
                        }
                    }
                } );
            }
        }
    }
}
