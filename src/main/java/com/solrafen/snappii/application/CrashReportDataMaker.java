package com.solrafen.snappii.application;

/**
 * Attaches the loaded app's details to crash reports.
 */
public interface CrashReportDataMaker {

    /**
     * Puts the current values as custom crash data. A later call overwrites the same keys.
     */
    void make();
}
