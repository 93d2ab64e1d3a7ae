/*
 * Holds the settings of a button that starts and stops tracking: labels and images for both
 * states, autorun, notification display, the target datasource with its field mapping, two timing
 * values and a road type. The constructor only passes the source button to the superclass. Every
 * tracking field is filled in afterwards through setters. Until then the strings are empty, the
 * flags false, datasourceId 0, and the list, times and road type null.
 */
package com.solrafen.snappii.config.controls;

import java.util.List;

public class TrackingButton extends SnappiiButton {
    private String startLabel = "";
    private String stopLabel = "";
    private String startImage = "";
    private String stopImage = "";
    private boolean enableAutorun = false;
    private List<TrackingDataMapping> dataMapping;
    private int datasourceId;
    /**
     * Boxed Long fields stay null until set, which keeps an unset time apart from 0.
     */
    private Long collectionTime;
    private Long synchTime;
    private RoadType roadType;
    private boolean showNotification = false;

    public TrackingButton(SnappiiButton button) {
        super(button);
    }

    public String getStartImage() {
        return startImage;
    }

    public void setStartImage(String startImage) {
        this.startImage = startImage;
    }

    public String getStopLabel() {
        return stopLabel;
    }

    public void setStopLabel(String stopLabel) {
        this.stopLabel = stopLabel;
    }

    public String getStartLabel() {
        return startLabel;
    }

    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }

    public String getStopImage() {
        return stopImage;
    }

    public void setStopImage(String stopImage) {
        this.stopImage = stopImage;
    }

    public boolean isEnableAutorun() {
        return enableAutorun;
    }

    public void setEnableAutorun(boolean enableAutorun) {
        this.enableAutorun = enableAutorun;
    }

    /**
     * Matching is exact and case-sensitive: road, footpath and bicycle map to their types, while
     * anything else, such as Road or walk, becomes FREE. A null argument throws
     * NullPointerException.
     */
    public void setRoadType(String type) {
        if (type.equals("road")) {
            this.roadType = RoadType.ROAD;
        } else if (type.equals("footpath")) {
            this.roadType = RoadType.FOOTPATH;
        } else if (type.equals("bicycle")) {
            this.roadType = RoadType.BICYCLE;
        } else {
            this.roadType = RoadType.FREE;
        }
    }

    public Long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(Long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public Long getSynchTime() {
        return synchTime;
    }

    public void setSynchTime(Long synchTime) {
        this.synchTime = synchTime;
    }

    public List<TrackingDataMapping> getDataMapping() {
        return dataMapping;
    }

    public void setDataMapping(List<TrackingDataMapping> dataMapping) {
        this.dataMapping = dataMapping;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(int datasourceId) {
        this.datasourceId = datasourceId;
    }

    /**
     * FREE is what setRoadType picks for any unrecognised text.
     */
    public enum RoadType {
        ROAD,
        FOOTPATH,
        BICYCLE,
        FREE
    }
}
