package com.solrafen.snappii.database;

import android.util.Log;
import android.webkit.CookieManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between form values and data source records, and the queries the app builds
 * often.
 */
public class DataSourceUtils {

    private static final String TAG = DataSourceUtils.class.getSimpleName();

    /**
     * Error code of a custom command whose message is meant for the user.
     */
    public static final int ERROR_CUSTOM = 1;

    /**
     * Field of the geotracking session data source that is "true" while the session runs.
     */
    public static final String SESSION_ACTIVE_FIELD = "isActive";

    /**
     * Sets a field of the item: its raw text and its value typed by the field's type in the data
     * source ("location" gives an SLocationValue, "boolean" an SBooleanValue, anything else a
     * text value). A field the data source does not know (or a null data source) gets a text
     * value. An empty location field gets no value (the item has no place). The value is keyed by
     * the field id.
     */
    public static void fillDataSourceItem(DataSource dataSource, DatasourceItem item, String fieldId, String value) {
        String text = value != null ? value : "";
        item.getRawValues().put(fieldId, text);
        DataField field = dataSource != null ? dataSource.getFieldById(fieldId) : null;
        String type = field != null ? field.getFieldType() : "text";
        SValue sValue = null;
        if ("location".equals(type) && text.trim().isEmpty()) {
            item.getValues().remove(fieldId);
            return;
        }
        if ("location".equals(type)) {
            SLocationValue location = LocationUtils.parseLocation(text, null);
            if (location != null) {
                location.setControlId(fieldId);
                sValue = location;
            }
        } else if ("boolean".equals(type)) {
            sValue = new SBooleanValue(fieldId);
            sValue.setTextValue(text);
        }
        if (sValue == null) {
            sValue = new SValue(fieldId);
            sValue.setTextValue(text);
            sValue.setEmpty(text.isEmpty());
        }
        item.getValues().put(fieldId, sValue);
    }

