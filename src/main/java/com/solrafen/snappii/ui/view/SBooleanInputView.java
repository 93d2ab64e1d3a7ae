/*
 * Shows a boolean form control as a toggle button, either as yes/no text labels or, for the
 * CHECKBOX type, as yes/no bitmaps loaded asynchronously through Universal Image Loader.
 * createView copies settings from a BooleanInput and, for checkboxes, starts both icon loads. Each
 * finished load is cached by URI and redraws the background from the current value. setValue
 * stores a clone and sets the checked state with the change listener detached, so code-driven
 * updates notify only the SViewListener. A user toggle goes through onCheckedChanged, which writes
 * the yes/no text value back into the held SBooleanValue and notifies both listeners, so setValue
 * must run before the first toggle.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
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
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SBooleanInputView  extends ToggleButton implements CompoundButton.OnCheckedChangeListener, ImageLoadingListener,SCanBeChanged,SCanBeCleared, SView<SValue>
{
    private BooleanInput input;
    private SBooleanValue value;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Defaults to DUMMY so listener calls need no null check; userInputListener has no default and
     * is null-checked instead.
     */
    private SViewListener sViewListener  = SViewListener.DUMMY;
    /**
     * Bitmaps keyed by image URI; until a load completes, lookups for that URI return null.
     */
    private Map<String,Bitmap> icons = new ConcurrentHashMap<String, Bitmap>();
    private static final String TAG = SBooleanInputView.class.getName();
    private UserInputListener userInputListener;

    public SBooleanInputView(Context context) {
        super(context);
    }

    public SBooleanInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBooleanInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setFrame runs before loadIcon because loadIcon sizes the image from the frame; input types
     * other than DEFAULT and CHECKBOX get neither labels nor icons.
     */
    public static SView createView(Context context, BooleanInput input)
    {
        SBooleanInputView view = new SBooleanInputView(context);
        view.input = input;
        view.setControlId(input.getControlId());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()), StylingUtils.getStyleByName(input.getCustomFontStyle()));
        view.setPadding(0, 0, 0, 0);
        view.setFrame(input.getFrame());
        switch (input.getType())
        {
            case DEFAULT:
                view.setLabelView(input);
                break;
            case CHECKBOX:
                    view.setLabelView(input);
                    view.loadIcon(input.getNoImage());
                    view.loadIcon(input.getYesImage());
                break;
        }
        view.setOnCheckedChangeListener(view);
        return view;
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
    public SValue getValue() {
       return value;
    }

    @Override
    public void setValue(SValue value) {
        // The cast requires a boolean value, and cloning with this view's id keys the held copy to
        // this control.
        this.value = (SBooleanValue)value.clone(getControlId());
        // Detaching the listener keeps setChecked from running onCheckedChanged, which would
        // overwrite the text value, mark it non-empty and report user input; an empty value, as
        // from clear(), shows unchecked.
        setOnCheckedChangeListener(null);
        this.setChecked(this.value.asBoolean() && !this.value.isEmpty());
        setOnCheckedChangeListener(this);
        switch (input.getType())
        {
            case DEFAULT:
                setText(isChecked()?input.getYesLabel(): input.getNoLabel());
                break;
            case CHECKBOX:
                setImageView(isChecked()? icons.get(input.getYesImage()): icons.get(input.getNoImage()));
                break;
        }
        if(sViewListener.wantReceive())
            sViewListener.onValueChanged(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only calls through when the state changes, but the checkbox alpha is reapplied either
        // way.
        if(enabled != isEnabled())
            super.setEnabled(enabled);
        if(input.getType() == BooleanInput.BooleanInputType.CHECKBOX)
        {
            applyBackgroundAlpha();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private void applyBackgroundAlpha(){
        // Disabled draws at 70 of 255, roughly 27% opacity; enabled is fully opaque.
        getBackground().setAlpha(isEnabled() ? 255 : 70);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (input.getType())
        {
            case CHECKBOX:
                setImageView(isChecked ? icons.get(input.getYesImage()): icons.get(input.getNoImage()));
                break;
            case DEFAULT:
                setText(isChecked?input.getYesLabel():
                        input.getNoLabel());
        }
        value.setTextValue(isChecked?input.getYesValue():
                input.getNoValue());
        // A user toggle always leaves the value non-empty, even when switched off, unlike the
        // empty value produced by clear().
        value.setEmpty(false);
        if(userInputListener != null)
            userInputListener.onUserInput();
        if(sViewListener.wantReceive())
            sViewListener.onValueChanged(this);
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
        setValue(SBooleanValue.createEmpty());
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    private void setLabelView(BooleanInput input)
    {
        // Null labels become empty strings for ToggleButton's on and off texts.
        setTextOn(input.getYesLabel()!=null?input.getYesLabel():"");
        setTextOff(input.getNoLabel()!=null?input.getNoLabel():"");
    }

    private void setImageView(Bitmap icon)
    {
        // A new drawable replaces the background each time, so the enabled alpha has to be
        // reapplied to it.
        Drawable drawable =
                new BitmapDrawable(getResources(),  icon);
        setBackgroundDrawable(drawable);
        applyBackgroundAlpha();
        invalidate();
        refreshDrawableState();
    }

    /**
     * With no value yet, the no image is shown; otherwise the same checked rule as setValue picks
     * the image.
     */
    private void updateView()
    {
        if(value==null)
        {
            setImageView(
                    icons.get(input.getNoImage())
            );
            return;
        }
        if(value.asBoolean() && !value.isEmpty())
            setImageView(
                    icons.get(input.getYesImage())
            );
        else
            setImageView(
                    icons.get(input.getNoImage())
            );
    }

    public void loadIcon(String imageUri)
    {
        // Target size is the frame truncated to ints, e.g. a 48.7 by 32.2 frame asks for 48 by 32;
        // NonViewAware delivers the bitmap to this listener instead of drawing it into a view.
        ImageSize imageSize =  new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());
        ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);
        ImageLoader.getInstance().displayImage(imageUri, imageAware, this);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Logs the underlying exception when one exists, otherwise just the URI.
        if(failReason!=null&&failReason.getCause() !=null)
            Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
        else
            Log.e(TAG, "load image failed: "+ imageUri);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Whichever of the yes and no images arrives, the view redraws from the current value, so
        // the image matching the state appears as soon as it is cached.
        icons.put(imageUri, loadedImage);
        updateView();
        applyBackgroundAlpha();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
    }
}
