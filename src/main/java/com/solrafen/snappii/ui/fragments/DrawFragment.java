/*
 * Hosts a drawing screen where the user draws over an optional background image, picks brush
 * colour and width, and then saves, shares or returns the result. Settings come from saved state
 * or fragment arguments in onCreate. onCreateView wires the views and waits for the first layout
 * to fit the drawing area to the source aspect ratio. After that it loads the image into the
 * SignView and refreshes the colour and size previews. Every save writes the SignView bitmap to a
 * new PNG in the cache directory and points imageUrl at it, so a recreated fragment reloads the
 * drawing as its background image.
 */
package com.solrafen.snappii.ui.fragments;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.drawable.AlphaPatternDrawable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.interfaces.DrawListener;
import com.solrafen.snappii.ui.view.SignView;
import com.solrafen.snappii.ui.view.SnappiiTouchDelegate;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds brush settings in fields that mirror the SignView, so they survive in the saved-state
 * bundle; fireColorChanged and fireBrushSizeChanged copy the view's values back into these fields.
 */
public class DrawFragment extends SnappiiBaseFragment {
    private static final String TAG = DrawFragment.class.getName();

    private SystemButton btnDone;
    private SystemButton btnClear;
    private SystemButton btnShare;
    private SignView signView;
    private String imageUrl;

