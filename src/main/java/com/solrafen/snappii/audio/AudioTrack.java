package com.solrafen.snappii.audio;

/**
 * Something to play: where the sound is (a local path, or a file, content or http(s) Uri) and an
 * id telling which player it belongs to.
 */
public class AudioTrack {

    private final String path;
    private final String id;

    /**
     * Neither value is checked here; a blank path fails only when the session prepares.
     */
    public AudioTrack(String path, String id) {
        this.path = path;
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }
}
