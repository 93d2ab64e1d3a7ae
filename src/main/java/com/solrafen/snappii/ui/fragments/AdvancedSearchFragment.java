/*
 * onCreateView finds the control from the "guid" argument and then its data source. It builds one
 * SearchRow per searchable, visible, non-system field, and pre-fills each row from the control's
 * current where items, matched by field id. Cancel only dismisses the dialog. Clear calls
 * apply(null). Search collects each row's toWhereItem result and passes the list to apply. apply
 * stores the result on the control, refreshes the caller and closes the dialog.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog for searching an advanced control (list, gallery, map) by its data source's searchable
 * fields. Each field gets a condition and a value; location fields search within or beyond a
 * distance of the device's position. Search stores the filled rows, joined with AND, as the
 * control's advanced search and refreshes the control; Clear removes the advanced search. The
 * argument "guid" names the control.
 */
public class AdvancedSearchFragment extends DialogFragment {

    /**
     * Used for every field type that conditionsFor does not list.
     */
    private static final List<AdvancedSearchCondition> TEXT_CONDITIONS = Arrays.asList(
            AdvancedSearchCondition.CONTAINS, AdvancedSearchCondition.DOES_NOT_CONTAIN,
            AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS);
    /**
     * Date and datetime fields share this list with numeric types, but they keep a plain text
     * keyboard. SearchRow tests this list by identity (==), so conditionsFor must return these
     * constants and not copies.
     */
    private static final List<AdvancedSearchCondition> NUMBER_CONDITIONS = Arrays.asList(
            AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS,
            AdvancedSearchCondition.LESS, AdvancedSearchCondition.GREATER,
            AdvancedSearchCondition.LESS_OR_EQUAL, AdvancedSearchCondition.GREATER_OR_EQUAL);
    /**
     * Used for enum and boolean fields.
     */
    private static final List<AdvancedSearchCondition> CHOICE_CONDITIONS = Arrays.asList(
            AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS);
    /**
     * For these conditions the row's value is a distance from the device's position.
     */
    private static final List<AdvancedSearchCondition> LOCATION_CONDITIONS = Arrays.asList(
            AdvancedSearchCondition.WITHIN_X_MILES, AdvancedSearchCondition.BEYOND_X_MILES);

    /**
     * Set by the caller before the dialog is shown. If it stays null, apply skips the refresh.
     */
    private Refreshable refreshable;
    /**
     * Looked up in onCreateView and used later by apply and by the SearchRow labels.
     */
    private AdvancedControl advancedControl;
    /**
     * Holds the rows in the data source's field order. It is cleared in onCreateView so that a
     * rebuilt view does not also keep the rows of an earlier build.
     */
    private final List<SearchRow> rows = new ArrayList<>();

    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this happens here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Context context = getActivity();
        Config config = SnappiiApplication.getConfig();
        AppTheme theme = SnappiiApplication.getAppTheme();

        // The cast requires that the "guid" argument names an AdvancedControl.
        advancedControl = (AdvancedControl) config.getControlById(getArguments().getString("guid"));
        // If there is no data source, no rows are built and the dialog shows only its title and
        // buttons.
        DataSource dataSource = config.getDataSourceById(advancedControl.getDataSourceId());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The 8 dp padding, converted to pixels, is also used as the gap below the title.
        int padding = Utils.getPixelsFromDp(context, 8);
        root.setPadding(padding, padding, padding, padding);
        ViewUtils.setBackgroundDrawable(root, new ColorDrawable(theme.getBackgroundColor()));

