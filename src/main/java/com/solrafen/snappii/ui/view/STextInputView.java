/*
 * Turns a configured text input into an editable form field whose text is mirrored into an SValue
 * and reported to an SViewListener. createView picks the keyboard type, the validation rules and
 * the text watchers from the data type. Each edit runs through a TextWatcher that writes the text
 * into the held value, with currency text stripped of its formatting first. postOnValueChanged
 * then waits 700 ms before validating and notifying the listener. Currency fields show a plain
 * number while focused and a formatted amount otherwise, by swapping watchers in a focus listener.
 * setValue must be called before typing is recorded, because the watchers only update a value that
 * already exists.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.validation.CompoundValidation;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class STextInputView extends SEditTextView implements LazyView, SCanBeCleared, SView<SValue> {
    private static final String TAG = STextInputView.class.getName();

    /**
     * Starts as SViewListener.DUMMY, so postOnValueChanged and notifySViewListener can call it
     * before setSViewListener has been called.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the view,
     * and that thread runs the delayed change notification.
     */
    private Handler handler = new Handler();
    /**
     * Holds the result of the last validate call and stays true when no validation is configured;
     * needRequiredState reads it.
     */
    private boolean isValid = true;
    /**
     * A single shared runnable, posted by postOnValueChanged and cancelled on each new change.
     */
    private Runnable onValueChangedRunnable = new Runnable() {
        @Override
        public void run() {
            notifySViewListener();
        }
    };
    /**
     * The live value that the watchers edit in place. It is null until setValue is called, and
     * while it is null typing does not change any value.
     */
    private SValue value;
    private SValue defaultValue;
    /**
     * Stays null when the data type adds no rule and maxValue is 0; validate then does nothing.
     */
    private Validation validation;
    private DataType dataType;

    /**
     * Both watchers are kept in fields so the currency focus listener can remove and re-add the
     * exact same instances.
     */
    protected CurrencyFormatter currencyFormatter;
    protected TextValueChangeListener textValueChangeListener;

    public STextInputView(Context context) {
        super(context);
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        // Answers at once with the current value; nothing here is loaded lazily.
        callback.onValueReceived(getValue());
    }

    public static SView createView(Context context, TextInput control) {
        STextInputView view = new STextInputView(context);
        view.setControlId(control.getControlId());
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            view.setHint(control.getPlaceHolder());
        }
        Config config = SnappiiApplication.getConfig();
        // The text size is given in pixels as the configured base size times the horizontal scale,
        // e.g. 16 * 1.5 = 24 px.
        float textSize = (float) (config.getInitTextSize() * config.getScaleX());
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setRequired(control.isRequired());
        if (StringUtils.isNotBlank(control.getDefaultValue())) {
            SValue defaultValue = new SValue();
            defaultValue.setTextValue(control.getDefaultValue());
            view.setDefaultValue(defaultValue);
        }
        view.setDataType(control.getDataType());
        CompoundValidation validations = new CompoundValidation();
        // Numeric and currency fields get a signed decimal keypad. No format rule is added for
        // them here, only the optional maxNumber limit further down.
        if (DataType.NUMBER.equals(control.getDataType()) || DataType.CURRENCY.equals(control.getDataType())) {
            view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (DataType.WEB_SITE.equals(control.getDataType())) {
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
            validations.add(ValidationsFactory.webAddress());

        } else if (DataType.PHONE.equals(control.getDataType())) {
            view.setInputType(InputType.TYPE_CLASS_PHONE);
            validations.add(ValidationsFactory.phone());

        } else if (DataType.EMAIL.equals(control.getDataType())) {
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            validations.add(ValidationsFactory.email());

        } else if (DataType.TEXT.equals(control.getDataType())) {
            int inputType = InputType.TYPE_CLASS_TEXT;
            if (control.isScrollable()) {
                inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                view.setGravity(Gravity.LEFT | Gravity.TOP);
                // When the field is focused, this asks the parent not to intercept touches, so
                // dragging scrolls the field's own text; on ACTION_UP the parent gets touches
                // back. It returns false so the EditText still handles the event itself.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(v.isFocused());
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                });
            }
            // Sentence capitalisation applies to every TEXT field, whether or not it is
            // multi-line.
            inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            view.setInputType(inputType);

        } else if (DataType.PASSWORD.equals(control.getDataType())) {
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        } else if (DataType.CUSTOM.equals(control.getDataType())) {
            Instructions instructions = control.getInstructions();
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                validations.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }

        }

        // A currency field starts unfocused with only CurrencyFormatter attached.
        // textValueChangeListener is created now but attached only when the field gains focus.
        // Done, Enter and Back clear focus, and losing focus is what reformats the text.
        if (DataType.CURRENCY.equals(control.getDataType())) {
            view.currencyFormatter = new CurrencyFormatter(view);
            view.textValueChangeListener = new TextValueChangeListener(view);
            view.addTextChangedListener(view.currencyFormatter);
            view.setOnFocusChangeListener(new CurrencyFocusChangeListener(view));
            view.setOnEditorActionListener(new EditorActionListener(view));
            view.setKeyPreImeListener(new CurrencyKeyPreImeListener(view));

        } else if (DataType.PHONE.equals(control.getDataType())) {
            // The value watcher is registered before the phone formatter.
            view.addTextChangedListener(new TextValueChangeListener(view));
            view.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        } else {
            view.addTextChangedListener(new TextValueChangeListener(view));
        }

        // A maxValue of 0 means no limit. Numeric types compare the number itself; other types
        // count characters, so a maxValue of 100 on a TEXT field allows 100 characters.
        if (control.getMaxValue() != 0) {
            if (control.getDataType() == DataType.NUMBER || control.getDataType() == DataType.CURRENCY) {
                validations.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(control.getMaxValue())));

            } else {
                validations.add(ValidationsFactory.maxChars(control.getMaxValue()));

            }
        }
        // A field with no rules keeps validation null, so validate skips the checks and the error
        // handling.
        if (!validations.isEmpty()) {
            view.validation = validations;

        }

        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));

        view.setFrame(control.getFrame());
        return view;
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        // Stores a clone tagged with this control's id. The empty check reads the argument. A
        // currency value keeps a plain number string and is shown in currency form. setText fires
        // the attached watchers, which write the field text back into the clone.
        this.value = value.clone(getControlId());
        if (value.isEmpty()) {
            setText("");

        } else if (DataType.CURRENCY.equals(getDataType())) {
            String text = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
            setText(text);

        } else {
            setText(this.value.getTextValue());

        }
        // Schedules the debounced notification for changes made in code as well as for typing.
        postOnValueChanged();
    }

    private void notifySViewListener() {
        // Validation runs first, so the listener sees the current validity and required state.
        validate();
        sViewListener.onValueChanged(this);
    }

    private void validate() {
        if (validation != null) {
            ValidationResult result = validation.validate(getValue());
            // Only status 0 counts as valid; any other status marks the field invalid.
            isValid = result.getStatus() == 0;
            InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
            if (instructionsPresenter != null) {
                // The error is shown only when the field is invalid and has text. An invalid empty
                // field hides it and is left to the required state. updateState afterwards redraws
                // the state using needRequiredState.
                if (isValid)

                    instructionsPresenter.hideError();
                else if (getValue() == null || StringUtils.isEmpty(getValue().getTextValue()))
                    instructionsPresenter.hideError();
                else
                    instructionsPresenter.showError();
            }
            updateState();
        }
    }

    @Override
    protected boolean needRequiredState() {
        // The required styling also appears whenever a configured validation has failed.
        return super.needRequiredState() || (validation != null && !isValid);
    }

    /**
     * Debounce: each call drops everything pending on this handler and posts again 700 ms later.
     * Keystrokes 300 ms apart therefore give one notification 700 ms after the last one. If the
     * listener does not want updates, the pending one is cancelled and nothing new is posted.
     */
    public void postOnValueChanged() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (sViewListener.wantReceive()) {
            handler.postDelayed(onValueChangedRunnable, 700);
        }
    }

    /**
     * Copies the raw field text into the view's value on every edit; it holds the view through a
     * WeakReference.
     */
    private static class TextValueChangeListener implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public TextValueChangeListener(STextInputView view) {
            this.textViewRef = new WeakReference<>(view);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            // Only an existing value is updated. It is marked as no longer the default, takes the
            // text as typed, and is flagged empty when the text is empty.
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                String editableString = s.toString();
                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));
                textView.postOnValueChanged();
            }

        }
    }

    /**
     * Used while a currency field is unfocused. It converts the displayed amount back to a plain
     * number string before storing it.
     */
    private static class CurrencyFormatter implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFormatter(STextInputView view) {
            this.textViewRef = new WeakReference<>(view);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                // The formatting is stripped first, so the value always holds a plain number
                // string; an empty result marks the value empty.
                String editableString = Utils.getBigDecimalFromCurrency(s.toString());
                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));
                textView.postOnValueChanged();
            }
        }
    }

    public void setDefaultValue(SValue value) {
        this.defaultValue = value;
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
    public void clear() {
        // Marks the current value empty and feeds it back through setValue, which blanks the text
        // and schedules the notification.
        SValue v = getValue();
        v.setEmpty(true);
        setValue(v);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        if (value != null) {
            // setVisible and setEnabled both follow one rule: the value is enabled only while the
            // view is both visible and enabled.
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private static class EditorActionListener implements TextView.OnEditorActionListener {

        private final WeakReference<STextInputView> textViewRef;

        public EditorActionListener(STextInputView v) {
            textViewRef = new WeakReference<>(v);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean b = false;
            // Enter, Back or the IME Done action clear focus, hide the keyboard and consume the
            // event; any other action returns false so default handling goes on.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                    ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {

                STextInputView view = textViewRef.get();
                view.clearFocus();
                Utils.hideKeyboard(view.getContext(), view);
                b = true;
            }
            return b;
        }
    }

    private static class CurrencyFocusChangeListener implements View.OnFocusChangeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView v) {
            textViewRef = new WeakReference<>(v);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            STextInputView view = textViewRef.get();
            if (hasFocus) {
                view.removeTextChangedListener(view.currencyFormatter);
                String text = Utils.getBigDecimalFromCurrency(view.getText().toString());
                view.setText(text);
                view.addTextChangedListener(view.textValueChangeListener);

            } else {
                view.removeTextChangedListener(view.textValueChangeListener);
                String text = Utils.convertBigDecimalToCurrency(view.getText().toString());
                view.setText(text);
                view.addTextChangedListener(view.currencyFormatter);
            }
        }
    }

    private static class CurrencyKeyPreImeListener implements KeyPreImeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyKeyPreImeListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            // Back pressed before the IME handles it clears focus, which makes the focus listener
            // reformat the amount.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                textViewRef.get().clearFocus();
            }
        }
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
