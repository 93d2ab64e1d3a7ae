/*
 * Toggles whether the form's current data source item is stored in a favorites data source, based
 * on the state of the button view it was built with. execute reads that state: POSITIVE adds and
 * NEGATIVE removes. Adding builds a row name from the control's default name by replacing item,
 * device and user tags, may let the user edit it in a dialog, then writes a row of string values
 * through DataSourceManager. In REFERENCE mode the row holds the item's primary key and a field
 * mapping, and a successful add or remove flips the button state. In other modes the mapped field
 * values are copied into the row.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.StatesSupporting;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SAddToFavoritesClick implements Executor {

    private static final String TAG = SAddToFavoritesClick.class.getSimpleName();

    private Context context;
    private Control button;
    private SFormValue formValue;
    /**
     * Used only in REFERENCE mode with the PARENT detail view type, to find the control id stored
     * as referenceElementId; when it is not a FormView it is cast to SView.
     */
    private View parentView;
    /**
     * The view whose state chooses add or remove and is updated after success; execute does
     * nothing unless it is an SAddToFavoritesButtonView.
     */
    private View currentView;

    public SAddToFavoritesClick(Context context, View currentView, View parentView, Control button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
        this.parentView = parentView;
        this.currentView = currentView;
    }

    @Override
    public void execute() {
        // Other view types, and any state other than POSITIVE or NEGATIVE, make the click do
        // nothing.
        if (currentView instanceof SAddToFavoritesButtonView) {
            switch (((SAddToFavoritesButtonView) currentView).getButtonState()) {
                case POSITIVE:
                    addToFavorites();
                    break;
                case NEGATIVE:
                    removeFromFavorites();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only when the form has an item and the mode is REFERENCE. The button returns to
     * POSITIVE only when FavoritesUtils reports success, so a failed removal leaves it NEGATIVE.
     */
    private void removeFromFavorites(){
        DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            AddToFavoritesButton control = (AddToFavoritesButton) button;
            if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
                int userId = SnappiiApplication.getInstance().getUserInfo().getID();
                // The row to remove is matched by the parent item and the current user's id within
                // the control's favorites data source.
                if (FavoritesUtils.removeFromFavoritesByParent(item, userId, control.getDataSourceId())) {
                    ((SAddToFavoritesButtonView) currentView).setButtonState(StatesSupporting.ButtonState.POSITIVE);
                }
            }
        }
    }

    private void addToFavorites(){
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) button;

            // Tags are replaced in order: item field tags, then device tags, then user tags, with
            // each pass working on the result of the one before.
            String rowName = ControlValueFormulasManager.replaceDataSourceItemTagsInString(control.getNameDefaultValue(), formValue.getDatasourceItem());
            rowName = Utils.replaceDeviceTags(rowName);
            rowName = UserLoginInfo.replaceUserTags(rowName, SnappiiApplication.getInstance().getUserInfo());

            // When name entry is allowed, the add happens later in the dialog's OK callback, not
            // in this call; otherwise it runs at once with the computed name.
            if (control.isAllowEnterName()) {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("Enter name");

                final EditText input = new EditText(context);
                alert.setView(input);
                input.setText(rowName);

                alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newRowName = input.getText().toString();
                        // An empty edited name skips the add without any message.
                        if (!StringUtils.isEmpty(newRowName)) {
                            addToFavorites(item, control, input.getText().toString());
                        }
                    }
                });

                alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.show();
            } else {
                addToFavorites(item, control, rowName);
            }
        }
    }

    /**
     * Builds the row as fixed keys for name, user id, mode and parent data source id, then adds
     * keys that depend on the mode; all values are strings.
     */
    private void addToFavorites(DatasourceItem item, AddToFavoritesButton control, String rowName){
        Map<String, String> valuesMap = new HashMap<>();

        valuesMap.put("favoritesRowName", rowName);
        valuesMap.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        valuesMap.put("favoritesMode", control.getFavoritesMode().toString());
        valuesMap.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));

        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            valuesMap.put("referencePrimaryKey", item.getPrimaryKey());

            if (control.getDetailViewType() == FavoritesUtils.DetailViewType.PARENT) {
                String parentControlId;
                if (parentView instanceof FormView) {
                    parentControlId = ((FormView) parentView).getParentControlId();
                } else {
                    parentControlId = ((SView) parentView).getControlId();
                }
                // A blank id is left out, so the row then has no referenceElementId key.
                if (StringUtils.isNotBlank(parentControlId)) {
                    valuesMap.put("referenceElementId", parentControlId);
                }
            }

            // The mapping is stored as one JSON object from favorites field id to parent field id;
            // for example, an item (title, name) gives {"title":"name"}. A later item with the
            // same favorites field id replaces the earlier one.
            JsonObject mappingJson = new JsonObject();
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                mappingJson.addProperty(mappingItem.favoritesFieldId, mappingItem.parentFieldId);
            }
            valuesMap.put("referenceMapping", mappingJson.toString());
        } else {
            // Copy mode puts each mapped parent field's raw value under its favorites field id and
            // skips mappings with an empty parent field id. A favorites field id equal to one of
            // the fixed keys above overwrites that key's value.
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                if (!StringUtils.isEmpty(mappingItem.parentFieldId)) {
                    valuesMap.put(mappingItem.favoritesFieldId, item.getRawValues().get(mappingItem.parentFieldId));
                }
            }
        }

        try {
            // Any exception from the add is only logged, so the user then sees no toast.
            DataSourceAddResult result = DataSourceManager.getInstance().add(control.getDataSourceId(), valuesMap);
            if (result.isSuccess()) {
                Toast.makeText(context, Utils.getLocalString("addToFavoritesSuccess", "Item was added on Favorites successfully"), Toast.LENGTH_LONG).show();
                // Only REFERENCE mode switches the button to NEGATIVE, since removeFromFavorites
                // acts only in that mode.
                if (currentView != null && currentView instanceof SAddToFavoritesButtonView &&
                        control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
                    ((SAddToFavoritesButtonView) currentView).setButtonState(StatesSupporting.ButtonState.NEGATIVE);
                }
            } else {
                Toast.makeText(context, Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
