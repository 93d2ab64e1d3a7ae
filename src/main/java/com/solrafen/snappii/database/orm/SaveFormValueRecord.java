package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.values.SFormValue;

/**
 * The draft of a form, kept by form id and the key of the record the form edits ("" for none).
 */
@DatabaseTable(tableName = "SavedFormValues")
public class SaveFormValueRecord {

    /**
     * Generated by the database when the draft is created.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(columnName = "formId")
    private String formId;

    @DatabaseField(columnName = "dataSourceItemPrimaryKey")
    private String dataSourceItemPrimaryKey;

    /**
     * Stored as a serialized object, so changing the value classes can make stored drafts
     * unreadable.
     */
    @DatabaseField(columnName = "formValue", dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    public SaveFormValueRecord() {
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getDataSourceItemPrimaryKey() {
        return dataSourceItemPrimaryKey;
    }

    /**
     * Null is kept as "", so a draft without a record is found again with "".
     */
    public void setDataSourceItemPrimaryKey(String dataSourceItemPrimaryKey) {
        this.dataSourceItemPrimaryKey = dataSourceItemPrimaryKey != null ? dataSourceItemPrimaryKey : "";
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        // The value must be serializable to be stored.
        this.formValue = formValue;
    }
}