    /**
     * The item's value of the field ("<field>" brackets ignored), looked up in its parents when
     * the item has none; null when no item in the chain has it.
     */
    public static SValue getValueFromDSByFiledId(DatasourceItem item, String fieldId) {
        if (fieldId == null) {
            return null;
        }
        String plainId = fieldId.replace("<", "").replace(">", "");
        for (DatasourceItem current = item; current != null; current = current.getParentItem()) {
            SValue value = current.getValues().get(plainId);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * A copy, keyed by the control id, of the item's value of the field the control is bound to;
     * null when the control is bound to no field or the item has no value for it.
     */
    public static SValue getValueFromDatasourceItem(DatasourceItem item, Control control) {
        if (item == null || !(control instanceof HasFieldId) || ((HasFieldId) control).getFieldId() == null) {
            return null;
        }
        String fieldId = item.getDataSourceId() != null
                ? ((HasFieldId) control).getFieldId().getId(item.getDataSourceId())
                : ((HasFieldId) control).getFieldId().getId();
        if (StringUtils.isBlank(fieldId) || FieldId.DONT_USE.equals(fieldId)) {
            return null;
        }
        SValue value = item.getValues().get(fieldId);
        return value != null ? value.clone(control.getControlId()) : null;
    }

    /**
     * For each mapping, the record's value of its data source field as a value of its input
     * (the input id without angle brackets). Mappings whose field the record lacks are skipped.
     */
    public static List<SValue> getSValues(int dataSourceId, List<? extends DataMapping> mappings, Map<String, SValue> values) {
        List<SValue> result = new ArrayList<>();
        if (mappings == null || values == null) {
            return result;
        }
        for (DataMapping mapping : mappings) {
            if (mapping.getFieldId() == null || mapping.getInputFieldId() == null) {
                continue;
            }
            SValue value = values.get(mapping.getFieldId().replace("<", "").replace(">", ""));
            if (value != null) {
                result.add(value.clone(mapping.getInputFieldId().replace("<", "").replace(">", "")));
            }
        }
        return result;
    }

    /**
     * The record fields a form writes: each value of a control bound to a field of the data
     * source, as text (a location as "latitude,longitude", an empty value as "").
     */
    public static Map<String, String> getDatasourceValues(int dataSourceId, Collection<SValue> formValues) {
        Map<String, String> result = new HashMap<>();
        Config config = SnappiiApplication.getConfig();
        if (config == null || formValues == null) {
            return result;
        }
        for (SValue value : formValues) {
            if (value == null || !value.isEnabled()) {
                continue;
            }
            Control control = config.getControlById(value.getControlId());
            if (!(control instanceof HasFieldId) || ((HasFieldId) control).getFieldId() == null) {
                continue;
            }
            String fieldId = ((HasFieldId) control).getFieldId().getId(dataSourceId);
            if (StringUtils.isBlank(fieldId) || FieldId.DONT_USE.equals(fieldId)) {
                continue;
            }
            result.put(fieldId, valueToText(value));
        }
        return result;
    }

    /**
     * The fields a selected table row submits: for each mapping marked for submit, the row's value
     * of the mapping's input (or else the selected record's field) under the submit field.
     */
    public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, Collection<SValue> formValues) {
        Map<String, String> result = new HashMap<>();
        Map<String, SValue> byControlId = new HashMap<>();
        if (formValues != null) {
            for (SValue value : formValues) {
                if (value != null) {
                    byControlId.put(value.getControlId(), value);
                }
            }
        }
        for (TableSelectionDataMapping mapping : control.getFields()) {
            if (!mapping.isSubmit() || StringUtils.isBlank(mapping.getSubmitFieldId())) {
                continue;
            }
            String inputId = mapping.getInputFieldId() != null ? mapping.getInputFieldId().replace("<", "").replace(">", "") : null;
            SValue value = inputId != null ? byControlId.get(inputId) : null;
            if (value == null && mapping.getFieldId() != null) {
                value = byControlId.get(mapping.getFieldId());
            }
            if (value != null) {
                result.put(mapping.getSubmitFieldId(), valueToText(value));
            }
        }
        return result;
    }

    /**
     * The fields a filled PDF form writes: the PDF's address under the control's PDF url field,
     * and each mapped PDF field's value under its data source field.
     */
    public static Map<String, String> getDatasourceValuesFromPdfForm(PdfFormControl control, SPdfFormValue value) {
        Map<String, String> result = new HashMap<>();
        if (value == null) {
            return result;
        }
        if (StringUtils.isNotBlank(control.getPdfUrlFieldId()) && value.getPath() != null) {
            result.put(control.getPdfUrlFieldId(), value.getPath());
        }
        Map<String, PdfFormDataMapping> mappings = control.getPdfFormDataMappings();
        if (mappings != null && value.getPdfFormFields() != null) {
            for (PdfField pdfField : value.getPdfFormFields()) {
                PdfFormDataMapping mapping = mappings.get(String.valueOf(pdfField.fieldId));
                if (mapping != null && mapping.getFieldId() != null) {
                    result.put(mapping.getFieldId().replace("<", "").replace(">", ""),
                            pdfField.value != null ? pdfField.value : "");
                }
            }
        }
        return result;
    }

    /**
     * The inputs of a custom command: each enabled value as text, by the parameter name of its
     * form input, or by control id when it has none.
     */
    public static Map<String, String> getValuesForCustomCommand(List<SValue> formValues) {
        Map<String, String> result = new HashMap<>();
        Config config = SnappiiApplication.getConfig();
        if (formValues == null) {
            return result;
        }
        for (SValue value : formValues) {
            if (value == null || !value.isEnabled()) {
                continue;
            }
            String name = value.getControlId();
            Control control = config != null ? config.getControlById(value.getControlId()) : null;
            if (control instanceof FormInput && StringUtils.isNotBlank(((FormInput) control).getParameterName())) {
                name = ((FormInput) control).getParameterName();
            }
            if (name != null) {
                result.put(name, valueToText(value));
            }
        }
        return result;
    }

    private static String valueToText(SValue value) {
        if (value instanceof SLocationValue && !value.isEmpty()) {
            SLocationValue location = (SLocationValue) value;
            return location.getLatitude() + "," + location.getLongitude();
        }
        return value.toString();
    }

    /**
     * A one-row select of the record with the key.
     */
    public static SelectDataQuery composeForPrimaryKey(int dataSourceId, String primaryKey) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setPageSize(1);
        query.setWhereItems(Collections.singletonList(whereKey(dataSourceId, primaryKey)));
        return query;
    }

