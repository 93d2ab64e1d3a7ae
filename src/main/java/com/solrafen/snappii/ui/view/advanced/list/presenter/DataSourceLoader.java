/*
 * Supplies list items for the advanced list presenters. getObservableData pulls the next page from
 * a pager on an IO thread. On the main thread it appends the page's non-null, non-deleted items to
 * the provider's shared list and removes those same entries from the page before emitting it.
 * fillItemFromRelationship enriches one item with the values of its one-to-one child items, which
 * are fetched synchronously when the Single is subscribed.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.List;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataSourceLoader implements DataLoader {

    /**
     * Owns the live item list that pages are appended to. Subclasses reach it through
     * getDataProvider.
     */
    private final DataSourceDataProvider dataProvider;
    /**
     * Passed to the one-to-one lookups in fillItemFromRelationship.
     */
    private final NewSnappiiRequestor requestor;

    public DataSourceLoader(DataSourceDataProvider dataProvider, NewSnappiiRequestor requestor) {
        this.dataProvider = dataProvider;
        this.requestor = requestor;
    }

    protected DataSourceDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public Observable<List<DatasourceItem>> getObservableData(final DataSourceDataPager dataPager) {
        return dataPager.nextPage()
                .subscribeOn(Schedulers.io())
                // The view reads the provider's live list on the main thread, so pages join it there
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<DatasourceItem>>() {
                    @Override
                    public void call(List<DatasourceItem> result) {
                        // copyInto adds to this list in place, so each page is appended after the
                        // items already loaded and nothing is replaced.
                        List<DatasourceItem> items = dataProvider.getItems();
                        //skip deleted items
                        FluentIterable.from(result)
                                .filter(new Predicate<DatasourceItem>() {
                                    @Override
                                    public boolean apply(DatasourceItem input) {
                                        return input != null && !input.isSnappiiIsDeleted();
                                    }
                                })
                                .copyInto(items);
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<DatasourceItem>, Observable<List<DatasourceItem>>>() {
                    @Override
                    public Observable<List<DatasourceItem>> call(List<DatasourceItem> result) {
                        // removeIf changes the page list itself, so the pager must return a
                        // modifiable list. After this step the emitted list holds only the items
                        // that were appended to the provider.
                        Iterables.removeIf(result, new Predicate<DatasourceItem>() {
                            @Override
                            public boolean apply(DatasourceItem input) {
                                return input == null || input.isSnappiiIsDeleted();
                            }
                        });
                        return Observable.just(result);
                    }
                });
    }

    @Override
    public Single<DatasourceItem> fillItemFromRelationship(final DatasourceItem item, final DataSource dataSource) {
        // FluentIterable filters lazily, so the relationships are read and filtered each time the
        // Single below iterates them, not at this line. Only one-to-one relationships whose parent
        // is this data source pass.
        final FluentIterable<Relationship> relations = FluentIterable.from(dataSource.getRelationships()).filter(new Predicate<Relationship>() {
            @Override
            public boolean apply(Relationship relationship) {
                return relationship != null && Relationship.Type.ONE_TO_ONE.equals(relationship.getType()) &&
                        relationship.getParentDataSourceId() == dataSource.getId();
            }
        });

        return Single.create(new Single.OnSubscribe<DatasourceItem>() {
            @Override
            public void call(SingleSubscriber<? super DatasourceItem> singleSubscriber) {
                for (Relationship relation : relations) {
                    // A child's values are merged only when the lookup returns exactly one item. A
                    // null result, an empty result or several matches leave the item unchanged for
                    // that relationship.
                    DataSourceSelectResult selectResult =
                            DataSourceUtils.getOneToOneDatasourceItemSync(relation.getChildDataSourceId(), item, requestor);
                    if (selectResult != null && selectResult.getItems().size() == 1) {
                        DatasourceItem result = selectResult.getItems().get(0);
                        for (String fieldKey : result.getValues().keySet()) {
                            // Child fields are prefixed with the child's data source id so they do
                            // not collide with the item's own keys. Example: a child from data
                            // source 7 with field "name" is stored under "7.name".
                            item.getValues().put(result.getDataSourceId() + "." + fieldKey, result.getValues().get(fieldKey));
                        }
                    }
                }
                // The same item that was passed in is emitted, now changed in place, whether or
                // not any relationship added values.
                singleSubscriber.onSuccess(item);
            }
        });
    }

}
