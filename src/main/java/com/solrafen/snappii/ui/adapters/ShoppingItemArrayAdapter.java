/*
 * Builds each cart row in code: a vertical pair of name and "count x price" texts that takes the
 * spare width, and a delete icon at the right end, with the views kept in a holder on the row's
 * tag. Tapping the icon removes that row's item through the adapter and then asks the cart view to
 * refresh. Recycled rows get their texts, background and click listener set again on every call.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.ui.view.SShoppingCartView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

/**
 * Rows of the shopping cart: name, quantity and unit price, and a button that takes the item out
 * of the cart. The list is the cart's own, so a removal takes the item out of the cart too; the
 * cart view then loads the cart again, with its subtotal, shipping, tax and checkout button.
 */
public class ShoppingItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

    /**
     * Kept so a removal can ask this view for a refresh.
     */
    private final SShoppingCartView cartView;

    /**
     * The adapter is built on the cart view's context and on the list given, which ArrayAdapter
     * holds and edits in place.
     */
    public ShoppingItemArrayAdapter(SShoppingCartView cartView, List<ShoppingCartItem> items) {
        super(cartView.getContext(), 0, items);
        this.cartView = cartView;
    }

    /**
     * The cart view builds its footer anew on each load, so the rows need not keep it.
     */
    public void setFooterView(View footerView) {
    }

    private static class ViewHolder {
        TextView name;
        TextView countAndPrice;
        ImageView remove;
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
            int padding = Utils.getPixelsFromDp(context, 8);
            row.setPadding(padding, padding, padding, padding);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            holder = new ViewHolder();
            holder.name = new TextView(context);
            holder.name.setTextColor(theme.getListHeaderColor());
            holder.name.setTypeface(StylingUtils.getAppTypeFace());
            texts.addView(holder.name);
            holder.countAndPrice = new TextView(context);
            holder.countAndPrice.setTextColor(theme.getListTextColor());
            holder.countAndPrice.setTypeface(StylingUtils.getAppTypeFace());
            texts.addView(holder.countAndPrice);
            // Zero width with weight 1 lets the texts fill whatever the icon leaves, so long names
            // wrap instead of pushing the icon off the row.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            holder.remove = new ImageView(context);
            holder.remove.setImageResource(android.R.drawable.ic_delete);
            row.addView(holder.remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            row.setTag(holder);
            rowView = row;
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor()));

        final ShoppingCartItem item = getItem(position);
        holder.name.setText(item.getName());
        // A count of 2 and a price of 4.5 read "2 x 4.5"; the price is shown as the item returns
        // it, with no currency added.
        holder.countAndPrice.setText(item.getCount() + " x " + item.getPrice());
        // A new listener is attached on each bind, so a recycled icon removes the item now at this
        // position and not the one it showed before.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ArrayAdapter's remove drops the item from the shared list and notifies the list
                // view; the refresh comes after, so the cart reloads from a list that no longer
                // holds the item.
                remove(item);
                cartView.refresh();
            }
        });
        return rowView;
    }
}
