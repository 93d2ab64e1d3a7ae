/*
 * Renders list rows whose content is laid out from configuration. For each item a row is inflated,
 * striped by position parity, and filled with absolutely positioned labels and images described by
 * the cell controls. Each control reads its text or image URL from the item by a field tag, and
 * takes its size from the control's frame, with the frame's left and top used as margins inside
 * the row's RelativeLayout.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.EllipsizingTextView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListItem;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListItemArrayAdapter extends ArrayAdapter<SListItem> {
    private static final String TAG = ListItemArrayAdapter.class.getName();
    private DrawableManager dm = null;
    private final Context context;
    private final List<SListItem> values;
    /**
     * Shared by every row. Each entry adds one child view per row, so the same template is applied
     * to all items.
     */
    private final List<ListFieldControl> cellControls;
    private Config config;

    public ListItemArrayAdapter(Context context,
                                List<SListItem> values,
                                List<ListFieldControl> cellControls) {
        super(context, R.layout.list_item_row_layout, values);
        this.context = context;
        this.values = values;
        this.cellControls = cellControls;
        this.config = SnappiiApplication.getConfig();
        dm = SnappiiApplication.getInstance().getDrawableManager();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, one per row parity, as returned by getItemViewType: position 5 is type 1
        // and position 4 is type 0.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is not reused, so the children
            // added below never pile up on a recycled row.
            rowView = inflater.inflate(R.layout.list_item_row_layout, parent, false);
            // Even positions use the list background colour and odd positions the alternate one,
            // giving striped rows.
            if (position % 2 == 0) {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            } else {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
            }

            RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.list_item_layout);

            Typeface appTypeFace = StylingUtils.getAppTypeFace();

            //fill in the kvp template fields with the ListFieldControl objects specified in the config
            for (ListFieldControl ctrl : cellControls
            ) {
                String controlType = ctrl.getControlType();
                SnappiiFrame frame = ctrl.getFrame();
                // Control types other than "Label" and "Image" add nothing to the row.
                if ("Label".equals(controlType)) {
                    EllipsizingTextView txt = new EllipsizingTextView(context);
                    txt.setText(values.get(position).getFieldByTag(ctrl.getText()));
                    txt.setGravity(Gravity.LEFT);

                    // Only the label bound to the "<Header1>" tag takes the header colour; every
                    // other label uses the list text colour.
                    if ("<Header1>".equals(ctrl.getText())) {
                        txt.setTextColor(appTheme.getListHeaderColor());
                    } else {
                        txt.setTextColor(appTheme.getListTextColor());
                    }
                    txt.setTypeface(appTypeFace);
                    // The configured font size string is parsed and scaled to 90% in pixels, so
                    // "20" becomes 18 px. A non-numeric size throws and is caught below.
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(ctrl.getFontSize()) * 0.9F);
                    android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) frame.getWidth(), (int) frame.getHeight());


                    lp.leftMargin = (int) frame.getLeft();
                    lp.topMargin = (int) frame.getTop();

                    int numLines = (int) (ctrl.getFrame().getHeight() / txt.getLineHeight());
                    if (numLines == 0) {
                        numLines = 1;
                    }

                    txt.setMaxLines(numLines);
                    rl.addView(txt, lp);
                } else if ("Image".equals(controlType)) {
                    ImageView img = new ImageView(context);

                    img.setAdjustViewBounds(true);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    //escape spaces in the image url
                    String url = values.get(position).getFieldByTag(ctrl.getUrl()).replace(" ", "%20");
                    if (StringUtils.isNotBlank(url)) {
                        dm.fetchDrawableOnThread(url, img);
                    }
                    android.widget.RelativeLayout.LayoutParams lp =
                            new RelativeLayout.LayoutParams((int) frame.getWidth(), (int) frame.getHeight());

                    lp.leftMargin = (int) frame.getLeft();
                    lp.topMargin = (int) frame.getTop();

                    rl.addView(img, lp);
                }
            }
        } catch (Exception exc) {
            // Any failure while building the row is logged. The partly built row is returned, or
            // null if inflation itself failed.
            Log.e(TAG, "List Item Adapter: Message = " + exc.getMessage() + "; " + com.solrafen.snappii.utils.Error.getExceptionDetails(exc));
        }
        return rowView;
    }

}
