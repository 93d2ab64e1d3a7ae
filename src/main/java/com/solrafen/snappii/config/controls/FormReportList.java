/*
 * Lists the stored reports of one form, reusing the advanced list control. It fixes the data
 * source id to -1 and searches only locally. Every query is limited to the configured formId, with
 * any advanced search conditions added after it. When groupByDate is on, a descending date sort is
 * placed ahead of the inherited sort options. Some report columns get labels from localized
 * strings.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormReportList extends AdvancedListControl {
    private String formId = "";
    private boolean groupByDate = false;

    public FormReportList(Control button, JsonObject data, Config config) {
        super(button, data, config);
        init(data);
    }

    /**
     * Runs after the parent constructor, so the -1 replaces any data source id the parent parsed.
     * Both keys are read without a null check. groupByDate is true only for the exact string "1".
     */
    private void init(JsonObject data) {
        setDataSourceId(-1);
        formId = data.get("formId").getAsString();
        groupByDate = "1".equals(data.get("groupByDate").getAsString());
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Offers the report name and content type fields of the reports data source for simple search.
     */
    @Override
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> simpleSearchFields = new ArrayList<>();
        DataSource reportsDataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        simpleSearchFields.add(reportsDataSource.getFieldById("reportName"));
        simpleSearchFields.add(reportsDataSource.getFieldById("reportContentType"));

        return simpleSearchFields;
    }

    /**
     * The formId condition always comes first, joined with "AND"; the advanced items follow. The
     * list replaces the query's where items instead of adding to them.
     */
    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        List<WhereItem> result = new ArrayList<>();
        DataField formIdField = new DataField();
        formIdField.setId("formId");
        result.add(new WhereItem(formIdField, AdvancedSearchCondition.EQUALS, getFormId(), "AND"));

        List<WhereItem> advancedSearch = getAdvancedSearchWhereItems();
        if (advancedSearch != null) {
            result.addAll(advancedSearch);
        }

        query.setWhereItems(result);
    }

    /**
     * Always true, so delete is not gated by any other permission for report lists.
     */
    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return DataSource.Scope.LOCAL;
    }

    public boolean isGroupByDate() {
        return groupByDate;
    }

    /**
     * The date sort goes first so it is the primary order. For example, with groupByDate "1" and a
     * parent list [name ASC], the result is [date DESC, name ASC].
     */
    @Override
    public List<SortOption> getSortOptions() {
        List<SortOption> result = new ArrayList<>();
        if (isGroupByDate()) {
            SortOption dateSort = new SortOption();
            dateSort.setChecked(true);
            dateSort.setFieldId("date");
            dateSort.setSortType("DESC");
            result.add(dateSort);
        }

        List<SortOption> parentSortOptions = super.getSortOptions();
        if (parentSortOptions != null) {
            result.addAll(parentSortOptions);
        }

        return result;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return true;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return true;
    }

    /**
     * Only "reportName", "timestamp" and "reportContentTypeEnum" get a fixed string key, and the
     * field's own name is passed along with that key. Every other field goes to the parent's
     * localization.
     */
    @Override
    public String getLocalizedFieldName(DataField field) {
        String localizationStringId = "";

        if ("reportName".equals(field.getId())) {
            localizationStringId = "reportName";
        } else if ("timestamp".equals(field.getId())) {
            localizationStringId = "reportDate";
        } else if ("reportContentTypeEnum".equals(field.getId())) {
            localizationStringId = "reportFormat";
        }

        return StringUtils.isNotBlank(localizationStringId) ? Utils.getLocalString(localizationStringId, field.getName()) : super.getLocalizedFieldName(field);
    }
}
