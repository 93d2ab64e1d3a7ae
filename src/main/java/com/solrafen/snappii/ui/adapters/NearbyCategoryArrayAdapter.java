/*
 * Shows category rows with a name and an icon. Recycled rows are reused, and the striped
 * background, typeface, text colour, text and icon are re-applied on every bind.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

public class NearbyCategoryArrayAdapter extends ArrayAdapter<Category> {
    private final Context context;
    private final List<Category> values;
    private Config config;

    public NearbyCategoryArrayAdapter(Context context, List<Category> values) {
        super(context, R.layout.nearby_category_row_layout, values);
        this.context = context;
        this.values = values;
        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Only a missing row is inflated. A recycled one is refilled below in full, so nothing on
        // it depends on its earlier position.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.nearby_category_row_layout, parent, false);
        }

        AppTheme appTheme = SnappiiApplication.getAppTheme();

        // The background is set on every call because the adapter keeps ArrayAdapter's single view
        // type, so a recycled row may come from a row of the other parity.
        if (position % 2 == 0) {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }
        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView txtName = (TextView) rowView.findViewById(R.id.nearby_category_name);
        txtName.setTypeface(appTypeFace);
        ImageView img = (ImageView) rowView.findViewById(R.id.nearby_category_icon);
        txtName.setText(values.get(position).getName());
        txtName.setTextColor(appTheme.getListHeaderColor());

        String icon = values.get(position).getIcon();
        // The icon is requested on every bind, so a recycled row's image view is pointed at the
        // current category's icon.
        SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(icon, img);
        return rowView;
    }

}
