/*
 * Holds a search query in the value's text and the matching Business results for MapView.
 * getMarkerOptions turns each business's first address into a red marker titled with its name. The
 * info-window listener maps a tapped marker back to a business by that title and pushes a form
 * showing it as a nearby item.
 */
package com.solrafen.snappii.values;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.MapView;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SBusinessListValue extends SValue implements MapView.MapData {

    private List<Business> data;

    public SBusinessListValue() {
    }

    /**
     * The data list is shared by reference, so a clone and its original see the same results.
     */
    protected final void copyTo(SBusinessListValue other) {
        super.copyTo(other);
        other.data = this.data;
    }

    /**
     * The query is stored as the inherited text value rather than in a separate field.
     */
    public String getQuery() {
        return getTextValue();
    }

    public void setQuery(String query) {
        setTextValue(query);
    }

    public List<Business> getData() {
        return data;
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptions = new ArrayList<>();
        // A null list yields an empty marker list.
        if (data != null) {
            for (Business business : data) {
                // Only the first address is used, so each business needs at least one address.
                LatLng businessPoint = new LatLng(business.getAddresses().get(0).getLatitude(), business.getAddresses().get(0).getLongitude());
                MarkerOptions options = new MarkerOptions()
                        .position(businessPoint)
                        .title(business.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                // The snippet is set only when the description has non-whitespace text.
                if (StringUtils.isNotBlank(business.getDescription())) {
                    options.snippet(business.getDescription());
                }
                markerOptions.add(options);
            }
        }
        return markerOptions;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Matching is by name against the marker title; the loop does not break, so when
                // names repeat, the last matching business wins.
                Business foundBusiness = null;
                // Taps do nothing while no data is set or no name matches.
                if (data != null) {
                    for (Business business : data) {
                        if (business.getName().equals(marker.getTitle())) {
                            foundBusiness = business;
                        }
                    }
                    if (foundBusiness != null) {
                        // The business is wrapped as control "nearby-item" inside form
                        // "nearby-item-wrapper" and pushed with the NEAR_BY_ITEM_ENTER navigation
                        // action.
                        SBusinessValue value = new SBusinessValue();
                        value.setControlId("nearby-item");
                        value.setBusiness(foundBusiness);
                        SFormValue formValue = new SFormValue("nearby-item-wrapper");
                        formValue.addControlValue(value);
                        SnappiiApplication.getFormManager().pushForm( formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
                    }
                }
            }
        };
    }

    /**
     * Copies state through copyTo, which shares the data list, and then assigns the new control
     * id.
     */
    @Override
    public SBusinessListValue clone(String newControlId) {
        SBusinessListValue cloned = new SBusinessListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
