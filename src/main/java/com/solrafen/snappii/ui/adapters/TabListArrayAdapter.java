package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

/** Adapter for Tabs in TabLayout "More" tab **/
public class TabListArrayAdapter extends ArrayAdapter<Control> {
    private final Context context;
    private List<Control> moreTabs;

    /**
     * Shared by every row: icons are decoded at exact view size, recolored once by the
     * post-processor, and the recolored result is what gets cached in memory and on disk.
     */
    private static final DisplayImageOptions forMoreTabImageDisplayOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .imageScaleType(ImageScaleType.EXACTLY)
            .postProcessor(new BitmapProcessor() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    // Runs on the loader's worker thread, so the theme color is read there when
                    // each image is first processed, not when the row is bound.
                    return TabListArrayAdapter.prepareMoreIcon(bitmap);
                }
            })
            .delayBeforeLoading(50)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Returns a copy of the passed bitmap with every visible pixel recolored to the theme
     * foreground color, keeping its alpha.
     *
     * @param raw bitmap to convert
     * @return converted bitmap
     */
    private static Bitmap prepareMoreIcon(Bitmap raw) {
        int foregroundColor = SnappiiApplication.getAppTheme().getForegroundColor();
        // The copy must be mutable ARGB_8888 so setPixel works and alpha survives; the source
        // bitmap is never changed.
        Bitmap bmpCopy = raw.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < bmpCopy.getWidth(); x++)
            for (int y = 0; y < bmpCopy.getHeight(); y++) {
                int currentColor = bmpCopy.getPixel(x, y);
                // Fully transparent pixels stay as they are so the icon's shape is kept; partly
                // transparent edges keep their alpha and take only the new RGB. For example, alpha
                // 128 with foreground 0xFF336699 becomes 0x80336699.
                if (Color.alpha(currentColor) > 0) {
                    bmpCopy.setPixel(x, y, Color.argb(
                            Color.alpha(currentColor), Color.red(foregroundColor),
                            Color.green(foregroundColor), Color.blue(foregroundColor)));
                }
            }
        return bmpCopy;
    }

    public TabListArrayAdapter(Context context, List<Control> tabs) {
        super(context, R.layout.more_row_layout, tabs);
        this.context = context;
        this.moreTabs = tabs;
    }

    /**
     * Make a view to display control of Tab layout on related tab
     *
     * @param position    Position of data array
     * @param rowView     rowView of for this control
     * @param parent      Parent view
     * @return Layout to display control view on TABS
     */
    @Override
    public View getView(final int position, View rowView, final ViewGroup parent) {
        // Recycled rows already carry the theme background, so it is only set when a row is
        // inflated.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.more_row_layout, parent, false);
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(
                    SnappiiApplication.getAppTheme().getBackgroundColor()));
        }

        TextView textView = (TextView) rowView.findViewById(R.id.row_app_label);
        // Text color and font are set on every bind because a recycled row may come from any
        // position.
        textView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());

        Control moreControl = moreTabs.get(position);
        textView.setText(moreControl.getName());
        textView.setTypeface(StylingUtils.getTypeFaceOneOf(moreControl.getCustomFontName()));

        ImageView imageView = (ImageView) rowView.findViewById(R.id.row_app_icon);
        // default image until the tab icon is loaded
        imageView.setImageResource(R.drawable.app_list_icon);
        // Spaces are percent-encoded so the URL is accepted by the loader; any other unsafe
        // characters pass through as they are. A null image URL throws here.
        String moreControlImageUrl = moreControl.getImageUrl().replace(" ", "%20");
        fetchDrawableOnThreadForMoteTab(moreControlImageUrl, imageView);

        return rowView;
    }

    /**
     * Loads the tab icon with universal image loader and applies it to the given view.
     * The image is recolored to the theme foreground color.
     *
     * @param imageUrlString url of the image to download
     * @param imageView      image view to apply this image to
     */
    private void fetchDrawableOnThreadForMoteTab(String imageUrlString, final ImageView imageView) {
        // The loader ties the request to the view, so a later request for the same recycled view
        // takes its place.
        ImageLoader.getInstance().displayImage(imageUrlString, imageView, forMoreTabImageDisplayOptions);
    }
}
