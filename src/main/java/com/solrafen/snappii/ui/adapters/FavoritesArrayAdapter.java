/*
 * Shows a list of Business favorites as themed rows with alternating background colors. Each row
 * shows the business name and its first address, or its URL when it has no address. In deleting
 * mode every row shows a remove icon. Tapping that icon removes the business from the backing list
 * and rewrites the "favorites" shared preferences, so the stored entries and the count always
 * match the list.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.utils.PreferenceManager;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<Business> {

    private static final String TAG = FavoritesArrayAdapter.class.getName();
    private final Context context;
    private final List<Business> values;
    private Config config;
    private boolean deletingMode = false;

    public FavoritesArrayAdapter(Context context, List<Business> values) {
        super(context, R.layout.favorites_row_layout, values);
        this.context = context;
        // The same list reference passed to ArrayAdapter is kept here, so removing from values
        // also changes what the base adapter reports.
        this.values = values;
        config = SnappiiApplication.getConfig();
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView txtTitle;
        TextView txtAddress;
        ImageView imgRemove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        View rowView = convertView;
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.favorites_row_layout, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.txtTitle = (TextView) rowView.findViewById(R.id.favorites_item_title);
            // Theme text colors are set only when a row is first inflated; recycled rows keep
            // them.
            holder.txtTitle.setTextColor(appTheme.getListHeaderColor());
            holder.txtAddress = (TextView) rowView.findViewById(R.id.favorites_item_address);
            holder.txtAddress.setTextColor((appTheme.getListTextColor()));
            holder.imgRemove = (ImageView) rowView.findViewById(R.id.img_remove);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Even positions get the list background and odd positions the alternate one, for example
        // rows 0, 2 and 4 versus 1, 3 and 5. The color is set on every bind because a recycled row
        // may come from the other parity.
        if (position % 2 == 0) {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }


            Business biz = values.get(position);
            holder.txtTitle.setText(biz.getName());
            if (biz.getAddresses().size() > 0) {
                String address = biz.getAddresses().get(0).toString();
                holder.txtAddress.setText(address);
            } else {
                holder.txtAddress.setText(biz.getUrl());
            }

            // The row position is stored on the icon and read back from its tag when the icon is
            // tapped.
            holder.imgRemove.setTag(position);

            if (deletingMode) {
                holder.imgRemove.setVisibility(View.VISIBLE);
            } else {
                holder.imgRemove.setVisibility(View.GONE);
            }

            holder.imgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());
                    SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");

                    SharedPreferences.Editor editor = settings.edit();
                    // Old keys are removed using the size before the removal, so the last key does
                    // not linger. Example: with 3 favorites and position 1 tapped, biz0 to biz2
                    // are removed, 2 items remain, bizcount becomes 2, and biz0 and biz1 are
                    // rewritten from the remaining items' JSON.
                    for(int i=0;i<values.size();i++) {
                        editor.remove("biz" + i);
                    }
                    values.remove(position);
                    editor.putInt("bizcount", values.size());
                    for (int i = 0; i < values.size(); i++) {
                        editor.putString("biz" + i, values.get(i).getJson());
                    }
                    // apply() saves in the background, and notifyDataSetChanged redraws the rows
                    // from the shortened list.
                    editor.apply();
                    notifyDataSetChanged();
                }
            });
        return rowView;
    }

    /**
     * Only stores the flag; rows change when the list next binds them.
     */
    public void setDeletingMode(boolean mode)
    {
        deletingMode = mode;
    }

    public boolean isDeletingMode() {
        return deletingMode;
    }
}
