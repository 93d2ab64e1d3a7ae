/*
 * Styles a button from the app's configured button theme, through init, which every constructor
 * calls. init gives up in the layout editor or when no config is loaded. Otherwise it applies the
 * theme's padding and the theme itself, then the app typeface and mixed-case text. setEnabled
 * fades the button while it is disabled.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.utils.StylingUtils;

/**
 * The app's own buttons (toolbars, dialogs, scanner and map screens), drawn in the app's button
 * theme and font so they match the configured controls.
 */
public class SystemButton extends Button {

    public SystemButton(Context context) {
        super(context);
        init();
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SystemButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With no config loaded, or in the layout editor, there is no theme to read, so the button
        // keeps the platform styling.
        if (isInEditMode() || SnappiiApplication.getConfig() == null) {
            return;
        }
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        ButtonTheme theme = appTheme != null ? appTheme.getButtonTheme() : null;
        if (theme != null) {
            int paddingHorizontal = theme.getTextPaddingHorizontal();
            int paddingVertical = theme.getTextPaddingVertical();
            // Each side takes the larger of the theme padding and the padding already set, so the
            // theme gives only a minimum; a theme value of 12 with an XML left padding of 20 keeps
            // 20.
            setPadding(Math.max(paddingHorizontal, getPaddingLeft()), Math.max(paddingVertical, getPaddingTop()),
                    Math.max(paddingHorizontal, getPaddingRight()), Math.max(paddingVertical, getPaddingBottom()));
            ButtonTheme.applyButtonTheme(this, theme);
        }
        setTypeface(StylingUtils.getAppTypeFace());
        // Overrides platform button styles that would show the label in capitals.
        setAllCaps(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button keeps its colours but is drawn faded.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
