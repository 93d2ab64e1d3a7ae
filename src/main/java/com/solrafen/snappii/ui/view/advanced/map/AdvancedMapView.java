/*
 * Shows the items of one data source as markers on a Google map held in an SMapFragment, with a
 * toolbar for searching, adding, editing, deleting, refreshing, sharing, listing and switching map
 * type. The constructor inflates the layout, commits the map fragment and renders the toolbar.
 * When the fragment reports its map through mapCreated, a SelectDataQuery and DataSourceAdapter
 * are built with this view as listener, and each onDataLoaded call rebuilds markers through
 * createMarker, which first wires the map's listeners in renderMap. The data map, keyed by marker
 * id, links each marker to its item for the info window, marker click, edit and delete paths. Work
 * that needs the map is deferred through the afterMapCreation and afterMarkersCreation queues and
 * the refreshAfterCreated flag, and fullscreen toggling keeps a stack of ScreenState objects in a
 * tag on the fullscreen button.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.fragments.SMapFragment;
import com.solrafen.snappii.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.ui.view.chart.SChartsView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class AdvancedMapView extends FrameLayout implements GoogleMapListener, HasSerializableState, Refreshable, DataSourceAdapter.Listener, SMapFragment.OnMapCreatedListener, CanSaveState, SView {
    private static final String TAG = AdvancedMapView.class.getName();

    /**
     * Each marker created for an item by createMarker(DatasourceItem, Builder) is appended here;
     * the search-centre star markers are not.
     */
    protected List<Marker> markers = new ArrayList<Marker>();
    protected AdvancedMapControl advancedMapControl;
    /**
     * Maps a Google marker id to the item it shows; filled in createMarker and read by the info
     * window adapter, the marker click listener, the edit button and removeMarker. A marker whose
     * id is absent here counts as having no item.
     */
    protected Map<String, DatasourceItem> data;

    private Context context;
    private Config config;
    private SnappiiFrame frame;
    private DataSourceAdapter dataSourceAdapter;
    private NewSnappiiRequestor requestor;
    private SViewFactory viewFactory;
    /**
     * Stored map type, applied to the GoogleMap only in mapCreated; setGoogleMapType and
     * restoreScreenState write it and saveScreenState records it.
     */
    private int mapType;
    private DatasourceItem parentDatasourceItem; // parent item in parent child relationships

    private SystemButton advanceSearchButton;
    private SystemButton addButton;
    private SystemButton editButton;
    private SystemButton deleteButton;
    private SystemButton refreshButton;
    private SystemButton shareButton;
    private SystemButton listButton;
    private SystemButton viewButton;
    private ImageButton fullscreenButton;

    private Location currentLoc; //most recent location from broadcast
    /**
     * Runnables posted to this view's message queue, and removed from the list, the next time
     * renderMap runs with a map present, so each runs once.
     */
    private List<Runnable> afterMapCreation = new ArrayList<Runnable>();
    /**
     * Runnables posted once markers exist; loadState queues its camera move here when the map is
     * not ready, so the saved camera position is applied after the markers are added.
     */
    private List<Runnable> afterMarkersCreation = new ArrayList<Runnable>();
    /**
     * Id of the selected marker, or "" when nothing is selected; written by setCurrentMarker and
     * loadState and saved as State.openedMarker.
     */
    private String currentOpenedMarkerHash = "";
    /**
     * Decides in renderView whether a frame control shows its top and bottom toolbars; true only
     * while expanded by makeFullScreen or restored as such.
     */
    private boolean isInFullScreen = false;
    /**
     * Set by refresh when it runs before the map exists, so mapCreated repeats the refresh once
     * the adapter has been created.
     */
    private boolean refreshAfterCreated = false;

    /**
     * Blue dot added by renderMap when a location is known; setCurrentLoc moves or hides it as
     * location broadcasts arrive.
     */
    private Marker currentPositionMarker;

    /**
     * Builds the whole view tree before any requestor, view factory or parent item is set, so
     * nothing reached from here may use those; createView sets them afterwards and mapCreated
     * reads them later.
     */
    public AdvancedMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context);
        this.context = context;
        this.advancedMapControl = advancedMapControl;

        // Read by the geotracking map's worker threads too
        data = new ConcurrentHashMap<String, DatasourceItem>();
        // The config's scale factors convert annotation sizes to pixels in the info window
        // adapter.
        config = SnappiiApplication.getConfig();
        // Initial frame comes from the control; makeFullScreen swaps it for a zero frame and
        // restoreScreenState puts the saved one back.
        frame = advancedMapControl.getFrame();
        mapType = GoogleMap.MAP_TYPE_NORMAL;


        ((Activity) context).getLayoutInflater().inflate(R.layout.advanced_map, this, true);

        advanceSearchButton = (SystemButton) findViewById(R.id.btn_advanced_search);
        addButton = (SystemButton) findViewById(R.id.btn_add);
        editButton = (SystemButton) findViewById(R.id.btn_edit);
        deleteButton = (SystemButton) findViewById(R.id.delete);
        refreshButton = (SystemButton) findViewById(R.id.refresh);
        shareButton = (SystemButton) findViewById(R.id.share_button);
        listButton = (SystemButton) findViewById(R.id.list_button);
        viewButton = (SystemButton) findViewById(R.id.view_button);
        fullscreenButton = (ImageButton) findViewById(R.id.expand_to_full_screen_button);
        bottomMenuButton = (ImageButton) findViewById(R.id.bottom_menu_button);
        bottomMenu = findViewById(R.id.bottom_menu);

        // Seeds the location from the application; a null value means renderMap adds no blue dot
        // and mapCreated does not centre the camera.
        currentLoc = SnappiiApplication.getInstance().getLocation();

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added last so it lies over the map and toolbars; it is
        // shown by onDataLoadingStarted and hidden again on load, on error or when refresh has to
        // wait for the map.
        overlay = vi.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);

        // Hidden here; renderView, called below, shows it again when the control enables simple
        // search.
        simpleSearchToolbar = (LinearLayout) findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(View.GONE);
        // The search field is made in code; its history is keyed by the control id, and the search
        // IME action triggers the editor listener set in addListeners.
        toolbarSearchField = new SEditTextView(getContext());
        toolbarSearchField.setHistoryEnabled(true);
        InputHistoryManager.setInputHistory(advancedMapControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        // Weight 1 lets the field take the toolbar width left after the button, which has weight 0
        // and wraps its text.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        toolbarSearchField.setLayoutParams(layoutParams);
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSearchField);

        toolbarSimpleSearchButton = new SystemButton(getContext());
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        toolbarSimpleSearchButton.setLayoutParams(layoutParams);
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);

        try {
            // The wrapper layout gets this view now and the GoogleMap later, in renderMap.
            mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_wrapper_layout);
            mapWrapperLayout.setMapView(this);

            // The fragment is put into map_container under the control id as its tag; the commit
            // runs asynchronously, so the map is not available until mapCreated.
            supportMapFragment = new SMapFragment();
            FragmentTransaction fragmentTransaction = ((Activity) context).getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.map_container, supportMapFragment, advancedMapControl.getControlId());
            fragmentTransaction.commit();
            renderView();
        } catch (Exception e) {
            // Failures while setting up the map or rendering the toolbar are only logged, and
            // construction continues.
            Log.e(TAG, e.getMessage(), e);
        }

        // Each location broadcast carries a Location under the "location" extra; setCurrentLoc
        // stores it and moves the blue dot. The receiver is registered only while attached to a
        // window.
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                Location location = (Location) intent.getExtras().get("location");
                setCurrentLoc(location);
            }
        };

        // Match-parent overlay added last so it draws above everything inflated before it.
        addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The fragment calls mapCreated on this view once its map exists.
        supportMapFragment.setMapCreatedListener(this);

    }

    private MapWrapperLayout mapWrapperLayout;
    protected View overlay;
    private LinearLayout simpleSearchToolbar;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarSimpleSearchButton;
    private SMapFragment supportMapFragment;

    private BroadcastReceiver broadcastReceiver;
    private View bottomMenu;
    private ImageButton bottomMenuButton;

    /**
     * Creates the view and then sets the view factory, requestor and parent item that the map,
     * annotation and add paths use later.
     */
    public static SView createView(Context context, AdvancedMapControl control,
                                   DatasourceItem parentDatasourceItem, NewSnappiiRequestor requestor) {
        AdvancedMapView advancedMapView = new AdvancedMapView(context, control);
        advancedMapView.setViewFactory(new SViewFactory(context, requestor));
        advancedMapView.setRequestor(requestor);
        advancedMapView.setParentDatasourceItem(parentDatasourceItem);
        return advancedMapView;
    }

    /**
     * Location updates and the map fragment run only while this view is attached;
     * onDetachedFromWindow undoes both.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocationUtils.registerLocationBroadcastReceiver(getContext(), broadcastReceiver);
        supportMapFragment.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        supportMapFragment.stop();
        super.onDetachedFromWindow();
        LocationUtils.unregisterLocationBroadcastReceiver(getContext(), broadcastReceiver);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * Rebuilds the map's content for a loaded item list: wires listeners through renderMap, adds
     * one marker per item with a location, draws radius-search circles, then fits the camera
     * around every included point. If the map is missing, only a toast is shown.
     */
    public void createMarker(final List<DatasourceItem> data) {

        if (!renderMap()) {
            showUnavailableMapMessage();
            return;
        }

        // Collects every marker, search centre and the current location so the camera can be
        // fitted to all of them.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (DatasourceItem datasourceItem : data) {
            createMarker(datasourceItem, builder);
        }

        // For each advanced search condition with a non-empty location, a circle of the search
        // radius and a star marker are drawn at that point. Such a condition needs numeric
        // distance and a distanceUnit value as well.
        List<WhereItem> searchQueryItems = advancedMapControl.getAdvancedSearchWhereItems();
        if (searchQueryItems != null) {
            for (WhereItem whereItem : searchQueryItems) {
                if (!StringUtils.isEmpty(whereItem.getQueryVarValue("location"))) {
                    SLocationValue fieldLocation = LocationUtils.parseLocation(whereItem.getQueryVarValue("location"), null);
                    double lat = fieldLocation.getLatitude();
                    double lng = fieldLocation.getLongitude();
                    double radius = Double.valueOf(whereItem.getQueryVarValue("distance"));
                    String distanceUnits = whereItem.getQueryVarValue("distanceUnit");
                    // The Maps API takes circle radii in meters: a Miles distance passes through
                    // mi2km and then km2m, any other unit through km2m alone.
                    if (distanceUnits.equals("Miles")) {
                        radius = DistanceUtils.mi2km(radius);
                    }
                    radius = DistanceUtils.km2m(radius);
                    LatLng latLng = new LatLng(lat, lng);

                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(latLng).radius(radius).strokeColor(SnappiiApplication.getAppTheme().getBackgroundColor());
                    getGoogleMap().addCircle(circleOptions);

                    // The star marker is kept neither in markers nor in data, so tapping it clears
                    // the selection and the info window adapter returns null for it.
                    getGoogleMap().addMarker(
                            new MarkerOptions()
                                    .position(latLng)
                                    .anchor(0.5f, 0.5f)
                                    .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
                    builder.include(latLng);
                }
            }
        }

        // One-shot listener: on the first camera change it animates to that same position, then
        // removes itself.
        getGoogleMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition pos) {
                try {
                    getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                } catch (IllegalStateException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                getGoogleMap().setOnCameraChangeListener(null);
            }
        });

        // Queued runnables are posted, so they run after this method returns, after the bounds
        // animation below has started; moveCameraToPosition stops that animation.
        doAfterMarkersCreation();

        // The location is refreshed from the application only when one was already known, and then
        // included so the fitted area shows the user too.
        if (currentLoc != null) {
            currentLoc = SnappiiApplication.getInstance().getLocation();
            if (currentLoc != null) {
                LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                builder.include(latLng);
            }
        }

        // This throws if nothing was included: no item had a location, no radius search was active
        // and there is no current location. The camera is then left where it is.
        LatLngBounds bounds;
        try {
            bounds = builder.build();
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage(), e);
            return;
        }

        // The wrapper's width and height are passed with a 15 pixel padding; nothing is animated
        // while this view is GONE.
        if (getVisibility() != View.GONE) {
            getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWrapperLayout.getWidth(), mapWrapperLayout.getHeight(), 15));
        }

    }

    /**
     * Adds the marker for one item when its value under the control's location field is present;
     * that value is cast to SLocationValue. The builder may be null, in which case the position is
     * not collected.
     */
    protected void createMarker(DatasourceItem datasourceItem, LatLngBounds.Builder builder) {

        SLocationValue coordinate = (SLocationValue) datasourceItem.getValues().get(advancedMapControl.getLocationFieldId());
        if (coordinate != null) {

            Marker marker = getGoogleMap().addMarker(
                    new MarkerOptions()
                            .position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
            markers.add(marker);
            data.put(marker.getId(), datasourceItem);

            if (builder != null) {
                builder.include(marker.getPosition());
            }
            // A fixed pin icon on the control wins; otherwise the item's pin icon field is used
            // when it holds an SImageValue. With neither, the default map_marker stays.
            String iconPath = null;
            if (advancedMapControl.getPinIcon() != null) {
                iconPath = advancedMapControl.getPinIcon();
            } else if (advancedMapControl.getPinIconField() != null) {
                SValue iconValue = datasourceItem.getValues().get(advancedMapControl.getPinIconField());
                if (iconValue instanceof SImageValue) {
                    iconPath = ((SImageValue) iconValue).getPath();
                }
            }

            if (StringUtils.isNotBlank(iconPath)) {
                // This ImageView is never added to the layout; it is only the loader's target,
                // sized to the same 39 dp that getMarkerHeightWithoutGap returns, and
                // PinLoaderListener swaps the marker icon when the image arrives.
                ImageView pinIconView = new ImageView(getContext());
                pinIconView.setMaxHeight(Utils.getPixelsFromDp(getContext(), 39));
                pinIconView.setMinimumHeight(Utils.getPixelsFromDp(getContext(), 39));

                PinLoaderListener pinLoaderListener = new PinLoaderListener(pinIconView, marker);
                ImageLoader.getInstance().displayImage(iconPath, pinIconView, pinLoaderListener);
            }
        }
    }

    /**
     * Returns false while the fragment has no map. Otherwise adds the blue dot, posts queued
     * runnables and installs the click, info window and info window click handlers on the
     * fragment, once per createMarker call.
     */
    private boolean renderMap() {

        if (getGoogleMap() == null) {
            return false;
        }

        if (currentLoc != null) {
            LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            currentPositionMarker = getGoogleMap().addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
        }

        doAfterMapCreation();

        // Markers Click
        GoogleMap.OnMarkerClickListener markerClickListener = new MarkerClickListener();
        supportMapFragment.setOnMarkerClickListener(markerClickListener);
        // The argument is not read; the fragment gets 39 dp as marker height.
        supportMapFragment.setMarkerHeight(getMarkerHeightWithoutGap(""));

        mapWrapperLayout.init(getGoogleMap());

        GoogleMap.InfoWindowAdapter infoWindowAdapter = new MyInfoWindowAdapter();
        supportMapFragment.setInfoWindowAdapter(infoWindowAdapter);

        // Tapping an info window hides it and opens the configured detail form for the marker's
        // item through showDetails.
        GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // hide the info window
                marker.hideInfoWindow();
                UniversalForm detailForm = (UniversalForm) SnappiiApplication.getConfig().getControlById(advancedMapControl.getDetailViewControlId());
                DatasourceItem item = data.get(marker.getId());

                showDetails(detailForm, item);
            }
        };
        supportMapFragment.setOnInfoWindowClickListener(infoWindowClickListener);
        return true;
    }

    /**
     * Does nothing when no detail form is configured. Otherwise bumps the application's ad counter
     * when interstitial ads are enabled on detail views, then pushes the detail form with this
     * control as parentControlId.
     */
    protected void showDetails(final UniversalForm detailForm, final DatasourceItem item) {
        if (detailForm != null) {
            SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
            InterstitialAdSettings adSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            if (adSettings != null && adSettings.isShowAdsOnDetailViews()) {
                int adBoundsCount = snappiiApplication.getAdBoundsCount();
                snappiiApplication.setAdBoundsCount(++adBoundsCount);
            }
            SFormValue formValue = new SFormValue(detailForm.getControlId());
            formValue.setDatasourceItem(item);
            Bundle bundle = new Bundle();
            bundle.putString("parentControlId", getControlId());
            SnappiiApplication.getFormManager().pushForm(formValue,
                    FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, bundle);
        }
    }

    protected void doAfterMapCreation() {
        // Removing through the iterator drains the list as it goes, so each runnable is posted
        // once; posting defers it to the UI message loop.
        for (Iterator<Runnable> it = afterMapCreation.iterator(); it.hasNext(); ) {
            Runnable action = it.next();
            post(action);
            it.remove();
        }
    }

    protected void doAfterMarkersCreation() {
        Iterator<Runnable> it = afterMarkersCreation.iterator();
        while (it.hasNext()) {
            Runnable action = it.next();
            post(action);
            it.remove();
        }
    }

    /**
     * Runs the action configured for a tapped annotation button, built by SButtonActionFactory
     * from the annotation controls and the annotation's own form value.
     */
    private void onViewClick(SView view, Marker marker, SFormValue annotationFormValue) {
        SButtonActionFactory factory = new SButtonActionFactory();
        factory.setRequestor(requestor).setParentView(this).setButtons(this.advancedMapControl.getAnnotationControls()).setFormValue(annotationFormValue);
        Executor listener = factory.getListener(view);
        listener.execute();
    }

    /**
     * Builds a fresh custom info window for a marker each time one is requested, laying out the
     * annotation controls filled from the marker's item and evaluating their formulas.
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public android.view.View getInfoWindow(final Marker marker) {
            final DatasourceItem datasourceItem = data.get(marker.getId());
            // Markers without an item, such as the search star and the blue dot, get null, which
            // leaves the Maps API to its default window behaviour.
            if (datasourceItem == null) {
                return null;
            }

            final View view;
            final Map<String, SView> annotationViews;

            view = LayoutInflater.from(getContext()).inflate(R.layout.map_cell, AdvancedMapView.this, false);
            final ViewGroup annotationView = (ViewGroup) view.findViewById(R.id.map_cell_layer);
            // Configured size times the config scale, truncated to int; an annotation width of 200
            // with scaleX 1.5 gives 300 pixels.
            int heightInPixels = (int) (advancedMapControl.getAnnotationHeight() * config.getScaleY());
            int widthInPixels = (int) (advancedMapControl.getAnnotationWidth() * config.getScaleX());

            annotationView.getLayoutParams().height = heightInPixels;
            annotationView.getLayoutParams().width = widthInPixels;

            annotationView.setTag("");
            View bottomAnnotationView = view.findViewById(R.id.map_cell_layer_bottom);

            AppTheme appTheme = SnappiiApplication.getAppTheme();
            // The cell background must be a GradientDrawable; it is recoloured to the theme's
            // background colour.
            GradientDrawable bgShape = (GradientDrawable) annotationView.getBackground();
            bgShape.setColor(appTheme.getBackgroundColor());

            // downward triangle under the annotation bubble
            Path mPath = new Path();
            // The path runs through (0,0), (10,0) and (5,10) in a 10 by 10 space, which PathShape
            // scales to the bounds of the bottom view.
            mPath.moveTo(0, 0);
            mPath.lineTo(10, 0);
            mPath.lineTo(5, 10);
            mPath.lineTo(0, 0);

            ShapeDrawable d = new ShapeDrawable(new PathShape(mPath, 10, 10));
            d.setIntrinsicHeight(10);
            d.setIntrinsicWidth(10);
            d.getPaint().setColor(appTheme.getBackgroundColor());
            d.getPaint().setStyle(Paint.Style.FILL);
            ViewUtils.setBackgroundDrawable(bottomAnnotationView, d);

            ExpandableAbsoluteLayout annotationLayout = new ExpandableAbsoluteLayout(getContext());
            annotationViews = new HashMap<String, SView>();
            // A random guid serves as the form id, since the annotation is not backed by a
            // configured form.
            final SFormValue annotationFormValue = new SFormValue(Utils.guid());
            annotationFormValue.setDatasourceItem(datasourceItem);

            // The builder creates one view per annotation control; onViewCreated fills each with
            // its value from the item, registers it by control id for the formula listeners and
            // adds its value to the annotation form value.
            LayoutBuilder.buildLayout(advancedMapControl.getAnnotationControls(), annotationLayout, datasourceItem, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
                @Override
                public void onBuildStarted() {

                }

                @Override
                public boolean onPreCreated(Control control) {
                    // Returning true lets every annotation control be built.
                    return true;
                }

                @Override
                public void onViewCreated(Control control, final SView view) {
                    SValue value = SValueFactory.createControlValue(control, datasourceItem);
                    view.setValue(value);
                    annotationViews.put(view.getControlId(), view);
                    annotationFormValue.addControlValue(value);
                    // Custom buttons wrap text and run their configured action through
                    // onViewClick.
                    if (view instanceof SCustomButtonView) {
                        ((SCustomButtonView) view).setSingleLine(false);
                        ((View) view).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                AdvancedMapView.this.onViewClick((SView) clickedView, marker, annotationFormValue);
                            }
                        });
                    }
                    if (view instanceof SAddToFavoritesButtonView) {
                        ((SAddToFavoritesButtonView) view).setDatasourceItem(datasourceItem);
                    }
                    if (view instanceof SChartsView) {
                        ((SChartsView) view).refresh();
                    }

                }

                @Override
                public void onBuildFinished() {
                }
            });

            annotationView.addView(annotationLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Values, enabled state and visibility are recalculated only after all views exist,
            // because the listeners look views up by control id.
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(advancedMapControl.getAnnotationControls(), annotationFormValue);
            formulasManager.setValueRecalculatedListener(new ValueRecalculatedListener(annotationFormValue, formulasManager, annotationViews));
            formulasManager.setEnableRecalculatedListener(new EnableRecalculatedListener(annotationFormValue, annotationViews));
            formulasManager.setShowRecalculatedListener(new ShowRecalculatedListener(annotationViews));
            formulasManager.recalculateAll();
            for (SView annotationSView : annotationViews.values()) {
                // Each calculated field gets a listener that, on every change, builds a new
                // formula manager over the same form value and feeds the new value in, so
                // dependent controls update; refresh then loads the field's own value.
                if (annotationSView instanceof DSCalculatedFieldView) {
                    annotationSView.setSViewListener(new SViewListener() {

                        @Override
                        public void onValueChanged(SView sView) {
                            ((View) sView).invalidate();
                            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(AdvancedMapView.this.advancedMapControl.getAnnotationControls(), annotationFormValue);
                            formulasManager.setValueRecalculatedListener(new ValueRecalculatedListener(annotationFormValue, formulasManager, annotationViews));
                            formulasManager.setEnableRecalculatedListener(new EnableRecalculatedListener(annotationFormValue, annotationViews));
                            formulasManager.setShowRecalculatedListener(new ShowRecalculatedListener(annotationViews));
                            formulasManager.setEnabled(true);
                            formulasManager.getFormValue().addControlValue(sView.getValue());
                            formulasManager.onValueUpdated(sView.getValue());
                        }

                        @Override
                        public boolean wantReceive() {
                            return true;
                        }
                    });
                    ((DSCalculatedFieldView) annotationSView).refresh();
                }

            }
            // The wrapper layout is handed the marker together with the annotation view inflated
            // above.
            mapWrapperLayout.setMarkerWithInfoWindow(marker, annotationView);

            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * Applies a recalculated visibility to the view with that control id; ids without a view
         * are ignored.
         */
        private class ShowRecalculatedListener implements ControlValueFormulasManager.OnShowRecalculatedListener {
            private final Map<String, SView> annotationViews;

            public ShowRecalculatedListener(Map<String, SView> annotationViews) {
                this.annotationViews = annotationViews;
            }

            @Override
            public void showRecalculated(String controlId, boolean calculatedVisibility) {
                SView updatedView = annotationViews.get(controlId);
                if (updatedView != null) {
                    updatedView.setVisible(calculatedVisibility);
                }
            }
        }

        /**
         * Applies a recalculated enabled flag. The stored value is enabled only when the flag is
         * true and the view is visible or absent, while the view gets the flag alone; a hidden
         * view with the flag true leaves the value disabled but the view enabled.
         */
        private class EnableRecalculatedListener implements ControlValueFormulasManager.OnEnableRecalculatedListener {
            private final SFormValue annotationFormValue;
            private final Map<String, SView> annotationViews;

            public EnableRecalculatedListener(SFormValue annotationFormValue, Map<String, SView> annotationViews) {
                this.annotationFormValue = annotationFormValue;
                this.annotationViews = annotationViews;
            }

            @Override
            public void enableRecalculated(String controlId, boolean calculatedEnabled) {
                SValue updatedValue = annotationFormValue.getValueByControlId(controlId);
                SView updatedView = annotationViews.get(controlId);
                boolean isViewVisible = updatedView == null || updatedView.isVisible();
                if (updatedValue != null) {
                    updatedValue.setEnabled(calculatedEnabled && isViewVisible);
                }
                if (updatedView != null) {
                    updatedView.setEnabled(calculatedEnabled);
                }
            }
        }

        /**
         * Writes a recalculated text into the annotation form value, creating an empty value for
         * that control id if none exists, marks it non-empty, tells the manager so dependent
         * formulas follow, and shows it. A view must exist under that control id.
         */
        private class ValueRecalculatedListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
            private final SFormValue annotationFormValue;
            private final ControlValueFormulasManager controlValueFormulasManager;
            private final Map<String, SView> annotationViews;

            public ValueRecalculatedListener(SFormValue annotationFormValue, ControlValueFormulasManager controlValueFormulasManager, Map<String, SView> annotationViews) {
                this.annotationFormValue = annotationFormValue;
                this.controlValueFormulasManager = controlValueFormulasManager;
                this.annotationViews = annotationViews;
            }

            @Override
            public void valueRecalculated(final String controlId, String calculatedValue) {
                SValue updatedValue = annotationFormValue.getValueByControlId(controlId);
                if (updatedValue == null) {
                    updatedValue = SValue.createEmpty();
                    updatedValue.setControlId(controlId);
                }
                updatedValue.setTextValue(calculatedValue);
                updatedValue.setEmpty(false);
                annotationFormValue.addControlValue(updatedValue);
                controlValueFormulasManager.onValueUpdated(updatedValue);
                SView updatedView = annotationViews.get(controlId);
                updatedView.setValue(updatedValue);
            }
        }

    }

    /**
     * Only completion is handled: the loaded bitmap becomes the marker's icon if the marker is
     * still visible, and an IllegalArgumentException from setIcon is swallowed, leaving the
     * marker's current icon.
     */
    protected class PinLoaderListener implements ImageLoadingListener {

        private ImageView view;
        private Marker marker;

        protected PinLoaderListener(ImageView view, Marker marker) {
            this.view = view;
            this.marker = marker;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            if (marker != null && marker.isVisible()) {
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadedImage));
                } catch (IllegalArgumentException e) {
                    //nothing
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }

    /**
     * Selects the tapped marker when it has an item and clears the selection otherwise. Returning
     * false keeps the Maps API default of centring the camera and opening the info window.
     */
    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(final Marker marker) {

            if (marker != null && data.get(marker.getId()) != null) {
                setCurrentMarker(marker);
            } else {
                setCurrentMarker(null);
            }

            return false;
        }
    }

    /**
     * Asks DataSourceManager to delete the marker's item by data source id and primary key, then
     * drops the marker from data and from the map whether or not the delete succeeded. Any
     * exception, including from an item missing from data, is logged.
     */
    protected void removeMarker(Marker marker) {
        supportMapFragment.hideInfoWindow();
        DatasourceItem item = data.get(marker.getId());
        try {
            DataSourceRemoveResult result = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
            Log.d(TAG, result.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        data.remove(marker.getId());
        marker.remove();
    }

    /**
     * Sets toolbar visibility, colours, texts and the fullscreen button from the control's
     * settings, then reinstalls every listener through addListeners; called from the constructor
     * and after each fullscreen change.
     */
    protected void renderView() {
        boolean searchable = advancedMapControl.isSearchable();
        advanceSearchButton.setVisibility(searchable && advancedMapControl.isShowAdvancedSearchButton() ? VISIBLE : GONE);
        simpleSearchToolbar.setVisibility(advancedMapControl.isShowSimpleSearch() ? VISIBLE : GONE);

        AppTheme appTheme = SnappiiApplication.getAppTheme();

        View searchAndSendLayout = findViewById(R.id.search_send_bar);
        searchAndSendLayout.setBackgroundColor(appTheme.getBackgroundColor());
        searchAndSendLayout.setVisibility(VISIBLE);

        // This bar is shown when any of add, edit, delete or refresh is shown; nothing here hides
        // it again.
        View layout = findViewById(R.id.advanc_search_and_edit);
        layout.setBackgroundColor(appTheme.getBackgroundColor());

        if (advancedMapControl.isUserHasAddPermission()) {
            layout.setVisibility(VISIBLE);
            addButton.setVisibility(VISIBLE);
        }
        if (advancedMapControl.isUserHasUpdatePermission() || advancedMapControl.isAllowChangeToOwner()) {
            layout.setVisibility(VISIBLE);
            editButton.setVisibility(VISIBLE);
            // Edit starts disabled; setCurrentMarker enables it only for a selected item the user
            // may change.
            editButton.setEnabled(false);
        }
        if (advancedMapControl.isUserHasDeletePermission() || advancedMapControl.isAllowChangeToOwner()) {
            layout.setVisibility(VISIBLE);
            deleteButton.setVisibility(VISIBLE);
            editButton.setEnabled(false);
        }

        if (advancedMapControl.isShowRefreshButton()) {
            refreshButton.setVisibility(VISIBLE);
            layout.setVisibility(VISIBLE);
        } else {
            refreshButton.setVisibility(GONE);
        }

        if (advancedMapControl.isShowShareButton()) {
            shareButton.setVisibility(VISIBLE);
        }

        View bottomLayout = findViewById(R.id.bottom_buttons_wrapper);
        View topLayout = findViewById(R.id.toolbar_wrapper);

        bottomMenu.setBackgroundColor(appTheme.getBackgroundColor());
        bottomMenuButton.setVisibility(VISIBLE);

        addButton.setText(Utils.getLocalString("addButton", "Add"));
        editButton.setText(Utils.getLocalString("editButton"));
        deleteButton.setText(Utils.getLocalString("deleteButton"));
        advanceSearchButton.setText(Utils.getLocalString("advSearchButton", "Advanced Search"));
        viewButton.setText(Utils.getLocalString("mapButton", "Map view"));
        listButton.setText(Utils.getLocalString("List", "List"));
        shareButton.setText(Utils.getLocalString("shareButton", "Share"));
        // Only frame controls can go fullscreen, and a frame control shows its top and bottom
        // toolbars only while in fullscreen.
        if (ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or true tag means this click enters fullscreen, and the tag is then
                    // flipped: the first click sees null, expands and stores false, so the next
                    // click exits.
                    Boolean flag = (Boolean) v.getTag();
                    boolean doFullscreen = flag == null || flag;
                    makeFullScreen(doFullscreen);
                    v.setTag(Boolean.valueOf(!doFullscreen));

                }
            });
            if (!isInFullScreen) {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }


        addListeners();
    }

    private void addListeners() {
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Opens the add form in mode 1 on an empty item of this data source, linked to the parent
        // item, with this control as parentControlId.
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final SFormValue formValue = new SFormValue(advancedMapControl.getAddFormControlId());
                DatasourceItem item = DatasourceItem.createEmpty();
                item.setDataSourceId(advancedMapControl.getDataSourceId());
                item.setParentItem(parentDatasourceItem);
                formValue.setDatasourceItem(item);
                // add mode
                formValue.setMode(1);

                Bundle bundle = new Bundle();
                bundle.putString("parentControlId", advancedMapControl.getControlId());
                SnappiiApplication.getFormManager().pushForm(formValue,
                        FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
            }
        });


        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected marker comes from the button tag written by setCurrentMarker; with
                // no marker selected only a toast is shown.
                Marker marker = (Marker) v.getTag();
                if (marker != null) {
                    DatasourceItem item = data.get(marker.getId());
                    onItemEdit(item);
                } else {
                    Toast.makeText(v.getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Marker marker = (Marker) v.getTag();
                if (marker != null) {
                    // Deletion runs only after the user confirms; cancelling just closes the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                            .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeMarker(marker);
                                }
                            })
                            .setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.show();
                } else {
                    Toast.makeText(v.getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                }
            }
        });

        advanceSearchButton.setOnClickListener(new AdvancedSearchClickListener(advancedMapControl, this));

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The snapshot is written as PNG to the screenshot path and shared through an
                // ACTION_SEND intent with that file's Uri; PNG is lossless, so the quality
                // argument has no effect. Any failure is only printed.
                GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                    Bitmap bitmap;

                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        if (getGoogleMap() == null) {
                            showUnavailableMapMessage();
                            return;
                        }

                        bitmap = snapshot;
                        try {
                            File screenshot = new File(ViewUtils.getScreenShotPath());
                            FileOutputStream out = new FileOutputStream(screenshot);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            out.flush();
                            out.close();

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot));
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                getGoogleMap().snapshot(callback);
            }
        });

        // Search is triggered by the keyboard's search action, by the toolbar button, and by the
        // text becoming empty, which runs a search with an empty string.
        if (advancedMapControl.isShowSimpleSearch()) {
            toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        simpleSearch(textView.getText().toString());
                        toolbarSearchField.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            toolbarSearchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    if (StringUtils.isEmpty(charSequence)) {
                        simpleSearch("");
                        toolbarSearchField.clearFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            toolbarSimpleSearchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    simpleSearch(toolbarSearchField.getText().toString());
                    toolbarSearchField.clearFocus();
                }
            });
        }

        // Toggles the bottom menu and swaps the button's arrow drawable to match its new state.
        bottomMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomMenu.getVisibility() == VISIBLE) {
                    bottomMenu.setVisibility(GONE);
                    ViewUtils.setBackgroundDrawable(bottomMenuButton, getResources().getDrawable(R.drawable.map_menu_up));
                } else {
                    bottomMenu.setVisibility(VISIBLE);
                    ViewUtils.setBackgroundDrawable(bottomMenuButton, getResources().getDrawable(R.drawable.map_menu_down));
                }
            }
        });
        new MapViewChangeListener(mapType, this);

        // The listener receives mapType as it is when renderView runs.
        viewButton.setOnClickListener(new MapViewChangeListener(mapType, this));

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the list representation of the same data, on the parent item when there is
                // one and on an empty item otherwise.
                String listRepresentationControlId = advancedMapControl.getListRepresentationControlId();
                SFormValue formValue = new SFormValue(listRepresentationControlId);
                DatasourceItem datasourceItem = parentDatasourceItem != null ? parentDatasourceItem : DatasourceItem.createEmpty();
                formValue.setDatasourceItem(datasourceItem);
                SnappiiApplication.getFormManager().pushForm(formValue);
            }
        });
    }

    /**
     * Serializable snapshot from getState: camera target, bearing, tilt and zoom, the selected
     * marker id and the screen layout.
     */
    public static class State implements Serializable {
        public double lat;
        public double lon;
        public float bearing;
        public float tilt;
        public float zoom;
        public String openedMarker;
        public ScreenState screenState;
    }

    /**
     * Layout and scroll state of the view; prevScreenState links to the state saved before it, so
     * saved states form a stack that fullscreen toggling pushes and pops.
     */
    public static class ScreenState implements Serializable {
        public int left;
        public int top;
        public int width;
        public int height;
        public int mapType;
        public boolean isParentScrollable;
        public boolean isFullscreen;
        public SnappiiFrame frame;
        public int parentScrollY;
        public ScreenState prevScreenState;
    }

    /**
     * Entering pushes the current ScreenState under tag key -123, sizes this view to the measured
     * size of the "mainFragment" view at the origin, scrolls a LockableScrollView grandparent to
     * the top and locks it. Leaving pops the top state and restores it.
     */
    private void makeFullScreen(boolean doFullscreen) {
        if (doFullscreen) {
            ScreenState state = saveScreenState();
            fullscreenButton.setTag(-123, state);


            Activity activity = (Activity) context;
            Fragment fragmentById = activity.getFragmentManager().findFragmentByTag("mainFragment");
            // A zero frame is reported through getFrame while expanded; restoreScreenState puts
            // the saved frame back.
            frame = new SnappiiFrame(0d, 0d, 0d, 0d);
            ExpandableAbsoluteLayout.LayoutParams mapParams = new ExpandableAbsoluteLayout.LayoutParams(fragmentById.getView().getMeasuredWidth(), fragmentById.getView().getMeasuredHeight(), 0, 0, true);
            setLayoutParams(mapParams);
            getParent().requestLayout();

            if (getParent() != null && getParent().getParent() != null) {
                ViewParent parent = getParent().getParent();
                if (parent instanceof LockableScrollView) {
                    ((LockableScrollView) parent).scrollTo(0, 0);
                    ((LockableScrollView) parent).setScrollingEnabled(false);
                    parent.requestLayout();
                }
            }

            // Brought to front so the expanded map draws over its siblings.
            bringToFront();
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);

            isInFullScreen = true;
            renderView();
        } else {
            ScreenState prevScreenState = (ScreenState) fullscreenButton.getTag(-123);

            restoreScreenState(prevScreenState);
        }
    }

    /**
     * Captures position, size, map type, frame, a LockableScrollView grandparent's scroll offset
     * and scrollability, and the fullscreen flag. The layout params must be
     * ExpandableAbsoluteLayout.LayoutParams.
     */
    private ScreenState saveScreenState() {
        ScreenState state = new ScreenState();
        ExpandableAbsoluteLayout.LayoutParams layoutParams = (ExpandableAbsoluteLayout.LayoutParams) getLayoutParams();
        state.left = layoutParams.x;
        state.top = layoutParams.y;
        state.width = layoutParams.width;
        state.height = layoutParams.height;
        state.mapType = mapType;
        state.frame = getFrame();

        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parent = getParent().getParent();
            if (parent instanceof LockableScrollView) {
                state.parentScrollY = ((LockableScrollView) parent).getScrollY();
                state.isParentScrollable = ((LockableScrollView) parent).isScrollable();
            }
        }
        // The current top of the stack becomes this state's predecessor: going fullscreen from
        // normal saves a state with isFullscreen false and no predecessor, and leaving restores it
        // and empties the stack.
        state.prevScreenState = (ScreenState) fullscreenButton.getTag(-123);
        state.isFullscreen = isInFullScreen;

        return state;
    }

    /**
     * Pops one level: restores the fullscreen flag, size, position, frame, map type and the
     * grandparent's scrolling, then re-renders the toolbars for that mode.
     */
    private void restoreScreenState(ScreenState prevScreenState) {
        isInFullScreen = prevScreenState.isFullscreen;
        ExpandableAbsoluteLayout.LayoutParams mapParams = new ExpandableAbsoluteLayout.LayoutParams(prevScreenState.width, prevScreenState.height, prevScreenState.left, prevScreenState.top, isInFullScreen);
        frame = prevScreenState.frame;

        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parent = getParent().getParent();
            if (parent instanceof LockableScrollView) {
                boolean scrollable = prevScreenState.isParentScrollable;
                ((LockableScrollView) parent).setScrollingEnabled(scrollable);
                int scrollY = prevScreenState.parentScrollY;
                ((LockableScrollView) parent).scrollTo(0, scrollY);
            }
        }

        setLayoutParams(mapParams);
        getParent().requestLayout();
        // Only stores the saved type in mapType.
        setGoogleMapType(prevScreenState.mapType);

        fullscreenButton.setTag(-123, prevScreenState.prevScreenState);
        // Sets the toggle so the next click does the opposite of the restored mode: a restored
        // normal layout stores true, so the next click expands.
        fullscreenButton.setTag(!isInFullScreen);
        if (isInFullScreen) {
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            bringToFront();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_action_full_screen);
        }

        renderView();
    }

    /**
     * Records the selected marker's id, or "" for null, enables edit and delete by the item's
     * permissions, and stores the marker in both buttons' tags for their click handlers.
     */
    protected void setCurrentMarker(Marker marker) {
        currentOpenedMarkerHash = marker != null ? marker.getId() : "";

        DatasourceItem selectedItem = marker != null ? data.get(marker.getId()) : null;
        editButton.setEnabled(isAllowItemEdit(selectedItem));
        deleteButton.setEnabled(isAllowItemDelete(selectedItem));
        editButton.setTag(marker);
        deleteButton.setTag(marker);
    }

    private boolean isAllowItemEdit(DatasourceItem selectedItem) {
        // Editing needs a selected item and either update permission or the owner rule in
        // hasAllowChangeToOwner.
        return selectedItem != null && (advancedMapControl.isUserHasUpdatePermission() || hasAllowChangeToOwner(selectedItem.getSnappiiUserId()));
    }

    private boolean isAllowItemDelete(DatasourceItem selectedItem) {
        // Deleting needs a selected item and either delete permission or the owner rule.
        return selectedItem != null && (advancedMapControl.isUserHasDeletePermission() || hasAllowChangeToOwner(selectedItem.getSnappiiUserId()));
    }

    private boolean hasAllowChangeToOwner(String snappiiUserId) {
        // Owner rule: the control must allow owners to change their items and the current user's
        // id string must equal the item's user id.
        String userId = SnappiiApplication.getInstance().getUserInfo().getId().toString();
        return advancedMapControl.isAllowChangeToOwner() && userId.equals(snappiiUserId);
    }

    @Override
    public GoogleMap getGoogleMap() {
        // Null until the fragment has created its map; callers check for that before drawing.
        return supportMapFragment.getMap();
    }

    @Override
    public void setGoogleMapType(int com_google_android_gms_maps_mapType) {
        mapType = com_google_android_gms_maps_mapType;
    }

    /**
     * Opens the update form in mode 2 on the given item, with this control as parentControlId.
     */
    protected void onItemEdit(DatasourceItem item) {
        SFormValue formValue = new SFormValue(advancedMapControl.getUpdateFormControlId());
        // edit mode
        formValue.setMode(2);
        formValue.setDatasourceItem(item);
        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", advancedMapControl.getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue,
                FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
    }

    /**
     * A null location hides the blue dot instead of moving it; without a dot, only the stored
     * location changes.
     */
    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
        if (currentPositionMarker != null) {
            if (currentLoc != null) {
                currentPositionMarker.setPosition(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()));
                currentPositionMarker.setVisible(true);
            } else {
                currentPositionMarker.setVisible(false);
            }
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(final SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The map view holds no single value, so value, control id and listener setters have no effect
     * and getValue returns null.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return advancedMapControl.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean flag) {
        ViewUtils.setVisible(this, flag);
    }

    public DataSourceAdapter getDataSourceAdapter() {
        return dataSourceAdapter;
    }

    /**
     * Registers this view for loading callbacks; the adapter must not be null.
     */
    public void setDataSourceAdapter(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
        this.dataSourceAdapter.setListener(this);
    }

    @Override
    public void onCacheReset(DataSourceAdapter dataSourceAdapter) {
        //nothing
    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay, shows the empty-data message when the adapter holds no items and this
     * view is not GONE, and rebuilds markers from all items held by the adapter.
     */
    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
        overlay.setVisibility(View.GONE);
        int totalCount = dataSourceAdapter.getCurrentCount();

        List<DatasourceItem> locations = getLocations(dataSourceAdapter);

        if (totalCount == 0 && getVisibility() != View.GONE) {
            Toast.makeText(SnappiiApplication.getContext(), advancedMapControl.getEmptyDataMessage(), Toast.LENGTH_LONG).show();
        }
        createMarker(locations);
    }

    /**
     * Copies items 0 to count minus 1 from the adapter; items without a location are skipped later
     * by createMarker.
     */
    protected List<DatasourceItem> getLocations(DataSourceAdapter dataSourceAdapter) {
        List<DatasourceItem> locations = new ArrayList<DatasourceItem>();
        int totalCount = dataSourceAdapter.getCurrentCount();
        for (int i = 0; i < totalCount; i++) {
            locations.add(dataSourceAdapter.getItem(i));
        }
        return locations;
    }

    @Override
    public void onDataLoadingError(Exception exception) {
        String message = exception.getMessage();
        // Falls back to the localized "error" text when the exception has no message.
        if (StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("error");
        }
        overlay.setVisibility(View.GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public void setParentDatasourceItem(final DatasourceItem parentDatasourceItem) {
        this.parentDatasourceItem = parentDatasourceItem;
    }

    public void setRequestor(final NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setViewFactory(SViewFactory viewFactory) {
        this.viewFactory = viewFactory;
    }

    /**
     * Needs the map and returns false with a toast without one. Otherwise hides the keyboard and
     * info window, clears the selection and all map content, lets the control write the search
     * into the adapter's query, reruns it and records the text in the field's history.
     */
    private boolean simpleSearch(String searchText) {
        GoogleMap map = getGoogleMap();
        if (map == null) {
            showUnavailableMapMessage();
            return false;
        }
        Utils.hideKeyboard(getContext(), toolbarSearchField);
        supportMapFragment.hideInfoWindow();
        setCurrentMarker(null);
        map.clear();
        advancedMapControl.getSimpleSearchQuery(searchText, getDataSourceAdapter().getQuery());
        getDataSourceAdapter().doQuery(true);

        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);

        return true;
    }

    private void showUnavailableMapMessage() {
        Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
    }

    /**
     * Three cases: with the search filter not ready the map is only cleared; with no map yet the
     * refresh is deferred to mapCreated; otherwise the selection and map are cleared and the query
     * is rerun with the current filter while cache selection is switched off for that call.
     */
    @Override
    public void refresh() {
        if (!advancedMapControl.getServerSearchOptions().isFilterReady()) {
            Log.d(TAG, "search filter is not ready");
            if (getGoogleMap() != null) {
                getGoogleMap().clear();
            }
        } else {
            if (getGoogleMap() == null) {
                overlay.setVisibility(View.GONE);
                pendRefreshAfterCreation();
            } else {
                setCurrentMarker(null);
                getGoogleMap().clear();
                advancedMapControl.assignSearchFilter(getDataSourceAdapter().getQuery());
                getDataSourceAdapter().getQuery().setAllowSelectFromCache(false);
                getDataSourceAdapter().doQuery(true);
                getDataSourceAdapter().getQuery().setAllowSelectFromCache(true);
            }
        }
    }

    /**
     * Requires a created map, since the camera position is read from it directly.
     */
    @Override
    public Serializable getState() {
        AdvancedMapView.State state = new AdvancedMapView.State();
        CameraPosition cameraPosition = getGoogleMap().getCameraPosition();
        state.lat = cameraPosition.target.latitude;
        state.lon = cameraPosition.target.longitude;
        state.bearing = cameraPosition.bearing;
        state.tilt = cameraPosition.tilt;
        state.zoom = cameraPosition.zoom;
        state.openedMarker = currentOpenedMarkerHash;
        state.screenState = saveScreenState();
        return state;
    }

    /**
     * Moves the camera to the saved position now, or after the next marker creation when the map
     * is missing; the selected marker id is only stored. A saved screen state is restored as well.
     */
    @Override
    public void loadState(Serializable savedState) {
        final AdvancedMapView.State state = (State) savedState;
        if (state != null) {
            final CameraPosition newPosition = new CameraPosition(
                    new LatLng(state.lat, state.lon), state.zoom, state.tilt, state.bearing);
            currentOpenedMarkerHash = state.openedMarker;
            if (getGoogleMap() != null)
                moveCameraToPosition(newPosition);
            else
                afterMarkersCreation.add(new Runnable() {
                    @Override
                    public void run() {
                        moveCameraToPosition(newPosition);
                    }
                });
            if (state.screenState != null) {
                restoreScreenState(state.screenState);
            }
        }
    }

    /**
     * Clearing the one-shot camera listener and stopping the running animation keep the bounds fit
     * started in createMarker from overriding the saved position.
     */
    private void moveCameraToPosition(CameraPosition newState) {
        getGoogleMap().setOnCameraChangeListener(null);
        getGoogleMap().stopAnimation();
        getGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(newState));
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        // Only the screen layout is kept here, under this control's id; restoreState reads it back
        // under the same id.
        stateBundle.setMapState(getControlId(), saveScreenState());
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        AdvancedMapView.ScreenState screenState = (AdvancedMapView.ScreenState) stateBundle.getMapState(getControlId());
        if (screenState != null) {
            restoreScreenState(screenState);
        }
    }


    /**
     * Fixed pixel heights converted from dp, 59 with the gap and 39 without; the argument does not
     * change the result.
     */
    public int getMarkerHeight(String vertPin) {
        return Utils.getPixelsFromDp(getContext(), 59);
    }

    public int getMarkerHeightWithoutGap(String vertPin) {
        return Utils.getPixelsFromDp(getContext(), 39);
    }

    /**
     * Applies the stored map type, centres on the current location when one is known, then builds
     * a query on the control's data source for the parent item, with the search filter and a page
     * size of Integer.MAX_VALUE, wraps it in a new adapter listening to this view and runs any
     * refresh deferred before the map existed.
     */
    @Override
    public void mapCreated(GoogleMap map) {
        map.setMapType(mapType);
        if (currentLoc != null) {
            currentLoc = SnappiiApplication.getInstance().getLocation();
            if (currentLoc != null) {
                LatLng location = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLng(location));
            }
        }

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(advancedMapControl.getDataSourceId());
        query.setParentDataSourceItem(parentDatasourceItem);
        advancedMapControl.assignSearchFilter(query);
        query.setPageSize(Integer.MAX_VALUE);

        DataSourceAdapter dataSourceAdapter = new DataSourceAdapter(query, requestor);
        setDataSourceAdapter(dataSourceAdapter);
        if (refreshAfterCreated) {
            refresh();
        }
    }

    /**
     * Read by mapCreated, which calls refresh once the adapter exists.
     */
    private void pendRefreshAfterCreation() {
        refreshAfterCreated = true;
    }
}
