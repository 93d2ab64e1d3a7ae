package com.solrafen.snappii.database.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Outcome of several queries sent together, by the names the caller gave them. It succeeds when
 * every query did.
 */
public class DataSourcePackedRequestResult extends DataSourceOperationResult {

    /**
     * LinkedHashMap keeps the order in which results were put; the map is never replaced.
     */
    private final Map<String, DataSourceOperationResult> results = new LinkedHashMap<>();

    /**
     * The live map of results by query name.
     */
    public Map<String, DataSourceOperationResult> getResults() {
        return results;
    }
}
