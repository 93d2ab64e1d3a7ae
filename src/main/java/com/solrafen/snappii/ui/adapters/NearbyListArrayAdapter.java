/*
 * Lists nearby businesses as rows with a title that carries a formatted distance, the first
 * address, and a logo or placeholder icon. Rows are split into two view types by position parity,
 * so a recycled row keeps the striped background it was given when inflated. Text, colours and
 * image are refreshed on each bind.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

public class NearbyListArrayAdapter extends ArrayAdapter<Business> {
    private static final String TAG = NearbyListArrayAdapter.class.getName();
    private DrawableManager dm = null;
    private final Context context;
    private final List<Business> values;
    private Config config;

    public NearbyListArrayAdapter(Context context, List<Business> values) {
        super(context, R.layout.nearby_row_layout, values);
        dm = SnappiiApplication.getInstance().getDrawableManager();
        this.context = context;
        this.values = values;
        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Parity decides the view type, which keeps even and odd rows in separate recycle pools;
        // the background set below depends on that.
        return position % 2;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.nearby_row_layout, parent, false);
            // The background is applied only at inflation. This holds because a recycled row only
            // returns to a position of the same parity.
            if (position % 2 == 0) {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            } else {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
            }
        }

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView txtTitle = (TextView) rowView.findViewById(R.id.nearby_item_title);
        txtTitle.setTextColor(appTheme.getListHeaderColor());
        txtTitle.setTypeface(appTypeFace);

        TextView txtAddress = (TextView) rowView.findViewById(R.id.nearby_item_address);
        txtAddress.setTextColor(appTheme.getListTextColor());
        txtAddress.setTypeface(appTypeFace);

        String bizTitle = values.get(position).getName();

        try {
            // A distance suffix is added only for a business with at least one address and a
            // positive distance. A zero or negative distance leaves the bare name.
            if (values.get(position).getAddresses().size() > 0) {
                double distanceInKilometers = values.get(position).getDistance();
                if (distanceInKilometers > 0) {
                    String distance;
                    // Any unit setting other than "Kilometers" falls through to miles and yards.
                    if ("Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits())) {
                        // Under one kilometre the value is shown in metres; otherwise it is shown
                        // as whole kilometres rounded half up, so 2.6 km shows as "3 km". A
                        // non-breaking space keeps the number and unit on one line.
                        if (distanceInKilometers < 1) {
                            // show the result in meters
                            double distanceInMeters = DistanceUtils.km2m(distanceInKilometers);
                            distance = Math.round(distanceInMeters) + "\u00A0m";
                        } else {
                            long distanceInKm = Math.round(distanceInKilometers);
                            distance = distanceInKm + "\u00A0km";
                        }
                    } else {
                        double distanceInMiles = DistanceUtils.km2mi(distanceInKilometers);
                        // The same split in imperial units: under one mile it shows yards,
                        // otherwise rounded miles.
                        if (distanceInMiles < 1) {
                            // show the result in yards
                            double distanceInYards = DistanceUtils.mi2yd(distanceInMiles);
                            distance = Math.round(distanceInYards) + "\u00A0yd";
                        } else {
                            long distanceInMi = Math.round(distanceInMiles);
                            distance = distanceInMi + "\u00A0mi";
                        }
                    }
                    // For example, a title "Cafe" with 2.6 km becomes "Cafe (3 km)".
                    bizTitle += String.format(" (%s)", distance);
                }
            }
        } catch (Exception exc) {
            // A failure while building the suffix is logged, and the title is still set without
            // the distance.
            Log.e(TAG, "On get business distance", exc);
        }

        txtTitle.setText(bizTitle);

        String address = "";
        // The first address is shown. A null or empty address list gives an empty line.
        if (values.get(position).getAddresses() != null && !values.get(position).getAddresses().isEmpty()) {
            address = values.get(position).getAddresses().get(0).toString();
        }
        txtAddress.setText(address);

        String icon = values.get(position).getLogo();
        ImageView img = (ImageView) rowView.findViewById(R.id.img_business_logo);
        // A non-empty logo URL clears the placeholder background and loads the logo. Otherwise any
        // pending ImageLoader task on this recycled view is cancelled before the image is cleared
        // and the default search icon is set, so an earlier load cannot overwrite the placeholder.
        if (icon.length() > 0) {
            img.setBackgroundResource(0);
            dm.fetchDrawableOnThread(icon, img);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(img);
            img.setImageDrawable(null);
            img.setBackgroundResource(R.drawable.search_result_icon);
        }
        return rowView;
    }

}
