/*
 * Drives a paged list of data-source records for one advanced control. It builds select queries
 * from the control's sort, search and filter settings, pages results through the pager and loader
 * on an I/O thread, and hands them to the view on the Android main thread. The view is reached
 * only through the wrapper, so results arriving after detach are dropped. attachView must run
 * before loading, checking or sharing, because it installs the pager query and creates the check
 * manager that is shared with the data provider.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

public class AdvancedListPresenterImpl implements AdvancedListPresenter {

    private static final String TAG = AdvancedListPresenterImpl.class.getSimpleName();

    private CheckManager<DatasourceItem> checkManager;
    /**
     * Holds at most one running load; setting a new subscriber unsubscribes the previous one, so a
     * new search or reload stops delivery from the older page request.
     */
    private SerialSubscription loadingSubscription = new SerialSubscription();

    private AdvancedControl control;
    /**
     * Looked up from the app config by the control's data source id; it may be null, which
     * onDataSourceInvalidated guards against.
     */
    private DataSource dataSource;

    private DatasourceItem parentDatasourceItem;

    /**
     * Final and never null; only the view wrapped inside it changes between attach and detach.
     */
    protected final AdvancedControlViewWrapper view;

    private DataSourceInteractor dataSourceInteractor;
    private DataSourceDataPager dataPager;
    private DataSourceDataProvider dataProvider;
    private DataLoader dataLoader;
    private NewSnappiiRequestor requestor;

    /**
     * Lets a caller supply its own wrapper. The interactor is always created here, and the pager
     * shares that same interactor instance, which deleteItem also uses for removals.
     */
    protected AdvancedListPresenterImpl(final AdvancedControl control,
                                        final DatasourceItem parentDatasourceItem,
                                        final DataSourceDataProvider dataProvider,
                                        final DataLoader loader,
                                        final NewSnappiiRequestor requestor,
                                        AdvancedControlViewWrapper viewWrapper
    ) {
        this.control = control;
        this.parentDatasourceItem = parentDatasourceItem;
        this.dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        this.view = viewWrapper;
        this.dataSourceInteractor = new DataSourceInteractor();
        this.dataPager = new DataSourceDataPager(dataSourceInteractor);
        this.dataProvider = dataProvider;
        this.dataLoader = loader;
        this.requestor = requestor;
    }

    public AdvancedListPresenterImpl(AdvancedControl control, DatasourceItem parentDatasourceItem, DataSourceDataProvider dataProvider, DataLoader dataLoader, NewSnappiiRequestor newSnappiiRequestor) {
        this(control, parentDatasourceItem, dataProvider, dataLoader, newSnappiiRequestor, new AdvancedControlViewWrapper());
    }

    @Override
    public final void attachView(AdvancedControlView view) {
        // The wrapper target is set first, so any view callbacks triggered during the rest of
        // attach already reach the new view.
        this.view.setView(view);
        SelectDataQuery query = createSelectQuery();
        dataPager.setQuery(query);
        // A new check manager is created on every attach, so earlier selections do not survive a
        // re-attach; the provider must receive the same instance so that its isItemChecked agrees
        // with the presenter's checks.
        checkManager = createCheckManager();
        dataProvider.setCheckManager(checkManager);
        // Here view is the method parameter, not the wrapper field, so the provider is passed
        // straight to the newly attached view.
        view.setDataProvider(dataProvider);
    }

    @Override
    public final void detachView() {
        view.setView(null);
        // Cancels any running page load after the view is cleared, so no loading indicator or data
        // callback is forwarded.
        checkLoadingAndUnsubscribe();
    }

    protected AdvancedControlViewWrapper getView() {
        return view;
    }

    @Override
    public void loadData() {

        // Until the control's server search filter is ready, the list is emptied and the view is
        // invalidated instead of running a query.
        if (!this.control.getServerSearchOptions().isFilterReady()) {
            Log.d(TAG, "search filter is not ready");
            clearItems();
            return;
        }

        SelectDataQuery selectQuery = createSelectQuery();
        selectQuery.setSortOptions(control.getSortOptions());
        selectQuery.setParentDataSourceItem(parentDatasourceItem);
        // This path also serves reloads triggered by onDataSourceInvalidated, and those reloads
        // bypass the cache as well.
        selectQuery.setAllowSelectFromCache(false);
        control.assignSearchFilter(selectQuery);
        // Selection and items are cleared before loading, so checks never refer to records from
        // the previous result set.
        clearSelection();
        dataProvider.clear();
        load(selectQuery);
    }

    private void load(SelectDataQuery query) {
        // The query must be set before reset, because reset writes the starting page into the
        // current query; swapping the two calls would reset the old query instead.
        dataPager.setQuery(query);
        dataPager.reset();
        dataProvider.clear();
        loadMore();
    }

    private void checkLoadingAndUnsubscribe() {
        // Replacing the current subscription with an empty one unsubscribes the running loader
        // without starting anything new.
        loadingSubscription.set(Subscriptions.empty());
        Log.v(TAG, "Unsubscribed from loading subscription");
    }

    protected boolean hasMoreData() {
        return dataPager.hasNextPage();
    }

    /**
     * Shows the loading indicator, then subscribes a new subscriber that replaces and cancels any
     * earlier one. The loader receives the pager and runs on an I/O thread, with callbacks on the
     * main thread. Completion hides the indicator, an error is wrapped in an Exception and
     * reported, and each emitted list goes to onDataLoaded.
     */
    protected void loadMore() {
        onDataLoadingStarted();
        final Subscriber<List<DatasourceItem>> subscriber = new Subscriber<List<DatasourceItem>>() {
            @Override
            public void onCompleted() {
                view.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                onDataLoadingError(new Exception(e));
            }

            @Override
            public void onNext(List<DatasourceItem> datasourceItems) {
                AdvancedListPresenterImpl.this.onDataLoaded(datasourceItems);
            }
        };
        // Registered before subscribing, so a cancellation from detachView or a new load can still
        // reach this subscriber.
        loadingSubscription.set(subscriber);
        dataLoader.getObservableData(dataPager)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public void onItemClick(int position) {
        // Positions index the provider's loaded items; an index outside them throws from the list
        // lookup.
        DatasourceItem item = dataProvider.getItem(position);
        onItemLoad(item);
    }

    /**
     * The detail loading indicator is shown before the relationship fill. If the fill fails, the
     * error is logged and the indicator is hidden.
     */
    protected void onItemLoad(DatasourceItem item) {
        Log.d(TAG, "onItemLoaded");
        view.getDetailView().showLoading();
        // The relationship fill runs on an I/O thread and the detail view is updated on the main
        // thread; on success, the filled item emitted by the loader is shown, not the clicked one.
        dataLoader.fillItemFromRelationship(item, dataSource)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<DatasourceItem>() {
                    @Override
                    public void call(DatasourceItem item) {
                        Log.d(TAG, "onPostExecute");
                        view.getDetailView().hideLoading();
                        view.getDetailView().show(item);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        view.getDetailView().hideLoading();
                    }
                });
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        checkItemInternal(dataProvider.getItem(position), position, checked);
        // Only that row is refreshed; the select-all toolbar state is handled by
        // syncSelectAllButtonState, not here.
        view.itemChanged(position);
    }

    /**
     * Before attachView creates a check manager, the check request is ignored.
     */
    protected void checkItemInternal(DatasourceItem item, int position, boolean isChecked) {
        if (checkManager != null) {
            checkManager.setItemChecked(item, isChecked);
        }
    }

    /**
     * True only when the checked count equals the loaded count. With 20 loaded and 20 checked it
     * returns true; with 20 loaded and 19 checked it returns false; with none loaded and none
     * checked it is also true. Without a check manager it returns false.
     */
    private boolean isAllItemsChecked() {
        boolean allChecked = false;
        if (checkManager != null) {
            int checkedCount = checkManager.getItemCheckedCount();
            int currentCount = dataProvider.getCount();
            if (checkedCount == currentCount) {
                allChecked = true;
            }
        }
        return allChecked;
    }

    private boolean isEmptyItemsChecked() {
        // Without a check manager this reports nothing checked, so sharing is refused with the
        // none-selected toast.
        return checkManager == null || checkManager.getItemCheckedCount() <= 0;
    }

    @Override
    public void addItem() {
        // The new empty item is tied to this control's data source and parent record before the
        // edit view receives it.
        DatasourceItem item = DatasourceItem.createEmpty();
        item.setDataSourceId(this.control.getDataSourceId());
        item.setParentItem(this.parentDatasourceItem);
        view.getEditView().add(item, this.parentDatasourceItem);
    }

    @Override
    public void editItem(int position) {
        DatasourceItem item = this.dataProvider.getItem(position);
        view.getEditView().edit(item, this.parentDatasourceItem);
    }

    @Override
    public void deleteItem(int position) {
        // The item is removed from the provider and the view is notified before the data source
        // call, so the row disappears at once. A failed or erroring removal only shows a toast and
        // leaves the local list unchanged.
        try {
            DatasourceItem item = this.dataProvider.getItem(position);
            dataProvider.remove(item);
            view.onItemRemoved(position, item);
            dataSourceInteractor.removeItem(item)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<DataSourceRemoveResult>() {
                        @Override
                        public void call(DataSourceRemoveResult dataSourceRemoveResult) {
                            if (!dataSourceRemoveResult.isSuccess()) {
                                view.showToast("Delete item failed");
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showToast("Delete item failed");
                        }
                    });
        } catch (Exception e) {
            // Exceptions raised while starting the removal, such as a bad position passed to
            // getItem, are only logged.
            Log.e(TAG, e.getMessage(), e);
        }
    }


    @Override
    public void clearItems() {
        this.dataProvider.clear();
        view.dataInvalidated();
    }

    @Override
    public void onShareClicked() {
        // Checks run in this order: an empty selection gets a toast, a missing connection gets a
        // message, and only after both are share options resolved.
        if (isEmptyItemsChecked()) {
            view.showToast(Utils.getLocalString("noneSelectedMessage", "None selected"));
        } else if (!Utils.isConnected()) {
            view.showMessage(Utils.getLocalString("noInternetConnection", "No internet connection"));
        } else {
            CharSequence[] items = getShareOptions();
            // With a single option the dialog is skipped and that option is shared directly; for
            // example, a control with no configured options shares by "email".
            if (items.length == 1) {
                share(items[0].toString());
            } else {
                view.showShareDialog(items);
            }
        }
    }

    private CharSequence[] getShareOptions() {
        CharSequence[] items;
        // When no share options are configured, email is the only choice.
        if (control.getShareOptions().isEmpty()) {
            items = new CharSequence[]{"email"};
        } else {
            items = new CharSequence[control.getShareOptions().size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = control.getShareOptions().get(i);
            }
        }
        return items;
    }

    @Override
    public void share(final String shareType) {
        // Checked items are collected before the view closes its share UI, so the list for this
        // share is fixed at this point.
        final Collection<DatasourceItem> items = getCheckedItems();
        view.onCloseShare();
        ShareListItemsInteractorImpl shareListItemsInteractor = new ShareListItemsInteractorImpl(control);
        // An email format of 0 builds the PDF and hands the file to the view. Any other value
        // calls sendPdf, which signals only completion with no value and is answered with the
        // control's success message.
        if (control.getEmailFormat() == 0) {
            shareListItemsInteractor
                    .makePdf(items, dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<File>() {
                        @Override
                        public void call(File file) {
                            // For "email", the PDF opens in a mail client with the checked items'
                            // media values attached; every other share type just shows the PDF.
                            if ("email".equals(shareType)) {
                                List<String> additionalAttaches = collectAttachesForEmail(items, dataSource);
                                view.openEmailClient(file, additionalAttaches);
                            } else {
                                view.showPdf(file);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showError(throwable);
                        }
                    });
        } else {
            shareListItemsInteractor
                    .sendPdf(items, dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action0() {
                        @Override
                        public void call() {
                            view.showMessage(control.getEmailSuccessMessage());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showError(throwable);
                        }
                    });
        }
    }

    private List<DatasourceItem> getCheckedItems() {
        // Only loaded items are examined, and the result keeps the provider's order; checkManager
        // must already exist, so this needs attachView first.
        List<DatasourceItem> result = new ArrayList<>();
        for (DatasourceItem item : this.dataProvider.getItems()) {
            if (checkManager.isItemChecked(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Walks every value of every item and keeps the string form of values whose field type is
     * "video" or "audio". Values for field ids unknown to the data source are skipped, empty
     * strings are dropped, and the same value found on two items is added twice.
     */
    private List<String> collectAttachesForEmail(Collection<DatasourceItem> items, DataSource dataSource) {
        List<String> additionalAttaches = new ArrayList<>();
        for (DatasourceItem checkedItem : items) {
            for (Map.Entry<String, SValue> value : checkedItem.getValues().entrySet()) {
                String fieldId = value.getKey();
                DataField field = dataSource.getFieldById(fieldId);
                if (field != null && (field.getFieldType().equals("video") || field.getFieldType().equals("audio"))) {
                    String uriString = value.getValue().toString();
                    if (StringUtils.isNotEmpty(uriString)) additionalAttaches.add(value.getValue().toString());
                }
            }
        }
        return additionalAttaches;
    }

    @Override
    public void search(String searchText) {
        // The view is notified before the query and selection change.
        view.onSearchStarted();
        SelectDataQuery searchQuery = createSelectQuery();
        // The control may return a different query object, so its result replaces the base query.
        searchQuery = control.getSimpleSearchQuery(searchText, searchQuery);
        // Only a LOCAL search scope limits results to the parent record; other scopes search
        // without a parent. Unlike loadData, no filter-ready check is made here.
        if (control.getSearchScope() == DataSource.Scope.LOCAL) {
            searchQuery.setParentDataSourceItem(parentDatasourceItem);
        }
        clearSelection();
        load(searchQuery);
    }


    @Override
    public void selectAll(boolean isSelectAllMode) {
        // Select-all checks only the items loaded so far, not later pages, and needs a check
        // manager from attachView; turning it off unchecks everything.
        if (isSelectAllMode) {
            final Collection<DatasourceItem> items = dataProvider.getItems();
            checkManager.setCheckedItems(items);
        } else {
            clearSelection();
        }
        view.dataInvalidated();
    }

    public void clearSelection() {
        if (checkManager != null) {
            checkManager.uncheckAllItems();
        }
    }

    /**
     * Новые данные по id дата сорса
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Reloads only for this control's own data source; a RECORD_DELETED change is skipped, and
        // a null data source never matches.
        if (dataSource != null && dataSource.getId() == dataSourceId && reason != DataSourceInvalidateListener.Reason.RECORD_DELETED) {
            loadData();
        }
    }

    @Override
    public void onScrollChanged(int firstVisible, int lastVisible) {
        // More data is requested once the last loaded row becomes visible: with 20 loaded items,
        // lastVisible must be 19, and the pager must also report another page.
        if (lastVisible == dataProvider.getCount() - 1 && hasMoreData()) {
            loadMore();
        }
    }

    @Override
    public void syncSelectAllButtonState() {
        // 3 when every loaded item is checked, 4 otherwise
        int mode = isAllItemsChecked() ? 3 : 4;
        view.setToolbarMode(mode);
    }

    @Override
    public void enableShareMode() {
        view.setToolbarMode(1);
        view.dataInvalidated();
    }

    @Override
    public void onCloseShare() {
        clearSelection();
        view.setToolbarMode(0);
        view.dataInvalidated();
    }

    public void onDataLoadingStarted() {
        view.showLoading();
    }

    /**
     * The view receives the new page first. The notified range runs from the provider count minus
     * the page size to the count plus the page size; for example, a count of 30 and a page of 10
     * give 20 to 40. When the list is null or its size equals the provider count, the whole view
     * is invalidated instead.
     */
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        view.onDataLoaded(newLoadedItems);
        if (newLoadedItems != null && dataProvider.getCount() != newLoadedItems.size()) {
            view.itemRangeChanged(dataProvider.getCount() - newLoadedItems.size(), dataProvider.getCount() + newLoadedItems.size());
        } else {
            view.dataInvalidated();
        }
    }

    public void onDataLoadingError(Exception e) {
        // Hides the loading indicator before the error is shown, so the indicator does not stay
        // visible behind the error.
        Log.e(TAG, e.getMessage(), e);
        view.hideLoading();
        view.showDataLoadingError(e);
    }

    /**
     * Base query for both loads and searches: data source id, sort order and server search
     * options. FRAME controls get an unbounded page size, so one request can return every record.
     */
    protected SelectDataQuery createSelectQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setSortOptions(control.getSortOptions());
        control.getServerSearchOptions().assignToQuery(query);

        if (ControlType.FRAME.equals(control.getControlType())) {
            query.setPageSize(Integer.MAX_VALUE);
        }

        return query;
    }

    /**
     * Overridable factory that runs on each attachView; subclasses can supply a different
     * selection policy.
     */
    protected CheckManager<DatasourceItem> createCheckManager() {
        return new MultipleItemCheckManager();
    }

    protected AdvancedControl getControl() {
        return control;
    }

    protected CheckManager<DatasourceItem> getCheckManager() {
        return checkManager;
    }

    protected DataSourceDataProvider getDataProvider() {
        return dataProvider;
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }
}