    static WhereItem whereKey(int dataSourceId, String primaryKey) {
        DataField keyField = null;
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config != null ? config.getDataSourceById(dataSourceId) : null;
        if (dataSource != null) {
            keyField = dataSource.getPrimaryKeyField();
        }
        if (keyField == null) {
            keyField = new DataField(DataField.PRIMARY_KEY, DataField.PRIMARY_KEY, "text");
        }
        return new WhereItem(keyField, AdvancedSearchCondition.EQUALS, primaryKey, "AND");
    }

    /**
     * Ends the current user's running geotracking sessions: sets "isActive" to "false" on the
     * user's records of the session data source whose "isActive" is "true".
     */
    public static UpdateDataQuery getCloseActiveGeotrackingSessionQuery(int dataSourceId) {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);
        Map<String, String> values = new HashMap<>();
        values.put(SESSION_ACTIVE_FIELD, "false");
        query.setValues(values);
        // Closing stale sessions must reach the server, not a copy on the device.
        query.setCanBePerformedOnCachedData(false);
        List<WhereItem> where = new ArrayList<>();
        where.add(new WhereItem(new DataField(SESSION_ACTIVE_FIELD, SESSION_ACTIVE_FIELD, "boolean"),
                AdvancedSearchCondition.EQUALS, "true", "AND"));
        Integer userId = SnappiiApplication.getInstance().getUserInfo() != null
                ? SnappiiApplication.getInstance().getUserInfo().getID() : null;
        if (userId != null) {
            where.add(new WhereItem(new DataField(DataField.USER_ID, DataField.USER_ID, "text"),
                    AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
        }
        query.setWhereItems(where);
        return query;
    }

    /**
     * Reads the child record joined one-to-one to the item: the records of the child data source
     * whose child field holds the item's parent field value. Null when the two are not joined
     * one-to-one or the select fails. Runs on the calling thread.
     */
    public static DataSourceSelectResult getOneToOneDatasourceItemSync(int childDataSourceId, DatasourceItem item, NewSnappiiRequestor requestor) {
        if (item == null || item.getDataSourceId() == null) {
            return null;
        }
        Relationship relationship = RelationshipUtils.getCommonRelationship(childDataSourceId, item.getDataSourceId());
        if (relationship == null || relationship.getType() != Relationship.Type.ONE_TO_ONE) {
            return null;
        }
        String parentValue = item.getRawValues().get(relationship.getParentIdField());
        if (parentValue == null) {
            return null;
        }
        Config config = SnappiiApplication.getConfig();
        DataSource child = config.getDataSourceById(childDataSourceId);
        DataField childField = child != null ? child.getFieldById(relationship.getChildIdField()) : null;
        if (childField == null) {
            childField = new DataField(relationship.getChildIdField(), relationship.getChildIdField(), "text");
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(childDataSourceId);
        query.setWhereItems(Collections.singletonList(
                new WhereItem(childField, AdvancedSearchCondition.EQUALS, parentValue, "AND")));
        try {
            return DataSourceManager.getInstance().selectSync(query);
        } catch (Exception e) {
            Log.e(TAG, "on one-to-one select", e);
            return null;
        }
    }

    /**
     * True when a web-service data source of the app signs in through OAuth.
     */
    public static boolean hasDataSourceWithOAuth() {
        return !getOAuthDataSources().isEmpty();
    }

    /**
     * Forgets the OAuth sign-ins: the web session cookies go, and the records read from OAuth data
     * sources are dropped from memory so that they are asked for again.
     */
    public static void logoutFromOAuthDataSources() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.flush();
        for (DataSource dataSource : getOAuthDataSources()) {
            DataSourceManager.getInstance().clearCache(dataSource.getId());
        }
    }

    private static List<DataSource> getOAuthDataSources() {
        List<DataSource> result = new ArrayList<>();
        Config config = SnappiiApplication.getConfig();
        if (config == null || config.getDataSources() == null) {
            return result;
        }
        for (DataSource dataSource : config.getDataSources()) {
            if (dataSource.getType() == DataSource.Type.WEB_SERVICE && dataSource.getWebSettings() != null
                    && !"none".equals(dataSource.getWebSettings().getoAuthMode())) {
                result.add(dataSource);
            }
        }
        return result;
    }
}
