package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Postal address of a business with its coordinates, as the server's JSON gives it (Gson fills
 * the fields).
 */
public class Address {

    private String street = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private String country = "";
    /**
     * 0 when the JSON has no coordinates.
     */
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The one-line form shown in lists: the non-blank parts joined by ", ", for example
     * "1 Main St, Salem, OR 97301".
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<String>();
        // Blank or null parts are skipped, so no ", , " appears.
        if (StringUtils.isNotBlank(street)) {
            parts.add(street);
        }
        if (StringUtils.isNotBlank(city)) {
            parts.add(city);
        }
        // The state and zip are trimmed and joined by a space. A missing zip gives "OR" and a
        // missing state gives "97301", with no stray space.
        String stateZip = StringUtils.trimToEmpty(StringUtils.trimToEmpty(state) + " " + StringUtils.trimToEmpty(zip));
        if (StringUtils.isNotBlank(stateZip)) {
            parts.add(stateZip);
        }
        if (StringUtils.isNotBlank(country)) {
            parts.add(country);
        }
        // When every part is blank, the result is "".
        return StringUtils.join(parts, ", ");
    }
}
