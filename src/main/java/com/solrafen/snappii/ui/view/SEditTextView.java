/*
 * Builds a vertical composite text input: a horizontal row with a before-text slot, an
 * AutoCompleteTextView that takes the spare width, and an after-text slot holding a history
 * dropdown button, plus an optional instructions view appended below. Most text, focus and
 * selection calls are forwarded to the inner field, while enabled and required state live on the
 * outer view. The required state is computed in onCreateDrawableState and reaches the row's
 * background because the row duplicates this view's drawable state; a text watcher refreshes it on
 * each edit. History suggestions come from a FilteredItemsAdapterBase feeding the field's
 * dropdown, and an input connection wrapper reports IME typing to a UserInputListener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.xfusion_media.oregon_athletics.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SEditTextView extends LinearLayout implements HasInputHistory, SCanBeChanged {
    private static final String TAG = SEditTextView.class.getName();
    private InstructionsPresenter instructionsPresenter;
    protected LinearLayout inputContainer;
    protected ViewGroup beforeTextGroup;
    protected ViewGroup afterTextGroup;
    private View historyButton;
    protected AutoCompleteTextViewWithWrapper editText;

    protected String controlId;
    protected SnappiiFrame frame;

    private UserInputListener listener;
    protected boolean required;
    /**
     * Set by setEnabled to 0xFF when enabled and 0x46 (70 of 255, about 27%) when disabled.
     */
    protected int alpha = 0xFF;

    private boolean showBackground = true;
    private FilteredItemsAdapterBase historyAdapter;
    /**
     * Starts false, so the history button stays hidden until setHistoryEnabled(true) is called and
     * an adapter with items is set.
     */
    private boolean isHistoryEnabled = false;

    public SEditTextView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Runs init first so the inner field exists, then applies the layout's hint, text, textSize,
     * maxLines and lines attributes to that field.
     */
    public SEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {
                        android.R.attr.hint,
                        android.R.attr.text,
                        android.R.attr.textSize,
                        android.R.attr.maxLines,
                        android.R.attr.lines});
        try{
            String hint = a.getString(0);
            String text = a.getString(1);
            // When not in edit mode, init has already set a config-derived size, which is kept
            // unless the layout sets a size.
            int textSize = a.getDimensionPixelSize(2, (int) editText.getTextSize());
            // maxLines defaults to 1, and single-line mode is on exactly when it is 1; for example
            // maxLines=3 turns single-line off and allows up to three lines.
            int maxLines = a.getInteger(3, 1);
            int lines = a.getInteger(4, 1);
            editText.setText(text);
            editText.setHint(hint);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editText.setMaxLines(maxLines);
            editText.setSingleLine(maxLines == 1);
            // lines is applied only when the layout gives it, since calling setLines with the
            // default of 1 would pin the field to one line.
            if (a.hasValue(4)) {
                editText.setLines(lines);
            }
        } finally{
            a.recycle();
        }

    }

    public SEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the child hierarchy; the constructors use editText right after this returns, so an
     * override must still create it.
     */
    protected void init(Context context) {
        setPadding(0, 0, 0, 0);
        setOrientation(LinearLayout.VERTICAL);

        inputContainer = new LinearLayout(context);
        inputContainer.setOrientation(LinearLayout.HORIZONTAL);

        // The outer view takes focus only when no descendant wants it, so focus requests land on
        // the inner field.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        {
            //region -------BeforeText-------
            beforeTextGroup = new FrameLayout(context);
            // The before and after slots have weight 0 and wrap their content, while the field's
            // weight of 1 gives it all remaining width.
            LinearLayout.LayoutParams beforeTextLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
            beforeTextGroup.setLayoutParams(beforeTextLp);
            beforeTextGroup.setPadding(0, 0, 0, 0);
            beforeTextGroup.setFocusable(false);
            inputContainer.addView(beforeTextGroup);

            //endregion

            //region -------EditText-------
            editText = new AutoCompleteTextViewWithWrapper(context);
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            editText.setBackgroundColor(Color.TRANSPARENT);
            editText.setPadding(0, 0, 0, 0);
            // Taps on the field are re-dispatched as a click on this view, so a listener set
            // through setOnClickListener sees them.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick();
                }
            });
            // AutoCompleteTextView treats a threshold of 0 as 1, so history filtering starts after
            // the first typed character.
            editText.setThreshold(0);
            // Must run after editText is created, because it writes a field on that object.
            setCursorColor();
            inputContainer.addView(editText);
            //endregion

            //region -------AfterText-------
            afterTextGroup = new FrameLayout(context);
            LinearLayout.LayoutParams afterTextLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
            afterTextGroup.setLayoutParams(afterTextLp);
            afterTextGroup.setPadding(0, 0, 0, 0);
            afterTextGroup.setFocusable(false);
            inputContainer.addView(afterTextGroup);

            ImageButton histBtn = new ImageButton(context);
            FrameLayout.LayoutParams histBtnLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Pins the history arrow to the end and bottom of the after-text slot.
            histBtnLp.gravity = Gravity.END | Gravity.BOTTOM;
            histBtn.setLayoutParams(histBtnLp);
            histBtn.setVisibility(View.GONE);
            histBtn.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_ic_arrow_normal_holo_dark));
            histBtn.setScaleType(ImageView.ScaleType.CENTER);
            histBtn.setBackgroundColor(Color.TRANSPARENT);
            histBtn.setPadding(0, 0, 0, 0);
            histBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the dropdown with the adapter's current suggestions, even when nothing
                    // has been typed.
                    editText.showDropDown();
                }
            });
            historyButton = histBtn;
            // Keeping the button out of focus leaves the keyboard focus on the field when the
            // arrow is tapped.
            historyButton.setFocusable(false);
            historyButton.setFocusableInTouchMode(false);
            afterTextGroup.addView(histBtn);
            //endregion

            if (!isInEditMode()) {
                Config config = SnappiiApplication.getConfig();
                // Size in pixels is the config's initial text size times its horizontal scale; for
                // example 14 × 1.5 gives 21 px.
                float textSize = (float) (config.getInitTextSize() * config.getScaleX());
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                editText.setTypeface(StylingUtils.getAppTypeFace());
                @SuppressWarnings("deprecation")
                ColorStateList colorStateList = getResources().getColorStateList(R.color.text_input_text_color);
                editText.setTextColor(colorStateList);
                // Also refreshes the drawable state, so the required look starts off.
                setRequired(false);

                editText.addTextChangedListener(new EditTextChangedListener(this));

                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Returning false lets the default editor action run;
                        // setOnEditorActionListener later replaces this listener entirely.
                        return false;
                    }
                });
            }
        }
        inputContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(inputContainer);

        // The row copies this view's drawable state, so the required state merged in
        // onCreateDrawableState reaches the row's input_background drawable.
        inputContainer.setDuplicateParentStateEnabled(true);

        // The background goes on the row rather than on this view, so an instructions view added
        // below stays outside it.
        applyBackground();
    }

    private void applyBackground() {
        ViewUtils.setBackgroundDrawable(inputContainer, getBackgroundDrawable());
    }

    private void removeBackground() {
        ViewUtils.setBackgroundDrawable(inputContainer, null);
    }

    /**
     * Sets TextView's private mCursorDrawableRes to 0, which makes the platform draw the cursor in
     * the text colour; any reflection failure is swallowed and the default cursor stays.
     */
    private void setCursorColor() {
        try {
            // Clear the cursor drawable resource via reflection
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(editText, 0);
        } catch (Exception ignore) {
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only acts on a real change, so repeated calls with the same flag do no work.
        if (isEnabled() != enabled) {
            alpha = enabled ? 0xFF : 0x46;
            super.setEnabled(enabled);
            // Every descendant, including the history button and any instructions view, receives
            // the same enabled flag.
            dispatchSetEnabled(enabled);
            // needRequiredState depends on isEnabled, so the required state is recomputed after
            // the flag changes.
            refreshDrawableState();
        }
    }

    protected final void dispatchSetEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            dispatchSetEnabled(getChildAt(i), enabled);
        }
    }

    /**
     * Walks the tree depth-first, setting the flag on each view before its children.
     */
    protected final void dispatchSetEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                dispatchSetEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        setAnimation(null);
        // Both INVISIBLE and GONE hide the keyboard, but only when the inner field holds focus.
        if (visibility != View.VISIBLE) {
            if (editText.hasFocus()) {
                Utils.hideKeyboard(getContext(), editText);
            }
        }
        super.setVisibility(visibility);
    }

    private Drawable getBackgroundDrawable() {
        return getResources().getDrawable(R.drawable.input_background);
    }

    /**
     * True only when required, enabled and blank; StringUtils.isBlank counts null, empty and
     * whitespace-only text, so a value of two spaces still shows the required state.
     */
    protected boolean needRequiredState() {
        boolean needRequiredState = false;
        if (isRequired() && StringUtils.isBlank(editText.getText()) && isEnabled()) {
            needRequiredState = true;
        }
        return needRequiredState;
    }

    /**
     * The button shows only when history is enabled and the adapter holds at least one unfiltered
     * item; any open dropdown is closed in every case.
     */
    private void updateHistoryView() {
        if(isHistoryEnabled && historyAdapter != null && !historyAdapter.getNonFilteredItems().isEmpty()) {
            historyButton.setVisibility(View.VISIBLE);
        } else {
            historyButton.setVisibility(View.GONE);
        }
        editText.dismissDropDown();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot reserved here is the one mergeDrawableStates fills with
        // REQUIRED_STATE_SET.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }

        return drawableState;
    }

    protected void updateState() {
        // Because the row duplicates parent state, refreshing it makes this view's
        // onCreateDrawableState run again.
        inputContainer.refreshDrawableState();
    }

    public void setHint(CharSequence text){
        editText.setHint(text);
    }

    public void setTextSize(int unit, float size){
        editText.setTextSize(unit,size);
    }

    public void setInputType(int type){
        editText.setInputType(type);
    }

    public void setTypeface(Typeface tf){
        editText.setTypeface(tf);
    }

    public void setTypeface(Typeface tf, int style){
        editText.setTypeface(tf,style);
    }

    public void setText(CharSequence text){
        editText.setText(text);
    }

    public void setTextColor(int color){
        editText.setTextColor(color);
    }

    public void addTextChangedListener(final TextWatcher watcher){
        editText.addTextChangedListener(watcher);
    }

    public Editable getText(){
        return editText.getText();
    }

    public void setSingleLine(){
        editText.setSingleLine();
    }

    public void setImeOptions(int imeOptions){
        editText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l){
        editText.setOnEditorActionListener(l);
    }

    /**
     * Registers on the inner field, so the listener hears the field's focus changes and is passed
     * the field as its view.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l){
        editText.setOnFocusChangeListener(l);
    }

    @Override
    public void setOnClickListener(OnClickListener l){
        super.setOnClickListener(l);
    }

    /**
     * Applied to both this view and the field so they agree on whether focus is allowed.
     */
    @Override
    public void setFocusable(boolean focusable){
        super.setFocusable(focusable);
        editText.setFocusable(focusable);
    }

    public void setCursorVisible(boolean visible){
        editText.setCursorVisible(visible);
    }

    @Override
    public void setLongClickable(boolean longClickable){
        super.setLongClickable(longClickable);
        editText.setLongClickable(longClickable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode){
        super.setFocusableInTouchMode(focusableInTouchMode);
        editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    /**
     * Holds the owning view through a WeakReference instead of being an inner class with an
     * implicit outer reference.
     */
    private static class EditTextChangedListener implements TextWatcher {
        private final WeakReference<SEditTextView> textViewRef;

        public EditTextChangedListener(SEditTextView sButton) {
            this.textViewRef = new WeakReference<>(sButton);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            SEditTextView textView = textViewRef.get();
            // Refreshes only while the background is shown, since the required state is drawn only
            // through that background.
            if (textView.showBackground) {
                textView.updateState();
                textView.invalidate();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public void setHistoryEnabled(boolean isHistoryEnabled) {
        this.isHistoryEnabled = isHistoryEnabled;
        // Enabling attaches the stored adapter; disabling leaves it attached to the field but
        // hides the button.
        if (isHistoryEnabled) {
            editText.setAdapter(historyAdapter);
        }
        updateHistoryView();
    }

    @Override
    public boolean isHistoryEnabled() {
        return isHistoryEnabled;
    }

    @Override
    public void setHistoryAdapter(FilteredItemsAdapterBase adapter) {
        historyAdapter = adapter;
        // The adapter is stored either way, so a later setHistoryEnabled(true) can attach it.
        if (isHistoryEnabled) {
            editText.setAdapter(adapter);
        }
        updateHistoryView();
    }

    @Override
    public List<String> getHistoryItems() {
        List<String> items = new ArrayList<>();
        if (historyAdapter != null) {
            items.addAll(historyAdapter.getNonFilteredItems());
        }
        return items;
    }

    @Override
    public void addHistoryItem(String itemValue) {
        if(historyAdapter != null) {
            // New items go to position 0, newest first; re-setting the adapter re-attaches it when
            // enabled and refreshes the button, so the first added item makes the arrow appear.
            historyAdapter.add(0, itemValue);
            historyAdapter.notifyDataSetInvalidated();
            setHistoryAdapter(historyAdapter);
        }
    }

    @Override
    public void removeHistoryItem(int itemPosition) {
        // Positions at or beyond getCount() are ignored; visibility is refreshed either way, so
        // removing the last item hides the arrow.
        if(historyAdapter != null && historyAdapter.getCount() > itemPosition) {
            Object item = historyAdapter.getItem(itemPosition);
            historyAdapter.remove(item);
        }
        updateHistoryView();
    }

    @Override
    public String getCurrentValue() {
        return getText().toString();
    }

    @Override
    public void setGravity(int gravity){
        editText.setGravity(gravity);
    }

    protected void setShowBackground(final boolean showBackground) {
        // Only acts on a change; the flag also decides whether the text watcher refreshes the
        // required state.
        if (this.showBackground != showBackground) {
            this.showBackground = showBackground;
            if (showBackground) {
                applyBackground();
            } else {
                removeBackground();
            }
        }
    }

    protected interface KeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        editText.setKeyPreImeListener(keyPreImeListener);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void setSelection(int start, int stop) {
        editText.setSelection(start, stop);
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    public void setInstructionsPresenter(InstructionsPresenter instructionsPresenter) {
        this.instructionsPresenter = instructionsPresenter;
        View view = instructionsPresenter.getView();
        // Appended after the input row, so in this vertical layout it sits below the field; its
        // error starts hidden.
        addView(view);
        instructionsPresenter.hideError();
    }

    protected InstructionsPresenter getInstructionsPresenter() {
        return this.instructionsPresenter;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    protected class AutoCompleteTextViewWithWrapper extends AutoCompleteTextView {
        private KeyPreImeListener keyPreImeListener;

        public AutoCompleteTextViewWithWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The listener is told first and its outcome is ignored; the field's own handling
            // decides the return value.
            if (keyPreImeListener != null) {
                keyPreImeListener.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection con = super.onCreateInputConnection(outAttrs);
            if(con != null) {
                // The wrapper is created non-mutable and forwards everything to the field's own
                // connection.
                con = new EditTextInputConnection(con, false);
            }
            return con;
        }

        public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
            this.keyPreImeListener = keyPreImeListener;
        }
    }

    /**
     * An inner class, so it reads the outer view's current listener on each call; with no listener
     * set, input passes through unreported.
     */
    private class EditTextInputConnection extends InputConnectionWrapper {

        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // Each composing-text update from the keyboard is reported before it is applied.
            if (listener != null) {
                listener.onUserInput();
            }
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Key events sent by the IME are reported the same way before being delivered.
            if (listener != null) {
                listener.onUserInput();
            }
            return super.sendKeyEvent(event);
        }
    }
}
