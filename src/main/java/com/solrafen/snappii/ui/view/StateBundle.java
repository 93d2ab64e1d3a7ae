/*
 * Holds per-control screen state in seven maps keyed by control id. Each setter overwrites the
 * earlier entry and each getter returns a fixed default when nothing was stored, except
 * getMapState, which returns null. isEmpty is true only while all seven maps are empty.
 */
package com.solrafen.snappii.ui.view;

import android.graphics.Color;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen state of a form and its views (page, scroll, brush settings, map position), kept per
 * control id while the form is off screen.
 */
public class StateBundle implements Serializable {

    /**
     * Keys are control ids; HashMap accepts a null key, so a setter called with a null id still
     * stores a value.
     */
    private final Map<String, Integer> currentPages = new HashMap<>();
    private final Map<String, Boolean> userInputs = new HashMap<>();
    private final Map<String, Integer> scrollYs = new HashMap<>();
    private final Map<String, Integer> scrollPositions = new HashMap<>();
    private final Map<String, Float> brushSizes = new HashMap<>();
    private final Map<String, Integer> brushColors = new HashMap<>();
    private final Map<String, Serializable> mapStates = new HashMap<>();

    /**
     * True only when no setter has been called for any control; storing a default value, such as
     * page 0, still makes the bundle non-empty.
     */
    public boolean isEmpty() {
        return currentPages.isEmpty() && userInputs.isEmpty() && scrollYs.isEmpty()
                && scrollPositions.isEmpty() && brushSizes.isEmpty() && brushColors.isEmpty()
                && mapStates.isEmpty();
    }

    public void setCurrentPage(String controlId, int page) {
        currentPages.put(controlId, page);
    }

    /**
     * 0, the first page, when nothing was saved.
     */
    public int getCurrentPage(String controlId) {
        Integer page = currentPages.get(controlId);
        return page != null ? page : 0;
    }

    public void setHasUserInput(String controlId, boolean hasUserInput) {
        userInputs.put(controlId, hasUserInput);
    }

    /**
     * False when nothing was stored.
     */
    public boolean getHasUserInput(String controlId) {
        Boolean hasUserInput = userInputs.get(controlId);
        return hasUserInput != null && hasUserInput;
    }

    public void setScrollY(String controlId, int scrollY) {
        scrollYs.put(controlId, scrollY);
    }

    public int getScrollY(String controlId) {
        // 0 when nothing was stored, so a saved 0 and no saved value look the same here, unlike
        // getScrollPosition's -1.
        Integer scrollY = scrollYs.get(controlId);
        return scrollY != null ? scrollY : 0;
    }

    public void setScrollPosition(String controlId, int position) {
        scrollPositions.put(controlId, position);
    }

    /**
     * -1 when nothing was saved.
     */
    public int getScrollPosition(String controlId) {
        Integer position = scrollPositions.get(controlId);
        // A saved -1 cannot be told apart from nothing saved.
        return position != null ? position : -1;
    }

    public void setDrawInputBrushSize(String controlId, float brushSize) {
        brushSizes.put(controlId, brushSize);
    }

    /**
     * 10, the drawing input's starting brush, when nothing was saved.
     */
    public float getDrawInputBrushSize(String controlId) {
        Float size = brushSizes.get(controlId);
        return size != null ? size : 10;
    }

    public void setDrawInputColor(String controlId, int color) {
        brushColors.put(controlId, color);
    }

    /**
     * Black, the drawing input's starting colour, when nothing was saved.
     */
    public int getDrawInputColor(String controlId) {
        Integer color = brushColors.get(controlId);
        return color != null ? color : Color.BLACK;
    }

    public void setMapState(String controlId, Serializable state) {
        mapStates.put(controlId, state);
    }

    /**
     * Null when nothing was stored; this getter alone has no default.
     */
    public Serializable getMapState(String controlId) {
        return mapStates.get(controlId);
    }
}
