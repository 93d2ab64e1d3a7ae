/*
 * Builds a choice-list input control from its JSON config. Its options come either from a static
 * list in the JSON or from a data source queried with server-side search and sort conditions. The
 * constructor parses once and fixes the choice-list source. Afterwards the ServerFilteredControl
 * methods read and write filter values on the search conditions held by dbOptions, so they act on
 * whichever ChoiceFromDBOptions instance parsing left there.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, ServerFilteredControl {

    private static final String TAG = MultipleChoiceList.class.getName();

    private SelectionType selectionType = SelectionType.SINGLE;
    private ViewMode viewMode;
    private List<String> options = new ArrayList<>();
    private boolean allowAddOptions;
    /**
     * Starts as FieldId.EMPTY and changes only through setFieldId, because parsing never sets it.
     */
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * Never set from JSON; only setPlaceHolder changes it from the empty string.
     */
    private String placeHolder = "";
    /**
     * Ends with a space unless it is empty, because setDelimiter appends one.
     */
    private String delimiter;

    /**
     * Replaced by a newly built instance in data-source mode. In static-list mode this default
     * instance stays.
     */
    private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();

    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;

    private Instructions instructions;

    public MultipleChoiceList(SnappiiButton frameSnappiiButton, JsonObject inputObj, Config config) {
        super(frameSnappiiButton, inputObj);
        this.viewMode = ViewMode.STANDARD;

        parseFromJson(inputObj, config);
    }

    public void parseFromJson(JsonObject input, Config config) {
        // Any selectionType other than the exact string "single", for example "multiple" or
        // "Single", yields MULTIPLE. A missing key yields SINGLE.
        JsonElement selectionType = input.get("selectionType");
        if (selectionType != null) {
            setSelectionType("single".equals(selectionType.getAsString()) ? SelectionType.SINGLE : SelectionType.MULTIPLE);
        } else {
            setSelectionType(SelectionType.SINGLE);
        }
        JsonElement viewMode = input.get("viewMode");
        if (viewMode != null) {
            // Matching is exact and case-sensitive, so "extended view" falls back to STANDARD.
            boolean isExtendedMode = "Extended View".equals(viewMode.getAsString());
            setViewMode(isExtendedMode ? ViewMode.EXTENDED : ViewMode.STANDARD);
        } else {
            setViewMode(ViewMode.STANDARD);
        }
        // The data-source branch is taken only when useOptionsDataSource is the number 1. In that
        // branch optionDataSourceId and bindingFieldId must both be present, since their values
        // are read without a presence check.
        if (input.get("useOptionsDataSource") != null &&
                input.get("useOptionsDataSource").getAsInt() == 1) {
            setChoiceListSource(ChoiceListSource.DATA_SOURCE);
            ChoiceFromDBOptions choiceFormDBOptions = new ChoiceFromDBOptions();
            choiceFormDBOptions.setDataSourceId(input.get("optionDataSourceId").getAsInt());
            choiceFormDBOptions.setFieldId(input.get("bindingFieldId").getAsString());
            // The parent control id is optional and left unset when the key is absent.
            if (input.get("multiChoiceParentControl") != null) {
                choiceFormDBOptions.setParentMultipleInputId(input.get("multiChoiceParentControl").getAsString());
            }
            JsonObject serverOptions = null;
            if (input.has("listSearchOptions")) {
                serverOptions = input.get("listSearchOptions").getAsJsonObject();
            }

            if (serverOptions != null && !serverOptions.isJsonNull()) {
                // Search conditions are parsed against the data source looked up by the id stored
                // just above, so that id must be set before this call.
                ParsingUtils.ServerSearchConditions serverSearchOptions = ParsingUtils.parseServerConditions
                        (serverOptions, config.getDataSourceById(choiceFormDBOptions.getDataSourceId()));

                choiceFormDBOptions.setServerSearchOptions(serverSearchOptions);
                // Request params are written onto the conditions object stored on the line before,
                // read back through the getter.
                choiceFormDBOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(serverOptions,
                        config.getDataSourceById(choiceFormDBOptions.getDataSourceId()));
            }
            JsonElement sortOptions = input.get("listSortOptions");
            choiceFormDBOptions.setSortOptions(ParsingUtils.parseServerSortConditions(sortOptions).serverSortOptions);

            setDbOptions(choiceFormDBOptions);
        } else {
            setChoiceListSource(ChoiceListSource.STATIC_LIST);
            // In static-list mode allowAddOptions and options are required keys. allowAddOptions
            // is true only for the string "1".
            setAllowAddOptions("1".equals(input.get("allowAddOptions").getAsString()));
            JsonArray options = input.get("options").getAsJsonArray();
            // An empty options array leaves the initial empty list in place instead of storing a
            // new one.
            if (options.size() > 0) {
                List<String> choice = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    choice.add(options.get(i).getAsString());
                }
                setOptions(choice);
            }
        }
        JsonElement delimiter = input.get("delimiter");
        // A missing delimiter defaults to ", ". A given one passes through setDelimiter, which may
        // append a space.
        setDelimiter(delimiter != null ? delimiter.getAsString() : ", ");

        // Runs only in data-source mode, so dbOptions here is the instance stored by setDbOptions
        // above. Its request params are parsed again from the same listSearchOptions object.
        if (choiceListSource == ChoiceListSource.DATA_SOURCE && input.has("listSearchOptions")) {
            JsonObject serverOptions = input.get("listSearchOptions").getAsJsonObject();
            dbOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(serverOptions,
                    config.getDataSourceById(dbOptions.getDataSourceId()));
        }

        // Instructions stay null when the key is absent.
        if (input.has("instructions")) {
            instructions = Instructions.fromJson(input.getAsJsonObject("instructions"));
        }
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }

    public void setAllowAddOptions(boolean allowAddOptions) {
        this.allowAddOptions = allowAddOptions;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        // Appends one space to a non-empty delimiter that lacks a trailing one. For example ","
        // becomes ", ", while "; " stays "; " and "" stays empty.
        this.delimiter = delimiter.length() > 0 && !delimiter.endsWith(" ") ?
                delimiter + " " : delimiter;
    }

    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    public void setDbOptions(ChoiceFromDBOptions dbOptions) {
        this.dbOptions = dbOptions;
    }

    public void setChoiceListSource(ChoiceListSource choiceListSource) {
        this.choiceListSource = choiceListSource;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues) {
        // Stores the caller's map itself, so later changes the caller makes to it show up in the
        // filter.
        getDbOptions().getServerSearchOptions().searchFilterValues = filterValues;
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return getDbOptions().getServerSearchOptions().searchFilterValues;
    }

    @Override
    public List<String> getFilterVariables() {
        return getDbOptions().getServerSearchOptions().getVariables();
    }

    @Override
    public boolean isFilterReady() {
        // Reports false when dbOptions is null; otherwise it defers to the search conditions' own
        // readiness check.
        return dbOptions != null && dbOptions.getServerSearchOptions().isFilterReady();
    }

    @Override
    public void clearFilterValues() {
        // Empties the existing map in place, so any holder of the map from getFilterValues sees it
        // cleared. A null map is left as it is.
        if (getDbOptions() != null
                && getDbOptions().getServerSearchOptions().searchFilterValues != null) {
            getDbOptions().getServerSearchOptions().searchFilterValues.clear();
        }
    }

    public ParsingUtils.ServerSearchConditions getServerFilter() {
        return getDbOptions().getServerSearchOptions();
    }

    public Instructions getInstructions() {
        return instructions;
    }

    public enum SelectionType {
        SINGLE,
        MULTIPLE
    }

    public enum ViewMode {
        STANDARD,
        EXTENDED
    }

    public enum ChoiceListSource {
        DATA_SOURCE,
        STATIC_LIST
    }

}
