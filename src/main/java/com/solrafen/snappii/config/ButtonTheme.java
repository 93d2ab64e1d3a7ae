/*
 * Builds the look of a button from the "buttonTheme" object of a JSON config. The base
 * ControlTheme parse reads colors and font, and this class then reads the corner, shadow, gradient
 * and border settings and turns them into drawables. Corner radius, shadow, padding and border
 * width are scaled by the config's vertical scale. getBackgroundDrawable builds a pressed/normal
 * state list once and gives each caller a new copy. applyButtonTheme sets the text color, that
 * background and, when shadow is on, a raised outline on a Button.
 */
package com.solrafen.snappii.config;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.StateSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.styled.SGradientDrawable;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

public class ButtonTheme extends ControlTheme {

    /**
     * True only after a gradient type, a usable direction (for linear) and at least two colors are
     * parsed; it chooses between a gradient and a solid normal background.
     */
    private boolean hasBackgroundGradient = false;
    private GradientDrawable.Orientation gradientOrientation = null;
    /**
     * 0 is linear, 1 is radial, and -1 is none or unknown, as returned by getType.
     */
    private int gradientType = -1;
    private int[] gradientColors = null;
    private boolean hasRoundedCorners = false;
    private boolean hasShadow = false;
    /**
     * Set only when the border JSON has both a color and a width.
     */
    private boolean hasBoarder = false;
    private int borderColor = 0;
    private int boarderWidth = 0;

    private String fontStyle = "";

    /**
     * Cached state list built on the first call to getBackgroundDrawable; later changes to the
     * theme fields do not rebuild it.
     */
    private Drawable backgroundDrawable = null;
    private final int defaultCornerRadius;
    private final int defaultShadow;
    private final int defaultPadding;

    /**
     * The scaled defaults are computed before the base parse. With a scale of 2 they are a 20 px
     * radius, 6 px shadow and 10 px padding; a scale of 1.25 gives a 12 px radius because the cast
     * truncates 12.5.
     */
    public ButtonTheme(JsonObject jsonConfig, Config sectionsConfig){
        defaultCornerRadius=(int)(10.0*sectionsConfig.getScaleY());
        defaultShadow=(int)(3.0*sectionsConfig.getScaleY());
        defaultPadding=(int)(5.0*sectionsConfig.getScaleY());
        super.parseFromJsonConfig(jsonConfig, sectionsConfig);
    }

    /**
     * Returns null when the config has no "buttonTheme" object, so callers must handle a missing
     * theme. A flag is on only for the integer 1; any other number leaves it off.
     */
    public static ButtonTheme parseFromJson(JsonObject jsonConfig, Config sectionsConfig){
        JsonObject jsonButtonTheme;
        boolean hasButtonTheme = jsonConfig.has("buttonTheme") &&
                jsonConfig.get("buttonTheme").isJsonObject();
        ButtonTheme theme=null;

        if(hasButtonTheme) {
            jsonButtonTheme = jsonConfig.get("buttonTheme").getAsJsonObject();
            theme = new ButtonTheme(jsonButtonTheme, sectionsConfig);
            if (jsonButtonTheme.has("roundedCorners"))
                theme.hasRoundedCorners = jsonButtonTheme.get("roundedCorners").getAsInt() == 1;
            if (jsonButtonTheme.has("shadow"))
                theme.hasShadow = jsonButtonTheme.get("shadow").getAsInt() == 1;
            theme.parseGradientFromJson(jsonButtonTheme);
            theme.parseBoarderFromJson(jsonButtonTheme, sectionsConfig);
        }
    return theme;
    }

    private void parseGradientFromJson(JsonObject jsonButtonTheme) {
        if (jsonButtonTheme.has("backgroundGradient") &&
                jsonButtonTheme.get("backgroundGradient").isJsonObject()) {
            JsonObject jsonBackgroundGradient = jsonButtonTheme.get("backgroundGradient").getAsJsonObject();
            if (jsonBackgroundGradient.has("type")) {
                String type = jsonBackgroundGradient.get("type").getAsString();
                gradientType = getType(type);
            }

            // A linear gradient needs a direction that maps to an orientation, or its colors are
            // skipped, so an unknown or missing direction leaves hasBackgroundGradient false. A
            // radial gradient needs no direction.
            if(gradientType!=-1){
                if (gradientType==0 && jsonBackgroundGradient.has("direction")) {
                    String direction = jsonBackgroundGradient.get("direction").getAsString();
                    gradientOrientation = getOrientation(direction);
                }
                if((gradientType==1 || gradientOrientation!=null) && jsonBackgroundGradient.has("colors") &&
                        jsonBackgroundGradient.get("colors").isJsonArray()) {
                    JsonArray jsonColors = jsonBackgroundGradient.get("colors").getAsJsonArray();
                    gradientColors = new int[jsonColors.size()];
                    for (int i = 0; i < jsonColors.size(); i++) {
                        JsonObject jsonBackgroundGradientColor = jsonColors.get(i).getAsJsonObject();
                        gradientColors[i] = Config.jsonToColor(jsonBackgroundGradientColor);
                    }
                    // A single color still fills gradientColors, but the gradient is used only
                    // with two or more colors.
                    hasBackgroundGradient = jsonColors.size()>=2;
                }
            }
        }
    }

