package com.solrafen.snappii.audio;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SView;

/**
 * Helpers of the audio players.
 */
public class AudioUtils {

    private AudioUtils() {
    }

    /**
     * The id of a track in a player: the same path in the same control and view gives the same
     * id, so a player view made again finds the session still playing its track.
     */
    public static String createAudioId(String path, Control control, SView<?> view) {
        // Control "c1", view "v2" and path "a.mp3" give "c1|v2|a.mp3".
        return control.getControlId() + "|" + view.getControlId() + "|" + path;
    }
}
