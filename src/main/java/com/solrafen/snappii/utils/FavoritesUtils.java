package com.solrafen.snappii.utils;

import android.util.Log;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorites kept in a favorites data source. A favorite row made in REFERENCE mode points at
 * its item by the fields "snappii_userid" (whose favorite it is), "parentDataSourceId" and
 * "referencePrimaryKey" (which record it is); in COPY mode the row holds copies of the item's
 * fields instead.
 */
public class FavoritesUtils {

    private static final String TAG = FavoritesUtils.class.getSimpleName();

    private static final String FIELD_USER_ID = "snappii_userid";
    private static final String FIELD_PARENT_DATA_SOURCE_ID = "parentDataSourceId";
    private static final String FIELD_REFERENCE_PRIMARY_KEY = "referencePrimaryKey";

    /**
     * How a favorite keeps its item: as a pointer to the record, or as a copy of its fields.
     */
    public enum FavoritesMode {
        REFERENCE,
        COPY
    }

    /**
     * Which detail view a referenced favorite opens: the one of the list it came from, or the
     * favorites list's own.
     */
    public enum DetailViewType {
        PARENT,
        FAVORITES
    }

    private FavoritesUtils() {
    }

    /**
     * Looks up, in the background, the user's favorite rows that reference the item; the handler
     * gets them as a select result (total 0 when the item is no favorite).
     */
    public static void requestFromFavorites(DatasourceItem item, int userId, int favoritesDataSourceId,
                                            AsyncHandler<DataSourceSelectResult> handler) {
        // Only rows whose three reference fields hold these values match.
        DataSourceManager.getInstance().select(createQuery(item, userId, favoritesDataSourceId), handler);
    }

    /**
     * Removes every favorite row of the user that references the item. Runs at once on the
     * calling thread.
     *
     * @return true when the rows were found and all removed
     */
    public static boolean removeFromFavoritesByParent(DatasourceItem item, int userId, int favoritesDataSourceId) {
        try {
            DataSourceSelectResult selectResult = DataSourceManager.getInstance()
                    .selectSync(createQuery(item, userId, favoritesDataSourceId));
            // A failed select removes nothing.
            if (!selectResult.isSuccess()) {
                return false;
            }
            boolean removed = true;
            // No matching rows leaves removed true.
            for (DatasourceItem favorite : selectResult.getItems()) {
                DataSourceRemoveResult removeResult = DataSourceManager.getInstance()
                        .remove(favoritesDataSourceId, favorite.getPrimaryKey());
                // The loop continues past a failed removal so the remaining rows are still tried.
                // Any failure makes the result false.
                removed &= removeResult.isSuccess();
            }
            return removed;
        } catch (Exception e) {
            Log.e(TAG, "Cannot remove favorite", e);
            return false;
        }
    }

    private static SelectDataQuery createQuery(DatasourceItem item, int userId, int favoritesDataSourceId) {
        List<WhereItem> whereItems = new ArrayList<>();
        // Where values are compared as text, so the numbers are turned into strings.
        whereItems.add(equalsItem(FIELD_USER_ID, String.valueOf(userId)));
        whereItems.add(equalsItem(FIELD_PARENT_DATA_SOURCE_ID, String.valueOf(item.getDataSourceId())));
        whereItems.add(equalsItem(FIELD_REFERENCE_PRIMARY_KEY, item.getPrimaryKey()));

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(favoritesDataSourceId);
        query.setWhereItems(whereItems);
        return query;
    }

    private static WhereItem equalsItem(String fieldId, String value) {
        // A bare field with only its id set is enough to name the column.
        DataField field = new DataField();
        field.setId(fieldId);
        // "AND" joins the conditions, so all three must hold.
        return new WhereItem(field, AdvancedSearchCondition.EQUALS, value, "AND");
    }
}
