package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * An input with a checked and an unchecked face, drawn from the control's "yes" and "no" images
 * (the platform's radio button when it has none). Subclasses keep the value and decide what
 * checking means; this class draws the state and tells the user input listener when the user
 * toggles it.
 */
public abstract class TwoStateInputView<T extends SValue> extends ToggleButton
        implements CompoundButton.OnCheckedChangeListener, ImageLoadingListener, SCanBeChanged, SView<T> {

    private static final String TAG = TwoStateInputView.class.getSimpleName();

    protected SViewListener sViewListener = SViewListener.DUMMY;

    private String controlId;
    private SnappiiFrame frame;
    private String yesImage;
    private String noImage;
    /**
     * Concurrent because a loaded image may be stored from a loader thread while updateView reads
     * on the UI thread. Keyed by image URI, so identical yes and no URIs share one entry.
     */
    private final Map<String, Bitmap> icons = new ConcurrentHashMap<>();
    private UserInputListener userInputListener;
    /**
     * True only while toggle() runs, which marks a change as the user's.
     */
    private boolean toggledByUser = false;

    public TwoStateInputView(Context context) {
        super(context);
        // Empty texts and no padding keep the ToggleButton from drawing ON/OFF labels and let the
        // image fill the view.
        setTextOn("");
        setTextOff("");
        setText("");
        setPadding(0, 0, 0, 0);
        setOnCheckedChangeListener(this);
    }

    /**
     * Loads the checked and unchecked images; the face is drawn again as each one arrives. The
     * frame must be set first, since images are loaded at its size.
     */
    public void load(String yesImage, String noImage) {
        this.yesImage = yesImage;
        this.noImage = noImage;
        // With both images blank the platform radio drawable is used; with one blank only the
        // other is loaded, and the missing face keeps whatever background is already set.
        if (StringUtils.isBlank(yesImage) && StringUtils.isBlank(noImage)) {
            setBackgroundResource(android.R.drawable.btn_radio);
            return;
        }
        loadIcon(noImage);
        loadIcon(yesImage);
    }

    private void loadIcon(String imageUri) {
        if (StringUtils.isBlank(imageUri)) {
            return;
        }
        // The frame's float size is truncated, for example 48.7 becomes 48; without a frame, or
        // with a zero size, the image is requested at least 1 by 1.
        int width = frame != null ? (int) frame.getWidth() : 0;
        int height = frame != null ? (int) frame.getHeight() : 0;
        ImageSize imageSize = new ImageSize(Math.max(width, 1), Math.max(height, 1));
        // The image is not bound to a view; it comes back only through this listener.
        ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);
        ImageLoader.getInstance().displayImage(imageUri, imageAware, this);
    }

    private void updateView() {
        String image = isChecked() ? yesImage : noImage;
        Bitmap icon = image != null ? icons.get(image) : null;
        // Until the face's image has loaded the background is left as it is, so the previous face
        // stays visible.
        if (icon != null) {
            Drawable drawable = new BitmapDrawable(getResources(), icon);
            ViewUtils.setBackgroundDrawable(this, drawable);
        }
        if (getBackground() != null) {
            // A disabled input keeps its face but is drawn faded.
            getBackground().setAlpha(isEnabled() ? 255 : 70);
        }
        invalidate();
    }

    /**
     * Subclasses store the value and set the checked state; the face follows the checked state.
     */
    @Override
    public void setValue(T value) {
        // Only redraws; a subclass must set the checked state before calling this.
        updateView();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateView();
        // A programmatic setChecked does not notify the listener; only a change inside toggle()
        // does.
        if (toggledByUser && userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void toggle() {
        // toggle is what a click does; a change made here comes from the user.
        toggledByUser = true;
        try {
            super.toggle();
        } finally {
            // Reset in finally so a failing toggle cannot leave later programmatic changes counted
            // as user input.
            toggledByUser = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The platform call is skipped when the state is unchanged, but the face is always redrawn
        // so its alpha matches.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }
        updateView();
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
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
        // The listener is never null; a null argument falls back to DUMMY.
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (failReason != null && failReason.getCause() != null) {
            Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
        } else {
            Log.e(TAG, "load image failed: " + imageUri);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
        // A null bitmap is ignored and the face stays as it was.
        if (loadedImage == null) {
            return;
        }
        // Stored before posting so the posted redraw finds the image.
        icons.put(imageUri, loadedImage);
        // Images may arrive on a loader thread.
        post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
    }
}
