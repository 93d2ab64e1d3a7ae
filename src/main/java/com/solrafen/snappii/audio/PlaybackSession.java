/*
 * Tracks one MediaPlayer through an explicit state: IDLE until the first play, PREPARING during
 * prepareAsync, READY once prepared, ERROR after a failure and DESTROYED after destroy. Play and
 * seek requests made before READY are held in playWhenReady and pendingSeek and applied in
 * onPrepared. Each player callback compares its MediaPlayer with the current one, so late
 * callbacks of a released player do nothing. The listener hears pause, stop, completion, errors
 * and destroy.
 */
package com.solrafen.snappii.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Plays one track with a MediaPlayer, which is prepared on the first play(). While it prepares,
 * the session already counts as playing, and playback starts as soon as it is ready. A finished
 * track goes back to its start and reports onStop; after an error the next play() prepares the
 * track anew.
 */
public class PlaybackSession {

    private static final String TAG = PlaybackSession.class.getSimpleName();

    private enum State {
        IDLE,
        PREPARING,
        READY,
        ERROR,
        DESTROYED
    }

    private final Context context;
    private final AudioTrack track;
    private MediaPlayer player;
    private State state = State.IDLE;
    /**
     * Whether the player is started once prepared; while preparing, it is also what isPlaying
     * reports.
     */
    private boolean playWhenReady = false;
    /**
     * A seek asked for before READY, in milliseconds; -1 means none.
     */
    private int pendingSeek = -1;
    private PlaybackSessionListener listener;

    PlaybackSession(Context context, AudioTrack track) {
        this.context = context;
        this.track = track;
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void bindListener(PlaybackSessionListener listener) {
        this.listener = listener;
    }

    public void unbindListener() {
        listener = null;
    }

    /**
     * True from play() until pause(), stop(), the end of the track or an error.
     */
    public boolean isPlaying() {
        if (state == State.READY) {
            return player.isPlaying();
        }
        // Example: play() on an IDLE session moves it to PREPARING with playWhenReady true, so
        // this is true before any sound.
        return state == State.PREPARING && playWhenReady;
    }

    public void play() {
        switch (state) {
            case READY:
                player.start();
                break;
            case PREPARING:
                playWhenReady = true;
                break;
            case IDLE:
            case ERROR:
                // Coming from ERROR, a new player is built, since fail released the old one.
                playWhenReady = true;
                prepare();
                break;
            case DESTROYED:
                Log.w(TAG, "Play of a released session: " + track.getId());
                break;
        }
    }

    public void pause() {
        // Clearing the flag first keeps a preparing track from starting in onPrepared.
        playWhenReady = false;
        if (state == State.READY && player.isPlaying()) {
            player.pause();
        }
        // The listener hears onPause even when nothing was playing.
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * Stops and goes back to the start of the track.
     */
    public void stop() {
        playWhenReady = false;
        if (state == State.READY) {
            if (player.isPlaying()) {
                player.pause();
            }
            player.seekTo(0);
        } else {
            // Before READY, a stop drops any pending seek, so a later play starts from the
            // beginning.
            pendingSeek = -1;
        }
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * @param position milliseconds from the start; kept until the track is ready when it is not
     */
    public void seekTo(int position) {
        if (state == State.READY) {
            player.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    /**
     * Length of the track in milliseconds; 0 until it is ready.
     */
    public int getDuration() {
        if (state != State.READY) {
            return 0;
        }
        int duration = player.getDuration();
        // MediaPlayer reports -1 when it knows no duration, as for some streams; this turns that
        // into 0.
        return Math.max(duration, 0);
    }

    /**
     * Position in milliseconds; 0 until the track is ready.
     */
    public int getCurrentPosition() {
        return state == State.READY ? player.getCurrentPosition() : 0;
    }

    /**
     * Releases the player; the session cannot be played any more.
     */
    void destroy() {
        releasePlayer();
        state = State.DESTROYED;
        PlaybackSessionListener current = listener;
        listener = null;
        if (current != null) {
            current.onDestroy();
        }
    }

    private void prepare() {
        // Releasing first sets player to null, so the earlier player's pending callbacks fail the
        // identity checks below.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                state = State.READY;
                // The pending seek is applied before start, so playback begins at the asked
                // position.
                if (pendingSeek >= 0) {
                    mp.seekTo(pendingSeek);
                    pendingSeek = -1;
                }
                if (playWhenReady) {
                    mp.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                // The state stays READY after completion, so the next play() starts at once from
                // position 0.
                playWhenReady = false;
                mp.seekTo(0);
                if (listener != null) {
                    listener.onStop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    Log.e(TAG, "Cannot play " + track.getPath() + ": error " + what + "/" + extra);
                    fail();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            setDataSource(player, track.getPath());
            // PREPARING is set only after the data source is accepted; a bad path goes to fail
            // instead.
            state = State.PREPARING;
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + track.getPath(), e);
            fail();
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, String path) throws Exception {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("No track path");
        }
        Uri uri = Uri.parse(path);
        if (StringUtils.isEmpty(uri.getScheme())) {
            mediaPlayer.setDataSource(path);
        } else if ("file".equals(uri.getScheme())) {
            mediaPlayer.setDataSource(uri.getPath());
        } else {
            mediaPlayer.setDataSource(context, uri);
        }
    }

    private void fail() {
        releasePlayer();
        // ERROR lets the next play() prepare again; with no player, getDuration and
        // getCurrentPosition give 0.
        state = State.ERROR;
        playWhenReady = false;
        if (listener != null) {
            listener.onError();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer old = player;
            // Cleared before release, so the field never points at a released player, even when
            // release throws.
            player = null;
            try {
                old.release();
            } catch (Exception e) {
                Log.w(TAG, "Releasing player", e);
            }
        }
    }
}
