package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * Interface definition for filtering control values on server.
 */
public interface ServerFilteredControl {

    /**
     * @return true if filter for control is ready
     */
    boolean isFilterReady();

    /**
     * @return list of filter variables
     */
    List<String> getFilterVariables();

    /**
     * Set value for filter variables in the map.
     *
     * @param filterValues the map with value for each of filter variable
     */
    void setFilterValues(HashMap<String, SValue> filterValues);

    /**
     * @return the map with filter values for filter variables
     */
    HashMap<String, SValue> getFilterValues();

    /**
     * Clear filter values for filter variables
     */
    void clearFilterValues();

}
