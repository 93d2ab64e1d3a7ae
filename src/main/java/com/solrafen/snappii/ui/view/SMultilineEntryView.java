/*
 * Edits a list of entries as multiline text, with one non-blank line per row of an
 * STableInputValue. Typing reaches onTextEdited, which rebuilds every row from the text. setValue
 * goes the other way, turning rows into lines, and raises settingValue around setText so the text
 * watcher does not rebuild the rows it has just rendered. Both paths notify the SViewListener when
 * it wants updates. The optional remove-all button only empties the text, so the rows are cleared
 * through the same watcher path.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.MultilineEntryInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * A multiline entry: a text box where each line the user writes is one entry, kept as one row of
 * the control's table value (the row's value goes to the entry's first input, or to the control
 * itself when it has none). An optional button removes all entries.
 */
public class SMultilineEntryView extends SEditTextView implements SView<STableInputValue>, SCanBeCleared {

    private STableInputValue value;
    /**
     * Control id given to each line's SValue: the first FormInput among the control's child
     * controls, or the control's own id when there is none.
     */
    private String lineControlId;
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * True only while setValue writes the text, so onTextEdited skips that change.
     */
    private boolean settingValue;

    public SMultilineEntryView(Context context) {
        super(context);
    }

    public static SView createView(Context context, MultilineEntryInput control) {
        final SMultilineEntryView view = new SMultilineEntryView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        // Default used when the control has no child controls or none of them is a FormInput.
        view.lineControlId = control.getControlId();
        if (control.getControls() != null) {
            for (Control cell : control.getControls()) {
                if (cell instanceof FormInput) {
                    view.lineControlId = cell.getControlId();
                    break;
                }
            }
        }
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        view.setGravity(Gravity.START | Gravity.TOP);
        view.setHint(control.getPlaceholderMessage());
        view.setRequired(control.isRequired());
        if (control.isShowRemoveAllButton()) {
            Button removeAll = new Button(context);
            removeAll.setText(Utils.getLocalString("removeAllButton", "Remove all"));
            removeAll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
            // Setting empty text fires afterTextChanged, which empties the rows once a value has
            // been set.
            removeAll.setOnClickListener(v -> view.setText(""));
            view.afterTextGroup.addView(removeAll);
        }
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                view.onTextEdited(s.toString());
            }
        });
        return view;
    }

    private void onTextEdited(String text) {
        // Edits made before the first setValue are not recorded, since there is no table value to
        // fill yet.
        if (value == null || settingValue) {
            return;
        }
        // Rows are rebuilt from scratch on every edit. For example, the lines "milk", a blank line
        // and " eggs " give two rows, "milk" and "eggs", each a form value holding one value under
        // lineControlId.
        value.clear();
        for (String line : text.split("\n")) {
            if (StringUtils.isNotBlank(line)) {
                SFormValue row = new SFormValue(getControlId());
                SValue lineValue = new SValue(lineControlId);
                lineValue.setTextValue(line.trim());
                row.addControlValue(lineValue);
                value.add(row);
            }
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public STableInputValue getValue() {
        // Returns the stored object itself, not a copy, so later edits made by onTextEdited show
        // through any reference a caller keeps.
        return value;
    }

    /**
     * Shows one line per row: the text of the row's first value.
     */
    @Override
    public void setValue(STableInputValue value) {
        // The argument must be non-null here; the clone is tagged with this view's id.
        this.value = value.clone(getControlId());
        StringBuilder text = new StringBuilder();
        if (!this.value.isEmpty()) {
            for (SFormValue row : this.value.getRows()) {
                // Rows with no values add no line, so there can be fewer lines than rows; for
                // example, three rows with an empty middle row show two lines.
                if (!row.getValues().isEmpty()) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    // Only the first value of each row is shown, with null text shown as empty,
                    // and lines are not trimmed here.
                    text.append(StringUtils.defaultString(row.getValues().get(0).getTextValue()));
                }
            }
        }
        settingValue = true;
        // The finally block clears the flag even if setText throws, so later typing is still
        // recorded.
        try {
            setText(text);
        } finally {
            settingValue = false;
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void clear() {
        // Clones the current value so the cleared table keeps its other settings, then empties it;
        // a new empty table is used when there is no value yet.
        STableInputValue empty = value != null ? value.clone(getControlId()) : new STableInputValue(getControlId());
        empty.clear();
        setValue(empty);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        // The value counts as enabled only while the view is both visible and enabled; setVisible
        // and setEnabled each combine the two.
        if (value != null) {
            value.setEnabled(visible && isEnabled());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (value != null) {
            value.setEnabled(enabled && isVisible());
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
