/*
 * A tappable input view for a video control: it shows a play icon, or a not-found icon when the
 * value is empty, and a thumbnail when one exists. Tapping it hands the video path to whichever
 * external app can play video.
 */
package com.solrafen.snappii.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class SVideoPLayerView extends ImageIconInputView<SVideoValue> {

    SVideoValue value;

    /**
     * Builds the view from the control config by copying its control id and frame. The view is
     * never marked required.
     */
    public static SVideoPLayerView createView(Context context, VideoPlayer audioPlayer) {
        SVideoPLayerView sAudioPlayerView = new SVideoPLayerView(context);
        sAudioPlayerView.setControlId(audioPlayer.getControlId());
        sAudioPlayerView.setFrame(audioPlayer.getFrame());
        sAudioPlayerView.setRequired(false);
        return sAudioPlayerView;
    }

    public SVideoPLayerView(Context context) {
        super(context);
    }

    @Override
    public SVideoValue getValue() {
        return value;
    }

    @Override
    public void setValue(SVideoValue value) {
        // A working copy is used only to pick the icon and thumbnail. A null argument becomes an
        // empty value, so the not-found icon is chosen.
        this.value = value != null ? value.clone(getControlId()) : new SVideoValue();

        if (this.value.isEmpty()) {
            setIconResourceId(R.drawable.not_found_icon);
            hideImage();
        } else {
            setIconResourceId(R.drawable.play_icon);
            if (StringUtils.isNotEmpty(this.value.getThumbnail())) {
                 showImage(this.value.getThumbnail(), false);
            }
        }

        // The field is set back to the argument exactly as passed. Because of this,
        // onClickInternal checks for null before using it.
        this.value = value;
        super.setValue(value);

        showIcon();
    }

    @Override
    protected void onClickInternal(View v) {
        // An empty or null value makes the tap do nothing.
        if (value != null && !value.isEmpty()) {
            TabBottomAppActivity activity = (TabBottomAppActivity)getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(value.getPath()), "video/*");
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "No video players", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
