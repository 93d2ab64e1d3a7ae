/*
 * An icon field that records a video through the camera app and holds it as an SVideoValue with a
 * JPEG thumbnail. A tap on an empty field starts recording; a tap on a filled one opens a Play,
 * Record or Clear dialog. startRecord creates the target mp4 file and passes its URI both in the
 * capture intent and in an SBundle registered with ActivityResultBus for the request code.
 * onActivityResult matches the control id and RESULT_OK, reads that URI back and builds a new
 * value, saving a thumbnail when one can be made. setValue then swaps the icon and notifies the
 * listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SVideoValue;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class SVideoInputView extends ImageIconInputView<SVideoValue> implements SView<SVideoValue>, WaitActivityResult {
    private static final String TAG = SVideoInputView.class.getSimpleName();
    private SVideoValue value;
    /**
     * Set only by createView; startRecord reads the maximum duration and record quality from it.
     */
    VideoInput videoInput;

    public static SVideoInputView createView(Context context, VideoInput videoInput){
        SVideoInputView sVideoInputView = new SVideoInputView(context);
        sVideoInputView.setControlId(videoInput.getControlId());
        sVideoInputView.setFrame(videoInput.getFrame());
        sVideoInputView.videoInput = videoInput;
        sVideoInputView.setRequired(videoInput.isRequired());
        return sVideoInputView;
    }

    public SVideoInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnClickListener(this);
        setIconResourceId(R.drawable.video_input_icon);
    }

    @Override
    public SVideoValue getValue() {
        // Callers get a clone, so they cannot change the held value; the result is null before the
        // first setValue.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SVideoValue value) {
        // An empty value hides the image and shows the record icon; a filled one shows its
        // thumbnail and the play icon. The listener hears of the change only if it wants updates.
        this.value = value.clone(getControlId());
        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.video_input_icon);
        } else {
            showThumbnail(this.value);
            setIconResourceId(R.drawable.play_icon);
        }
        super.setValue(this.value);
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    private void showThumbnail(SVideoValue value) {
        showImage(value.getThumbnail(), false);
    }

    @Override
    public boolean onActivityResult(SBundle result) {
        // Results for other controls and cancelled recordings are ignored. The method returns
        // false in every case.
        if (getControlId().equals(result.getControlId()) && result.getResultCode().intValue() == Activity.RESULT_OK) {
            // The previous value is passed to IOUtils.removeLocalImageFile before it is replaced.
            IOUtils.removeLocalImageFile(value);
            String path = result.getBundle().getString(MediaStore.EXTRA_OUTPUT);
            SVideoValue videoValue = new SVideoValue(getControlId());
            videoValue.setEmpty(false);
            Uri uri = Uri.parse(path);
            videoValue.setPath(uri.getPath());
            hideImage();
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoValue.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            // A null bitmap leaves the value without a thumbnail, but it is still set.
            if (bitmap != null) {
                FileOutputStream out = null;
                try {
                    // A video at /a/b.mp4 gets a thumbnail file with base name "bthumbnail" and
                    // extension jpg, written as JPEG at quality 80. An IOException is logged and
                    // the value keeps no thumbnail. The stream is closed on every path.
                    String baseName = FilenameUtils.getBaseName(videoValue.getPath()) + "thumbnail";
                    File file = SnappiiApplication.getInstance().getFileManager().fileToStorage("video", baseName, "jpg");
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    videoValue.setThumbnail(file.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(TAG, "on creating thumbnail", e);
                } finally {
                    org.apache.commons.io.IOUtils.closeQuietly(out);
                }
            }
            setValue(videoValue);
            notifyUserInputListener();
        }
        return false;
    }

    @Override
    protected void onClickInternal(View v) {
        if (value == null || value.isEmpty()) {
            startRecord();
            return;
        }

        // The order of these items must match the indexes 0, 1 and 2 in the switch below.
        String[] items = new String[]{
                Utils.getLocalString("playButton", "Play"),
                Utils.getLocalString("recordButton", "Record"),
                Utils.getLocalString("clearButton", "Clear")
        };

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
        new AlertDialog.Builder(getContext()).
                setItems(items, positiveListener).
                setCancelable(true).
                setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).
                create().show();
    }

    private void clear() {
        SVideoValue emptyValue = new SVideoValue(getControlId());
        emptyValue.setEmpty(true);
        setValue(emptyValue);
    }

    private void startPlaying() {
        Context context = getContext();
        TabBottomAppActivity activity = (TabBottomAppActivity) context;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(value.getPath());
        if (StringUtils.isEmpty(uri.getScheme())) {
            uri = Uri.parse("file://" + value.getPath());
        }
        intent.setDataAndType(uri, "video/*");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No video players", Toast.LENGTH_SHORT).show();
        }
    }

    private void startRecord() {
        Context context = getContext();
        TabBottomAppActivity activity = (TabBottomAppActivity) context;
        SBundle sBundle = new SBundle(getControlId());
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        SnappiiApplication instance = SnappiiApplication.getInstance();

        try {
            // Each recording gets a new file named by a guid. The duration limit is sent only when
            // it is positive, and the quality enum's ordinal is passed as the quality extra, so
            // reordering that enum changes the requested quality.
            File file = instance.getFileManager().fileToStorage("video", Utils.guid(), "mp4");
            Uri uri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            if (videoInput.getMaxDuration() > 0) {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoInput.getMaxDuration());
            }
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality().ordinal());
            // The output URI is also stored in the SBundle so onActivityResult can read it back.
            // The bus maps the generated request code to this bundle.
            sBundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, uri.toString());
            int generatedRequestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            activity.startActivityForResult(intent, generatedRequestCode);
        } catch (IOException e) {
            Log.e(TAG, "on create file", e);
            Toast.makeText(activity, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
        }
    }
}
