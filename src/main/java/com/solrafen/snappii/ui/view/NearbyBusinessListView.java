/*
 * Shows a list of nearby businesses and opens a map view or a detail view from it. The constructor
 * inflates the list layout and wires the item click and the map button. setValue uses the value's
 * text as the search for getBusinessesListFromGoogle; on success the result is stored and a new
 * adapter is set on the list. The map button and item taps each wrap data in an SFormValue and
 * push it through the form manager, so the next screen gets the loaded data instead of fetching
 * it.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessListValue;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

public class NearbyBusinessListView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue>{
    private static final String TAG = NearbyBusinessListView.class.getName();
    /**
     * The last loaded business list, shared by the adapter, the map button and renderList.
     */
    private List<Business> data;

    private ListView nearByListView;
    private String controlId;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    SValue value;
    public NearbyBusinessListView(Context context) {
        super(context);
        init();
    }

    List<Business> getData() {
        return data;
    }

    void setData(List<Business> data) {
        this.data = data;
    }

    private void init(){
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.nearby_list, this);
        nearByListView = (ListView) findViewById(R.id.nearby_list);
        nearByListView.setOnItemClickListener(this);
        SystemButton mapViewButon = (SystemButton) findViewById(R.id.button_map_view);
        mapViewButon.setText(Utils.getLocalString("mapButton", "Map"));
        mapViewButon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // "nearby-map-view" is the id that MapBusinessView.createView treats as already
                // holding data; before the first load finishes, getData() is null and that null is
                // passed along.
                SBusinessListValue value = new SBusinessListValue();
                value.setControlId("nearby-map-view");
                value.setData(getData());

                SFormValue formValue = new SFormValue("nearby-map-view-wrapper");
                formValue.addControlValue(value);
                SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The business is read from the adapter, so it matches the list as it is shown.
        Business business = (Business)nearByListView.getAdapter().getItem(position);
        SBusinessValue value = new SBusinessValue();
        value.setControlId("nearby-item");
        value.setBusiness(business);

        // The new form is named after the current value's control id, so setValue must have run
        // before any item can be tapped.
        SFormValue formValue = new SFormValue(getValue().getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame=frame;

    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // The requestor must be set before this call, as createView does. The reply comes back
        // later through the handler, so the list stays as it was until then.
        requestor.getBusinessesListFromGoogle(value.getTextValue(), new BaseAsyncHandler<List<Business>>() {
            @Override
            public void onSuccess(List<Business> result) {
                setData(result);
                renderList();
            }
        });
    }
    void renderList(){
        // The toast reports the count, for example "12 business loaded."
        Toast.makeText(getContext(),getData().size() + " business loaded.", Toast.LENGTH_LONG).show();

        // A new adapter is built on every load, replacing the old rows instead of adding to them.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), getData());
        nearByListView.setAdapter(adapter);

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }



    public static SView createView(Context context, final NearbyBusinessListControl listControl, NewSnappiiRequestor requestor) {
        final NearbyBusinessListView view = new NearbyBusinessListView(context);
        view.setControlId(listControl.getControlId());
        view.setFrame(listControl.getFrame());
        // Sets the requestor that setValue needs for its search.
        view.setRequestor(requestor);
        return (SView)view;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }
}
