/*
 * An input control that records an audio clip with a separate recorder activity, moves the result
 * into app storage and keeps it as an SAudioValue. When nothing is stored, a tap starts recording
 * at once; otherwise it offers play, record again or clear. startRecord registers an SBundle
 * carrying the control id with ActivityResultBus to get a request code, and the result comes back
 * through onActivityResult, which ignores bundles for other controls. startRecord reads audioInput
 * for its duration limit and quality, so the view needs to come from createView, or have
 * audioInput set, before it is tapped.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.soundrecorder.SoundRecorder;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>,
		WaitActivityResult {

	private static final String TAG = SAudioInputView.class.getSimpleName();

	/**
	 * Copies the id, frame and required flag from the config control and keeps the control itself,
	 * which startRecord reads later.
	 */
	@SuppressWarnings("unused")
	public static SAudioInputView createView(Context context, AudioInput control) {
		SAudioInputView view = new SAudioInputView(context);
		view.setControlId(control.getControlId());
		view.setFrame(control.getFrame());
		view.audioInput = control;
		view.setRequired(control.isRequired());
		return view;
	}

	private SAudioValue value;

	AudioInput audioInput;

	public SAudioInputView(final Context context) {
		super(context);
		init();
	}

	private void init() {
		setOnClickListener(this);
		setIconResourceId(R.drawable.microphone_icon);
	}

	@Override
	public SAudioValue getValue() {
		// Hands out value.clone keyed to this control's id rather than the stored field, or null
		// before any value is set.
		return value == null ? null : value.clone(getControlId());
	}

	@Override
	public void setValue(SAudioValue value) {
		// The argument must be non-null, since it is cloned before any check. The icon shows the
		// microphone while empty and the play icon once a recording is held.
		this.value = value.clone(getControlId());
		if(this.value.isEmpty()){
			setIconResourceId(R.drawable.microphone_icon);
		}else {
			setIconResourceId(R.drawable.play_icon);
		}
		super.setValue(this.value);
		if (getSViewListener().wantReceive()) {
			getSViewListener().onValueChanged(this);
		}
	}

	@Override
	public boolean onActivityResult(SBundle bundle) {
		// Only results whose bundle carries this control's id are handled, and the method returns
		// false in every branch.
		if (getControlId().equals(bundle.getControlId())) {
			if (bundle.getResultCode() == Activity.RESULT_OK) {
				final SAudioValue newValue = new SAudioValue(getControlId());
				// Starts as empty so that a failed move leaves nothing to store.
				newValue.setEmpty(true);
				boolean isSaved = false;
				Cursor cursor = null;
				try {
					Uri originalSoundUri = bundle.getData().getData();
					String originalRecordPath = originalSoundUri.getPath();

					File originalSound = new File(originalRecordPath);

					// Target file under the "audio" category with an m4a extension, named for this
					// control; an IOException here is logged and counts as not saved.
					File newSoundPath = SnappiiApplication.getInstance().getFileManager()
							.fileToStorage("audio", getControlId(), "m4a");

					// renameTo moves the recorder's file rather than copying it; it returns false
					// on failure (for example across file systems), and then the error toast shows
					// and the old value stays.
					isSaved = originalSound.renameTo(newSoundPath);

					if (isSaved) {
						newValue.setPath(newSoundPath.getAbsolutePath());
						newValue.setEmpty(false);
					}
				} catch (IOException e) {
					Log.e(TAG, "on saving audio", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (!isSaved) {
					Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
				} else {
					// setValue updates the icon and the view listener; notifyUserInputListener
					// then reports that the user made the change.
					setValue(newValue);
					notifyUserInputListener();
				}
			}
		}
		return false;
	}

	@Override
	protected void onClickInternal(View v) {
		if (value == null || value.isEmpty()) {
			startRecord();
		} else {
			String[] items = {
					Utils.getLocalString("playButton", "Play"),
					Utils.getLocalString("recordButton", "Record"),
					Utils.getLocalString("clearButton", "Clear")
			};
			DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is an index into items, so 0 plays, 1 records and 2 clears; the two
					// must stay in the same order.
					switch (which) {
						case 0:
							startPlaying();
							break;
						case 1:
							startRecord();
							break;
						case 2:
							clear();
							break;
					}
				}
			};
			new AlertDialog.Builder(getContext())
					.setItems(items, dialogOnClickListener)
					.setCancelable(true)
					.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.create().show();
		}
	}

	/**
	 * Replaces the value with an empty one, which restores the microphone icon and notifies the
	 * view listener but not the user input listener.
	 */
	private void clear() {
		SAudioValue newValue = new SAudioValue(getControlId());
		newValue.setEmpty(true);
		setValue(newValue);
	}

	private void startPlaying() {
		// The context must be a TabBottomAppActivity, or this cast throws.
		TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse(value.getPath());
		if (StringUtils.isEmpty(data.getScheme())) {
			data = Uri.parse("file://" + value.getPath());
		}
		intent.setDataAndType(data, "audio/*");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getContext(), "No audio players",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void startRecord() {
		TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
		SBundle bundle = new SBundle(getControlId());
		Intent intent = new Intent(getContext(), SoundRecorder.class);
		SnappiiApplication.getInstance();
		// The limit is only sent when positive, so 0 means the recorder gets no limit.
		if (audioInput.getMaxDuration() > 0) {
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, audioInput.getMaxDuration());

		}
		// Quality is sent as the enum ordinal, so the recorder must read it with the same enum
		// order.
		intent.putExtra("com.solrafen.snappii.soundrecorder.SoundRecorder.EXTRA_QUALITY",
				audioInput.getRecordQuality().ordinal());
		// The bus keeps the bundle under this request code so that the result can be routed back
		// to this control by its id.
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
		activity.startActivityForResult(intent, requestCode);
	}
}
