/*
 * A table row with edit and delete icons, a photo, a text label and an expandable cell container.
 * It exposes each of these to callers, which wire up their behavior. Turning it off dims both
 * icons and disables the text.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xfusion_media.oregon_athletics.R;

public class TableInputItemView extends RelativeLayout {

    private final ImageView deleteButton;
    private final ImageView editButton;
    private final ExpandableAbsoluteLayout expandableAbsoluteLayout;
    private final ImageView photoView;
    private final TextView textView;

    /**
     * The row layout's root must be this class. It is inflated without attaching, so the caller
     * adds it to the parent.
     */
    public static TableInputItemView inflate(ViewGroup parent) {
        return (TableInputItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.table_input_item_layout, parent, false);
    }

    public TableInputItemView(Context context) {
        this(context, null);
    }

    public TableInputItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableInputItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The children layout is merged into this view, so every field can be found here and set
        // once.
        LayoutInflater.from(context).inflate(R.layout.table_input_item_layout_children, this, true);
        deleteButton = (ImageView) findViewById(R.id.btn_remove);
        editButton = (ImageView) findViewById(R.id.btn_edit);
        photoView = (ImageView) findViewById(R.id.img_item_photo);
        textView = (TextView) findViewById(R.id.txt_item_text);
        expandableAbsoluteLayout = (ExpandableAbsoluteLayout) findViewById(R.id.table_cell_container);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calls that repeat the current state are ignored, so the drawables are not changed twice.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            editButton.setEnabled(enabled);
            // mutate keeps the dimming to this row's drawable and out of other rows that share it.
            // Alpha 70 of 255 gives a faded icon.
            editButton.getDrawable().mutate().setAlpha(enabled ? 255 : 70);
            // Delete is turned off by making it non-clickable, while edit is disabled outright.
            deleteButton.setClickable(enabled);
            deleteButton.getDrawable().mutate().setAlpha(enabled ? 255 : 70);
            textView.setEnabled(enabled);
        }
    }

    public ImageView getDeleteButton() {
        return deleteButton;
    }

    public ImageView getEditButton() {
        return editButton;
    }

    public ImageView getPhotoView() {
        return photoView;
    }

    public TextView getTextView() {
        return textView;
    }

    public ExpandableAbsoluteLayout getExpandableAbsoluteLayout() {
        return expandableAbsoluteLayout;
    }


}
