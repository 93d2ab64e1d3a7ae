/*
 * Shows the image for one configured control as an ImageView. setValue keeps a copy of the
 * incoming value and picks the image path. The path comes from that value or, when the value is
 * empty, from the control's configured image URL. The Universal Image Loader then fetches it at
 * the control's frame size and applies the bitmap in its callback, after which the optional image
 * listener is told. A blank path leaves the view transparent.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SImageViewListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

public class SImageView extends ImageView implements SCanBeCleared, SView<SImageValue> {

    private static final String TAG  = SImageView.class.getSimpleName();


    protected String controlId;
    private SnappiiFrame frame;




    /**
     * Told through onImageLoaded after each successful load; the call is skipped while it is null.
     */
    private SImageViewListener listener;
    private SImageValue value;

    public SImageView(Context context) {
        super(context);
    }


    @Override
    public SImageValue getValue() {
        return value;
    }

    @Override
    public void setValue(SImageValue value) {
        // Stored as a copy re-keyed to this view's control id, so later changes to the caller's
        // object do not reach the stored value.
        this.value = value.clone(getControlId());
        // The control is looked up in the app config by id, so setControlId must run before
        // setValue; createView does that.
        Image control = (Image) SnappiiApplication.getConfig().getControlById(controlId);
        // FIT_CENTER keeps the bitmap's aspect ratio inside the bounds, while FIT_XY stretches it
        // to fill both dimensions.
        if (control.isKeepOriginalRatio()) {
            setScaleType(ScaleType.FIT_CENTER);

        } else {
            setScaleType(ScaleType.FIT_XY);
        }
        String imagePath;
        if (! this.value.isEmpty() ) {
            imagePath = this.value.getPath();
        } else {
            imagePath = control.getImageUrl();
        }

        if (StringUtils.isNotBlank(imagePath)) {
            // The loader decodes to the frame size from the config control, with fractional sizes
            // truncated by the int casts. NonViewAware keeps the loader from setting the image on
            // this view, so the bitmap arrives only through the listener.
            ImageAware imageAware = new NonViewAware(new ImageSize((int)control.getFrame().getWidth(),
                    (int)control.getFrame().getHeight()), ViewScaleType.CROP);
            ImageLoader.getInstance().displayImage(imagePath, imageAware, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if ((failReason != null) && (failReason.getCause() != null)) {
                        Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
                    } else {
                        Log.e(TAG, "load image failed: " + s);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The bitmap reaches the view only here, so a failed or cancelled load leaves
                    // the previous image in place.
                    setImageBitmap(bitmap);
                    if (listener != null) {
                        listener.onImageLoaded();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Log.e(TAG, "Loading of image " + s + " cancelled " + getControlId());
                }
                
            });
        } else {
            // With neither a value path nor a configured URL, the view shows a transparent colour.
            setImageResource(android.R.color.transparent);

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

    public static SImageView createView(Context context, Image imageButton) {
        SImageView view = new SImageView(context);

        view.setControlId(imageButton.getControlId());
        view.setFrame(imageButton.getFrame());

        return view;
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
    public void clear() {
        // There is nothing to clear before the first setValue.
        SImageValue v = getValue();
        if (v == null) {
            return;
        }
        // Marking the held value empty makes setValue fall back to the control's configured image
        // URL, or to transparent if that URL is blank too.
        v.setEmpty(true);
        setValue(v);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
//        This view currently doesn't support sending events
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }


}
