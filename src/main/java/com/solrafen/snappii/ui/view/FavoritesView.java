/*
 * Shows a vertical list of saved favorite businesses under a one-button toolbar. The list is
 * filled once, at construction, from the "favorites" shared preferences. The button toggles the
 * adapter between normal and deleting mode. Tapping a row wraps that business in a form value
 * under this view's control id and pushes it to the application's form manager. The frame and
 * control id come from the FavoritesControl passed to createView.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.FavoritesArrayAdapter;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class FavoritesView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = FavoritesView.class.getName();
    private SnappiiFrame frame;
    private String controlId;
    private SValue value;
    private ListView listView;
    private Button buttonDelete;
    FavoritesArrayAdapter adapter;
    /**
     * The list view must exist before initDataFromPreferences runs, because that method hands the
     * new adapter to listView. The button row is added first, so it sits above the list in this
     * vertical layout.
     */
    public FavoritesView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        addButtonsLayout(context);
        addListView(context);
        initDataFromPreferences();
    }

    /**
     * Reads "bizcount", then the JSON strings stored under "biz0" up to "biz" plus (count - 1). A
     * new adapter replaces the old one each time this runs.
     */
    public void initDataFromPreferences() {
        SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");
        int bizCount = settings.getInt("bizcount", 0);
        List<Business> favorites = new ArrayList<Business>();
        for (int i = 0; i < bizCount; i++) {
            String json = settings.getString("biz" + i, "");
            Business biz = Business.getBusinessFromJson(json);
            // Entries that Business.getBusinessFromJson turns into null are skipped, so the list
            // can be shorter than bizcount. For example, bizcount 3 with one entry that does not
            // parse gives two rows, and the toast reads "2 favorites loaded.".
            if (biz != null)
                favorites.add(biz);
        }
        Toast.makeText(getContext(), favorites.size() + " favorites loaded.", Toast.LENGTH_LONG).show();
        adapter = new FavoritesArrayAdapter(getContext(), favorites);
        listView.setAdapter(adapter);
    }

    /* click on item */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The item is read back through the list's adapter, so position indexes the same list the
        // adapter was built from.
        Business business = (Business) listView.getAdapter().getItem(position);

        SBusinessValue value = new SBusinessValue();
        value.setControlId("nearby-item");
        value.setBusiness(business);

        // The pushed form is keyed by this view's control id, and the business goes in as the
        // single inner value under the fixed id "nearby-item".
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public String getControlId() {
        return controlId;
    }

    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Sets the control id and frame right after construction, so both are still unset while the
     * constructor loads the favorites.
     */
    public static SView createView(Context context, FavoritesControl favoritesControl) {
        FavoritesView favoritesView = new FavoritesView(context);
        favoritesView.setControlId(favoritesControl.getControlId());
        favoritesView.setFrame(favoritesControl.getFrame());
        return favoritesView;
    }

    private void addButtonsLayout(Context context) {
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttons.setLayoutParams(buttonsParams);

        buttonDelete = new Button(context);
        buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the adapter's current deleting mode. If it was off, it turns on and the
                // label becomes "Done"; if it was on, it turns off and the label goes back to
                // "Delete".
                boolean deletingMode = false;
                if(!adapter.isDeletingMode())
                    deletingMode = true;
                adapter.setDeletingMode(deletingMode);
                if (deletingMode) {
                    buttonDelete.setText(Utils.getLocalString("doneButton", "Done"));
                } else {
                    buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
                }
                // Redraws the rows so they change to the new mode at once.
                adapter.notifyDataSetChanged();
            }
        });

        buttons.addView(buttonDelete);
        addView(buttons, buttonsParams);
    }

    private void addListView(Context context) {
        listView = new ListView(context);
        addView(listView);
        // This view is the row click listener, so taps reach onItemClick.
        listView.setOnItemClickListener(this);
    }
}
