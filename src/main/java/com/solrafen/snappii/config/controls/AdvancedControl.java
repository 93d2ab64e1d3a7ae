/*
 * Declares the settings a data-bound control exposes: its data source, search and sort behaviour,
 * cell and detail view layout, edit permissions, and sharing, email and PDF report options. It
 * extends Control and ServerFilteredControl. The search methods work on SelectDataQuery objects,
 * so a caller can build a query and then let the control add its filters to it.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.List;

public interface AdvancedControl extends Control, ServerFilteredControl {
	
	/**
	 * Returns nothing, so any filter it adds takes effect through the query object passed in.
	 */
	void assignSearchFilter(SelectDataQuery dataQuery);
	
	String getLocalizedFieldName(DataField field);	
	boolean isAlwaysApplyServerSortOptions();

	/**
	 * Return search options which originated from control settings,
	 * don't use for getting current search options
	 * @return search options
	 */
	ParsingUtils.ServerSearchConditions getServerSearchOptions();

	/**
	 * Return search where conditions, which were created from advanced search(not simple)
	 */
	List<WhereItem> getAdvancedSearchWhereItems();
	/**
	 * When simple search is shown, typed text goes through getSimpleSearchQuery; conditions from
	 * advanced search come from getAdvancedSearchWhereItems instead.
	 */
	boolean isShowSimpleSearch();

	/**
	 * Receives the typed search text together with a query and returns the query to run.
	 */
	SelectDataQuery getSimpleSearchQuery(String searchString, SelectDataQuery dataQuery);

	DataSource.Scope getSearchScope();
	
	int getCellViewHeight();
	int getCellViewWidth();

	String getViewMode();
	
	int getDataSourceId();

	boolean isSearchable();

	String getEmptyDataMessage();

	boolean isShowHeaderPanel();
	boolean isShowRefreshButton();
	boolean isSortable();
	List<Control> getCellControls();
	String getAddFormControlId();
	List<SortOption> getSortOptions();
	String getDetailViewControlId();
	String getUpdateFormControlId();
	List<Control> getDetailViewControls();
	int getCheckboxPosition();
	boolean isAllowChangeToOwner();
	int getEmailFormat();
	/**
	 * Uses Guava's Optional, so an implementation can report that no format is set without
	 * returning null.
	 */
	Optional<Integer> getEmailFormatForSharingFromApp();
	List<String> getShareOptions();
	String getSharingBinding();
	boolean isShowShareButton();
	String getMessage();
	String getSubject();
	int getPdfReportTemplateId();
	boolean isUserHasUpdatePermission();
	boolean isUserHasDeletePermission();
	boolean isUserHasAddPermission();
	boolean isShowAdvancedSearchButton();
	String getIncludeUserInfoToShare();
	boolean hasPdfReportTemplate();
	String getDetailViewTitle();
	String getEmailAddress();
	String getEmailSuccessMessage();
	String getEmailButtonTitle();
	String getReportFileName();
}
