/*
 * Displays a computed value for a CalculatedField control in a text field the user cannot edit.
 * createView sets the control id before init because init looks the control's configuration up by
 * that id, then applies alignment, frame, hint, font, size and visibility and turns off focus,
 * long-press and cursor. Values arrive only through setValue, which stores a clone and shows its
 * text; getValue and clear both work on clones of the held value.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SCalculatedFieldView extends SEditTextView implements SCanBeCleared, SView<SValue>
{
    private static final String TAG = SCalculatedFieldView.class.getName();
    private SValue value;
    /**
     * Defaults to DUMMY so setValue can call it without a null check.
     */
    protected  SViewListener sViewListener = SViewListener.DUMMY;

    public SCalculatedFieldView(Context context) {
         super(context);
    }

    public static SView createView(Context context, CalculatedField input)
    {
        SCalculatedFieldView view = new SCalculatedFieldView(context);
        view.setControlId(input.getControlId());
        view.init();
        return view;
    }

    protected void init()
    {
        // Requires the control id to be set already, otherwise the lookup has nothing to match.
        CalculatedField input = (CalculatedField) SnappiiApplication.getConfig().getControlById(getControlId());
        int gravity;
        switch(input.getAlignment())
        {
            case RIGHT:
                gravity = Gravity.RIGHT;
                break;
            case CENTER:
                gravity = Gravity.CENTER;
                break;
            default:
                gravity = Gravity.LEFT;
                break;
        }
        // Horizontal alignment is combined with vertical centering, e.g. RIGHT gives
        // CENTER_VERTICAL|RIGHT; any other alignment falls back to LEFT.
        setGravity(Gravity.CENTER_VERTICAL|gravity);
        if(!input.isShowFrame())
        {
            setShowBackground(false);
            setBackgroundColor(Color.TRANSPARENT);
        }
        if(StringUtils.isNotBlank(input.getPlaceHolder()))
            setHint(input.getPlaceHolder());
        // A size of zero or less means none was configured, so the config's initial size is scaled
        // by scaleX, e.g. 14 times 2.0 gives 28 pixels.
        float fontSize = (float) input.getFontSize();
        if(fontSize <= 0) {
            Config conf = SnappiiApplication.getConfig();
            fontSize = (float) (conf.getInitTextSize() * conf.getScaleX());
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        setInputType(InputType.TYPE_CLASS_TEXT);
        // Without focus the keyboard never opens, so text changes only come from setValue.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setLongClickable(false);
        setCursorVisible(false);
        if(input.getFontColor() != null)
            this.setTextColor(input.getFontColor());
        setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()), StylingUtils.getStyleByName(input.getCustomFontStyle()));
        // INVISIBLE keeps the view's layout space, unlike GONE.
        if( ! input.isVisible())
            this.setVisibility(View.INVISIBLE);
        setFrame(input.getFrame());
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
        return value == null ? null : value.clone(getControlId());
    }

    @Override
    public void setValue(SValue value) {
        this.value = value.clone( getControlId());
        setText(this.value.getTextValue());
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
    public void clear()
    {
        // Does nothing if no value was ever set; otherwise marks a clone empty and passes it
        // through setValue so the listener hears of the change.
        SValue value = getValue();
        if(value == null)
            return;
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}
