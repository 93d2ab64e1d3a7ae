/*
 * Lets an advanced map be opened as a list screen by presenting the map's data settings through
 * the AdvancedList contract. Nearly every getter forwards to the wrapped map at call time, so
 * nothing is copied and the list always reflects the map's current configuration. Filter values
 * and search filters are read and written on the map itself, so the map and its list share one
 * filter state. Screen-level properties are fixed here instead: a full-screen type and frame, one
 * page holding the wrapper, the id suffix, and the values not taken from the map (formulas,
 * sharing flag, view type).
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of an advanced map shown as a full-screen list: the map's data source, filter, cells,
 * detail view and forms, under the map's id followed by "_list".
 */
public class AdvancedMapToListWrapper implements AdvancedList, DynamicControl {

    /**
     * The wrapper keeps no copy of the map's settings; each delegated method reads this reference
     * when it is called.
     */
    private final AdvancedMapControl mapControl;

    /**
     * -1 stretches the list to the screen.
     */
    private final SnappiiFrame frame = new SnappiiFrame(0, 0, -1, -1);

    /**
     * A null map is not rejected here; it surfaces as an exception at the first delegated call.
     */
    public AdvancedMapToListWrapper(AdvancedMapControl mapControl) {
        this.mapControl = mapControl;
    }

    /**
     * The wrapper is already a control, so the lookup needs nothing from the config and returns
     * the same instance each time.
     */
    @Override
    public Control getControl(Config config) {
        return this;
    }

    /**
     * Returns the same frame object on every call and ignores whatever frame the map has.
     */
    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public String getImageUrl() {
        return mapControl.getImageUrl();
    }

    @Override
    public String getTitle() {
        return mapControl.getTitle();
    }

    /**
     * The suffix keeps this id apart from the map's own; for example, a map with id "map12" yields
     * "map12_list".
     */
    @Override
    public String getControlId() {
        return mapControl.getControlId() + "_list";
    }

    @Override
    public String getCustomFontName() {
        return mapControl.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle() {
        return mapControl.getCustomFontStyle();
    }

    @Override
    public String getName() {
        return mapControl.getName();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return mapControl.getAllowedUserTypes();
    }

    /**
     * Fixed, whatever control type the map itself has.
     */
    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    /**
     * Returns null: the wrapper is not a container (isControlContainer is false), and its single
     * page holds the wrapper itself.
     */
    @Override
    public List<Control> getControls() {
        return null;
    }

    /**
     * Shown as a screen of its own: one page holding the list.
     */
    @Override
    public List<List<Control>> getPages() {
        // A fresh list is built on each call, so a caller that edits the pages does not change
        // what the next call returns; the result is always [[this]].
        List<List<Control>> pages = new ArrayList<List<Control>>();
        List<Control> page = new ArrayList<Control>();
        page.add(this);
        pages.add(page);
        return pages;
    }

    /**
     * The form context is ignored; the result is the same one-page layout as getPages().
     */
    @Override
    @Deprecated
    public List<List<Control>> getPages(int formContext) {
        return getPages();
    }

    @Override
    public AdSettings getAdSettings() {
        return mapControl.getAdSettings();
    }

    @Override
    public String getControlTypeConfig() {
        return mapControl.getControlTypeConfig();
    }

    @Override
    public String getLabel() {
        return mapControl.getLabel();
    }

    /**
     * Deprecated view style, fixed to BUTTON rather than taken from the map.
     */
    @Override
    @Deprecated
    public Control.ControlView getControlView() {
        return Control.ControlView.BUTTON;
    }

    /**
     * Returns 0, not the 2 that AdvancedControlDetailWrapper returns for a detail view.
     */
    @Override
    public int getControlViewType() {
        return 0;
    }

    /**
     * The map's formulas are not carried over; both this and getViewingFormula return null instead
     * of delegating.
     */
    @Override
    public Formula getEnablingFormula() {
        return null;
    }

    @Override
    public Formula getViewingFormula() {
        return null;
    }

    @Override
    public String getTableInputId() {
        return mapControl.getTableInputId();
    }

    /**
     * Fixed to false rather than taken from the map, although the share options, binding and
     * button flag below still come from the map.
     */
    @Override
    public boolean isSharingEnabled() {
        return false;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return mapControl.isAutoMoveIfHidden();
    }

    @Override
    public ButtonTheme getTheme() {
        return mapControl.getTheme();
    }

    @Override
    public boolean isControlContainer() {
        return false;
    }

    /**
     * Returns null, so the map is reachable only through the delegated getters.
     */
    @Override
    public Control getWrappedControl() {
        return null;
    }

    @Override
    public String getLinkedControlId() {
        return mapControl.getLinkedControlId();
    }

    /**
     * The map fills in the given query, so the list's search is built exactly as the map's would
     * be.
     */
    @Override
    public void assignSearchFilter(SelectDataQuery dataQuery) {
        mapControl.assignSearchFilter(dataQuery);
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        return mapControl.getLocalizedFieldName(field);
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return mapControl.isAlwaysApplyServerSortOptions();
    }

    @Override
    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return mapControl.getServerSearchOptions();
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return mapControl.getAdvancedSearchWhereItems();
    }

