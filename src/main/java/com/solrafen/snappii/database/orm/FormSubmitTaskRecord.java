/*
 * ORMLite row for one form submission task, stored in table `SubmitTasks`. The form value and
 * actions are saved as serialized blobs and the report format as a column defaulting to `DEFAULT`.
 * `createdAt`, `lastUpdateAt` and `finished` drive the helper's ordering and filtering. The copy
 * constructor produces an unsaved duplicate with its own dates and actions container.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.values.SFormValue;

import java.util.Date;

@DatabaseTable(tableName = "SubmitTasks")
public class FormSubmitTaskRecord {

    /**
     * Assigned by the database on insert; null until the record has been created.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Actions actions = new Actions();

    /**
     * Starts as `DEFAULT` so a record made without a user choice still has a format.
     */
    @DatabaseField(columnName = "user_format")
    private UserChosenReportType userChosenReportType = UserChosenReportType.DEFAULT;

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "lastUpdateAt")
    private Date lastUpdateAt;

    @DatabaseField(columnName = "finished")
    private boolean finished;

    public FormSubmitTaskRecord() {
    }

    /**
     * Copies the record, with its own form value, dates and actions list. The id is not copied.
     */
    public FormSubmitTaskRecord(FormSubmitTaskRecord other) {
        // The clone keeps the source's control id; the source's form value and both dates must be
        // non-null, or this throws `NullPointerException`.
        this.formValue = other.formValue.clone(other.formValue.getControlId());
        this.createdAt = new Date(other.createdAt.getTime());
        this.lastUpdateAt = new Date(other.lastUpdateAt.getTime());
        this.finished = other.finished;
        this.userChosenReportType = other.userChosenReportType;
        this.actions = new Actions();
        // The container is new and its entries are added from the source's list as they stand.
        this.actions.getList().addAll(other.getActions().getList());
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public Integer getId() {
        return id;
    }

    public Actions getActions() {
        return actions;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }

    public enum UserChosenReportType {
        DEFAULT(0),
        XLS(1),
        PDF(2),
        BOTH(3);

        /**
         * Linear search over the constants by numeric value; an unknown number such as 7 falls
         * back to `DEFAULT`.
         */
        public static UserChosenReportType fromValue(int value) {
            for (UserChosenReportType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return DEFAULT;
        }

        /**
         * Numeric code matched by `fromValue`, 0 to 3 in declaration order.
         */
        private final int value;

        UserChosenReportType(int value) {
            this.value = value;
        }

    }
}
