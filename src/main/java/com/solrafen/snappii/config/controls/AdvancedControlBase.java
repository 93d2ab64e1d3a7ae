/*
 * Parses the settings of a list-like control from its JSON once, in the constructor, and then
 * serves them through the AdvancedControl getters. The constructor copies the given control
 * through super and then runs parseFromJson, which reads "dataSourceId" first because the search
 * filter is parsed against that data source. At query time assignSearchFilter puts the configured
 * filter, with its current values, on a SelectDataQuery and then appends the user's advanced
 * search items in brackets. getSimpleSearchQuery builds on that and appends a bracketed OR group
 * over the searchable fields. The user's sort, advanced search items and filter values are held in
 * this object, so every caller holding it sees the same state.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings shared by the list, gallery, map, report list and table selection controls, parsed from
 * the "control" object of their button or tab: the data source and its filter and sort, the cell
 * and detail views, the add and update forms, the permissions and the sharing options.
 * <p>
 * "viewMode" "framedView" shows the control inside its form frame; any other value shows it full
 * screen behind its button. Flags are on only for 1.
 */
public class AdvancedControlBase extends SnappiiButton implements AdvancedControl {

    protected static final String TAG = AdvancedControlBase.class.getSimpleName();

    /**
     * -1 when the JSON names no data source.
     */
    private int dataSourceId = -1;
    /**
     * Kept as the raw text for getViewMode; the control type is derived from it while parsing.
     */
    private String viewMode = "";

    /**
     * Replaced only when "listSearchOptions" is a JSON object; otherwise this default instance
     * serves assignSearchFilter and the filter value methods.
     */
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();
    /**
     * Always replaced while parsing, since parseServerSortConditions is called even when
     * "listSortOptions" is missing and it gets null.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    /**
     * Set by the sort dialog; null means the server sort options apply.
     */
    private List<SortOption> clientSortOptions = null;
    /**
     * Set by the advanced search dialog; null means no advanced search.
     */
    private List<WhereItem> advancedSearchWhereItems = null;

    private boolean searchable = false;
    private boolean showSimpleSearch = false;
    private boolean showAdvancedSearchButton = false;
    private boolean sortable = false;
    private boolean showHeaderPanel = false;
    private boolean showRefreshButton = false;
    /**
     * Not read from the JSON here; it stays false unless a subclass calls setShowDetailOnScroll.
     */
    private boolean showDetailOnScroll = false;
    private String emptyDataMessage = "";

    /**
     * Cell size in pixels, already scaled; -1 means the list's own size.
     */
    private int cellViewHeight = -1;
    private int cellViewWidth = -1;
    /**
     * Stays empty unless "listCellView" is an object, in which case it is replaced by the parsed
     * cell controls.
     */
    private List<Control> cellControls = new ArrayList<Control>();

    /**
     * Stays null without a "listDetailView" object; getDetailViewControlId relies on that null to
     * report no detail view.
     */
    private List<Control> detailViewControls = null;
    private String detailViewTitle = "";

    private boolean customAddForm = false;
    private String addFormControlId = "";
    private boolean customUpdateForm = false;
    private String updateFormControlId = "";

    private boolean userHasAddPermission = false;
    private boolean userHasUpdatePermission = false;
    private boolean userHasDeletePermission = false;
    private boolean allowChangeToOwner = false;

    private boolean showShareButton = false;
    private List<String> shareOptions = new ArrayList<String>();
    private String sharingBinding = "";
    private int emailFormat = 0;
    /**
     * A boxed Integer so that an absent key stays null and its getter returns an absent Optional
     * instead of 0.
     */
    private Integer emailFormatForSharingFromApp = null;
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    private String emailSuccessMessage = "";
    private String emailButtonTitle = "";
    private String reportFileName = "";
    /**
     * hasPdfReportTemplate needs a value above zero, so both this -1 default and a configured 0
     * mean no template.
     */
    private int pdfReportTemplateId = -1;
    private String includeUserInfoToShare = "";

    public AdvancedControlBase(Control button, JsonObject json, Config config) {
        super(button);
        // Parsing runs after super, so setControlType and setTitle here overwrite what was copied
        // from the given control.
        parseFromJson(json, config);
    }

