/*
 * Loads items of a data source page by page and merges the pages into a single result, and removes
 * single items. executeQuery keeps calling the synchronous select with the same query object,
 * raising its start by one after each page, until enough non-deleted items have come in or an
 * empty page arrives; every raw page is emitted. load folds those pages into one growing result
 * and passes on only the last one. The caller's query is changed in place, and all of the work
 * runs on whatever thread subscribes.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func2;

public class DataSourceInteractor {

    public Observable<DataSourceSelectResult> load(final SelectDataQuery query) {
        return executeQuery(query)
                .scan(new Func2<DataSourceSelectResult, DataSourceSelectResult, DataSourceSelectResult>() {
                    @Override
                    public DataSourceSelectResult call(DataSourceSelectResult res1, DataSourceSelectResult res2) {
                        DataSourceSelectResult res = res1;
                        if (res2 != null && res2.isSuccess()) {
                            res = new DataSourceSelectResult(res1);
                            res.getItems().addAll(res2.getItems());
                        }
                        return res;
                    }
                })
                .takeLast(1);
    }

    public Single<DataSourceRemoveResult> removeItem(final DatasourceItem item) {
        return Single.create(new Single.OnSubscribe<DataSourceRemoveResult>() {
            @Override
            public void call(SingleSubscriber<? super DataSourceRemoveResult> singleSubscriber) {
                try {
                    // The item is found by its data source id and primary key. Any exception
                    // becomes onError instead of being thrown to the subscriber.
                    DataSourceRemoveResult removeResult = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
                    singleSubscriber.onSuccess(removeResult);
                } catch (Exception e) {
                    singleSubscriber.onError(e);
                }
            }
        });
    }

    private Observable<DataSourceSelectResult> executeQuery(final SelectDataQuery query) {
        return Observable.create(new Observable.OnSubscribe<DataSourceSelectResult>() {
            @Override
            public void call(Subscriber<? super DataSourceSelectResult> subscriber) {
                boolean isCompleted = false;
                // The count builds up over all pages, so the stop test below compares the running
                // total of live items and not a single page's count.
                int aliveItems = 0;
                while (!isCompleted) {
                    try {
                        DataSourceSelectResult result = selectItems(query);
                        if (!result.getItems().isEmpty()) {
                            // Null entries and entries flagged as deleted are left out of the
                            // count. They still remain in the emitted result.
                            aliveItems += FluentIterable.from(result.getItems())
                                    .filter(new Predicate<DatasourceItem>() {
                                        @Override
                                        public boolean apply(DatasourceItem input) {
                                            return input != null && !input.isSnappiiIsDeleted();
                                        }
                                    })
                                    .size();
                            // Example: page size 20 and total 50. A first page with 12 live items
                            // passes both tests, so start goes up by one and the loop selects
                            // again. A second page with 9 live items makes the count 21, which
                            // ends the loop.
                            if (aliveItems < query.getPageSize() && aliveItems < result.getTotal()) {
                                query.setStart(query.getStart() + 1);
                            } else {
                                isCompleted = true;
                            }
                        } else {
                            // An empty page ends the loop whatever the counts are, so the loop
                            // cannot go on once the data runs out.
                            isCompleted = true;
                        }
                        // Each page, the last one included, is emitted before onCompleted.
                        subscriber.onNext(result);
                        if (isCompleted) {
                            subscriber.onCompleted();
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                        // isCompleted is still false at this point, so without the break the loop
                        // would select again after the error has been delivered.
                        break;
                    }
                }
            }
        });
    }

    private DataSourceSelectResult selectItems(SelectDataQuery query) throws Exception {
        // The select blocks the calling thread until it returns, which is why the observable is
        // expected to be subscribed off the main thread.
        return DataSourceManager.getInstance().selectSync(query);
    }

}
