package com.solrafen.snappii.audio;

/**
 * Hears what happens to a playback session besides the calls its listener made itself.
 */
public interface PlaybackSessionListener {

    /**
     * Playback stopped: by stop(), or because the track ended.
     */
    void onStop();

    /**
     * Playback was paused by something other than a call the listener made itself.
     */
    void onPause();

    /**
     * The track could not be played.
     */
    void onError();

    /**
     * The session was released, as another track started; it cannot be played again.
     */
    void onDestroy();
}
