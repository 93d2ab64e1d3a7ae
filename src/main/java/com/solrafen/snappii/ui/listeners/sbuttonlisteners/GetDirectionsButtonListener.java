/*
 * Opens a maps route in another app, using a view intent for a maps URL. The start is the device's
 * current location and the destination is a location stored in the form's datasource item. The
 * field holding the destination is named by the button's configuration. If either end is missing,
 * a toast asks the user to verify the location instead.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

public class GetDirectionsButtonListener implements Executor {

    Context context;
    GetDirectionsButton button;
    SFormValue formValue;

    public GetDirectionsButtonListener(Context context, SFormValue value, GetDirectionsButton button) {
        this.context = context;
        this.button = button;
        formValue = value;
    }

    @Override
    public void execute() {
        // Formats coordinates with at most six fraction digits and forces '.' as the decimal
        // separator, so locales using ',' cannot break the "lat,lng" pair. For example, 51.5073509
        // becomes "51.507351".
        DecimalFormat df = new DecimalFormat("###.######");
        DecimalFormatSymbols fs = df.getDecimalFormatSymbols();
        fs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(fs);
        Location loc = SnappiiApplication.getInstance().getLocation();
        String saddr = "";
        // With no known device location, saddr stays empty, which leads to the error toast below.
        if (loc != null) {
            saddr = df.format(loc.getLatitude()) + "," + df.format(loc.getLongitude());
        }
        String daddr = null;
        // The destination is looked up by the field id from the button's location field in the
        // form's datasource item.
        SValue locValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getLocationFieldId().getId());

        if (locValue instanceof SLocationValue) {
            SLocationValue location = (SLocationValue) locValue;
            daddr = df.format(location.getLatitude()) + "," + df.format(location.getLongitude());
        } else {
            // Values that are not locations are treated as text addresses, with each whitespace
            // run replaced by '+'. For example, "10 Main  St" becomes "10+Main+St".
            if(locValue != null) {
            	daddr = locValue.getTextValue().replaceAll("\\s+", "+");
            }
        }
        if (StringUtils.isNotEmpty(saddr) && StringUtils.isNotEmpty(daddr)) {
            String url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", saddr, daddr);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            context.startActivity(intent);
        } else {
            Toast.makeText(context, Utils.getLocalString("locationCorrupted", "Location corrupted or wrong, please verify"), Toast.LENGTH_LONG).show();
        }
    }

}
