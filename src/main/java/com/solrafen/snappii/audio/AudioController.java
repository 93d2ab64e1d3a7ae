package com.solrafen.snappii.audio;

import android.content.Context;

/**
 * The one audio playback of the app: starting a track releases the session that played before,
 * so two players never sound at once.
 */
public class AudioController {

    private static AudioController instance;

    private final Context context;
    private PlaybackSession currentPlaying;

    private AudioController(Context context) {
        this.context = context;
    }

    public static synchronized AudioController getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds no activity.
            instance = new AudioController(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The session of the last track started, playing or not; null before any.
     */
    public synchronized PlaybackSession getCurrentPlaying() {
        return currentPlaying;
    }

    /**
     * A session for the track, which becomes the current one; the previous session is released
     * and its listener hears onDestroy.
     */
    public synchronized PlaybackSession createPlaybackSession(AudioTrack track) {
        PlaybackSession previous = currentPlaying;
        // The new session is current before the old one is destroyed, so an onDestroy listener
        // already sees the new session.
        currentPlaying = new PlaybackSession(context, track);
        if (previous != null) {
            previous.destroy();
        }
        return currentPlaying;
    }
}
