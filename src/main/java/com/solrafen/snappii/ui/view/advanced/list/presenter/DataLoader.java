package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.List;

import rx.Observable;
import rx.Single;

/**
 * Loads a list's items page by page, and the fields an item takes from related data sources.
 */
public interface DataLoader {

    /**
     * Emits the items of the pages that the pager asks for.
     */
    Observable<List<DatasourceItem>> getObservableData(DataSourceDataPager dataPager);

    /**
     * Emits the item with the fields it takes from dataSource filled in.
     */
    Single<DatasourceItem> fillItemFromRelationship(DatasourceItem item, DataSource dataSource);
}
