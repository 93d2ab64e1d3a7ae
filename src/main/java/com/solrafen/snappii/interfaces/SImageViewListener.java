package com.solrafen.snappii.interfaces;

/**
 * Interface definition for a callback to be invoked when an image view has shown its image.
 */
public interface SImageViewListener {
    /**
     * Called after the view has shown its image.
     */
    void onImageLoaded();
}
