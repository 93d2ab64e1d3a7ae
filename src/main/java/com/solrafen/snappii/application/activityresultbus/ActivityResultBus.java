/*
 * Process-wide registry that maps activity request codes to SBundle payloads, so a result can be
 * matched back to the data that started the activity. A caller registers a bundle to get a fresh
 * code, looks the bundle up by that code, and later collects and removes the entries whose result
 * code has been set. All state is the single map.
 */
package com.solrafen.snappii.application.activityresultbus;

import com.solrafen.snappii.ui.view.SBundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ActivityResultBus {

    private static ActivityResultBus instance = null;

    private Map<Integer, SBundle> activityResultDataMap;

    public static ActivityResultBus getInstance() {
        if(instance == null) {
            synchronized (ActivityResultBus.class) {
                if(instance == null) {
                    instance = new ActivityResultBus();
                }
            }
        }
        return instance;
    }

    private ActivityResultBus() {
        activityResultDataMap = new HashMap<>();
    }

    /**
     * Stamps the key into the bundle as its action id before storing it, so the bundle carries its
     * own request code.
     */
    public int generateRequestCode(SBundle activityResultData) {
        Integer key = getNextRequestId();
        activityResultData.setActionId(key);
        activityResultDataMap.put(key, activityResultData);

        return key;
    }

    /**
     * An empty map gives 10000; otherwise the result is the largest key plus 10001. For example,
     * keys {10000} give 20001, and then 30002. After entries are cleared, numbering continues from
     * the largest key that remains.
     */
    private Integer getNextRequestId() {
        Integer key = 10000;
        if (!activityResultDataMap.isEmpty()) {
            key = Collections.max(activityResultDataMap.keySet()) + 10000 + 1;
        }
        return key;
    }

    public SBundle getData(int requestCode) {
        return activityResultDataMap.get(requestCode);
    }

    /**
     * Returns a new map of the entries whose result code is set; they stay in the registry until
     * clearFinishedResults runs.
     */
    public Map<Integer, SBundle> getFinishedResults() {
        Map<Integer, SBundle> result = new HashMap<>();
        Set<Map.Entry<Integer, SBundle>> entries = activityResultDataMap.entrySet();
        for(Map.Entry<Integer, SBundle> entry : entries) {
            if(entry.getValue().getResultCode() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Removes through the iterator, because removing from the map while looping over its entry set
     * would throw ConcurrentModificationException.
     */
    public void clearFinishedResults() {
        Set<Map.Entry<Integer, SBundle>> entries = activityResultDataMap.entrySet();
        Iterator<Map.Entry<Integer, SBundle>> iterator = entries.iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer, SBundle> entry = iterator.next();
            if(entry.getValue().getResultCode() != null) {
                iterator.remove();
            }
        }
    }
}
