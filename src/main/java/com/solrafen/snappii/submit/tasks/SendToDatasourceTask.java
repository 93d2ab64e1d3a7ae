/*
 * Writes a submitted form into data source records, either by running a configured custom command
 * or by adding or updating a record, and then writes the rows of nested table controls into
 * related child data sources. run picks the path from the action: command mode goes to
 * sendCustomCommand, multiple adding goes to sendMultipleToDatasource, and anything else goes to
 * sendToDatasource; with no action, the data source id given to the constructor is used.
 * Relationship-aware writes go through callSubmit, which supplies the foreign key or junction row
 * and then calls the six-argument sendToDatasource. That method in turn calls
 * sendToChildDatasource, and so callSubmit again, for each child row. Key values are resolved by
 * the getFieldValueFor helpers and the findValue overloads, which fall back to a fresh guid.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class SendToDatasourceTask extends FormSubmitTask {
    public static final String TAG = SendToDatasourceTask.class.getSimpleName();

    /**
     * Target data source used only when the task was built without an action; run hands it to
     * sendToDatasource in that case.
     */
    private int datasourceId;
    private NewSnappiiRequestor requestor;
    private Config config;
    /**
     * When true, run goes ahead even if Utils.isConnected reports no connection.
     */
    private boolean pendingQueriesAllowed;

    public SendToDatasourceTask(Config config, FormAction action, SFormValue formValue, boolean pendingQueriesAllowed) {
        super(action, formValue);
        init(config, pendingQueriesAllowed);
    }

    /**
     * Action-less constructor: the private constructor below passes a null action to the
     * superclass, so run takes the branch that uses this id.
     */
    public SendToDatasourceTask(Config config, int datasourceId, SFormValue formValue, boolean pendingQueriesAllowed) {
        this(config, formValue, pendingQueriesAllowed);
        this.datasourceId = datasourceId;
    }

    private SendToDatasourceTask(Config config, SFormValue formValue, boolean pendingQueriesAllowed) {
        super(null, formValue);
        init(config, pendingQueriesAllowed);
    }

    /**
     * Shared by the constructors; the requestor obtained here is used only by sendCustomCommand.
     */
    private void init(Config config, boolean pendingQueriesAllowed) {
        requestor = getRequestor();
        this.config = config;
        this.pendingQueriesAllowed = pendingQueriesAllowed;
    }

    @Override
    public void run() {
        final FormAction action = getAction();
        // If neither condition holds, run returns without setting a success flag or an action
        // result.
        if (Utils.isConnected() || pendingQueriesAllowed) {
            ActionResult datasourceSubmitResult;
            if (action != null) {
                if (action.isUseCommandMode()) {
                    datasourceSubmitResult = sendCustomCommand(action, getFormValue());
                } else {
                    if (action.isMultipleAdding()) {
                        datasourceSubmitResult = sendMultipleToDatasource(action.getDataSourceId(), action);
                    } else {
                        datasourceSubmitResult = sendToDatasource(action.getDataSourceId(), action);
                    }
                }
            } else {
                // A null action leaves submissionType null, which permits the update path, and
                // child rows are then submitted whenever the parent write succeeds.
                datasourceSubmitResult = sendToDatasource(datasourceId, null);
            }
            setSuccessfullyFinished(datasourceSubmitResult.isSuccess());
            setActionResult(datasourceSubmitResult);
        }
    }

    private ActionResult sendCustomCommand(FormAction formAction, SFormValue form) {
        final ActionResult actionResult = new ActionResult();
        Map<String, String> inputs = DataSourceUtils.getValuesForCustomCommand(form.getValues());
        HashMap<String, String> dsValues = new HashMap<>();
        // Preset to true, but either the command result or the IOException branch always
        // overwrites it.
        actionResult.setSuccess(true);
        DatasourceItem datasourceItem = form.getDatasourceItem();
        // The item's own raw values are sent; the parent's raw values are used only when the item
        // is empty and the parent is not.
        if (datasourceItem != null) {
            if (!datasourceItem.isEmpty()) {
                dsValues.putAll(datasourceItem.getRawValues());
            } else if (datasourceItem.getParentItem() != null && !datasourceItem.getParentItem().isEmpty()) {
                dsValues.putAll(datasourceItem.getParentItem().getRawValues());
            }
        }
        try {
            DataSourceCustomCommandResult commandResult = requestor.
                    executeCustomListOperation(formAction.getCommand(), formAction.getDataSourceId(), dsValues, inputs);
            actionResult.setSuccess(commandResult.isSuccess());
            // Only ERROR_CUSTOM failures pass their message through as the result; other failures
            // carry no text.
            if (!actionResult.isSuccess() && commandResult.getErrorCode() == DataSourceUtils.ERROR_CUSTOM) {
                actionResult.setResult(commandResult.getErrorMessage());
            }
        } catch (IOException e) {
            actionResult.setSuccess(false);
            Log.e(TAG, "on sendCustomCommand", e);
        }
        return actionResult;
    }

    private ActionResult sendToDatasource(int dataSourceId, FormAction formAction) {
        final SFormValue formValue = getFormValue();
        ActionResult actionResult;
        try {
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            // A null datasource item throws here. That exception, and any other, falls through to
            // the plain submit in the catch. This includes a null relationship reaching the switch
            // in callSubmit.
            final DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
            // Without a parent item, the item's own data source stands in as the parent, so the
            // relationship is looked up between the target and that source.
            Integer parentDataSourceId = parentItem != null ? parentItem.getDataSourceId() :
                    formValue.getDatasourceItem().getDataSourceId();
            DataSource dataSourceParent = config.getDataSourceById(parentDataSourceId);
            Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);
            actionResult = callSubmit(relationship, dataSource, formValue, formAction);
        } catch (Exception ignored) {
            Log.e(TAG, "unable submit to child. Start submit without parent");
            // Fallback with no related field and no child id values, so no foreign key or junction
            // row is written.
            actionResult = sendToDatasource(dataSourceId, formValue, null, null, null, formAction);
        }
        return actionResult;
    }

    private ActionResult sendMultipleToDatasource(int dataSourceId, FormAction action) {
        ActionResult actionResult = new ActionResult();
        // Starts as a failure so that any early exception returns false.
        actionResult.setSuccess(false);
        final SFormValue formValue = getFormValue();

        try {
            // Only mode 1 is accepted here; any other mode throws and is caught as a failure.
            if (formValue.getMode() != 1) {
                throw new Exception();
            }
            List<SFormValue> valuesForAdd = new ArrayList<>();
            DataSource dataSource = config.getDataSourceById(dataSourceId);

            // Rows from every table input on the form are flattened into one list, and each row
            // becomes a separate record.
            for (SValue sValue : formValue.getValues()) {
                if (sValue instanceof STableInputValue) {
                    valuesForAdd.addAll(((STableInputValue) sValue).getRows());
                }
            }

            final DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
            Integer parentDataSourceId;
            if (parentItem != null) {
                parentDataSourceId = parentItem.getDataSourceId();
            } else
                parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();

            Relationship relation = null;
            // The relationship is looked up only when a parent data source id is known; otherwise
            // each row is written without one.
            if (parentDataSourceId != null) {
                DataSource dataSourceParent = config.getDataSourceById(parentDataSourceId);
                relation = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);
            }
            // The last row's result is returned unless a row fails, in which case the first
            // failed row's result is returned. With no rows, it stays a failure.
            ActionResult failedRowResult = null;
            for (SFormValue chileFormValue : valuesForAdd) {
                if (chileFormValue.getDatasourceItem() == null) {
                    // Rows without an item get one from createEmptyChild, tied to parentItem and
                    // this data source id, so later getDatasourceItem calls on the row are not
                    // null.
                    chileFormValue.setDatasourceItem(DatasourceItem.createEmptyChild(parentItem, dataSourceId));
                }
                if (relation != null) {
                    // The row's item is pointed at the outer form's parent, but callSubmit reads
                    // the parent key from the task's own form, not from the row.
                    chileFormValue.getDatasourceItem().setParentItem(parentItem);
                    actionResult = callSubmit(relation, dataSource, chileFormValue, action);
                } else {
                    actionResult = sendToDatasource(dataSourceId, chileFormValue, null, null, null, action);
                }
                if (failedRowResult == null && !actionResult.isSuccess()) {
                    failedRowResult = actionResult;
                }
            }
            if (failedRowResult != null) {
                actionResult = failedRowResult;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            actionResult.setSuccess(false);
        }
        return actionResult;
    }

    private ActionResult sendToDatasource(int dataSourceId, SFormValue form, String relatedFieldId, String relatedFieldValue,
                                          Map<String, String> childIdFieldValues, FormAction formAction) {
        Log.d(TAG, "Submit to datasource:" + form.toString());
        ActionResult actionResult = new ActionResult();
        // A null action leaves submissionType null, which the update check below accepts.
        DataSourceEnums.SubmissionType submissionType = formAction != null ? formAction.getSubmissionType() : null;
        DatasourceItem datasourceItem = form.getDatasourceItem();
        DatasourceItem parentItem = datasourceItem != null ? datasourceItem.getParentItem() : null;
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        // Child rows are read later from this copy of the form's values.
        Collection<SValue> formValues = new LinkedList<>();
        formValues.addAll(form.getValues());

        // The form's own control decides how values are mapped: as a table selection, as a PDF
        // form, or by generic mapping of every value onto dataSourceId's fields.
        final Control button = SnappiiApplication.getConfig().getControlById(form.getControlId());
        Map<String, String> valuesForDataSource;
        if (button instanceof TableSelectionControl) {
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromTableSelection((TableSelectionControl) button, formValues);
        } else if (PdfFormControl.isPdfFormControl(button)) {
            PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(button);
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromPdfForm(pdfFormControl, (SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId(), true));
        } else {
            valuesForDataSource = DataSourceUtils.getDatasourceValues(dataSourceId, formValues);
        }
        // Carried-over values of a re-added child go in after the form's values, so they override
        // any entry with the same key.
        if (childIdFieldValues != null) {
            valuesForDataSource.putAll(childIdFieldValues);
        }

        // The foreign key is written after those and overwrites any value the form mapped to the
        // same field.
        if (dataSource != null && relatedFieldId != null && relatedFieldValue != null) {
            valuesForDataSource.put(relatedFieldId, relatedFieldValue);
        }

        List<Relationship> childRelationships = RelationshipUtils.getChildRelationships(dataSource);
        // One guid per call: every child relationship whose parent key finds no value receives
        // this same guid.
        String guid = Utils.guid();
        for (Relationship relationship : childRelationships) {
            String parentIdField = relationship.getParentIdField();
            // Ensures that each child relationship's key field has a value before the record is
            // saved, so sendToChildDatasource can read it back from this same map.
            if (!valuesForDataSource.containsKey(parentIdField)) {
                final String s =
                        getFieldValueForChildDatasourceRelation(relationship.getChildDataSourceId(),
                                parentIdField, form, guid, childIdFieldValues);
                valuesForDataSource.put(parentIdField, s);
            }
        }

        try {
            DataSourceAddResult result;
            // Update only when the form already holds a non-empty item of this same data source
            // with a non-blank primary key, and the action asks for an update or gives no type; in
            // every other case the record is added.
            if (datasourceItem != null && !datasourceItem.isEmpty() && datasourceItem.getDataSourceId() == dataSourceId
                    && StringUtils.isNotBlank(datasourceItem.getPrimaryKey())
                    && (submissionType == null || submissionType == DataSourceEnums.SubmissionType.UPDATE)) {
                result = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), datasourceItem.getPrimaryKey(), valuesForDataSource);
                if (result.isSuccess()) {
                    // The existing item is refreshed in place with the submitted values, so the
                    // form reflects what was saved.
                    final DatasourceItem item = form.getDatasourceItem();
                    for (Map.Entry<String, String> value : valuesForDataSource.entrySet()) {
                        DataSourceUtils.fillDataSourceItem(dataSource, item, value.getKey(), value.getValue());
                    }
                    form.setDatasourceItem(item);
                }
            } else {
                // Cleared before the add, so a failed add leaves the form with no item.
                form.setDatasourceItem(null);
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                // A null dataSource throws here and ends in the catch as a failed result that
                // carries the exception message.
                result = dataSourceManager.add(dataSource.getId(), valuesForDataSource);
                if (result.isSuccess()) {
                    final DatasourceItem datasourceItem1 = new DatasourceItem();
                    final Set<Map.Entry<String, String>> entries = valuesForDataSource.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem1, entry.getKey(), entry.getValue());
                    }
                    datasourceItem1.setDataSourceId(dataSource.getId());
                    // The new item keeps the parent of the form's previous item, which was
                    // captured before the item was cleared.
                    datasourceItem1.setParentItem(parentItem);
                    form.setDatasourceItem(datasourceItem1);
                }
            }
            Log.d(TAG, result.toString());
            // Children are written only after the parent write succeeded, and only when there is
            // no action or the action allows it.
            if (result.isSuccess() && (formAction == null || formAction.shouldSubmitToChildDataSources())) {
                // Rows are grouped per child data source id, so each child source gets a single
                // sendToChildDatasource call.
                Multimap<Integer, SFormValue> tableSelectionValues = ArrayListMultimap.create();
                Multimap<Integer, SFormValue> tableInputValues = ArrayListMultimap.create();
                for (SValue parentFormItemValue : formValues) {
                    if (parentFormItemValue instanceof STableSelectionValue) {
                        TableSelectionControl control = (TableSelectionControl) config.getControlById(parentFormItemValue.getControlId());
                        // Table selection rows go to the control's submit data source, while table
                        // input rows go to the control's own data source.
                        int childDsId = control.getSubmitDataSourceId();
                        STableSelectionValue tableInputValue = (STableSelectionValue) parentFormItemValue;
                        for (SFormValue childForm : tableInputValue.getRows()) {
                            tableSelectionValues.put(childDsId, childForm);
                        }
                    } else if (parentFormItemValue instanceof STableInputValue) {
                        AbstractTableInput tableInput = (AbstractTableInput) config.getControlById(parentFormItemValue.getControlId());
                        STableInputValue tableInputValue = (STableInputValue) parentFormItemValue;
                        final int childDsId = tableInput.getDataSourceId();
                        for (SFormValue childForm : tableInputValue.getRows()) {
                            tableInputValues.put(childDsId, childForm);
                        }
                    }
                }
                // Table input rows replace existing children, so the clear flag is true. They are
                // sent before table selection rows, which are added without clearing.
                for (Integer childDsId : tableInputValues.keySet()) {
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId,
                            tableInputValues.get(childDsId), true, form.getMode());
                }

                for (Integer childDsId : tableSelectionValues.keySet()) {
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId,
                            tableSelectionValues.get(childDsId), false, form.getMode());
                }
            } else {
                Log.e(TAG, "Can`t add record to datasource: " + dataSourceId + " " + valuesForDataSource.toString());
            }
            // Child writes do not affect this flag unless they throw. In that case the catch
            // records a failure even though the parent record was already saved.
            actionResult.setSuccess(result.isSuccess());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            actionResult.setSuccess(false);
            actionResult.setResult(e.getMessage());
        }
        return actionResult;
    }

    private void sendToChildDatasource(int parentDsId, Map<String, String> parentValues,
                                       int childDsId, Collection<SFormValue> childValues, boolean clearChildrenBeforeSubmit,
                                       int mode) throws Exception {
        DataSource childDataSource = config.getDataSourceById(childDsId);
        DataSource parentDataSource = config.getDataSourceById(parentDsId);
        // With no common relationship, nothing is sent for these rows.
        Relationship relation = RelationshipUtils.getCommonRelationship(childDataSource, parentDataSource);
        if (relation != null) {
            String parentIdField = relation.getParentIdField();
            // Read from the parent's saved values; the child-relationship loop in sendToDatasource
            // filled this field when the form lacked it.
            String parentIdFieldValue = parentValues.get(parentIdField);
            // Clearing happens once per child data source, before any row is re-added.
            if (clearChildrenBeforeSubmit) {
                removeChildren(relation, parentIdFieldValue, childValues);
            }
            for (SFormValue childValue : childValues) {
                Map<String, String> childIdFieldValues = null;
                // Old values are kept only in mode 2 with clearing, so fields that the row's form
                // does not supply survive the delete and re-add.
                if (clearChildrenBeforeSubmit && 2 == mode) {
                    childIdFieldValues = getOldChildValues(childValue.getDatasourceItem(), childValue.getValues());
                }
                // Each child row gets a fresh empty item, so its earlier item and primary key are
                // dropped before the write.
                childValue.setDatasourceItem(DatasourceItem.createEmpty());
                // The child's result is ignored; only exceptions reach the caller.
                callSubmit(relation, childDataSource, childValue, parentIdFieldValue, childIdFieldValues, null);
            }
        }
    }

    /**
     * Builds the values to carry over when a child is deleted and re-added. It keeps raw values of
     * the old item whose field exists in its data source, is not hidden, and is not already
     * produced from the row's current form values. Example: raw values {a:1, b:2, c:3}, where the
     * form maps a and field c is hidden, give {b:2}. A null or empty item returns null, which
     * sendToDatasource treats as nothing to add.
     */
    private Map<String, String> getOldChildValues(DatasourceItem datasourceItem, List<SValue> childSValues) {
        Map<String, String> childIdFieldValues;
        if (datasourceItem != null && !datasourceItem.isEmpty()) {
            childIdFieldValues = new HashMap<>();
            Map<String, String> stringMap = DataSourceUtils.getDatasourceValues(datasourceItem.getDataSourceId(), childSValues);
            DataSource dataSource = config.getDataSourceById(datasourceItem.getDataSourceId());
            for (Map.Entry<String, String> stringEntry : datasourceItem.getRawValues().entrySet()) {
                String key = stringEntry.getKey();
                final DataField field = dataSource.getFieldById(key);
                if (field != null && !field.isHidden() && !stringMap.containsKey(key)) {
                    childIdFieldValues.put(key, stringEntry.getValue());
                }
            }
        } else {
            childIdFieldValues = null;
        }
        return childIdFieldValues;
    }

    /**
     * Deletes existing children before they are rewritten. Errors are logged and swallowed, so a
     * failed removal does not stop the submit.
     */
    private void removeChildren(Relationship relation, String parentIdFieldValue, Collection<SFormValue> childValues) {
        try {
            String childIdField = relation.getChildIdField();
            int childDataSourceId = relation.getChildDataSourceId();
            switch (relation.getType()) {
                case ONE_TO_ONE:
                case ONE_TO_MANY:
                    // Direct children are matched by their foreign key field equalling the
                    // parent's key value.
                    DataSourceManager.getInstance().removeAll(childDataSourceId, childIdField, parentIdFieldValue);
                    break;
                case MANY_TO_MANY:
                    int junctionTableId = relation.getJunctionTableId();
                    // Junction rows that link this parent are dropped first. Child rows whose key
                    // matches a submitted row's old item are removed next.
                    DataSourceManager.getInstance().removeAll(junctionTableId, "currentId", parentIdFieldValue);
                    List<String> childIdFieldValues = new ArrayList<>();
                    for (SFormValue formValue : childValues) {
                        // Child forms with no item are new rows and have nothing to remove. It runs
                        // before sendToChildDatasource replaces the items with empty ones, so the
                        // order of these steps matters.
                        if (formValue.getDatasourceItem() == null) {
                            continue;
                        }
                        final String value = formValue.getDatasourceItem().getRawValues().get(childIdField);
                        childIdFieldValues.add(value);
                    }
                    // Rows with a null key value still add null to this list, which is passed on
                    // unchanged.
                    RemoveDataQuery removeDataQuery = RemoveDataQuery.createForValues(childDataSourceId, childIdField, childIdFieldValues);
                    DataSourceManager.getInstance().remove(removeDataQuery, null);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The parent key comes from the parent item of the task's own form, or from a new guid when
     * there is none; the six-argument overload then does the write.
     */
    private ActionResult callSubmit(Relationship relation, DataSource dataSource, SFormValue dataSourceData, FormAction formAction) throws Exception {
        String parentIdFieldValue = getFieldValueForParentDatasourceRelation(relation.getParentIdField(), getFormValue(), Utils.guid());
        return callSubmit(relation, dataSource, dataSourceData, parentIdFieldValue, null, formAction);
    }

    /**
     * This returns a failed result for relationship types other than the two handled cases, and
     * also when the junction insert fails.
     */
    private ActionResult callSubmit(Relationship relation, DataSource dataSource, SFormValue dataSourceData,
                                    String parentIdFieldValue, Map<String, String> childIdFieldValues,
                                    FormAction formAction) throws Exception {
        ActionResult result = new ActionResult();
        result.setSuccess(false);
        // The switch needs a non-null relation; a null one throws before any write happens.
        switch (relation.getType()) {
            case ONE_TO_ONE:
            case ONE_TO_MANY: {
                String parentIdField = relation.getParentIdField();
                String childIdField = relation.getChildIdField();
                // parentIdFieldValue is written into the child's childIdField as its foreign key.
                result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField, parentIdFieldValue, childIdFieldValues, formAction);
                break;
            }
            case MANY_TO_MANY: {
                int junctionTableId = relation.getJunctionTableId();
                String parentIdField = relation.getParentIdField();
                String childIdField = relation.getChildIdField();
                // The child's key is looked up first. The junction row links parentIdFieldValue to
                // that key, and the child row is written only if the junction insert succeeds. If
                // it fails, the method returns a failed result.
                String childFieldValue = getFieldValueForChildDatasourceRelation(relation.getChildDataSourceId(), childIdField, dataSourceData, Utils.guid(), childIdFieldValues);
                Map<String, String> junctionTableData = new HashMap<>();
                junctionTableData.put("currentId", parentIdFieldValue);
                junctionTableData.put("relatedId", childFieldValue);
                DataSourceAddResult addJunctionTableResult = DataSourceManager.getInstance().add(junctionTableId, junctionTableData);
                if (addJunctionTableResult.isSuccess()) {
                    result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField, childFieldValue, childIdFieldValues, formAction);
                } else {
                    Log.e(TAG, "Can`t add record to junction table: " + junctionTableId);
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Only the parent of the form's item is consulted. The default is used when there is no parent
     * or the parent lacks the field. where only feeds the debug log.
     */
    private String getFieldValueForParentDatasourceRelation(String parentIdField, SFormValue form, String defaultValue) {
        String result = null;
        String where = null;

        if (form.getDatasourceItem() != null && form.getDatasourceItem().getParentItem() != null) {
            where = "Data source";
            DatasourceItem datasourceItem = form.getDatasourceItem().getParentItem();
            result = findValue(datasourceItem, parentIdField);
        }

        if (result == null) {
            where = "Guid";
            result = defaultValue;
        }
        Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);
        return result;
    }

    /**
     * Resolves a key value by trying, in order: a form control bound to the field in
     * childDataSourceId, the form's item, that item's parent, the carried-over childIdFieldValues,
     * and finally defaultValue. The first non-null value wins. Example: if no control maps the
     * field but the item holds it, the item's value is used and the guid is discarded.
     */
    private String getFieldValueForChildDatasourceRelation(int childDataSourceId, String parentIdField,
                                                           SFormValue form, String defaultValue, Map<String, String> childIdFieldValues) {
        String where = "Form value";
        String result = findValue(childDataSourceId, form, parentIdField);

        if (result == null) {
            where = "Data source item";
            DatasourceItem datasourceItem = form.getDatasourceItem();
            result = findValue(datasourceItem, parentIdField);
        }

        if (result == null) {
            where = "Parent data source";
            DatasourceItem datasourceItem = form.getDatasourceItem();
            if (datasourceItem != null) {
                result = findValue(datasourceItem.getParentItem(), parentIdField);
            }
        }

        if (result == null) {
            where = "Relation";
            result = findValue(childIdFieldValues, parentIdField);
        }

        if (result == null) {
            where = "Guid";
            result = defaultValue;
        }
        Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);
        return result;
    }

    /**
     * Returns the string form of the first value whose control has a field id, for dataSourceId,
     * equal to parentIdField; controls that do not implement HasFieldId are skipped.
     */
    private String findValue(int dataSourceId, SFormValue form, String parentIdField) {
        for (SValue sValue : form.getValues()) {
            String controlId = sValue.getControlId();
            final Control button = SnappiiApplication.getConfig().getControlById(controlId);
            if (!(button instanceof HasFieldId)) continue;
            String fieldId = ((HasFieldId) button).getFieldId().getId(dataSourceId);
            if (StringUtils.equals(fieldId, parentIdField)) {
                return sValue.toString();
            }
        }
        return null;
    }

    /**
     * A key mapped to null also yields null, so the caller moves on to its next fallback.
     */
    private String findValue(Map<String, String> childIdFieldValues, String parentIdField) {
        return childIdFieldValues != null && !childIdFieldValues.isEmpty() && childIdFieldValues.containsKey(parentIdField)
                ? childIdFieldValues.get(parentIdField) : null;
    }

    /**
     * Reads the item's SValue map rather than its raw values and returns the matching value's
     * string form; a null item gives null.
     */
    private String findValue(DatasourceItem datasourceItem, String parentIdField) {
        if (datasourceItem != null) {
            Map<String, SValue> values = datasourceItem.getValues();
            if (values.containsKey(parentIdField)) {
                return values.get(parentIdField).toString();
            }
        }
        return null;
    }
}
