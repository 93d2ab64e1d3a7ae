package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Postal address of a business with its coordinates.
 */
public class Address {

    private String street = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private String country = "";
    private double latitude;
    private double longitude;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The one-line form shown in lists: the non-blank parts joined by ", ", for example
     * "1 Main St, Salem, OR 97301".
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<String>();
        if (StringUtils.isNotBlank(street)) {
            parts.add(street);
        }
        if (StringUtils.isNotBlank(city)) {
            parts.add(city);
        }
        String stateZip = StringUtils.trimToEmpty(StringUtils.trimToEmpty(state) + " " + StringUtils.trimToEmpty(zip));
        if (StringUtils.isNotBlank(stateZip)) {
            parts.add(stateZip);
        }
        if (StringUtils.isNotBlank(country)) {
            parts.add(country);
        }
        return StringUtils.join(parts, ", ");
    }
}