    /**
     * The search filter is parsed against the data source of "dataSourceId", which must be parsed
     * already, and the cell and detail controls go through Config.getButtonFromObj.
     */
    private void parseFromJson(JsonObject json, Config config) {
        // Without the key the id stays -1, and that -1 is what the data source lookup for the
        // search filter receives.
        if (json.has("dataSourceId")) {
            dataSourceId = json.get("dataSourceId").getAsInt();
        }

        viewMode = getString(json, "viewMode", "");
        // The match is exact and case-sensitive: "framedView" gives FRAME, while "", "fullScreen"
        // or "FramedView" all give FULL_SCREEN.
        setControlType("framedView".equals(viewMode) ? ControlType.FRAME : ControlType.FULL_SCREEN);

        // Must come before the detail view is parsed, because the detail title falls back to
        // getTitle(), which then already holds this value.
        if (json.has("initNavigationBarTitle")) {
            setTitle(json.get("initNavigationBarTitle").getAsString());
        }

        JsonElement listSearchOptions = json.get("listSearchOptions");
        if (listSearchOptions != null && listSearchOptions.isJsonObject()) {
            // The lookup result is passed on as it is, even when no data source matches the id.
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            serverSearchOptions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        }
        serverSortOptions = ParsingUtils.parseServerSortConditions(json.get("listSortOptions"));

        // Each flag is true only for the number 1; a missing key, JSON null, 0 or 2 all give
        // false.
        searchable = getFlag(json, "searchable");
        showSimpleSearch = getFlag(json, "showSimpleSearch");
        showAdvancedSearchButton = getFlag(json, "showAdvancedSearchButton");
        sortable = getFlag(json, "sortable");
        showHeaderPanel = getFlag(json, "showHeaderPanel");
        showRefreshButton = getFlag(json, "showRefreshButton");
        emptyDataMessage = getString(json, "emptyDataMessage", "");

        JsonElement cellView = json.get("listCellView");
        if (cellView != null && cellView.isJsonObject()) {
            JsonObject cellViewObj = cellView.getAsJsonObject();
            if (cellViewObj.has("cellHeight")) {
                // The config size is scaled to pixels and the cast drops the fraction: a
                // cellHeight of 45 with a scale of 1.5 gives 67.5 and so 67.
                cellViewHeight = (int) (cellViewObj.get("cellHeight").getAsInt() * config.getScaleY());
            }
            if (cellViewObj.has("cellWidth")) {
                cellViewWidth = (int) (cellViewObj.get("cellWidth").getAsInt() * config.getScaleX());
            }
            // Replaces the default list, so a cell view object without "cellControls" yields an
            // empty list.
            cellControls = parseControls(cellViewObj.get("cellControls"), config);
        }

        JsonElement detailView = json.get("listDetailView");
        if (detailView != null && detailView.isJsonObject()) {
            JsonObject detailViewObj = detailView.getAsJsonObject();
            // With no "initNavigationBarTitle" in the detail object, the control's own title
            // becomes the detail title.
            detailViewTitle = getString(detailViewObj, "initNavigationBarTitle", getTitle());
            // Even a missing controls element yields an empty, non-null list, so any detail view
            // object makes getDetailViewControlId return an id.
            detailViewControls = parseControls(detailViewObj.get("controls"), config);
        }

        customAddForm = getFlag(json, "useCustomAddForm");
        if (customAddForm) {
            // The form id is only read when the flag is 1; with the flag set and "addFormId"
            // absent, get returns null and getAsString throws.
            addFormControlId = json.get("addFormId").getAsString();
        }
        customUpdateForm = getFlag(json, "useCustomUpdateForm");
        if (customUpdateForm) {
            updateFormControlId = json.get("updateFormId").getAsString();
        }

        userHasAddPermission = getFlag(json, "allowAdd");
        userHasUpdatePermission = getFlag(json, "allowUpdate");
        userHasDeletePermission = getFlag(json, "allowDelete");
        allowChangeToOwner = getFlag(json, "allowChangeToOwner");

        showShareButton = getFlag(json, "showShareButton");
        JsonElement shareOptionsJson = json.get("shareOptions");
        if (shareOptionsJson != null && shareOptionsJson.isJsonArray()) {
            for (JsonElement option : shareOptionsJson.getAsJsonArray()) {
                // Empty entries are skipped: ["email", "", "sms"] leaves two options.
                if (option.getAsString().length() > 0) {
                    shareOptions.add(option.getAsString());
                }
            }
        }
        sharingBinding = getString(json, "sharingBinding", "");
        if (json.has("emailFormat")) {
            emailFormat = json.get("emailFormat").getAsInt();
        }
        if (json.has("emailFormatForSharingFromApp")) {
            emailFormatForSharingFromApp = json.get("emailFormatForSharingFromApp").getAsInt();
        }
        emailAddress = getString(json, "emailAddress", "");
        subject = getString(json, "subject", "");
        message = getString(json, "message", "");
        emailSuccessMessage = getString(json, "emailSuccessMessage", "");
        emailButtonTitle = getString(json, "emailButtonTitle", "");
        reportFileName = getString(json, "reportFileName", "");
        if (json.has("pdfReportTemplateId")) {
            pdfReportTemplateId = json.get("pdfReportTemplateId").getAsInt();
        }
        includeUserInfoToShare = getString(json, "includeUserInfoToShare", "");
    }

