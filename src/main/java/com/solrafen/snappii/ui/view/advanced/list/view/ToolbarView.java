/*
 * Wires the buttons of an inflated toolbar layout, gives them localized labels and routes their
 * clicks to an ActionListener. A mode chosen through setMode decides which buttons are visible,
 * and StateCallback is asked about add, edit, share and select-all in the modes that use it. An
 * optional simple search field sends its query on the IME search action or on its button, and
 * triggers a refresh when it becomes empty. The select-all button carries a Boolean tag: TRUE
 * means a click asks to select all, and FALSE means it asks to deselect all.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.xfusion_media.oregon_athletics.R;

import org.apache.commons.lang3.StringUtils;

public class ToolbarView extends ToolbarViewWrapper implements View.OnClickListener {
    private final View toolbarView;
    private StateCallback stateCallback;
    private ActionListener actionListener;

    /**
     * Read by toolbarUpdate. Values outside the known modes fall back to normal mode.
     */
    private int toolbarMode = MODE_NORMAL;

    private SystemButton toolbarAddButton;
    private SystemButton toolbarEditButton;
    private SystemButton toolbarShareButton;
    private SystemButton toolbarCancelButton;
    private SystemButton toolbarSendButton;
    private SystemButton selectAllButton;
    private SystemButton toolbarRefreshButton;
    /**
     * Set only when simple search is enabled, and null otherwise.
     */
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarDoneButton;

    private boolean isShowRefresh;
    private boolean isShowSimpleSearch;
    private String shareButtonTitle;
    private String advancedControlId;

    public ToolbarView(View toolbarView, StateCallback stateCallback, ActionListener listener,
                       boolean isShowRefresh,
                       boolean isShowSimpleSearch,
                       boolean isShowAdvancedSearch,
                       boolean isShowSort,
                       String shareButtonTitle,
                       String advancedControlId) {
        this.toolbarView = toolbarView;
        this.stateCallback = stateCallback;
        this.actionListener = listener;
        this.isShowRefresh = isShowRefresh;
        this.isShowSimpleSearch = isShowSimpleSearch;
        this.shareButtonTitle = shareButtonTitle;
        this.advancedControlId = advancedControlId;
        // Runs last because it reads shareButtonTitle, isShowSimpleSearch and advancedControlId.
        // The editorActionListener and textWatcher fields are already set, because field
        // initializers run before the constructor body.
        this.toolbarInit(isShowAdvancedSearch, isShowSort);
    }

    public interface ActionListener {
        void onAdd();

        void onCancel();

        void onDone();

        void onEdit();

        void onShare();

        void onSend();

        void onSimpleSearch(String query);

        void onAdvancedSearch();

        void onSort();

        void onRefresh();

        void onSelectAll(boolean selectAllModeOn);
    }

    public interface StateCallback {
        boolean isShowAdd();

        boolean isShowEdit();

        boolean isShowShare();

        boolean isShowSelectAll();
    }

    public void toolbarInit(boolean isShowAdvancedSearch, boolean isShowSort) {
        toolbarAddButton = toolbarView.findViewById(R.id.addToolbarButton);
        toolbarAddButton.setText(Utils.getLocalString("addButton", "Add"));
        toolbarAddButton.setOnClickListener(this);

        toolbarEditButton = toolbarView.findViewById(R.id.editToolbarButton);
        toolbarEditButton.setText(Utils.getLocalString("editButton", "Edit"));
        toolbarEditButton.setOnClickListener(this);

        toolbarDoneButton = toolbarView.findViewById(R.id.doneToolbarButton);
        toolbarDoneButton.setText(Utils.getLocalString("doneButton", "Done"));
        toolbarDoneButton.setOnClickListener(this);

        toolbarShareButton = toolbarView.findViewById(R.id.shareToolbarButton);
        toolbarShareButton.setText(shareButtonTitle);
        toolbarShareButton.setOnClickListener(this);

        toolbarCancelButton = toolbarView.findViewById(R.id.cancelToolbarButton);
        toolbarCancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
        toolbarCancelButton.setOnClickListener(this);

        toolbarSendButton = toolbarView.findViewById(R.id.sendToolbarButton);
        toolbarSendButton.setText(Utils.getLocalString("sendButton", "Send"));
        toolbarSendButton.setOnClickListener(this);

        selectAllButton = toolbarView.findViewById(R.id.selectAllButton);
        selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        // TRUE makes the first click ask to select all.
        selectAllButton.setTag(Boolean.TRUE);
        selectAllButton.setOnClickListener(this);

        toolbarRefreshButton = toolbarView.findViewById(R.id.refreshToolbarButton);
        toolbarRefreshButton.setText(Utils.getLocalString("rssRefreshButton", "Refresh"));
        toolbarRefreshButton.setOnClickListener(this);

        // The sort and advanced search buttons get a click listener and become visible only when
        // their flags are set. Otherwise they keep the layout's visibility.
        if (isShowSort) {
            SystemButton toolbarSortButton = toolbarView.findViewById(R.id.sortToolbarButton);
            toolbarSortButton.setText(Utils.getLocalString("sortButton", "Sort"));
            toolbarSortButton.setOnClickListener(this);
            toolbarSortButton.setVisibility(View.VISIBLE);
        }

        if (this.isShowSimpleSearch) {

            LinearLayout toolbarSearch = toolbarView.findViewById(R.id.simpleSearchToolbar);
            toolbarSearch.setVisibility(View.VISIBLE);
            Config config = SnappiiApplication.getConfig();

            toolbarSearchField = toolbarSearch.findViewById(R.id.simpleSearchInput);
            // Text size in pixels is (initTextSize − 2) × scaleY. For example, 16 and 1.5 give 21
            // px.
            toolbarSearchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((config.getInitTextSize() - 2.0f) * config.getScaleY()));
            toolbarSearchField.setHistoryEnabled(true);
            // Search history is keyed by the advanced control id, so each list keeps its own
            // history.
            InputHistoryManager.setInputHistory(advancedControlId, toolbarSearchField);

            toolbarSearchField.setVisibility(View.VISIBLE);
            toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());

            // A weight of 1 lets the field fill the row, while the search button below takes a
            // weight of 0 and only its own width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            toolbarSearchField.setLayoutParams(params);

            toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
            toolbarSearchField.setSingleLine();
            toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            toolbarSearchField.setOnEditorActionListener(editorActionListener);
            toolbarSearchField.addTextChangedListener(textWatcher);

            SystemButton toolbarSimpleSearchButton = toolbarSearch.findViewById(R.id.simpleSearchButton);
            toolbarSimpleSearchButton.setVisibility(View.VISIBLE);
            toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
            toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
            toolbarSimpleSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the raw text as the query. This runs only when the field exists, since
                    // the button is wired in the same branch.
                    actionListener.onSimpleSearch(toolbarSearchField.getText().toString());
                }
            });
        }
        if (isShowAdvancedSearch) {
            SystemButton toolbarSearchBtn = toolbarView.findViewById(R.id.advancedSearchToolbarButton);
            toolbarSearchBtn.setText(Utils.getLocalString("advSearchButton"));
            toolbarSearchBtn.setSingleLine(true);
            toolbarSearchBtn.setEllipsize(TextUtils.TruncateAt.END);
            toolbarSearchBtn.setOnClickListener(this);
            toolbarSearchBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMode(int mode) {
        this.toolbarMode = mode;
        toolbarUpdate();
    }

    @Override
    public void toolbarUpdate() {
        // The select-all modes change only the select-all button. Every other button keeps the
        // visibility left by the previous mode.
        switch (this.toolbarMode) {
            case MODE_SHARE:
                applyShareMode();
                break;
            case MODE_EDIT:
                applyEditMode();
                break;
            case MODE_SELECT_ALL_HIDE:
                applyDeselectAllMode();
                break;
            case MODE_SELECT_ALL_SHOW:
                applySelectAllMode();
                break;
            case MODE_NORMAL:
            default:
                applyNormalMode();
        }
    }

    @Override
    public int getMeasuredHeight() {
        // Measures from scratch on each call, with unspecified specs, so it returns the toolbar's
        // natural height.
        toolbarView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return toolbarView.getMeasuredHeight();
    }

    private void applyShareMode() {
        toolbarSetShareVisible(false);
        toolbarSetAddVisible(false);
        toolbarSetEditVisible(false);
        toolbarSetRefreshVisible(false);
        toolbarSetDoneVisible(false);

        toolbarSetCancelVisible(true);
        toolbarSetSendVisible(true);
        // Shown without consulting StateCallback, unlike the select-all modes.
        toolbarSelectAllVisible(true);
    }

    private void applyEditMode() {
        toolbarSetShareVisible(false);
        toolbarSetAddVisible(false);
        toolbarSetEditVisible(false);
        toolbarSetRefreshVisible(false);
        toolbarSetCancelVisible(false);
        toolbarSetSendVisible(false);
        toolbarSelectAllVisible(false);
        toolbarSetDoneVisible(true);
    }

    private void applyNormalMode() {
        // Refresh follows the constructor flag, while share, add and edit are asked of
        // StateCallback each time normal mode is applied.
        toolbarSetRefreshVisible(isShowRefresh);
        toolbarSetShareVisible(stateCallback.isShowShare());
        toolbarSetAddVisible(stateCallback.isShowAdd());
        toolbarSetEditVisible(stateCallback.isShowEdit());

        toolbarSetDoneVisible(false);
        toolbarSetCancelVisible(false);
        toolbarSetSendVisible(false);
        toolbarSelectAllVisible(false);
    }

    private void applyDeselectAllMode() {
        toolbarSelectAllVisible(this.stateCallback.isShowSelectAll());
        // The button switches to "Deselect All" with a FALSE tag, so its next click asks
        // onSelectAll(false).
        selectAllButton.setText(Utils.getLocalString("deselectAllButton", "Deselect All"));
        selectAllButton.setTag(Boolean.FALSE);
    }

    private void applySelectAllMode() {
        toolbarSelectAllVisible(this.stateCallback.isShowSelectAll());
        selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        selectAllButton.setTag(Boolean.TRUE);
    }

    private void toolbarSetEditVisible(boolean visibility) {
        toolbarEditButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetShareVisible(boolean visibility) {
        toolbarShareButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetSendVisible(boolean visibility) {
        toolbarSendButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void toolbarSelectAllVisible(boolean visibility) {
        selectAllButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetRefreshVisible(boolean visibility) {
        toolbarRefreshButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetAddVisible(boolean visibility) {
        toolbarAddButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetCancelVisible(boolean visibility) {
        toolbarCancelButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetDoneVisible(boolean visibility) {
        toolbarDoneButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.advancedSearchToolbarButton:
                actionListener.onAdvancedSearch();
                break;
            case R.id.sortToolbarButton:
                actionListener.onSort();
                break;
            case R.id.addToolbarButton:
                actionListener.onAdd();
                break;
            case R.id.editToolbarButton:
                actionListener.onEdit();
                break;
            case R.id.doneToolbarButton:
                actionListener.onDone();
                break;
            case R.id.cancelToolbarButton:
                actionListener.onCancel();
                break;
            case R.id.shareToolbarButton:
                actionListener.onShare();
                break;
            case R.id.sendToolbarButton:
                actionListener.onSend();
                break;
            case R.id.selectAllButton:
                // The tag is always a Boolean, set in toolbarInit and by the two select-all modes,
                // so the unboxing holds.
                boolean isSelectAllMode = (boolean) view.getTag();
                actionListener.onSelectAll(isSelectAllMode);
                break;
            case R.id.refreshToolbarButton:
                // Clearing the query here means the refresh is not run against stale search text.
                // The guard avoids touching the field when it was never created.
                if (isShowSimpleSearch) {
                    toolbarSearchField.setText("");
                }
                actionListener.onRefresh();
                break;
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the search action is consumed. Other actions return false and keep their
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                actionListener.onSimpleSearch(textView.getText().toString());
                return true;
            }
            return false;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // StringUtils.isEmpty is true for null or zero length, so removing the last character
            // of the query triggers a refresh.
            if (StringUtils.isEmpty(charSequence)) {
                actionListener.onRefresh();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


}