    @Override
    public boolean isShowSimpleSearch() {
        return mapControl.isShowSimpleSearch();
    }

    @Override
    public SelectDataQuery getSimpleSearchQuery(String searchString, SelectDataQuery dataQuery) {
        return mapControl.getSimpleSearchQuery(searchString, dataQuery);
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return mapControl.getSearchScope();
    }

    @Override
    public int getCellViewHeight() {
        return mapControl.getCellViewHeight();
    }

    @Override
    public int getCellViewWidth() {
        return mapControl.getCellViewWidth();
    }

    @Override
    public String getViewMode() {
        return mapControl.getViewMode();
    }

    /**
     * The same data source id as the map, so the list reads the same records, filtered by the same
     * filter state.
     */
    @Override
    public int getDataSourceId() {
        return mapControl.getDataSourceId();
    }

    @Override
    public boolean isSearchable() {
        return mapControl.isSearchable();
    }

    @Override
    public String getEmptyDataMessage() {
        return mapControl.getEmptyDataMessage();
    }

    @Override
    public boolean isShowHeaderPanel() {
        return mapControl.isShowHeaderPanel();
    }

    @Override
    public boolean isShowRefreshButton() {
        return mapControl.isShowRefreshButton();
    }

    @Override
    public boolean isSortable() {
        return mapControl.isSortable();
    }

    @Override
    public List<Control> getCellControls() {
        return mapControl.getCellControls();
    }

    @Override
    public String getAddFormControlId() {
        return mapControl.getAddFormControlId();
    }

    @Override
    public List<SortOption> getSortOptions() {
        return mapControl.getSortOptions();
    }

    @Override
    public String getDetailViewControlId() {
        return mapControl.getDetailViewControlId();
    }

    @Override
    public String getUpdateFormControlId() {
        return mapControl.getUpdateFormControlId();
    }

    @Override
    public List<Control> getDetailViewControls() {
        return mapControl.getDetailViewControls();
    }

    @Override
    public int getCheckboxPosition() {
        return mapControl.getCheckboxPosition();
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return mapControl.isAllowChangeToOwner();
    }

    @Override
    public int getEmailFormat() {
        return mapControl.getEmailFormat();
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return mapControl.getEmailFormatForSharingFromApp();
    }

    @Override
    public List<String> getShareOptions() {
        return mapControl.getShareOptions();
    }

    @Override
    public String getSharingBinding() {
        return mapControl.getSharingBinding();
    }

    @Override
    public boolean isShowShareButton() {
        return mapControl.isShowShareButton();
    }

    @Override
    public String getMessage() {
        return mapControl.getMessage();
    }

    @Override
    public String getSubject() {
        return mapControl.getSubject();
    }

    @Override
    public int getPdfReportTemplateId() {
        return mapControl.getPdfReportTemplateId();
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return mapControl.isUserHasUpdatePermission();
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return mapControl.isUserHasDeletePermission();
    }

    @Override
    public boolean isUserHasAddPermission() {
        return mapControl.isUserHasAddPermission();
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return mapControl.isShowAdvancedSearchButton();
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return mapControl.getIncludeUserInfoToShare();
    }

    @Override
    public boolean hasPdfReportTemplate() {
        return mapControl.hasPdfReportTemplate();
    }

    @Override
    public String getDetailViewTitle() {
        return mapControl.getDetailViewTitle();
    }

    @Override
    public String getEmailAddress() {
        return mapControl.getEmailAddress();
    }

    @Override
    public String getEmailSuccessMessage() {
        return mapControl.getEmailSuccessMessage();
    }

    @Override
    public String getEmailButtonTitle() {
        return mapControl.getEmailButtonTitle();
    }

    @Override
    public String getReportFileName() {
        return mapControl.getReportFileName();
    }

    @Override
    public boolean isFilterReady() {
        return mapControl.isFilterReady();
    }

    @Override
    public List<String> getFilterVariables() {
        return mapControl.getFilterVariables();
    }

    /**
     * Stored on the map, so values set through the list are also seen by the map and by
     * getFilterValues here.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues) {
        mapControl.setFilterValues(filterValues);
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return mapControl.getFilterValues();
    }

    /**
     * Clears the map's filter values as well, since the map and the list read the same set.
     */
    @Override
    public void clearFilterValues() {
        mapControl.clearFilterValues();
    }
}