    /**
     * Null-safe reader for 0/1 flags; only the value 1 turns a flag on.
     */
    private static boolean getFlag(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() && element.getAsInt() == 1;
    }

    /**
     * The default is used for both a missing key and an explicit JSON null.
     */
    private static String getString(JsonObject json, String key, String defaultValue) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : defaultValue;
    }

    /**
     * Accepts an array of control objects or a single object; a missing element gives an empty
     * list.
     */
    private static List<Control> parseControls(JsonElement controlsJson, Config config) {
        List<Control> controls = new ArrayList<Control>();
        if (controlsJson != null && controlsJson.isJsonArray()) {
            JsonArray controlsArray = controlsJson.getAsJsonArray();
            // Each object is built through Config.getButtonFromObj, so cell and detail controls
            // are parsed like any other control.
            for (int i = 0; i < controlsArray.size(); i++) {
                controls.add(config.getButtonFromObj(controlsArray.get(i).getAsJsonObject()));
            }
        } else if (controlsJson != null && controlsJson.isJsonObject()) {
            controls.add(config.getButtonFromObj(controlsJson.getAsJsonObject()));
        }
        return controls;
    }

    /**
     * Puts the configured filter, with the current filter values, and then any advanced search
     * conditions on the query. The advanced conditions are bracketed and joined with "AND".
     */
    @Override
    public void assignSearchFilter(SelectDataQuery dataQuery) {
        // The configured filter goes on first, so the advanced search group always follows it in
        // the query.
        serverSearchOptions.assignToQuery(dataQuery);
        List<WhereItem> advancedSearch = getAdvancedSearchWhereItems();
        // An empty list adds nothing, so the query never gets an empty pair of brackets.
        if (advancedSearch != null && !advancedSearch.isEmpty()) {
            addBracketed(dataQuery, advancedSearch);
        }
    }

    /**
     * Appends the items to the query's conditions, in brackets joined with "AND".
     */
    private static void addBracketed(SelectDataQuery dataQuery, List<WhereItem> items) {
        // A new list is built and handed to setWhereItems, so the list the query held before is
        // not changed by this method.
        List<WhereItem> whereItems = new ArrayList<WhereItem>();
        if (dataQuery.getWhereItems() != null) {
            whereItems.addAll(dataQuery.getWhereItems());
        }
        // The brackets have no field and count as service items; with existing items [A] and new
        // items [B, C] the result is [A, (, B, C, )], the group joined to A by "AND".
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        whereItems.addAll(items);
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        dataQuery.setWhereItems(whereItems);
    }

    /**
     * The fields the simple search looks in: the searchable fields of the data source.
     */
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> fields = new ArrayList<DataField>();
        // The data source is looked up in the application config on every call, so the fields
        // follow the config as it stands then.
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        if (dataSource != null) {
            for (DataField field : dataSource.getFields()) {
                if (field.isSearchable()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Adds to the control's filter a bracketed group in which any simple search field containing
     * the text matches. A blank text gives the filter alone.
     */
    @Override
    public SelectDataQuery getSimpleSearchQuery(String searchString, SelectDataQuery dataQuery) {
        // The control's filter is applied even for a blank search text, so the query is never
        // returned without it.
        assignSearchFilter(dataQuery);
        if (StringUtils.isBlank(searchString)) {
            return dataQuery;
        }
        List<DataField> fields = getSimpleSearchFields();
        // With no searchable fields only the filter is applied and no empty group is added.
        if (fields.isEmpty()) {
            return dataQuery;
        }
        List<WhereItem> anyField = new ArrayList<WhereItem>();
        for (DataField field : fields) {
            if (field != null) {
                // Every item carries "OR", so inside the brackets a row matches when any one field
                // contains the text; the text is trimmed, so "  tea " searches for "tea".
                anyField.add(new WhereItem(field, AdvancedSearchCondition.CONTAINS, searchString.trim(), "OR"));
            }
        }
        addBracketed(dataQuery, anyField);
        return dataQuery;
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        // Returns the field's name unchanged.
        return field.getName();
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return serverSortOptions.alwaysApplyServerSortOptions;
    }

    @Override
    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    /**
     * Passing null turns advanced search off; an empty list also adds nothing to the query.
     */
    public void setAdvancedSearchWhereItems(List<WhereItem> advancedSearchWhereItems) {
        this.advancedSearchWhereItems = advancedSearchWhereItems;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    /**
     * Searches run on the data source itself rather than on the rows already loaded.
     */
    @Override
    public DataSource.Scope getSearchScope() {
        // Always GLOBAL here; the control never limits searches to the rows already loaded.
        return DataSource.Scope.GLOBAL;
    }

    @Override
    public int getCellViewHeight() {
        return cellViewHeight;
    }

    @Override
    public int getCellViewWidth() {
        return cellViewWidth;
    }

    protected void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    @Override
    public String getViewMode() {
        return viewMode;
    }

    @Override
    public int getDataSourceId() {
        return dataSourceId;
    }

    protected void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    @Override
    public boolean isShowHeaderPanel() {
        return showHeaderPanel;
    }

    @Override
    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    public boolean isShowDetailOnScroll() {
        return showDetailOnScroll;
    }

    protected void setShowDetailOnScroll(boolean showDetailOnScroll) {
        this.showDetailOnScroll = showDetailOnScroll;
    }

    @Override
    public List<Control> getCellControls() {
        return cellControls;
    }

    public boolean isCustomAddForm() {
        return customAddForm;
    }

    @Override
    public String getAddFormControlId() {
        return addFormControlId;
    }

    public void setAddFormControlId(String addFormControlId) {
        this.addFormControlId = addFormControlId;
    }

    public boolean isCustomUpdateForm() {
        return customUpdateForm;
    }

    @Override
    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public void setUpdateFormControlId(String updateFormControlId) {
        this.updateFormControlId = updateFormControlId;
    }

    /**
     * The sort the user chose, when there is one; otherwise the configured server sort.
     */
    @Override
    public List<SortOption> getSortOptions() {
        // Once the sort dialog sets a list, even an empty one, it wins over the configured sort;
        // only null falls back to it.
        return clientSortOptions != null ? clientSortOptions : serverSortOptions.serverSortOptions;
    }

    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    /**
     * Passing null puts the configured server sort back in force.
     */
    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    /**
     * The id under which the detail view of an item is found: the control id followed by
     * "_detail", or null when the control has no detail view.
     */
    @Override
    public String getDetailViewControlId() {
        // A control with id "list1" gives "list1_detail"; the id depends only on whether a detail
        // view object was parsed, not on how many controls it has.
        return detailViewControls != null ? getControlId() + "_detail" : null;
    }

    @Override
    public List<Control> getDetailViewControls() {
        return detailViewControls;
    }

    @Override
    public String getDetailViewTitle() {
        return detailViewTitle;
    }

    /**
     * 0 puts the item check box on the left.
     */
    @Override
    public int getCheckboxPosition() {
        return 0;
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return allowChangeToOwner;
    }

    @Override
    public int getEmailFormat() {
        return emailFormat;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        // Absent when the JSON had no "emailFormatForSharingFromApp" key, which lets callers tell
        // a missing setting apart from a format number.
        return Optional.fromNullable(emailFormatForSharingFromApp);
    }

    @Override
    public List<String> getShareOptions() {
        return shareOptions;
    }

    @Override
    public String getSharingBinding() {
        return sharingBinding;
    }

    @Override
    public boolean isShowShareButton() {
        return showShareButton;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public int getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    @Override
    public boolean hasPdfReportTemplate() {
        // A template id of 0 or the -1 default both count as no template.
        return pdfReportTemplateId > 0;
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return userHasUpdatePermission;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return userHasDeletePermission;
    }

    @Override
    public boolean isUserHasAddPermission() {
        return userHasAddPermission;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getEmailSuccessMessage() {
        return emailSuccessMessage;
    }

    @Override
    public String getEmailButtonTitle() {
        return emailButtonTitle;
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    @Override
    public boolean isFilterReady() {
        return serverSearchOptions.isFilterReady();
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues) {
        // Replaces the map reference held by the filter; a map handed out earlier by
        // getFilterValues is not cleared and no longer used by the filter.
        serverSearchOptions.searchFilterValues = filterValues;
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return serverSearchOptions.searchFilterValues;
    }

    /**
     * The map is emptied in place, so holders of the map from getFilterValues see it cleared.
     */
    @Override
    public void clearFilterValues() {
        // With no map set there is nothing to clear, and the map stays null.
        if (serverSearchOptions.searchFilterValues != null) {
            serverSearchOptions.searchFilterValues.clear();
        }
    }
}