        TextView title = new TextView(context);
        title.setText(Utils.getLocalString("advancedSearchTitle", "Advanced search"));
        title.setTypeface(StylingUtils.getAppTypeFace());
        title.setTextColor(theme.getForegroundColor());
        title.setTextSize(18);
        title.setPadding(0, 0, 0, padding);
        root.addView(title);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rowsLayout);
        // A height of 0 with weight 1 lets the scroll view take the leftover height, so the button
        // row stays visible below it.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Maps each field id to its current where item so rows can be pre-filled. If two items
        // name the same field, the later one wins. Items with no field are skipped.
        Map<String, WhereItem> current = new HashMap<>();
        List<WhereItem> currentItems = advancedControl.getAdvancedSearchWhereItems();
        if (currentItems != null) {
            for (WhereItem item : currentItems) {
                if (item.getField() != null) {
                    current.put(item.getField().getId(), item);
                }
            }
        }

        rows.clear();
        if (dataSource != null) {
            for (DataField field : dataSource.getFields()) {
                if (field.isSearchable() && !field.isHidden() && !DataField.isSystemField(field.getId())) {
                    // When the field has no current item, the lookup returns null and the row
                    // starts empty.
                    SearchRow row = new SearchRow(context, field, current.get(field.getId()));
                    rows.add(row);
                    rowsLayout.addView(row.view);
                }
            }
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // All three buttons get weight 1 with zero width, so they share the row equally.
        buttons.addView(createButton(context, Utils.getLocalString("cancelButton", "Cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(createButton(context, Utils.getLocalString("clearButton", "Clear"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null removes the advanced search, and the caller is still refreshed.
                apply(null);
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(createButton(context, Utils.getLocalString("searchButton", "Search"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        return root;
    }

    private static SystemButton createButton(Context context, String text, View.OnClickListener listener) {
        SystemButton button = new SystemButton(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Rows that return null are left out. For example, if only the second of three rows is filled,
     * one item is stored. If every row is empty, the result is the same as Clear.
     */
    private void search() {
        List<WhereItem> items = new ArrayList<>();
        for (SearchRow row : rows) {
            WhereItem item = row.toWhereItem();
            if (item != null) {
                items.add(item);
            }
        }
        apply(items.isEmpty() ? null : items);
    }

    /**
     * When the control is not an AdvancedControlBase, nothing is stored, but the refresh and
     * dismiss still happen.
     */
    private void apply(List<WhereItem> items) {
        if (advancedControl instanceof AdvancedControlBase) {
            ((AdvancedControlBase) advancedControl).setAdvancedSearchWhereItems(items);
        }
        if (refreshable != null) {
            refreshable.refresh();
        }
        dismiss();
    }

    /**
     * A null field type becomes "" and falls to the text conditions. Matching ignores case: for
     * example, "Currency" becomes "currency" and gets NUMBER_CONDITIONS.
     */
    private static List<AdvancedSearchCondition> conditionsFor(DataField field) {
        String type = StringUtils.defaultString(field.getFieldType()).toLowerCase();
        switch (type) {
            case "location":
                return LOCATION_CONDITIONS;
            case "numeric":
            case "number":
            case "currency":
            case "date":
            case "datetime":
                return NUMBER_CONDITIONS;
            case "enum":
            case "boolean":
                return CHOICE_CONDITIONS;
            default:
                return TEXT_CONDITIONS;
        }
    }

    /**
     * One field's line: its name, a condition, and the value (an enum field picks one of its
     * values; a location field takes a distance).
     */
    private class SearchRow {
        /**
         * The row's root layout, which onCreateView adds to the scrolling list.
         */
        final View view;
        private final DataField field;
        private final List<AdvancedSearchCondition> conditions;
        /**
         * Each spinner position is the index of a condition in the conditions list.
         */
        private final Spinner conditionSpinner;
        /**
         * Exactly one of valueText and enumSpinner is non-null, chosen in the constructor.
         */
        private final EditText valueText;
        private final Spinner enumSpinner;
        private final boolean isLocation;

        SearchRow(Context context, DataField field, WhereItem current) {
            this.field = field;
            this.conditions = conditionsFor(field);
            this.isLocation = "location".equalsIgnoreCase(field.getFieldType());
            AppTheme theme = SnappiiApplication.getAppTheme();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = Utils.getPixelsFromDp(context, 4);
            layout.setPadding(0, padding, 0, padding);

            TextView label = new TextView(context);
            label.setText(advancedControl.getLocalizedFieldName(field));
            label.setTypeface(StylingUtils.getAppTypeFace());
            label.setTextColor(theme.getForegroundColor());
            layout.addView(label);

            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);

            List<String> conditionTitles = new ArrayList<>();
            for (AdvancedSearchCondition condition : conditions) {
                // The titles are added in the same order as the conditions, which keeps the
                // spinner positions and list indexes in step.
                conditionTitles.add(condition.getOperatorUI());
            }
            conditionSpinner = new Spinner(context);
            ArrayAdapter<String> conditionAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, conditionTitles);
            conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            conditionSpinner.setAdapter(conditionAdapter);
            line.addView(conditionSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            List<String> enumValues = field.getEnumValues();
            // An enum field with no values falls back to a free-text box.
            if ("enum".equalsIgnoreCase(field.getFieldType()) && enumValues != null && !enumValues.isEmpty()) {
                List<String> choices = new ArrayList<>();
                // The empty first entry leaves the field out of the search.
                choices.add("");
                choices.addAll(enumValues);
                enumSpinner = new Spinner(context);
                ArrayAdapter<String> enumAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, choices);
                enumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                enumSpinner.setAdapter(enumAdapter);
                valueText = null;
                line.addView(enumSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            } else {
                enumSpinner = null;
                valueText = new EditText(context);
                valueText.setSingleLine();
                valueText.setTypeface(StylingUtils.getAppTypeFace());
                if (isLocation) {
                    // Takes an unsigned decimal distance.
                    valueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    valueText.setHint(Utils.getLocalString("distanceHint", "Distance"));
                } else if (conditions == NUMBER_CONDITIONS && !"date".equalsIgnoreCase(field.getFieldType())
                        && !"datetime".equalsIgnoreCase(field.getFieldType())) {
                    valueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
                line.addView(valueText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            }
            layout.addView(line);
            view = layout;

            // If the current condition is not in this row's list, the spinner stays on its first
            // entry.
            if (current != null) {
                int conditionIndex = conditions.indexOf(current.getCondition());
                if (conditionIndex >= 0) {
                    conditionSpinner.setSelection(conditionIndex);
                }
                // Location items keep their value in the "distance" variable. Other items use
                // their single variable value.
                String value = isLocation ? current.getQueryVarValue("distance") : current.getQuerySingleVarValue();
                if (enumSpinner != null) {
                    // getPosition returns -1 when the stored value is not among the choices. The
                    // spinner then stays on the empty entry, and the row drops out of the search
                    // unless the user picks a value.
                    int valueIndex = ((ArrayAdapter<String>) enumSpinner.getAdapter()).getPosition(value);
                    if (valueIndex >= 0) {
                        enumSpinner.setSelection(valueIndex);
                    }
                } else if (value != null) {
                    // A null value leaves the box empty.
                    valueText.setText(value);
                }
            }
        }

        /**
         * Null when the row is left empty. A location row needs a known device position.
         */
        WhereItem toWhereItem() {
            // Guards against a spinner with no selection before the conditions list is indexed.
            int position = conditionSpinner.getSelectedItemPosition();
            if (position == AdapterView.INVALID_POSITION) {
                return null;
            }
            AdvancedSearchCondition condition = conditions.get(position);
            // The enum spinner's empty first entry and a box of only spaces are both treated as
            // blank by the next check, so the row yields null.
            String value = enumSpinner != null
                    ? (String) enumSpinner.getSelectedItem()
                    : valueText.getText().toString().trim();
            if (StringUtils.isBlank(value)) {
                return null;
            }
            // When the device position is unknown, only this row is dropped and the rest of the
            // search still runs. If this was the only filled row, the search ends up cleared.
            if (isLocation) {
                Location location = SnappiiApplication.getInstance().getLocation();
                if (location == null) {
                    Toast.makeText(getActivity(), Utils.getLocalString("locationIsUnavailable", "Current location is unavailable"),
                            Toast.LENGTH_LONG).show();
                    return null;
                }
                Map<String, String> vars = new HashMap<>();
                // Builds "latitude,longitude" from the two doubles, for example 51.5 and -0.12
                // give "51.5,-0.12".
                vars.put("location", location.getLatitude() + "," + location.getLongitude());
                vars.put("distance", value);
                // The distance unit is read from the app when the search runs, not stored in the
                // row.
                vars.put("distanceUnit", SnappiiApplication.getInstance().getDistanceUnits());
                return new WhereItem(field, condition, vars, "AND");
            }
            // Every row's item uses "AND", so all filled rows must match.
            return new WhereItem(field, condition, value, "AND");
        }
    }
}
