/*
 * Builds a Button for configured text or image controls. createView chooses the type from the
 * control type; the constructor falls back to the app button theme when none is given. Padding,
 * font and theme styling are applied only to text buttons. setValue either shows the text or loads
 * the image asynchronously into a state-list background, then checkEnable sets the enabled state
 * from the login status. An optional linked label mirrors the button's enabled and visibility
 * state and forwards its touches to the button, while clicks go to the SButtonListener and
 * activity results go to the WaitActivityResult delegate.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

public class SCustomButtonView<T extends SImageValue> extends Button
        implements View.OnClickListener, HasLinkedLabel, SView<T>, WaitActivityResult {

    public static final String TAG = SCustomButtonView.class.getSimpleName();

    /**
     * Decides whether setValue shows text or loads an image path.
     */
    public enum ButtonType {
        TEXT_BUTTON, IMAGE_BUTTON
    }

    private ButtonType buttonType;
    private ButtonTheme theme;
    private String controlId;
    private SnappiiFrame frame;
    private T value;
    private SButtonListener listener;
    private WaitActivityResult waitActivityResult;

    /**
     * Cast to View wherever it is used, so it must be a View subclass.
     */
    protected SView linkedLabel;

    public SCustomButtonView(Context context, ButtonType buttonType) {
        this(context, buttonType, null, null);
    }

    /**
     * A null theme falls back to the application's button theme. init runs before installTheme.
     */
    public SCustomButtonView(Context context, ButtonType buttonType, ButtonTheme theme, String customFontName) {
        super(context);
        this.buttonType = buttonType;
        if (theme == null) {
            this.theme = SnappiiApplication.getAppTheme().getButtonTheme();
        } else {
            this.theme = theme;
        }
        init();
        installTheme(customFontName);
    }

    protected void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setClickable(true);
        setOnClickListener(this);
    }

    private void installTheme(String customFontName) {
        // Image buttons keep their default padding, font and focus; their look comes from the
        // background set in setIconImageButton.
        if (buttonType != ButtonType.IMAGE_BUTTON) {
            setFocusable(false);
            int paddingHorizontal = getTheme().getTextPaddingHorizontal();
            int paddingVertical = getTheme().getTextPaddingVertical();
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

            initFont(customFontName);

            ButtonTheme.applyButtonTheme(this, getTheme());
        }
    }

    /**
     * Only BUTTON_TEXT and BUTTON_IMAGE are accepted; any other type throws
     * IllegalArgumentException. Image buttons take the default theme and no custom font, and both
     * types fill their parent.
     */
    public static SCustomButtonView createView(Context context, Control buttonConfig) {
        ControlType controlType = buttonConfig.getControlType();
        SCustomButtonView view;
        switch (controlType) {
            case BUTTON_TEXT:
                view = new SCustomButtonView(context, ButtonType.TEXT_BUTTON, buttonConfig.getTheme(), buttonConfig.getCustomFontName());
                break;
            case BUTTON_IMAGE:
                view = new SCustomButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + buttonConfig.getControlType().toString());
        }
        view.setFrame(buttonConfig.getFrame());
        view.setControlId(buttonConfig.getControlId());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }


    private void initFont(String customFontName) {
        // The pixel size is (initTextSize - 2) * scaleY; for example, 16 with scale 1.5 gives
        // 21px. The font is the custom one if given, otherwise the global font, with Verdana
        // passed as the other candidate.
        double value = (SnappiiApplication.getConfig().getInitTextSize() - 2) * SnappiiApplication.getConfig().getScaleY();
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) value);
        String fontFile = customFontName == null ? SnappiiApplication.getAppTheme().getGlobalFont() : customFontName;
        Typeface typeface = StylingUtils.getTypeFaceOneOf(fontFile, "Verdana");
        this.setTypeface(typeface);
    }

    /**
     * Login, signup and login controls stay enabled only while no user is signed in; logout and
     * remove-account buttons only while one is. Other buttons keep their current enabled state.
     */
    public void checkEnable() {
        // Starts from the current state and reads the control through value's control id, so a
        // value must be set first; setValue calls this after assigning it. The user is compared by
        // identity with EMPTY_USER, so a null user info counts as signed in here.
        boolean isEnable = isEnabled();
        final Control button = SnappiiApplication.getConfig().getControlById(value.getControlId());
        if (button instanceof LoginButton || button instanceof SignupButton || button instanceof LoginControl) {
            UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
            if (UserLoginInfo.EMPTY_USER == user) {
                isEnable = true;
            } else {
                isEnable = false;
            }
        }

        if (button instanceof LogoutButton || button instanceof RemoveAccountButton) {
            UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
            if (UserLoginInfo.EMPTY_USER != user) {
                isEnable = true;
            } else {
                isEnable = false;
            }
        }

        setEnabled(isEnable);

    }


    @Override
    public boolean onActivityResult(SBundle result) {
        // Returns false when no delegate is set.
        return waitActivityResult != null && waitActivityResult.onActivityResult(result);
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;

        switch (buttonType) {
            case TEXT_BUTTON:
                setText(value.getTextValue());
                break;
            case IMAGE_BUTTON:
                // An empty path leaves the current background unchanged.
                if (!value.getPath().isEmpty()) {
                    setIcon(value.getPath());
                }
                break;
        }
        // Runs after the content is set, because it reads the control id from the new value.
        checkEnable();
    }


    @Override
    public void setSViewListener(SViewListener listener) {
        //ignore
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on an actual change. A disabled button is drawn at alpha 0.7 * 0.392156863,
        // about 0.27, stops taking clicks and also disables its linked label.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1.0f : 0.7f * 0.392156863f);
            setClickable(enabled);
            if (linkedLabel != null) {
                ((View) linkedLabel).setEnabled(enabled);
            }
        }
    }


    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisibility(int visibility) {
        // The linked label takes the same visibility as the button.
        super.setVisibility(visibility);

        if (linkedLabel != null) {
            ((View) linkedLabel).setVisibility(visibility);
        }
    }


    @Override
    public void onClick(View v) {
        // With no listener set, a click does nothing.
        if (listener != null) {
            listener.onSButtonClick(this);
        }
    }

    public WaitActivityResult getWaitActivityResult() {
        return waitActivityResult;
    }

    public void setWaitActivityResult(WaitActivityResult waitActivityResult) {
        this.waitActivityResult = waitActivityResult;
    }

    /**
     * Counts newline characters plus one; "a\nb" gives 2, and an empty or null string gives 1.
     */
    private int linesInText(final String value) {
        if (StringUtils.isNotEmpty(value)) {
            return StringUtils.countMatches(value, "\n") + 1;
        }
        return 1;
    }

    /**
     * Single-line mode is kept only for one-line text, and the line count fixes the button's
     * height in lines. Each "\n" is replaced by the system line separator.
     */
    public void setText(String valueText) {
        int lines = linesInText(valueText);
        setSingleLine(lines == 1);
        setLines(lines);
        super.setText(valueText.replace("\n", System.getProperty("line.separator")));
    }

    protected void setIcon(String path) {
        // The target size comes from the frame, so the frame must be set before an image value
        // arrives; createView does this. NonViewAware keeps the loader from binding to this view,
        // and the bitmap arrives in the listener instead.
        ImageSize targetSize = new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());
        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.FIT_INSIDE);

        ImageLoader.getInstance().displayImage(path, imageAware, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                // Logs the failure cause if one exists, otherwise the failure type, otherwise just
                // the URI.
                if (failReason != null && failReason.getCause() != null) {
                    Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
                } else if (failReason != null && failReason.getType() != null) {
                    Log.e(TAG, "Fail type: " + failReason.getType().toString());
                } else {
                    Log.e(TAG, "load image failed: " + imageUri);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Wraps the bitmap with this view's resources, then uses it as the background.
                Drawable image = new BitmapDrawable(getContext().getResources(), loadedImage);
                setIconImageButton(image);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
            }
        });

    }

    private void setIconImageButton(Drawable icon) {
        // A press color of -1 is replaced by a fixed default. The same icon is used for the
        // pressed and default states, and the drawable is built with PorterDuff MULTIPLY and the
        // press color.
        int pressedColor = getTheme().getPressColor();

        CustomStateListDrawable background = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
        background.setPressColor(pressedColor == -1 ? 0xffffbb00 : pressedColor);
        background.addState(new int[]{android.R.attr.state_pressed}, icon);
        background.addState(new int[]{}, icon);


        ViewUtils.setBackgroundDrawable(this, background);
    }

    public ButtonTheme getTheme() {
        return theme;
    }

    public void setListener(SButtonListener listener) {
        this.listener = listener;
    }

    public SView getLinkedLabel() {
        return linkedLabel;
    }

    @Override
    public void setLinkedLabel(SView linkedLabel) {
        // Touches on the label are redispatched to this button, so tapping the label presses the
        // button. Text buttons make the label INVISIBLE, which keeps its space; image buttons show
        // it; a null label skips both steps.
        this.linkedLabel = linkedLabel;

        if (this.linkedLabel != null) {
            ((View) this.linkedLabel).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return dispatchTouchEvent(event);
                }
            });
        }

        switch (buttonType) {
            case TEXT_BUTTON:
                if (linkedLabel != null) {
                    ((View) linkedLabel).setVisibility(INVISIBLE);
                }
                break;
            case IMAGE_BUTTON:
                if (linkedLabel != null) {
                    ((View) linkedLabel).setVisibility(VISIBLE);
                }
                break;
        }
    }
}
