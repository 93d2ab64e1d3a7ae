/*
 * Tracks paging state for one select query and turns each next-page request into a deferred load
 * through the interactor. Each request advances the query's start by one and marks the pager busy.
 * Each result then records the reported total and adds the returned item count. A page is
 * available while no load is running and the total is either unknown or not yet reached. Callers
 * set the query before reset, since reset writes the start into the query.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class DataSourceDataPager {
    private static final String TAG = DataSourceDataPager.class.getSimpleName();

    private DataSourceInteractor interactor;
    private SelectDataQuery query;

    /**
     * -1 means no result has reported a total yet, which hasNextPage treats as more pages being
     * available.
     */
    private int total = -1;
    private int currentItemsCount = 0;

    /**
     * Volatile because stream callbacks, which may run on a different thread from the caller of
     * hasNextPage, clear it.
     */
    private volatile boolean isLoading = false;

    private Action0 completionAction = new Action0() {
        @Override
        public void call() {
            isLoading = false;
        }
    };

    public DataSourceDataPager(DataSourceInteractor interactor) {
        this.interactor = interactor;
    }

    public Observable<List<DatasourceItem>> nextPage() {

        Observable<List<DatasourceItem>> observable;

        // While a load is running or everything is loaded, an empty observable is returned, so
        // subscribers simply complete.
        if (isLoading || !hasNextPage()) {
            observable = Observable.empty();
        } else {
            // Start is incremented now, when the page is requested, while the load itself waits
            // for subscription through defer.
            query.setStart(query.getStart() + 1);
            isLoading = true;
            observable =
                    Observable.defer(new Func0<Observable<List<DatasourceItem>>>() {
                        @Override
                        public Observable<List<DatasourceItem>> call() {
                            return interactor
                                    .load(query)
                                    .doOnNext(new Action1<DataSourceSelectResult>() {
                                        @Override
                                        public void call(DataSourceSelectResult dataSourceSelectResult) {
                                            // Total and count are updated before the success
                                            // check, so an unsuccessful result still adds its
                                            // items to the count.
                                            total = dataSourceSelectResult.getTotal();
                                            currentItemsCount += dataSourceSelectResult.getItems().size();
                                        }
                                    })
                                    .flatMap(new Func1<DataSourceSelectResult, Observable<List<DatasourceItem>>>() {
                                        @Override
                                        public Observable<List<DatasourceItem>> call(DataSourceSelectResult dataSourceSelectResult) {
                                            // An unsuccessful result becomes an error with no
                                            // message.
                                            return dataSourceSelectResult.isSuccess() ? Observable.just(dataSourceSelectResult.getItems())
                                                    : Observable.<List<DatasourceItem>>error(new Exception());
                                        }
                                    }).doOnCompleted(completionAction)
                                    .doOnUnsubscribe(new Action0() {
                                        @Override
                                        public void call() {
                                            Log.v(TAG, "nextPage Observable unsubscribed");
                                            isLoading = false;
                                        }
                                    });
                        }
                    });
        }
        return observable;
    }

    public boolean hasNextPage() {
        // Example: with a total of 45, pages of 20, 20 and 5 bring the count to 45, after which no
        // further page is offered.
        return !isLoading && (total < 0 || currentItemsCount < total);
    }

    public void reset() {
        // nextPage() increments the start before loading, so the first page is 0
        query.setStart(-1);
        total = -1;
        currentItemsCount = 0;
        isLoading = false;
    }

    public void setQuery(SelectDataQuery query) {
        this.query = query;
    }
}