    //image source width/height, if not set, draw area will be auto stretched and original image will 
    //be fitted in it
    private int srcWidth = -1;
    /**
     * -1 means unset; fitting to the source aspect ratio happens only when both dimensions are
     * set.
     */
    private int srcHeight = -1;
    private ImageView colorButton;
    private ImageView strokeButton;
    private TextView brushSizeText;
    private String controlId;
    private boolean isForResult;
    private View view;
    /**
     * Defaults apply only when neither saved state nor arguments supply a value.
     */
    private float strokeWidth = 10f;
    private int brushColor = Color.BLACK;
    /**
     * May be overridden in onCreateView by the configured DrawingInput control's own setting.
     */
    private boolean sharingEnabled = true;
    private boolean isTransparentDrawing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("image_uri");
            controlId = savedInstanceState.getString("control_id");
            srcWidth = savedInstanceState.getInt("src_width");
            srcHeight = savedInstanceState.getInt("src_height");
            strokeWidth = savedInstanceState.getFloat("stroke_width");
            brushColor = savedInstanceState.getInt("brush_color");
            isForResult = savedInstanceState.getBoolean("is_for_result");
            sharingEnabled = savedInstanceState.getBoolean("is_share_enabled");
            isTransparentDrawing = savedInstanceState.getBoolean("transparent_drawing", false);
        } else {
            final Bundle extras = getArguments();
            if (extras != null) {
                imageUrl = extras.getString("image_uri");
                // A missing key maps to the -1 sentinel, which disables aspect-ratio fitting.
                srcWidth = extras.containsKey("src_width") ? extras.getInt("src_width") : -1;
                srcHeight = extras.containsKey("src_height") ? extras.getInt("src_height") : -1;
                if (extras.containsKey("control_id")) {
                    controlId = extras.getString("control_id");
                }
                // If no control_id key is present, controlId keeps any value set earlier through
                // setControlId.
                isForResult = extras.getBoolean("is_for_result", false);
                if (extras.containsKey("stroke_width")) {
                    strokeWidth = extras.getFloat("stroke_width");
                }
                if (extras.containsKey("brush_color")) {
                    brushColor = extras.getInt("brush_color");
                }
                if (extras.containsKey("is_share_enabled")) {
                    sharingEnabled = extras.getBoolean("is_share_enabled");
                }
                isTransparentDrawing = extras.getBoolean("transparent_drawing", false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Flattens the current strokes into a PNG first, so the restored fragment shows them as
        // its background image. If writing fails, the previous imageUrl is kept and the unsaved
        // strokes are not carried over.
        super.onSaveInstanceState(outState);

        try {
            imageUrl = "file://" + saveBitmap().getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "onSaveInstance", e);
        }
        outState.putString("image_uri", imageUrl);
        outState.putString("control_id", controlId);
        outState.putInt("src_width", srcWidth);
        outState.putInt("src_height", srcHeight);
        outState.putBoolean("is_for_result", isForResult);
        outState.putFloat("stroke_width", strokeWidth);
        outState.putInt("brush_color", brushColor);
        outState.putBoolean("is_share_enabled", sharingEnabled);
        outState.putBoolean("transparent_drawing", isTransparentDrawing);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.draw_layout, container, false);
        final View blankLayout = view.findViewById(R.id.blank_layout);
        blankLayout.setBackgroundColor(SnappiiApplication.getAppTheme().getBackgroundColor());
        final View borderView = blankLayout.findViewById(R.id.draw_view_border);
        borderView.setBackgroundColor(SnappiiApplication.getAppTheme().getForegroundColor());
        // Starts with match_parent on both axes; the global layout listener below may shrink it to
        // the source aspect ratio.
        borderView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

        signView = (SignView) view.findViewById(R.id.sign_view);
        btnClear = (SystemButton) view.findViewById(R.id.btn_clear_list);
        btnShare = (SystemButton) view.findViewById(R.id.btn_share);
        btnDone = (SystemButton) view.findViewById(R.id.btn_OK);
        try {
            //detect sharing enabled/disabled
            if (StringUtils.isNotBlank(controlId)){
                Control control = SnappiiApplication.getConfig().getControlById(controlId);
                if (control instanceof DrawingInput){
                    DrawingInput drawingInput = (DrawingInput) control;
                    sharingEnabled = drawingInput.isSharingEnabled();
                }
            }
            btnShare.setVisibility(sharingEnabled ? View.VISIBLE : View.GONE);


            brushSizeText = (TextView) view.findViewById(R.id.brush_size_label);

            final TextView colorText = (TextView) view.findViewById(R.id.color_label);
            colorText.setText(Utils.getLocalString("colorTitle", "Color") + ":");
            colorButton = (ImageView) view.findViewById(R.id.select_color_view);
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showColorDialog();
                }
            });

            strokeButton = (ImageView) view.findViewById(R.id.select_stroke_button);
            strokeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBrushSizeDialog();
                }
            });

            signView.setStrokeWidth(strokeWidth);
            signView.setColor(brushColor);
            signView.setTransparentBackground(isTransparentDrawing);

            // Runs after the first layout pass, when borderView has real dimensions to fit
            // against. It removes itself at once so it runs only once; APIs older than Jelly Bean
            // need the deprecated removal method.
            blankLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        blankLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        blankLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }


                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) borderView.getLayoutParams();
                    // If the source size is unset, params keeps match_parent and the drawing area
                    // fills the border container.
                    if (srcWidth != -1 && srcHeight != -1) {
                        calculateDrawingLayoutParams(srcWidth, srcHeight, borderView.getWidth(), borderView.getHeight(), params);
                    }
                    // Resets the canvas before the layout change and before any background image
                    // has loaded.
                    signView.setBitmap(null);
                    borderView.setLayoutParams(params);
                    borderView.requestLayout();
                    increaseSignViewTouchArea();
                    // These rules go on the same params instance that borderView now holds, so
                    // they apply in the layout pass requested just above.
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);

                    // Posting defers the work until after the requested layout, so colorButton and
                    // strokeButton have measured sizes when the preview methods run.
                    signView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is shown only once an image load actually starts; every
                            // outcome callback dismisses it.
                            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                            if (StringUtils.isNotBlank(imageUrl)) {
                                // Runs only when imageUrl is non-blank; without an image the user
                                // draws on an empty canvas.
                                ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        super.onLoadingStarted(imageUri, view);
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity(), "Image loading error", Toast.LENGTH_LONG).show();
                                        // FailReason or its cause may be null, so the log falls
                                        // back to a generic message.
                                        if (failReason != null && failReason.getCause() != null) {
                                            Log.e(TAG, failReason.getCause().getMessage());
                                        } else {
                                            Log.e(TAG, "Unknown error while loading image");
                                        }
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // The loaded image becomes the SignView background bitmap
                                        // that later strokes are drawn over.
                                        signView.setBitmap(loadedImage);
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        super.onLoadingCancelled(imageUri, view);
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                            // Runs whether or not an image is loaded, so the colour swatch and
                            // size label always show the current brush.
                            fireColorChanged();
                            fireBrushSizeChanged();
                        }
                    });
                }

            });

            setButtonsListeners();
            localize(view);
        } catch (Exception exc) {
            Log.e(TAG, "On Draw Activity", exc);
        }
        return view;
    }

    /**
     * Fits the source aspect ratio inside dw by dh, first trying full width. For example, a
     * 800x600 source in a 1000x600 area gives ratio 1.333 and a height of 750, which exceeds 600.
     * So the height becomes 600 and the width 600*1.333=800. The int casts truncate any fractional
     * pixels.
     */
    private void calculateDrawingLayoutParams(int srcWidth, int srcHeight, float dw, float dh, RelativeLayout.LayoutParams params) {
        double ratio = srcWidth / (double) srcHeight;
        double newDw = dw;
        double newDh = dw / ratio;

        if (newDh > dh) {
            newDh = dh;
            newDw = dh * ratio;
        }

        params.width = (int) newDw;
        params.height = (int) newDh;
    }

    /**
     * Extends the touch target of signView, and then of its parent, by a margin on every side
     * through touch delegates. Strokes that start just outside the visible border are still
     * delivered to the drawing view. Both steps are posted because getHitRect needs laid-out
     * bounds.
     */
    private void increaseSignViewTouchArea() {
        final View signParent = (View) signView.getParent();
        signParent.post(new Runnable() {
            @Override
            public void run() {
                // The margin is in raw pixels, not density-independent units.
                final int extendSize = 200;
                Rect hitRect = new Rect();
                signView.getHitRect(hitRect);
                hitRect.top -= extendSize;
                hitRect.left -= extendSize;
                hitRect.bottom += extendSize;
                hitRect.right += extendSize;
                signParent.setTouchDelegate(new SnappiiTouchDelegate(hitRect, signView));
            }
        });

        // A second delegate one level up is needed because a touch delegate forwards only events
        // that reach the view it is set on.
        final View borderParent = (View) signParent.getParent();
        borderParent.post(new Runnable() {
            @Override
            public void run() {
                final int extendSize = 200;
                Rect hitRect = new Rect();
                signParent.getHitRect(hitRect);
                hitRect.top -= extendSize;
                hitRect.left -= extendSize;
                hitRect.bottom += extendSize;
                hitRect.right += extendSize;
                borderParent.setTouchDelegate(new SnappiiTouchDelegate(hitRect, signParent));
            }
        });
    }

    /**
     * Wires Clear, Done and Share. Done appears only when the host activity implements
     * DrawListener.
     */
    private void setButtonsListeners() {
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the committed strokes and the stroke in progress.
                signView.clearAll();
                signView.clearCurrent();
                fireColorChanged();
            }
        });

        btnDone.setVisibility(View.GONE);

        if (getActivity() instanceof DrawListener) {
            final DrawListener dl = (DrawListener) getActivity();
            btnDone.setVisibility(View.VISIBLE);
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String path = saveBitmap().getAbsolutePath();
                        imageUrl = "file://" + path;
                        Bundle bundle = getBundleResult(path, signView.getColor(), signView.getStrokeWidth());
                        dl.onDrawComplete(bundle);
                    } catch (Exception exc) {
                        Log.e(TAG, "On save drawing", exc);
                    }
                }
            });
        }
        // When isForResult is true, no share listener is attached here.
        if (!isForResult) {
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        File file = saveBitmap();
                        imageUrl = "file://" + file.getAbsolutePath();
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
                        startActivity(Intent.createChooser(share, Utils.getLocalString("shareOptionsTitle", "Share Image")));
                    } catch (Exception exc) {
                        Log.e(TAG, "On share drawing", exc);
                    }
                }
            });
        }
    }

    /**
     * Creates a new uniquely named file in the app cache directory on every call; earlier files
     * are not reused. The stream is closed in finally, even if compress throws. PNG is lossless,
     * so the quality argument of 100 has no effect on the output.
     */
    private File saveBitmap() throws IOException {
        final File outputFile = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), Utils.guid() + ".png");
        outputFile.createNewFile();
        final FileOutputStream fos = new FileOutputStream(outputFile);
        try {
            final Bitmap bmp = signView.getBitmap();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
        }
        return outputFile;
    }

    private void showBrushSizeDialog() {
        // The current width seeds the seek bar and is truncated to whole pixels.
        final float oldBrushWidth = signView.getStrokeWidth();
        Activity activity = getActivity();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.stroke_dialog_layout, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(Utils.getLocalString("chooseBrushWidthTitle", "Choose brush width"));

        final SeekBar strokeWidthBar = (SeekBar) dialogView.findViewById(R.id.stroke_width_bar);
        final TextView strokeWidthText = (TextView) dialogView.findViewById(R.id.stroke_value_text);
        // The listener is attached before setProgress, so the initial value also fills the pixel
        // label.
        strokeWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {
                strokeWidthText.setText(String.valueOf(i) + "px");
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                //do nothing
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                //do nothing
            }
        });

        // The maximum must be set before the progress; otherwise widths above the default maximum
        // of 100 would be clamped.
        strokeWidthBar.setMax(200);
        strokeWidthBar.setProgress((int) oldBrushWidth);

        dialogBuilder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The new width is applied only on OK; Cancel has no listener and leaves the brush
                // unchanged.
                int newStrokeWidth = strokeWidthBar.getProgress();
                signView.setStrokeWidth(newStrokeWidth);
                fireBrushSizeChanged();
            }
        });

        dialogBuilder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null);
        dialogBuilder.show();
    }

    private void showColorDialog() {
        int oldColor = signView.getColor();
        final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), oldColor);
        // Enables alpha, so the brush colour may be translucent.
        dialog.setAlphaSliderVisible(true);
        dialog.setTitle(Utils.getLocalString("pickColorTitle", "Pick a color"));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog's colour is applied only on OK; the negative button does nothing.
                signView.setColor(dialog.getColor());
                fireColorChanged();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing here
            }
        });
        dialog.show();
    }

    /**
     * Copies the SignView colour into brushColor and paints a swatch the size of colorButton's
     * content area, excluding padding. A checkerboard is drawn first and the colour on top, so
     * translucent colours show the pattern through them.
     */
    private void fireColorChanged() {
        int color = signView.getColor();
        brushColor = color;
        float density = getActivity().getResources().getDisplayMetrics().density;
        int width = colorButton.getWidth() - colorButton.getPaddingLeft() - colorButton.getPaddingRight();
        int height = colorButton.getHeight() - colorButton.getPaddingTop() - colorButton.getPaddingBottom();

        RectF mColorRect = new RectF(0, 0, width, height);

        // The checker squares are 5dp, converted to pixels with the display density.
        AlphaPatternDrawable background = new AlphaPatternDrawable((int) (5 * density));
        background.setBounds(Math.round(mColorRect.left), Math.round(mColorRect.top), Math.round(mColorRect.right), Math.round(mColorRect.bottom));

        Bitmap colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colorBitmap);

        background.draw(canvas);
        Paint colorPaint = new Paint();

        colorPaint.setStyle(Paint.Style.FILL);
        colorPaint.setColor(color);
        colorPaint.setStrokeWidth(0);
        canvas.drawRect(mColorRect, colorPaint);
        colorButton.setImageBitmap(colorBitmap);
    }

    /**
     * Copies the SignView stroke width into strokeWidth and shows it as whole pixels, so 12.7 is
     * labelled "12px". It also sets an outlined oval icon on strokeButton.
     */
    private void fireBrushSizeChanged() {
        float brushSize = signView.getStrokeWidth();
        strokeWidth = brushSize;
        signView.getColor();
        String sizeLabel = Utils.getLocalString("sizeTitle", "Size") + ": ";
        brushSizeText.setText(sizeLabel + String.valueOf((int) brushSize) + "px");
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.BLACK);
        drawable.setShape(GradientDrawable.OVAL);
        int stroke = getResources().getDimensionPixelOffset(R.dimen.stroke_draw_size);
        drawable.setStroke(stroke, Color.WHITE);

        // Uses the smaller button dimension minus one, so the oval icon fits inside either side.
        int size = Math.min(strokeButton.getWidth() - 1, strokeButton.getHeight() - 1);
        drawable.setSize(size, size);
        strokeButton.setImageDrawable(drawable);
    }

    /**
     * Replaces the three button labels with localized strings looked up by key.
     */
    private void localize(View view) {
        ViewUtils.localizeView(view, R.id.btn_clear_list, "clearButton");
        ViewUtils.localizeView(view, R.id.btn_share, "shareButton");
        ViewUtils.localizeView(view, R.id.btn_OK, "doneButton");
    }

    /**
     * Affects the sharing setting only if called before onCreateView, which reads controlId there.
     */
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Uses the same image_uri, brush_color and stroke_width keys that onCreate reads from its
     * arguments.
     */
    public static Bundle getBundleResult(String path, int brushColor, float strokeWidth) {
        Bundle bundle = new Bundle();
        bundle.putString("image_uri", path);
        bundle.putInt("brush_color", brushColor);
        bundle.putFloat("stroke_width", strokeWidth);
        return bundle;
    }
}
