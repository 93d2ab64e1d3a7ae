package com.solrafen.snappii.interfaces;

/**
 * Interface definition for callbacks to be invoked while a file is uploaded.
 */
public interface UploadProgressListener {

    /**
     * States of one upload, reported through uploadEvent.
     */
    enum UploadEvent {
        STARTED,
        FINISHED,
        CANCELED
    }

    /**
     * Reports that the upload started, finished or was canceled.
     */
    void uploadEvent(UploadEvent event);

    /**
     * @param transferredBytes bytes sent so far
     * @param totalBytes size of the whole upload
     */
    void uploadProgressChanged(long transferredBytes, long totalBytes);
}