    private void parseBoarderFromJson(JsonObject jsonButtonTheme, Config sectionsConfig) {
        if (jsonButtonTheme.has("border") && jsonButtonTheme.get("border").isJsonObject()) {
            JsonObject jsonBorder = jsonButtonTheme.get("border").getAsJsonObject();
            if (jsonBorder.has("color")) {
                JsonObject jsonBorderColor = jsonBorder.get("color").getAsJsonObject();
                borderColor = Config.jsonToColor(jsonBorderColor);
                if (jsonBorder.has("width")) {
                    double width = jsonBorder.get("width").getAsDouble();
                    // Example: a width of 2 with a vertical scale of 1.5 gives a 3 px stroke;
                    // fractions are truncated.
                    boarderWidth = (int) (width*sectionsConfig.getScaleY());
                    hasBoarder = true;
                }
            }
        }
    }

    /**
     * Maps a "to_..." direction to the orientation that ends on that side, e.g. "to_bottom_left"
     * runs from top right to bottom left; any other string returns null.
     */
    private GradientDrawable.Orientation getOrientation(String direction) {
        GradientDrawable.Orientation orientation=null;
        switch (direction){
            case "to_bottom":
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case "to_bottom_left":
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case "to_left":
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case "to_top_left":
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
            case "to_top":
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case "to_top_right":
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case "to_right":
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case "to_bottom_right":
                orientation = GradientDrawable.Orientation.TL_BR;
                break;
        }
        return orientation;
    }

    private int getType(String type) {
        int gradientType;
        switch (type){
            case "linear":
                gradientType = 0;
                break;
            case "radial":
                gradientType = 1;
                break;
            default:
                gradientType = -1;
        }
        return gradientType;
    }

    public boolean isShadow() {
        return hasShadow;
    }

    private Drawable makeStateListDrawable(){
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state must be added before the wildcard, because a StateListDrawable uses
        // the first state that matches and the wildcard matches every state. Pressed always uses a
        // solid press color, even when the normal background is a gradient.
        drawable.addState(new int[] { android.R.attr.state_pressed }, makeBackgroundDrawablePressed());
        drawable.addState(StateSet.WILD_CARD, makeBackgroundDrawableNormal());
        return drawable;
    }

    private Drawable makeBackgroundDrawableNormal(){
        return hasBackgroundGradient ? makeGradientDrawable() : makeSolidDrawable(getBackgroundColor());
    }

    private Drawable makeBackgroundDrawablePressed(){
        return makeSolidDrawable(getPressColor());
    }

    private Drawable makeGradientDrawable(){
        GradientDrawable drawable = new SGradientDrawable(gradientOrientation, gradientColors);
        // A radius of half the button's smaller side: set in pixels, 0.5 would be half a pixel, so
        // the radial gradient comes from a drawable file that sizes it to the button.
        if (gradientType==1){
            // mutate() gives this drawable its own state, so setting colors, corners and stroke
            // does not change other drawables loaded from the same resource.
            drawable = (GradientDrawable) SnappiiApplication.getContext()
                    .getDrawable(R.drawable.button_radial_gradient).mutate();
            drawable.setColors(gradientColors);
        }
        if(hasRoundedCorners) drawable.setCornerRadius(defaultCornerRadius);
        if(hasBoarder) drawable.setStroke(boarderWidth, borderColor);
        return drawable;
    }

    /**
     * A plain fill with the same rounding and border as the gradient, so the pressed and normal
     * shapes match.
     */
    private Drawable makeSolidDrawable(int color){
        SGradientDrawable drawable = new SGradientDrawable();
        drawable.setColor(color);
        if(hasRoundedCorners) drawable.setCornerRadius(defaultCornerRadius);
        if(hasBoarder) drawable.setStroke(boarderWidth, borderColor);
        return drawable;
    }

    public Drawable getBackgroundDrawable() {
        if(backgroundDrawable==null) backgroundDrawable = makeStateListDrawable();
        // Each call returns a new drawable made from the cached constant state, so several buttons
        // can use the theme without sharing one drawable instance and its bounds.
        return backgroundDrawable.getConstantState().newDrawable();
    }

    public boolean isRoundedCorners() {
        return hasRoundedCorners;
    }

    public static void applyButtonTheme(Button view, final ButtonTheme theme) {
        view.setTextColor(theme.getTextColor());
        ViewUtils.setBackgroundDrawable(view, theme.getBackgroundDrawable());
        if(theme.isShadow()) {
            // The outline provider is set only from Lollipop on; translationZ is still requested
            // through ViewCompat on every version.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void getOutline(View view, Outline outline) {
                        int r = theme.isRoundedCorners() ? theme.getDefaultCornerRadius() : 0;
                        // The outline is moved down by the shadow size and widened by it on both
                        // sides, so the shadow shows mostly below and beside the button. For
                        // example, shadow 6 on a 100x40 view gives a rect from (-6,6) to (106,46).
                        outline.setRoundRect(
                                -theme.getDefaultShadow(),
                                theme.getDefaultShadow(),
                                view.getWidth() + theme.getDefaultShadow(),
                                view.getHeight() + theme.getDefaultShadow(),
                                r);
                        outline.setAlpha(0.6f);
                    }
                });
            }
            ViewCompat.setTranslationZ(view, 6f);
        }
    }

    public int getDefaultCornerRadius() {
        return defaultCornerRadius;
    }

    public int getDefaultShadow() {
        return defaultShadow;
    }

    /**
     * Adds the border width so text stays clear of the stroke. For example, padding 10 and border
     * 3 give 13 horizontally, while the vertical padding is just the 3 px border.
     */
    public int getTextPaddingHorizontal() {
        return defaultPadding+ boarderWidth;
    }

    public int getTextPaddingVertical() {
        return boarderWidth;
    }
}
