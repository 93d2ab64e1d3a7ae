package com.solrafen.snappii.ui.activities;

import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the results of one SelectDataQuery, keeps the loaded items in availableItems and
 * tells a single Listener when a load starts, ends, fails or the cache is reset.
 */
public class DataSourceAdapter {
    public static final String TAG = DataSourceAdapter.class.getSimpleName();

    public interface Listener {
        void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> pageItems);
        void onDataLoadingStarted(DataSourceAdapter adapter);
        void onDataLoadingError(Exception e);
        void onCacheReset(DataSourceAdapter dataSourceAdapter);
    }

    private List<DatasourceItem> availableItems;

    private SelectDataQuery query;
    /**
     * Both stay at -1 until the first load; the first loadMore() lifts currentPage to 0 before it
     * is sent as the query start.
     */
    private int totalCount = -1;
    private int currentPage = -1;
    private boolean isLoading = false;
    private Listener listener;
    private final NewSnappiiRequestor requestor;

    // This field is used only for storing result of async query.
    // It will contain only currently loaded items. It can be null if no loading is in process now
    // and used as flag
    private List<DatasourceItem> loadingPageItems;

    public DataSourceAdapter(SelectDataQuery query, NewSnappiiRequestor requestor) {
        this.query = query;
        this.requestor = requestor;
        availableItems = new ArrayList<DatasourceItem>();
    }

    public int getCurrentCount() {
        return availableItems.size();
    }

    public void loadMore() {
        // If we are loading data now, ignore any loadMore requests
        if (isLoading) {
            return;
        }

        // The page index goes up before the request is sent; a load that fails moves it back
        // one page.
        query.setStart(++currentPage);
        doQuery(query, false);
    }

    /**
     * With resetCache the page goes back to 0 and a new availableItems list is made, so callbacks
     * still in flight for the old list see a different reference and drop their result.
     */
    public void doQuery(final SelectDataQuery query, boolean resetCache) {
        if (resetCache) {
            currentPage = 0;
            query.setStart(currentPage);
            availableItems = new ArrayList<DatasourceItem>();
            loadingPageItems = null;
            onCacheReset();
        }

        // Pages that are auto-chained from onPostExecute keep adding to the same loadingPageItems
        // until onDataLoaded hands it to the listener and sets it to null.
        if (loadingPageItems == null) {
            loadingPageItems = new ArrayList<DatasourceItem>();
        }

        // To prevent change items list in a separate thread
        final List<DatasourceItem> finalAvailableItems = availableItems;
        onDataLoadingStarted();
        try {
            DataSourceManager.getInstance().select(query, new BaseAsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(final DataSourceSelectResult result) {
                    new AsyncTask<DataSourceSelectResult, Void, List<DatasourceItem>>() {
                        @Override
                        protected List<DatasourceItem> doInBackground(DataSourceSelectResult... params) {
                            DataSourceSelectResult result = params[0];

                            // If the callback is called after the resetCache request but before
                            // new availableItems is installed, we should ignore that call,
                            // as there's already another finalAvailableItems with the old data.
                            // As we don't need this call, but don't want to show error, we return null here.
                            List<DatasourceItem> av = null;
                            // Compares references, not contents: a reset between the request and
                            // this callback swaps the list, and writing old rows into it would mix
                            // two result sets.
                            if (availableItems == finalAvailableItems) {

                                List<DatasourceItem> items = result.getItems();
                                av = new ArrayList<DatasourceItem>();
                                // Filter deleted
                                for (DatasourceItem item : items) {
                                    if (!item.isSnappiiIsDeleted()) {
                                        av.add(item);
                                    }
                                }

                            }
                            return av;
                        }

                        @Override
                        protected void onPostExecute(List<DatasourceItem> items) {
                            if (items == null || availableItems != finalAvailableItems) {
                                // Result is ignored
                                return;
                            }

                            addDatasourceItemsToList(items, finalAvailableItems);

                            // An empty page means the server has no more rows, so the total is
                            // pinned to what is held; without this, totalCount could stay
                            // above the list size and the page chaining below would never
                            // stop.
                            if (result.getItems().size() == 0) {
                                setTotalCount(finalAvailableItems.size());
                            } else {
                                setTotalCount(result.getTotal());
                            }

                            fireRawPageLoaded(items);
                            // Deleted rows are filtered out, so a page can come back short even
                            // when more data exists. For example, pageSize 20 with 3 deleted rows
                            // gives 17 items, and if 17 < totalCount the next page is fetched
                            // before onDataLoaded fires.
                            if (items.size() < query.getPageSize() && finalAvailableItems.size() < totalCount) {
                                // We have less rows than required. Load next page
                                query.setStart(++currentPage);
                                doQuery(query, false);
                            } else {
                                onDataLoaded();
                            }

                        }
                    }.execute(result);
                }

                @Override
                public void onError(Exception e) {
                    // If the callback is called after the resetCache request but before
                    // new availableItems is installed, we should ignore that call, but don't want to show
                    // error, as there's already another finalAvailableItems with the old data.

                    if (availableItems == finalAvailableItems) {
                        // On an error the total is set to 0 so no further page is chained;
                        // isLoading is cleared in onDataLoadingError.
                        setTotalCount(0);
                        currentPage--;
                        Log.e(TAG, e.getMessage(), e);
                        onDataLoadingError(e);
                    }

                }
            });
        } catch (Exception e) {
            // If select() throws, the page index is moved back and the error is reported, which
            // also clears isLoading.
            Log.e(TAG, e.getMessage(), e);
            currentPage--;
            onDataLoadingError(e);
        }

    }

    private void fireRawPageLoaded(List<DatasourceItem> items) {
        if (loadingPageItems != null) {
            loadingPageItems.addAll(items);
        }
    }

    private void onCacheReset() {
        if (listener != null) {
            listener.onCacheReset(this);
        }
    }

    /**
     * Runs a copy of the stored query, so page starts set by the reset or chaining go to the copy
     * and leave the stored query as it was.
     */
    public void doQuery(boolean resetCache) {
        if (query != null) {
            SelectDataQuery queryCopy = new SelectDataQuery(query);
            doQuery(queryCopy, resetCache);
        }
    }

    private void onDataLoadingStarted() {
        isLoading = true;
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
    }

    private void onDataLoaded() {
        isLoading = false;
        if (listener != null) {
            listener.onDataLoaded(this, loadingPageItems);
        }
        loadingPageItems = null;
    }

    private void onDataLoadingError(Exception e) {

        isLoading = false;
        if (listener != null) {
            listener.onDataLoadingError(e);
        }
    }

    public DatasourceItem getItem(int position) {
        return availableItems.get(position);
    }

    public void remove(DatasourceItem item) {
        availableItems.remove(item);
        // The count goes down even when the item was not in the list.
        totalCount--;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SelectDataQuery getQuery() {
        return query;
    }

    /**
     * Replaces the first held item with the same non-null primary key, so an item changed on the
     * server keeps a single entry; the new version goes to the end of the list. Items with a null
     * key are never replaced.
     */
    private void addDatasourceItemToList(DatasourceItem item, List<DatasourceItem> items) {
        // If the item was updated on server, it will come in the next request with the same
        // primaryKey, but other fields can change
        String pk2 = item.getPrimaryKey();
        for (DatasourceItem deletedItem : items) {
            String pk1 = deletedItem.getPrimaryKey();
            if (pk1 != null && pk1.equals(pk2)) {
                // We might have similar items with the same primary key.
                // Add new one only
                items.remove(deletedItem);
                break;
            }
        }
        items.add(item);
    }

    private void addDatasourceItemsToList(List<DatasourceItem> items, List<DatasourceItem> datasourceItems) {
        for (DatasourceItem item : items) {
            addDatasourceItemToList(item, datasourceItems);
        }
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isLoading() {
        return isLoading;
    }
}
