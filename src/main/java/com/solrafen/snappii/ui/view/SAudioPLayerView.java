/*
 * A playback control for a stored audio value, with a play/pause toggle, a stop button, a seek bar
 * counted in seconds and a time label that switches between elapsed and remaining time when
 * tapped. Playback runs through a PlaybackSession from AudioController. The view binds
 * ViewPlaybackSessionListener to the session to hear stop, pause, error and destroy, and it polls
 * the position once a second with an ElapsedTimeUpdater posted on a Handler. setValue enables or
 * disables the controls. Enabling reattaches to the controller's current session when that session
 * plays this same track, matched by AudioUtils.createAudioId, so a newly built view picks up
 * playback already in progress. Detaching from the window stops the polling and unbinds the
 * listener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.AudioTrack;
import com.solrafen.snappii.audio.AudioUtils;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.audio.PlaybackSessionListener;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAudioValue;
import com.xfusion_media.oregon_athletics.R;

public class SAudioPLayerView extends FrameLayout implements SView<SAudioValue> {

	private static final String TAG = SAudioPLayerView.class.getSimpleName();

	private String controlId;
	private SnappiiFrame frame;
	private SViewListener sViewListener = SViewListener.DUMMY;

	private AudioPlayer control;

	private SAudioValue value;
	/**
	 * Null while this view has nothing bound. play creates it on demand, and enable picks it up
	 * from the controller when the current session is this view's track.
	 */
	private PlaybackSession playbackSession;
	private ViewPlaybackSessionListener playbackSessionListener;

	private ToggleButton playPauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeView;
	private Handler updateHandler;
	/**
	 * Switched by tapping the time label and read by updateTime.
	 */
	private CountDownType countDownType = CountDownType.ELAPSED_TIME;

	public static SAudioPLayerView createView(Context context, AudioPlayer audioPlayer) {
		SAudioPLayerView view = new SAudioPLayerView(context, audioPlayer);
		view.setControlId(audioPlayer.getControlId());
		view.setFrame(audioPlayer.getFrame());
		return view;
	}

	public SAudioPLayerView(Context context, AudioPlayer audioPlayer) {
		super(context);

		this.control = audioPlayer;

		LayoutInflater.from(context).inflate(R.layout.audio_player, this);

		playPauseButton = (ToggleButton) findViewById(R.id.play_pause_button);
		stopButton = (ImageButton) findViewById(R.id.stop_button);
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		timeView = (TextView) findViewById(R.id.time_view);

		// Needs the four views found first, since it hides and tints them.
		customizeView();

		playPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle plays when there is no session or the session is paused or stopped,
				// and pauses otherwise.
				if (playbackSession == null || !playbackSession.isPlaying()) {
					play();
				} else {
					pause();
				}
			}
		});

		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});

		timeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the mode changes here; the label shows the new mode on the next update
				// tick.
				if (countDownType == CountDownType.ELAPSED_TIME) {
					countDownType = CountDownType.REMAINING_TIME;
				} else {
					countDownType = CountDownType.ELAPSED_TIME;
				}
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is in whole seconds because updateTime sets the maximum to duration /
				// 1000, so progress 42 seeks to 42000 ms. The seek is applied only when the touch
				// ends, and does nothing without a session.
				int progress = seekBar.getProgress();
				int time = progress * 1000;
				seekTo(time);
			}
		});

		updateHandler = new Handler();
		playbackSessionListener = new ViewPlaybackSessionListener();
		// The controls start disabled until setValue supplies a non-empty value.
		disable();
	}

	private void customizeView() {
		if (!control.isShowStopButton()) {
			stopButton.setVisibility(GONE);
		}
		if (!control.isShowSeekBar()) {
			seekBar.setVisibility(GONE);
		}
		if (!control.isShowElapsedTime()) {
			timeView.setVisibility(GONE);
		}
		// The control's own theme wins when set, otherwise the app's button theme is used; a
		// translucent theme gives a transparent background.
		ControlTheme playerTheme = control.getColorTheme() == null
				? SnappiiApplication.getAppTheme().getButtonTheme()
				: control.getColorTheme();
		int foregroundColor = playerTheme.getTextColor();
		int backgroundColor = playerTheme.getTranslucent() ? Color.TRANSPARENT : playerTheme.getBackgroundColor();
		this.setBackgroundColor(backgroundColor);
		timeView.setTextColor(foregroundColor);
		// MULTIPLY tints each drawable with the text colour so the buttons and the seek bar match
		// the label.
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
		stopButton.getBackground().setColorFilter(porterDuffColorFilter);
		playPauseButton.getBackground().setColorFilter(porterDuffColorFilter);
		seekBar.getProgressDrawable().setColorFilter(porterDuffColorFilter);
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
	public SAudioValue getValue() {
		return value;
	}

	@Override
	public void setValue(SAudioValue value) {
		// A null value becomes an empty one, so the later isEmpty checks and isPlayingMe never see
		// null.
		this.value = value == null ? SAudioValue.createEmpty() : value.clone(getControlId());
		if (this.value.isEmpty()) {
			disable();
		} else {
			enable();
		}

		if (sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			enable();
		} else {
			disable();
		}
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String s) {
		controlId = s;
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
		// do nothing
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopUpdating();
		if (playbackSession != null) {
			// Unbinds so the session no longer calls back into a detached view; the session itself
			// is not stopped here.
			playbackSession.unbindListener();
		}
	}

	private void disable() {
		playPauseButton.setEnabled(false);
		playPauseButton.setAlpha(0.27450982f);

		stopButton.setEnabled(false);
		stopButton.setAlpha(0.27450982f);

		seekBar.setEnabled(false);

		// reset clears the display and the polling while the session reference is still set, so
		// its listener is unbound before the field is dropped.
		reset();

		if (playbackSession != null) {
			playbackSession.unbindListener();
		}
		playbackSession = null;
	}

	private void enable() {
		playPauseButton.setEnabled(true);
		playPauseButton.setAlpha(1f);

		stopButton.setEnabled(true);
		stopButton.setAlpha(1f);

		seekBar.setEnabled(true);

		// The session is looked up again from the controller on each enable rather than trusting
		// the field.
		boolean playingMe = isPlayingMe();
		if (playingMe) {
			playbackSession = AudioController.getInstance(getContext()).getCurrentPlaying();
			if (playbackSession != null) {
				playbackSession.bindListener(playbackSessionListener);
			}
		} else {
			if (playbackSession != null) {
				playbackSession.unbindListener();
			}
			playbackSession = null;
			stopUpdating();
		}

		updateTime(playbackSession);

		if (playingMe) {
			// Polling only starts when this view's track is the one playing.
			updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000L);
		}
		updatePlayPauseButton(playbackSession != null && playbackSession.isPlaying());
	}

	private boolean isPlayingMe() {
		boolean isPlayingMe = false;
		PlaybackSession playing = AudioController.getInstance(getContext()).getCurrentPlaying();
		if (playing != null) {
			AudioTrack playingTrack = playing.getTrack();
			// The id is built from this value's path, the control and this view, the same way play
			// builds it, so both sides match for the same track.
			String currentTrackId = AudioUtils.createAudioId(value.getPath(), control, this);

			isPlayingMe = playingTrack.getId().equals(currentTrackId);
			Log.d(TAG, "playing: " + playingTrack.getId()
					+ " current = " + currentTrackId
					+ "isPlaying = " + isPlayingMe);
		}
		return isPlayingMe;
	}

	private void stop() {
		if (playbackSession != null) {
			playbackSession.stop();
		}
		reset();
	}

	/**
	 * Unlike disable, this keeps the playbackSession reference, so a later play reuses the same
	 * session.
	 */
	private void reset() {
		updatePlayPauseButton(false);
		updateTime(null);
		stopUpdating();
		if (playbackSession != null) {
			playbackSession.unbindListener();
		}
	}

	private void stopUpdating() {
		// A null token removes every pending callback on this handler, which ends the
		// self-reposting ElapsedTimeUpdater.
		updateHandler.removeCallbacksAndMessages(null);
	}

	private void pause() {
		if (playbackSession != null) {
			playbackSession.pause();
		}
		updatePlayPauseButton(false);
	}

	private void play() {
		// A session is created only the first time; later plays, including plays after stop, reuse
		// it.
		if (playbackSession == null) {
			AudioTrack track = new AudioTrack(value.getPath(), AudioUtils.createAudioId(value.getPath(), control, this));
			playbackSession = AudioController.getInstance(getContext()).createPlaybackSession(track);
		}
		playbackSession.bindListener(playbackSessionListener);
		playbackSession.play();
		// Each play starts a fresh updater; pause and stop cancel it through stopUpdating.
		updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000L);
		updatePlayPauseButton(true);
	}

	private void seekTo(int time) {
		if (playbackSession != null) {
			playbackSession.seekTo(time);
		}
	}

	private void updateTime(PlaybackSession playbackSession) {
		// A zero duration shows 00:00 and an empty bar instead of dividing a zero-length track.
		if (playbackSession == null || playbackSession.getDuration() == 0) {
			showTime(0);
			seekBar.setProgress(0);
		} else {
			// Example: duration 125000 ms at position 61500 ms gives elapsed 61 s and remaining
			// 63500 / 1000 = 63 s, a seek bar max of 125, and the label 01:01 or 01:03 depending
			// on the mode.
			int elapsedTime = playbackSession.getCurrentPosition() / 1000;
			int remainingTime = (playbackSession.getDuration() - playbackSession.getCurrentPosition()) / 1000;
			// The maximum is reset only when the duration in seconds differs from the current one.
			if (seekBar.getMax() != playbackSession.getDuration() / 1000) {
				seekBar.setMax(playbackSession.getDuration() / 1000);
			}
			seekBar.setProgress(elapsedTime);
			if (countDownType == CountDownType.ELAPSED_TIME) {
				showTime(elapsedTime);
			} else {
				showTime(remainingTime);
			}
		}
	}

	private void updatePlayPauseButton(boolean playing) {
		playPauseButton.setChecked(playing);
	}

	private void showTime(int seconds) {
		// Formats minutes and seconds, so 75 shows "01:15"; a negative count shows "--:--".
		if (seconds >= 0) {
			timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
		} else {
			timeView.setText("--:--");
		}
	}

	/**
	 * Reads the controller's current session rather than the field and posts itself again every
	 * 1000 ms until stopUpdating clears the handler.
	 */
	private class ElapsedTimeUpdater implements Runnable {

		@Override
		public void run() {
			updateTime(AudioController.getInstance(getContext()).getCurrentPlaying());
			updateHandler.postDelayed(this, 1000L);
		}
	}

	private enum CountDownType {
		ELAPSED_TIME,
		REMAINING_TIME
	}

	private class ViewPlaybackSessionListener implements PlaybackSessionListener {
		@Override
		public void onStop() {
			// Shows the final position before polling stops.
			updatePlayPauseButton(false);
			updateTime(playbackSession);
			stopUpdating();
		}

		@Override
		public void onPause() {
			updatePlayPauseButton(false);
			stopUpdating();
		}

		@Override
		public void onError() {
			reset();
		}

		@Override
		public void onDestroy() {
			// Dropping the session makes the next play create a fresh one from the controller.
			reset();
			playbackSession = null;
		}
	}
}
