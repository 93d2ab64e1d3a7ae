/*
 * Shows a calculated value that is loaded from a data source query and reloads it when that data
 * source is invalidated. While attached, the view is registered as an invalidate listener for its
 * control's data source, and invalidations lead to refresh() on the UI thread. Each refresh
 * detaches the previous task's listener and starts a RefreshTaskAsync. That task shows the
 * progress bar, runs the control's select query, turns the first item's "result" value into a
 * value typed for the control and hands it to setValue. Views and tasks keep only the control id
 * and look the DSCalculatedField up in the application config each time.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedFieldView extends SCalculatedFieldView implements DataSourceInvalidateListener, Refreshable {
    private static final String TAG = DSCalculatedField.class.getSimpleName();

    private ProgressBar progressBar;
    private RefreshTask refreshTask;

    public DSCalculatedFieldView(Context context) {
        super(context);
    }

    /**
     * Only the control id is taken from input; the control is looked up again by that id whenever
     * it is needed.
     */
    public static SView createView(Context context, DSCalculatedField input) {
        DSCalculatedFieldView view = new DSCalculatedFieldView(context);
        view.setControlId(input.getControlId());
        view.init();
        return view;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Every data source's invalidations can arrive here, so only those for this control's
        // source are acted on.
        final DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
        if (dataSourceId == control.getDataSourceId()) {
            // refresh() changes views, so from a background thread it is posted to run later on
            // the UI thread.
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        // Indeterminate and hidden until a query starts; it sits in the superclass's
        // beforeTextGroup.
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(GONE);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        beforeTextGroup.addView(progressBar);
    }

    @Override
    public void setValue(SValue value) {
        // A null value is ignored and does not notify the listener.
        if (value != null) {
            super.setValue(value);
            // An empty value clears the displayed text as well.
            if (value.isEmpty()) {
                setText("");
            }
            // The listener is told of the change only when its wantReceive() returns false.
            if (!sViewListener.wantReceive()) {
                sViewListener.onValueChanged(this);
            }
        }
    }

    @Override
    public void refresh() {
        refresh(true);
    }

    private void refresh(boolean allowFromCache) {
        // Detaching the old task's listener keeps a late result from overwriting the newer one.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        // The current value seeds the task, which takes its control id from it, so getValue() must
        // not be null here.
        refreshTask = new RefreshTaskAsync(getValue(), new RefreshTask.RefreshListener() {
            @Override
            public void onStart() {
                startDownload();
            }

            @Override
            public void onFinish(SValue sValue) {
                setValue(sValue);
                stopDownload();
            }
        });
        // Must be set before refresh(), which copies the flag into the query.
        refreshTask.setAllowCache(allowFromCache);
        refreshTask.refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (SnappiiApplication.getConfig() != null) {
            DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
            // Unregisters with the same data source id that onAttachedToWindow registered with.
            DataSourceManager.getInstance().unregisterInvalidateListener(this, control.getDataSourceId());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
        DataSourceManager.getInstance().registerInvalidateListener(this, control.getDataSourceId());
    }

    private void stopDownload() {
        progressBar.setVisibility(GONE);
    }

    /**
     * The old text is cleared while the progress bar shows.
     */
    private void startDownload() {
        progressBar.setVisibility(VISIBLE);
        setText("");
    }

    /**
     * Task for refreshing sync. <br/>
     * Overrided {@link #loadData(com.solrafen.snappii.database.query.SelectDataQuery)}.
     * Uses sync method {@link com.solrafen.snappii.database.DataSourceManager#selectSync(com.solrafen.snappii.database.query.SelectDataQuery)}
     */
    public static class RefreshTaskSync extends RefreshTask {

        /**
         * Runs the query on the calling thread and blocks it until the select finishes.
         */
        public RefreshTaskSync(SValue initialValue, RefreshListener listener) {
            super(initialValue, listener);
        }

        @Override
        public void loadData(SelectDataQuery query) {
            try {
                // Both the result and any exception go through the shared onSuccess/onError, so
                // the listener is called on this same thread.
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                onSuccess(result);
            } catch (Exception e) {
                onError(e);
            }

        }
    }

    /**
     * Task for refreshing async <br />
     * Overrided {@link #loadData(SelectDataQuery)}.
     * Uses async method {@link com.solrafen.snappii.database.DataSourceManager#select(SelectDataQuery, com.solrafen.snappii.interfaces.AsyncHandler)}
     */
    public static class RefreshTaskAsync extends RefreshTask {

        public RefreshTaskAsync(SValue initialValue, RefreshListener listener) {
            super(initialValue, listener);
        }

        @Override
        void loadData(SelectDataQuery query) {
            final Object handlerCheckObject = new Object();
            // The result arrives through the task's onSuccess/onError on whatever thread
            // DataSourceManager calls back on.
            DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {

                private Object localCheckObject = handlerCheckObject;

                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    if (handlerCheckObject == localCheckObject) {
                        RefreshTaskAsync.this.onSuccess(result);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (handlerCheckObject == localCheckObject) {
                        RefreshTaskAsync.this.onError(e);
                    }
                }
            });
        }
    }

    /**
     * Holds the shared flow: check the filter, run the query through the subclass's loadData,
     * convert the result, then notify the listener.
     */
    public static abstract class RefreshTask {
        private RefreshListener listener;
        private boolean cancelled = false;
        private final String controlId;
        private SValue initialValue;

        /**
         * Defaults to true, so queries may use cached data unless told otherwise.
         */
        public boolean allowCache = true;

        public RefreshTask(SValue initialValue, RefreshListener listener) {
            this.listener = listener;
            // initialValue must not be null, because the control id is read from it here.
            this.controlId = initialValue.getControlId();
            this.initialValue = initialValue;
        }

        /**
         * if false then query will not use cached data
         */
        public void setAllowCache(boolean allowCache) {
            this.allowCache = allowCache;
        }

        /**
         * Stops firing events to the listener, but does not cancel the request to the server.
         */
        public void cancel() {
            // Both onStart and onFinish are skipped once the listener is null.
            listener = null;
        }

        private void fireOnFinish(SValue value) {
            if (listener != null && !cancelled) {
                listener.onFinish(value);
            }
        }

        public void refresh() {
            DSCalculatedField dsCalculatedField = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
            // When the server filter is not ready, no query runs and onStart is never called; the
            // listener gets only onFinish with an empty value.
            if (!dsCalculatedField.getServerFilter().isFilterReady()) {
                Log.d(TAG, "search filter is not ready");
                // initialValue itself is changed, not a copy.
                SValue value = initialValue;
                value.setEmpty(true);
                value.setTextValue("");
                fireOnFinish(value);
            } else {
                SelectDataQuery query = dsCalculatedField.getSelectQuery();
                query.setAllowSelectFromCache(allowCache);
                // The listener may already be detached by cancel().
                if (listener != null) {
                    listener.onStart();
                }
                // Subclasses must end in onSuccess or onError for the listener to hear back.
                loadData(query);
            }
        }

        abstract void loadData(SelectDataQuery query);

        /**
         * Converts the raw result text into a value for this control. With no affected field, a
         * generic data source value holds the text and is empty when the text is empty, as ""
         * gives setEmpty(true). Otherwise the text is parsed through a temporary DatasourceItem as
         * that field's type and cloned under this control id.
         */
        private SValue getRealSValue(SValue value) {
            String newTextValue = value.getTextValue();
            DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
            String fieldName = control.getAggregateFunction().getAffectedField();
            SValue sValue;
            if (StringUtils.isEmpty(fieldName)) {
                sValue = SValueFactory.getDSFieldNewValue(control);
                sValue.setControlId(controlId);
                sValue.setTextValue(newTextValue);
                sValue.setEmpty(StringUtils.isEmpty(newTextValue));
            } else {
                // build the value through a datasource item for the affected field
                DatasourceItem dsItem = new DatasourceItem();
                dsItem.setDataSourceId(ds.getId());
                DataSourceUtils.fillDataSourceItem(ds, dsItem, fieldName, newTextValue);
                sValue = dsItem.getValues().get(fieldName).clone(controlId);
            }
            return sValue;
        }

        public void onSuccess(DataSourceSelectResult result) {
            // With no config loaded, the result is dropped and the listener is not called.
            if (SnappiiApplication.getConfig() != null) {
                if (!result.isSuccess()) {
                    // A failed result goes down the error path, so the listener still gets an
                    // empty value.
                    onError(new Exception());
                    return;
                }
                List<DatasourceItem> items = result.getItems();
                SValue newValue;
                // With no items, or no "result" key in the first item, a fresh SValue is converted
                // instead.
                if (items == null || items.isEmpty() || !items.get(0).getValues().containsKey("result")) {
                    newValue = new SValue();
                } else {
                    newValue = items.get(0).getValues().get("result");
                }
                SValue sValue = getRealSValue(newValue);
                fireOnFinish(sValue);
            }
        }

        /**
         * Logs the failure and delivers an empty value, so a started refresh still ends in
         * onFinish while the config is loaded.
         */
        public void onError(Exception e) {
            if (SnappiiApplication.getConfig() != null) {

                Log.e(TAG, "on refresh", e);

                DSCalculatedField field = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
                SValue sValue = SValueFactory.getDSFieldNewValue(field);
                sValue.setControlId(controlId);
                sValue.setTextValue("");
                sValue.setEmpty(true);
                // return empty sValue
                fireOnFinish(sValue);
            }
        }

        /**
         * onFinish can arrive without a preceding onStart when the filter is not ready.
         */
        public interface RefreshListener {
            void onStart();

            void onFinish(SValue value);
        }
    }
}
