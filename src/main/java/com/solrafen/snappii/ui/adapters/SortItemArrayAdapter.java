/*
 * Builds each sort row in code as a check box, a name that takes the spare width and a direction
 * button, and keeps them in a holder on the row's tag. The adapter and getSortOptionList share one
 * list of options. Ticking a box or tapping the button changes the option object itself, and
 * onDrop reorders that same list, so the caller reads every edit back from it.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the sort dialog, one per sortable field: a check box to sort by the field, the field's
 * name, and a button switching between ascending and descending order. The rows' order is the
 * order the checked fields are applied in; dragging a row moves it (onDrop).
 */
public class SortItemArrayAdapter extends ArrayAdapter<SortOption> {

    /**
     * Used only to look up each option's field for its display name; may be null.
     */
    private final DataSource dataSource;
    private final ArrayList<SortOption> sortOptions;
    /**
     * Gives the localized name of a field that is found in the data source.
     */
    private final AdvancedControlBase advancedControl;

    public SortItemArrayAdapter(Context context, DataSource dataSource, ArrayList<SortOption> sortOptions,
                                AdvancedControlBase advancedControl) {
        super(context, 0, sortOptions);
        this.dataSource = dataSource;
        this.sortOptions = sortOptions;
        this.advancedControl = advancedControl;
    }

    /**
     * The options as edited, in row order.
     */
    public List<SortOption> getSortOptionList() {
        // Returns the live list, not a copy, so later drops and taps still show up in it.
        return sortOptions;
    }

    /**
     * Moves the option at position from to position to.
     */
    public void onDrop(int from, int to) {
        // Out-of-range indexes and a drop onto the same row are ignored.
        if (from < 0 || from >= sortOptions.size() || to < 0 || to >= sortOptions.size() || from == to) {
            return;
        }
        // Removing first shifts later rows up: for [a, b, c], onDrop(0, 2) gives [b, c] and then
        // [b, c, a], while onDrop(2, 0) gives [c, a, b].
        SortOption option = sortOptions.remove(from);
        sortOptions.add(to, option);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        CheckBox checkBox;
        TextView name;
        SystemButton direction;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AppTheme theme = SnappiiApplication.getAppTheme();
        ViewHolder holder;
        if (rowView == null) {
            Context context = getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding is 4 dp here, half that of the other list rows, converted to pixels for the
            // screen density.
            int padding = Utils.getPixelsFromDp(context, 4);
            row.setPadding(padding, padding, padding, padding);

            holder = new ViewHolder();
            holder.checkBox = new CheckBox(context);
            row.addView(holder.checkBox);
            holder.name = new TextView(context);
            holder.name.setTextColor(theme.getListTextColor());
            holder.name.setTypeface(StylingUtils.getAppTypeFace());
            // Zero width with weight 1 gives the name all the room between the box and the button.
            row.addView(holder.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            holder.direction = new SystemButton(context);
            row.addView(holder.direction);

            row.setTag(holder);
            rowView = row;
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor()));

        final SortOption option = getItem(position);
        // Without a data source, or when the field id is not found, the raw field id is shown as
        // the name.
        DataField field = dataSource != null ? dataSource.getFieldById(option.getFieldId()) : null;
        holder.name.setText(field != null ? advancedControl.getLocalizedFieldName(field) : option.getFieldId());

        // The listener is detached while the recycled box is set, so only user taps change options.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(option.isChecked());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes straight into the option, so the choice survives the row being recycled.
                option.setChecked(isChecked);
            }
        });

        // Captured so the click can relabel the same button at once, without rebuilding the list.
        final SystemButton direction = holder.direction;
        direction.setText(directionTitle(option));
        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "DESC" in any letter case counts as descending; "ASC", null or any other
                // value reads as ascending, so a tap on such an option sets "DESC".
                option.setSortType(isDescending(option) ? "ASC" : "DESC");
                direction.setText(directionTitle(option));
            }
        });
        return rowView;
    }

    private static boolean isDescending(SortOption option) {
        return "DESC".equalsIgnoreCase(option.getSortType());
    }

    private static String directionTitle(SortOption option) {
        return isDescending(option)
                ? Utils.getLocalString("descendingSortOrder", "Descending")
                : Utils.getLocalString("ascendingSortOrder", "Ascending");
    }
}
