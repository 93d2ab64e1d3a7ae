package com.solrafen.snappii.ui.view.PDFForms;

/**
 * One way of filling a PDF field (type text, take a photo, pick a location...), offered when the
 * user taps the field. Running it obtains the value, which it passes to its listener.
 */
abstract class SetItemValueAction implements Runnable {

    interface ValueChangedListener {
        void onValueChanged(PdfField field, String value);
    }

    private final String title;
    private final PdfField itemOptions;
    private ValueChangedListener valueChangedListener;

    SetItemValueAction(String title, PdfField itemOptions) {
        this.title = title;
        this.itemOptions = itemOptions;
    }

    public String getTitle() {
        return title;
    }

    PdfField getItemOptions() {
        return itemOptions;
    }

    /**
     * Icon shown next to the action's title.
     */
    public abstract int getIcon();

    void setValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    /**
     * Empty by default. An action that obtains a value overrides this and hands the result to
     * notifyValueChanged.
     */
    @Override
    public void run() {
    }

    /**
     * Stores the value on the field and marks it changed before the listener runs, so the listener
     * sees the new value. With no listener, the field is still updated.
     */
    protected void notifyValueChanged(String value) {
        itemOptions.value = value;
        itemOptions.isChanged = true;
        if (valueChangedListener != null) {
            valueChangedListener.onValueChanged(itemOptions, value);
        }
    }
}
