package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.CustomViewStates;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the media inputs (photo, drawing, audio, video, document, location, code): a box with
 * an icon in its middle that shows what the input takes, and a preview image of the value once
 * there is one. A tap goes to onClickInternal while the input is enabled. The box is marked like
 * an empty required field while the input is required and has no value.
 */
public abstract class ImageIconInputView<T extends SValue> extends FrameLayout
        implements View.OnClickListener, SCanBeChanged, SView<T> {

    private final ImageView imageView;
    private final ImageView iconView;

    private String controlId;
    private SnappiiFrame frame;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private boolean required;
    private boolean empty = true;
    private Integer imageWidth;
    private Integer imageHeight;
    private String imagePath;

    public ImageIconInputView(Context context) {
        super(context);

        imageView = new ImageView(context);
        // scaleType() is called from this constructor, so an override runs before the subclass's
        // own fields are set and must not depend on them.
        imageView.setScaleType(scaleType());
        // Hidden until a value has a preview, so only the icon shows at first.
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Added after the image view so the icon draws on top of the preview.
        addView(iconView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The app's background resource is left out while the layout editor draws the view.
        if (!isInEditMode()) {
            ViewUtils.setBackgroundDrawable(this, getResources().getDrawable(R.drawable.input_background));
        }
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * What a tap on the enabled input does.
     */
    protected abstract void onClickInternal(View v);

    /**
     * How the preview image fills the box.
     */
    protected ImageView.ScaleType scaleType() {
        return ImageView.ScaleType.CENTER_CROP;
    }

    @Override
    public void onClick(View v) {
        // The view is clickable even when disabled, so taps still arrive and are dropped here.
        if (isEnabled()) {
            onClickInternal(v);
        }
    }

    public void setIconResourceId(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    public void showIcon() {
        iconView.setVisibility(VISIBLE);
    }

    /**
     * The image loader's address of a file path or a URL: a path without a scheme is a file.
     */
    protected static String imageUri(String path) {
        return path.contains("://") ? path : "file://" + path;
    }

    /**
     * Shows the image at the path (a file path or a URL) as the preview, in place of the icon.
     */
    public void showImage(String path) {
        showImage(path, true);
    }

    /**
     * Shows the image at the path as the preview; with hideIcon false the icon stays on top of it
     * (a play sign over a video's thumbnail).
     */
    public void showImage(String path, boolean hideIcon) {
        if (StringUtils.isBlank(path)) {
            hideImage();
            return;
        }
        String uri = imageUri(path);
        // Remembered so the load callback can tell its own image from one requested later.
        imagePath = uri;
        // The previous image's size no longer applies. It stays null until this image has loaded.
        imageWidth = null;
        imageHeight = null;
        imageView.setScaleType(scaleType());
        imageView.setVisibility(VISIBLE);
        iconView.setVisibility(hideIcon ? GONE : VISIBLE);
        ImageLoader.getInstance().displayImage(uri, imageView, DrawableManager.getDisplayOptions(false),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A load that finishes after a newer showImage, or after hideImage (which
                        // sets imagePath to null), is ignored. The size therefore belongs to the
                        // image requested last.
                        if (loadedImage != null && imageUri.equals(imagePath)) {
                            imageWidth = loadedImage.getWidth();
                            imageHeight = loadedImage.getHeight();
                        }
                    }
                });
    }

    /**
     * Removes the preview and shows the icon again.
     */
    public void hideImage() {
        // Cancels a pending load so it cannot put the old image back after hiding.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imagePath = null;
        imageWidth = null;
        imageHeight = null;
        imageView.setImageDrawable(null);
        imageView.setVisibility(GONE);
        iconView.setVisibility(VISIBLE);
    }

    /**
     * Width of the loaded preview image; null while none is loaded.
     */
    public Integer getImageWidth() {
        return imageWidth;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Rebuilds the drawable state so the required marking changes at once.
        refreshDrawableState();
    }

    /**
     * Subclasses store the value and update the preview; this keeps the required marking in step
     * with it.
     */
    @Override
    public void setValue(T value) {
        // A null value counts as empty.
        empty = value == null || value.isEmpty();
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the required state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // A disabled input is never marked as required.
        if (required && empty && isEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled input stays visible but faded, as the text inputs do.
        setAlpha(enabled ? 1f : 0.27f);
        // The required marking depends on enabled, so the drawable state is rebuilt.
        refreshDrawableState();
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // null becomes the do-nothing listener, so getSViewListener never returns null.
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    /**
     * Tells the form that the user changed the value (a photo taken, a file picked).
     */
    protected void notifyUserInputListener() {
        // With no listener set, the change is not reported.
        if (userInputListener != null) {
            userInputListener.onUserInput();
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
}
