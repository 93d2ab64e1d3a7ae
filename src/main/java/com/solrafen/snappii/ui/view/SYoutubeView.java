package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.FragmentLifecycleListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

/**
 * Embeds a YouTube player for one configured control. The constructor places a
 * YouTubePlayerFragment in the inflated layout, tagged with the control id. Setting a non-null
 * value starts player initialization, and a successful callback cues the value's text as a video
 * id. Asking for fullscreen opens the video in an external app at the current position instead of
 * going fullscreen in place. Host lifecycle callbacks remove the fragment when it is torn down and
 * pause it only after initialization.
 */
public class SYoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener, ActivityLifecycleListener, FragmentLifecycleListener, SView {
    private static final String TAG = SYoutubeView.class.getName();

    private SValue sValue;

    /**
     * Set while the external fullscreen intent has been launched. It stops repeated fullscreen
     * callbacks from opening the video more than once.
     */
    boolean fullScreen = false;
    /**
     * True only between a successful initialization and the next onPause, so pausing an
     * uninitialized fragment is skipped.
     */
    private boolean isInitialized = false;

    String controlId;
    SnappiiFrame frame;

    private YouTubePlayerFragment fragment;

    public SYoutubeView(Context context, String controlId) {
        super(context);

        // Frame comes from the app config for this id. The id is also the fragment tag used later
        // by onDestroyFragment.
        Control control = SnappiiApplication.getConfig().getControlById(controlId);

        this.controlId = controlId;
        this.frame = control.getFrame();

        final Activity activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.youtube_layer, this, true);

        fragment = YouTubePlayerFragment.newInstance();
        // The tag lets onDestroyFragment find and remove exactly this fragment.
        activity.getFragmentManager().beginTransaction().replace(R.id.youtube_container, fragment, controlId).commit();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {
        isInitialized = true;
        // A restored player keeps its earlier setup, so cueing and listeners are only applied on a
        // fresh start.
        if (!wasRestored ) {
            youTubePlayer.setFullscreenControlFlags(8);
            youTubePlayer.setShowFullscreenButton(true);
            // The value's text is used directly as the YouTube video id. cueVideo loads it without
            // starting playback.
            final String videoId = getValue().getTextValue();
            youTubePlayer.cueVideo(videoId);

            YouTubePlayer.OnFullscreenListener onFullscreenListener = new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean b) {
                    // Entering fullscreen launches the watch URL with "#t=" set to whole seconds.
                    // For example, 75500 ms gives t=75.
                    if (b && ! fullScreen ) {
                        fullScreen = true;
                        Activity context = (Activity) getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId + "#t=" + (youTubePlayer.getCurrentTimeMillis()/1000)));
                        intent.putExtra("finish_on_ended", true);
                        intent.putExtra("force_fullscreen", true);
                        context.startActivity(intent);
                    } else {
                        // Any other callback, including leaving fullscreen or a repeat while the
                        // flag is set, forces the player out of fullscreen and clears the flag.
                        youTubePlayer.setFullscreen(false);
                        fullScreen = false;
                    }
                }
            };
            youTubePlayer.setOnFullscreenListener(onFullscreenListener);

        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        isInitialized = false;
        Toast.makeText(getContext(), "error", Toast.LENGTH_SHORT).show();

        // Recoverable errors show the library's dialog with request code 1. Others show the result
        // text in a long toast after the short generic one.
        if (youTubeInitializationResult.isUserRecoverableError()) {
            youTubeInitializationResult.getErrorDialog((Activity) getContext(), 1).show();
        } else {
            String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", youTubeInitializationResult.toString());
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return sValue;
    }

    @Override
    public void setValue(SValue value) {
        // Null is ignored, so the player is never initialized without a value to cue.
        if (value != null) {
            this.sValue = value;
            String key = getContext().getString(R.string.youtubeDeveloperKey);
            // Initialization is asynchronous and reports back through onInitializationSuccess or
            // onInitializationFailure on this object.
            fragment.initialize(key, this);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void onDestroyFragmentView() {

    }

    @Override
    public void onDestroyFragment() {
        // Removal is skipped when the fragment is already being removed or its activity is
        // finishing.
        if (fragment != null && !fragment.isRemoving()) {
            if (fragment.getActivity() == null || !fragment.getActivity().isFinishing()) {
                Activity activity = (Activity) getContext();
                // The tag lookup confirms the fragment is still attached under this control id.
                // commitAllowingStateLoss avoids an exception if the activity state was already
                // saved.
                if (activity.getFragmentManager() != null && activity.getFragmentManager().findFragmentByTag(getControlId()) != null) {
                    activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Clearing the flag means later pauses are not forwarded until a new successful
        // initialization, because onResume does not set it again.
        if (isInitialized) {
            isInitialized = false;
            fragment.onPause();
        }
    }

    @Override
    public void onResume() {
    }
}
