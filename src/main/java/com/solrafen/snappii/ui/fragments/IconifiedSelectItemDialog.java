/*
 * Shows a single-choice list dialog in which each row has a tinted icon inside a colored circle to
 * the left of its title. Callers configure the dialog through Builder, which checks the inputs and
 * packs them into the fragment's argument Bundle. onCreateDialog unpacks that Bundle and passes
 * the lists to ItemsAdapter, which decorates each standard dialog row. A tap on a row is reported
 * by its index to the hosting activity, which must implement ItemChoosingListener.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.ui.ColoredCircleDrawable;
import com.xfusion_media.oregon_athletics.R;

import java.util.ArrayList;

public class IconifiedSelectItemDialog extends DialogFragment {
    /**
     * Reuses the platform select_dialog_item row and only adds the icon, so the row view returned
     * by the superclass must be a TextView. Icons and titles are read at the same position, so
     * both lists must have the same length.
     */
    private class ItemsAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> titles;
        private final int iconColor;
        private int iconBackground;
        private ArrayList<Integer> icons;

        public ItemsAdapter(Context context, int iconColor, int iconBackground, ArrayList<Integer> icons, ArrayList<String> titles) {
            super(context, android.R.layout.select_dialog_item, titles);
            this.context = context;
            this.iconColor = iconColor;
            this.iconBackground = iconBackground;
            this.icons = icons;
            this.titles = titles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            Integer iconRes = icons.get(position);
            Context context = view.getContext();
            // The drawable is wrapped so that DrawableCompat.setTint below can recolor it.
            Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, iconRes != null ? iconRes : 0));

            // A color of 0 means no tint, so the drawable keeps its own colors.
            if (iconColor != 0) DrawableCompat.setTint(icon, iconColor);

            ColoredCircleDrawable iconDrawable = new ColoredCircleDrawable(iconBackground, icon);

            // Sizes come from dimension resources in pixels, so the circle scales with screen
            // density. Bounds must be set by hand because setCompoundDrawables, unlike its
            // WithIntrinsicBounds variant, draws with whatever bounds the drawable already has.
            int iconSize = context.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_size);
            int iconInnerPadding = context.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_inner_padding);
            iconDrawable.setBounds(0, 0, iconSize, iconSize);
            iconDrawable.setInnerPadding(iconInnerPadding);

            TextView textView = (TextView) view;

            // Set the image on the left
            textView.setCompoundDrawables(iconDrawable, null, null, null);
            // Add margin between image and text (support various screen densities)
            textView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_padding));

            return view;
        }
    }

    /**
     * Fields that are never set keep their defaults: an empty title, not cancelable, and 0 for
     * both colors.
     */
    public static class Builder {
        private String title = "";
        private ArrayList<String> items;
        private ArrayList<Integer> icons;
        private int iconBackgroundColor;
        private int iconColor;
        private boolean cancellable = false;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setItems(ArrayList<String> items) {
            this.items = items;
            return this;
        }

        public Builder setIcons(ArrayList<Integer> icons) {
            this.icons = icons;
            return this;
        }

        public Builder setIconBackground(int color) {
            this.iconBackgroundColor = color;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancellable = cancelable;
            return this;
        }

        /**
         * Rejects a missing item list, a missing icon list, or lists of different lengths, because
         * ItemsAdapter fetches each icon by its row's position; for example, 3 titles need exactly
         * 3 icons. The Bundle keys written here are the ones onCreateDialog reads back.
         */
        public DialogFragment build() {
            if (items == null) {
                throw new IllegalStateException("Items must be specified");
            }

            if (icons == null) {
                throw new IllegalStateException("Icons must be specified");
            }

            if (icons.size() != items.size()) {
                throw new IllegalStateException("Size of icons and items arrays must be equal");
            }

            IconifiedSelectItemDialog fragment = new IconifiedSelectItemDialog();

            Bundle args = new Bundle();
            args.putStringArrayList("ITEM_TITLES", items);
            args.putIntegerArrayList("ITEM_ICONS", icons);
            args.putInt("ITEM_ICON_BACKGROUND", iconBackgroundColor);
            args.putInt("ITEM_ICON_COLOR", iconColor);
            args.putString("DIALOG_TITLE", title);
            args.putBoolean("cancelable", cancellable);
            fragment.setArguments(args);

            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The configuration lives in the arguments rather than in fields because fragment
        // arguments survive recreation of the fragment, and this method throws if they are absent.
        Bundle args = getArguments();

        if (args == null) {
            throw new IllegalArgumentException("Start arguments must be specified");
        }

        ArrayList<String> titles = args.getStringArrayList("ITEM_TITLES");
        ArrayList<Integer> itemIcons = args.getIntegerArrayList("ITEM_ICONS");
        int iconBakcground = args.getInt("ITEM_ICON_BACKGROUND", 0);
        // Builder always writes both color keys, so these defaults only matter for arguments built
        // some other way.
        int iconColor = args.getInt("ITEM_ICON_COLOR", 0xffffffff);
        String title = args.getString("DIALOG_TITLE");
        boolean cancelable = args.getBoolean("cancelable", false);
        // The cancelable flag is applied to both the fragment and the AlertDialog it creates.
        setCancelable(cancelable);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter( new ItemsAdapter(getActivity(), iconColor, iconBakcground, itemIcons, titles), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onItemChosenSelected(which);
                    }
                })
                .setCancelable(cancelable)
                .create();
    }

    /**
     * Forwards the tapped row index to the host activity. An activity that does not implement
     * ItemChoosingListener gets a ClassCastException at the moment of the tap, not when the dialog
     * is shown.
     */
    private void onItemChosenSelected(int position) {
        Activity activity = getActivity();
        if (activity instanceof ItemChoosingListener) {
            ((ItemChoosingListener) activity).onItemChosen(position);
        } else {
            throw new ClassCastException("Activity must implement ItemChoosingListenr");
        }
    }

    public interface ItemChoosingListener {
        void onItemChosen(int position);
    }
}
