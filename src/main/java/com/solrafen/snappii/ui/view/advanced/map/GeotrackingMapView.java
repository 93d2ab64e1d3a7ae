/*
 * Shows tracked items as markers on a Google map and keeps them current. A Timer wakes every
 * refresh-rate seconds and reloads the map's data source: it adds markers for new records and
 * drops markers whose records are gone. It then fetches, on a worker thread, each marker's
 * location points newer than the last one seen, from the data source named in the map source's
 * geotracking settings. With those points it moves the marker and, while routes are shown, draws
 * another polyline segment. Route polylines are kept per marker id and colors per sessionId.
 * doAfterMapCreation starts the polling and onDetachedFromWindow cancels it.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.v4.runtime.misc.MultiMap;

public class GeotrackingMapView extends AdvancedMapView {
    private static final String TAG = GeotrackingMapView.class.getName();

    /**
     * Marker id to its route polylines; a marker gets several because every poll that finds new
     * points adds one more segment.
     */
    protected MultiMap<String, Polyline> routes = new MultiMap<>();
    /**
     * Route color per sessionId, not per marker; showRoute draws nothing for a session with no
     * entry here.
     */
    protected HashMap<String, Integer> routesColors = new HashMap<>();

    protected boolean isShowRoutes = false;
    /**
     * Last location record fetched per marker id, written from worker threads and read on the UI
     * thread, hence the concurrent map.
     */
    private Map<String, DatasourceItem> lastRouteLocation = new ConcurrentHashMap<>();
    /**
     * A cancelled Timer cannot be scheduled again, so polling can start only once per view
     * instance.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Bound to the looper of the thread that builds the view, so posted runnables run there;
     * polylines and markers are changed only through it.
     */
    private Handler uiHandler = new Handler();

    /**
     * Field initializers run after the superclass constructor returns, so that constructor must
     * already have inflated the layout holding R.id.track.
     */
    private SystemButton trackButton = (SystemButton) findViewById(R.id.track);

    public GeotrackingMapView(final Context context, AdvancedMapControl advancedMapControl) {
        super(context, advancedMapControl);

        // The button is shown only when route tracking is enabled, and only then is its toggle
        // listener attached below.
        if (advancedMapControl.getTrackingSettings().isEnableRoutes()) {
            trackButton.setVisibility(VISIBLE);
        } else {
            trackButton.setVisibility(GONE);
        }

        if (advancedMapControl.getTrackingSettings().isEnableRoutes()) {
            trackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlay.setVisibility(View.VISIBLE);

                    // Showing routes loads the whole history of each marker on a worker thread,
                    // then hides the overlay on the UI thread once every marker is done. The
                    // worker reads a copy of the markers, which the UI thread changes.
                    if (!isShowRoutes) {
                        final List<Marker> shownMarkers = new ArrayList<>(markers);
                        new Thread() {
                            @Override
                            public void run() {
                                for (final Marker marker : shownMarkers) {
                                    // Passing no last location queries with time greater than "0",
                                    // so this loads the marker's whole point history.
                                    final List<DatasourceItem> items = getLocationsFromDataSource(marker, null);
                                    final LatLng[] finalRoute = getRouteFromDSItems(items);

                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each marker's route is drawn as soon as its own
                                            // points are in, rather than after the whole loop.
                                            showRoute(finalRoute, marker.getId());
                                        }
                                    });

                                    // Seeds the poll so later ticks fetch only points after this
                                    // one; getLocationsFromDataSource returns an empty list, never
                                    // null, when called without a last location.
                                    if (items != null && items.size() > 0) {
                                        lastRouteLocation.put(marker.getId(), items.get(items.size() - 1));
                                    }
                                }

                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        overlay.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }.start();

                        // The label flips at once while loading goes on in the background; the
                        // overlay stays up until the worker finishes.
                        trackButton.setText("Hide routes");
                    } else {
                        // Hiding removes every polyline but keeps lastRouteLocation, so the next
                        // show reloads full histories anyway.
                        hideRoutes();
                        trackButton.setText("Show routes");

                        overlay.setVisibility(GONE);
                    }

                    // Flipped only after the branch runs, so the branch above tests the state
                    // before the click.
                    isShowRoutes = !isShowRoutes;
                }
            });
        }
    }

    /**
     * Factory that builds the view and wires its view factory, requestor and parent record before
     * returning it.
     */
    public static SView createView(Context context, AdvancedMapControl advancedMapControl, DatasourceItem item, NewSnappiiRequestor requestor) {
        final GeotrackingMapView res = new GeotrackingMapView(context, advancedMapControl);
        res.setViewFactory(new SViewFactory(context, requestor));
        res.setRequestor(requestor);
        res.setParentDatasourceItem(item);
        return res;
    }

    protected void runGeotracking() {
        final SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(advancedMapControl.getDataSourceId());

        // The same search filter goes on both the adapter's query and the polling query, so
        // polling sees the same set of records the map was built from.
        advancedMapControl.assignSearchFilter(getDataSourceAdapter().getQuery());
        advancedMapControl.assignSearchFilter(query);
        // Every item in one page, as the map's own load: an item missing from the result counts as
        // gone, and its marker is removed with its record.
        query.setPageSize(Integer.MAX_VALUE);

        // First tick runs at once, then the period is the refresh rate in seconds times 1000; a
        // rate of 5 gives a tick every 5000 ms.
        refreshTimer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                      // Each tick starts a fresh thread that issues the
                                      // asynchronous select; the Timer thread itself is not
                                      // blocked.
                                      new Thread() {
                                          @Override
                                          public void run() {
                                              DataSourceManager.getInstance().select(query, new BaseAsyncHandler<DataSourceSelectResult>() {
                                                  @Override
                                                  public void onSuccess(DataSourceSelectResult selectResult) {
                                                      final List<DatasourceItem> locations = new ArrayList<>();

                                                      // Records flagged as deleted are treated as absent,
                                                      // so their markers are removed below.
                                                      for (DatasourceItem item : selectResult.getItems()) {
                                                          if (!item.isSnappiiIsDeleted()) {
                                                              locations.add(item);
                                                          }
                                                      }

                                                      uiHandler.post(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              for (final DatasourceItem item : locations) {
                                                                  // Relies on DatasourceItem equality; any record not
                                                                  // already in data gets a marker, and colors are
                                                                  // reassigned after each one.
                                                                  if (!data.values().contains(item)) {
                                                                      createMarker(item, null);
                                                                      doAfterMarkersCreation();
                                                                  }
                                                              }

                                                              final List<String> markersToRemove = new ArrayList<>();

                                                              // Collects keys first and removes afterwards, since
                                                              // removeMarker changes data and markers while they
                                                              // are being iterated here.
                                                              for (final DatasourceItem item : data.values()) {
                                                                  if (!locations.contains(item)) {
                                                                      String key = null;
                                                                      // Reverse lookup from record to marker id; if
                                                                      // several ids hold equal records, the last one met
                                                                      // wins.
                                                                      for (Map.Entry<String, DatasourceItem> entryData : data.entrySet()) {
                                                                          if (entryData.getValue().equals(item)) {
                                                                              key = entryData.getKey();
                                                                          }
                                                                      }

                                                                      markersToRemove.add(key);
                                                                  }
                                                              }

                                                              for (final String key : markersToRemove) {
                                                                  removeMarker(key);
                                                              }
                                                          }
                                                      });


                                                      // The select result arrives on the main thread, so
                                                      // this loop runs on a worker thread of its own, over
                                                      // a copy of the markers, and fetches only points
                                                      // newer than the last one seen per marker.
                                                      final List<Marker> shownMarkers = new ArrayList<>(markers);
                                                      new Thread() {
                                                          @Override
                                                          public void run() {
                                                              for (final Marker marker : shownMarkers) {
                                                                  // Without a stored last point the marker gets its
                                                                  // full history, as when routes were first shown.
                                                                  final DatasourceItem lastItem = lastRouteLocation.get(marker.getId());

                                                                  final List<DatasourceItem> itemsFromDS;
                                                                  if (lastItem != null) {
                                                                      itemsFromDS = getLocationsFromDataSource(marker, lastItem);
                                                                  } else {
                                                                      itemsFromDS = getLocationsFromDataSource(marker, null);
                                                                  }

                                                                  uiHandler.post(new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          // A null or empty result means no new points; the
                                                                          // marker stays put and no segment is added.
                                                                          if (itemsFromDS != null && itemsFromDS.size() > 0) {
                                                                              lastRouteLocation.put(marker.getId(), itemsFromDS.get(itemsFromDS.size() - 1));

                                                                              // The newest point, last in the list, becomes the
                                                                              // marker's position.
                                                                              moveMarker(itemsFromDS.get(itemsFromDS.size() - 1), marker);

                                                                              if (isShowRoutes) {
                                                                                  // The list starts with the previous last point, so
                                                                                  // this segment joins the one drawn before it; with
                                                                                  // last point A and new points B and C it draws A, B,
                                                                                  // C.
                                                                                  LatLng[] routes = getRouteFromDSItems(itemsFromDS);

                                                                                  showRoute(routes, marker.getId());
                                                                              }
                                                                          }
                                                                      }
                                                                  });
                                                              }
                                                          }
                                                      }.start();
                                                  }
                                              });
                                          }
                                      }.start();
                                  }
                              },
                0, advancedMapControl.getTrackingSettings().getRefreshRate() * 1000);
    }

    /**
     * Stops future ticks only; threads already started still finish and post their updates.
     */
    protected void stopGeotracking() {
        refreshTimer.cancel();
    }

    protected void showRoute(LatLng[] route, String markerId) {
        if (route != null && route.length > 0) {
            // Color is looked up through the marker's record sessionId; if doAfterMarkersCreation
            // gave that session no color, nothing is drawn.
            Integer color = routesColors.get(data.get(markerId).getRawValues().get("sessionId"));
            if (color != null) {
                PolylineOptions track = new PolylineOptions().add(route).width(7).color(color);

                // Creates the marker's polyline list on first use, then each call appends one
                // polyline of width 7.
                if (routes.get(markerId) == null) {
                    routes.put(markerId, new ArrayList<Polyline>());
                }

                routes.get(markerId).add(getGoogleMap().addPolyline(track));
            }
        }
    }

    /**
     * Removes every polyline from the map and empties routes through the iterator, so no key is
     * left behind.
     */
    protected void hideRoutes() {
        Iterator<String> polyIter = routes.keySet().iterator();

        while (polyIter.hasNext()) {
            String masrkerId = polyIter.next();

            for (Polyline p : routes.get(masrkerId)) {
                p.remove();
            }

            routes.get(masrkerId).clear();

            polyIter.remove();
        }
    }

    /**
     * Leaves the marker where it is when either coordinate text is null or empty.
     */
    protected void moveMarker(DatasourceItem item, Marker marker) {
        String textLat = item.getValues().get("latitude").getTextValue();
        String textLng = item.getValues().get("longitude").getTextValue();

        if (textLat != null && textLng != null && !textLat.isEmpty() && !textLng.isEmpty()) {
            marker.setPosition(new LatLng(Double.parseDouble(textLat), Double.parseDouble(textLng)));
        }
    }

    /**
     * One array slot per record in the same order; a slot stays null when that record's latitude
     * or longitude text is missing, and an empty list gives an empty array that showRoute skips.
     */
    private LatLng[] getRouteFromDSItems(List<DatasourceItem> list) {
        LatLng[] res = new LatLng[list.size()];

        for (int i = 0; i < res.length; ++i) {
            String textLat = list.get(i).getValues().get("latitude").getTextValue();
            String textLng = list.get(i).getValues().get("longitude").getTextValue();

            if (textLat != null && textLng != null && !textLat.isEmpty() && !textLng.isEmpty()) {
                LatLng location = new LatLng(Double.parseDouble(textLat), Double.parseDouble(textLng));

                res[i] = location;
            }
        }

        return res;
    }

    /**
     * Does nothing while no route exists or when the selection is cleared with a null marker.
     */
    private void setRouteForCurrnetMarkerBolder(Marker marker) {
        if (routes.size() > 0) {
            if (marker != null) {
                // cleaning current selected route if has
                Iterator<String> polyIter = routes.keySet().iterator();
                // Resets to 0 the first polyline found at z-index 100 in each marker's list.
                while (polyIter.hasNext()) {
                    String markerId = polyIter.next();

                    for (Polyline pol : routes.get(markerId)) {
                        if (pol.getZIndex() == 100) {
                            pol.setZIndex(0);
                            break;
                        }
                    }
                }

                // the selected marker may have no route yet
                if (routes.get(marker.getId()) == null) {
                    return;
                }

                for (Polyline pol : routes.get(marker.getId())) {
                    if (pol.getZIndex() == 100) {
                        pol.setZIndex(0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Blocks on selectSync, so it runs only on the worker threads started by the toggle and the
     * poll. The returned list holds the given last location first, then the newer points.
     */
    private List<DatasourceItem> getLocationsFromDataSource(final Marker marker, DatasourceItem lastLocation) {
        final DatasourceItem item = data.get(marker.getId());
        List<DatasourceItem> items;
        // Default lower bound of "0" for the time filter when there is no last location.
        String lastTime = String.valueOf(0);

        items = new ArrayList<>();
        if (lastLocation != null) {
            items.add(lastLocation);

            // The lower bound is the string form of the last record's "time" value, so only
            // strictly later points come back.
            lastTime = String.valueOf(lastLocation.getValues().get("time"));
        }

        if (item != null) {
            // Points come from a separate data source whose id is read from the map data source's
            // geotracking settings.
            DataSource geotrackingMetaDS = SnappiiApplication.getConfig().getDataSourceById(advancedMapControl.getDataSourceId());
            int dynamoDSId = geotrackingMetaDS.getGeotrackingSettings().getDynamoDataSourceId();

            SelectDataQuery syncQuery = new SelectDataQuery();

            syncQuery.setDataSourceId(dynamoDSId);

            DataField df = new DataField();
            df.setId("sessionId");

            DataField df1 = new DataField();
            df1.setId("time");

            // Both conditions are joined with AND: same sessionId as the marker's record, and time
            // greater than the lower bound.
            List<WhereItem> where = new ArrayList<>();
            where.add(new WhereItem(df, AdvancedSearchCondition.EQUALS, item.getRawValues().get("sessionId"), "AND"));
            where.add(new WhereItem(df1, AdvancedSearchCondition.GREATER, lastTime, "AND"));

            syncQuery.setWhereItems(where);

            try {
                DataSourceSelectResult res = DataSourceManager.getInstance().selectSync(syncQuery);

                // A failed or empty result adds nothing, leaving only the seed item if one was
                // given.
                if (res.isSuccess()) {
                    if (!res.getItems().isEmpty()) {
                        items.addAll(res.getItems());
                    }
                }

                Log.i(TAG, "loaded " + items.size() + " new coordinates for marker " + marker.getId());
            } catch (Exception e) {
                // Errors are printed and the items gathered so far are still returned.
                e.printStackTrace();
            }
        }

        // Identity test: if the only item is the seed passed in, nothing new arrived and null is
        // returned so callers skip the marker.
        if (items.size() == 1 && items.get(0) == lastLocation) {
            items = null;
        }
        return items;
    }

    @Override
    protected void setCurrentMarker(Marker marker) {
        super.setCurrentMarker(marker);
        // Runs after the superclass has recorded the selected marker.
        setRouteForCurrnetMarkerBolder(marker);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching ends polling for good, since the Timer cannot be rescheduled.
        stopGeotracking();
    }

    @Override
    protected void doAfterMarkersCreation() {
        super.doAfterMarkersCreation();

        // Every call assigns a color for each current marker's sessionId, replacing any earlier
        // one; markers with no record are skipped.
        for (Marker marker : markers) {
            if (data.get(marker.getId()) != null) {
                if (advancedMapControl.getTrackingSettings().isDifferentColors()) {
                    // The color comes from ColorUtils.getNextColor when different colors are
                    // enabled, otherwise from its default color.
                    routesColors.put(data.get(marker.getId()).getRawValues().get("sessionId"), ColorUtils.getNextColor());
                } else {
                    routesColors.put(data.get(marker.getId()).getRawValues().get("sessionId"), ColorUtils.getDefaultColor());
                }
            }
        }
    }

    /**
     * Looks up markers by id and delegates to the overload below; a null key does nothing.
     */
    protected void removeMarker(String key) {
        if (key != null) {
            Iterator<Marker> markerIter = markers.iterator();

            while (markerIter.hasNext()) {
                Marker marker = markerIter.next();

                if (marker.getId().equals(key)) {
                    removeMarker(marker);
                }
            }
        }
    }

    @Override
    protected void removeMarker(Marker marker) {
        // Removes the marker's polylines from the map before dropping its routes entry.
        if (routes.get(marker.getId()) != null) {
            for (Polyline pol : routes.get(marker.getId())) {
                pol.remove();
            }

            routes.get(marker.getId()).clear();
            routes.remove(marker.getId());
        }

        // Dropping the last location means a re-added marker with this id starts again from its
        // full history.
        lastRouteLocation.remove(marker.getId());

        // Reads the record's sessionId before calling the superclass, which may change the
        // marker's state; markers sharing that sessionId lose their color too.
        if (data.get(marker.getId()) != null) {
            routesColors.remove(data.get(marker.getId()).getRawValues().get("sessionId"));
        }

        super.removeMarker(marker);

        Log.i(TAG, "deleted marker: " + marker.getId());
    }

    @Override
    public void refresh() {
        // Empties the markers list one element at a time before the superclass reloads.
        Iterator<Marker> markerIter = markers.iterator();

        while (markerIter.hasNext()) {
            markerIter.next();

            markerIter.remove();
        }

        super.refresh();
    }

    @Override
    protected void doAfterMapCreation() {
        super.doAfterMapCreation();
        // Polling starts only once the map exists, since its first tick may add markers and
        // polylines right away.
        runGeotracking();
    }

    @Override
    protected void renderView() {
        super.renderView();

        // The null check covers calls made before the field initializer has run, for example from
        // the superclass constructor.
        if (trackButton != null) {
            if (advancedMapControl.getTrackingSettings().isEnableRoutes()) {
                trackButton.setVisibility(VISIBLE);
            } else {
                trackButton.setVisibility(GONE);
            }
        }
    }
}
