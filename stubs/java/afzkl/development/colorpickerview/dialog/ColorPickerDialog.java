/*
 * Stand-in for the color picker view library (afzkl.development.colorpickerview), which no registry
 * serves: a dialog with one slider for each of red, green and blue (and alpha, when shown) and a
 * swatch of the chosen color.
 */
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {

    private final SeekBar alpha;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;
    private final View swatch;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        alpha = slider(layout, Color.alpha(initialColor));
        red = slider(layout, Color.red(initialColor));
        green = slider(layout, Color.green(initialColor));
        blue = slider(layout, Color.blue(initialColor));
        alpha.setVisibility(View.GONE);
        swatch.setBackgroundColor(initialColor);
        setView(layout);
    }

    private SeekBar slider(LinearLayout layout, int value) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (swatch != null && blue != null) {
                    swatch.setBackgroundColor(getColor());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar);
        return bar;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alpha.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getColor() {
        int a = alpha.getVisibility() == View.VISIBLE ? alpha.getProgress() : 255;
        return Color.argb(a, red.getProgress(), green.getProgress(), blue.getProgress());
    }
}
