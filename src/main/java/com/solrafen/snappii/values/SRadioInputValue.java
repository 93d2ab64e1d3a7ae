package com.solrafen.snappii.values;

/**
 * Value of one radio input: the group it belongs to, whether it is checked, and, as text, the
 * value the group takes when it is checked.
 */
public class SRadioInputValue extends SValue {

    private static final long serialVersionUID = -4263155227937815917L;

    /**
     * "" when the input is in no group.
     */
    private String groupId = "";
    private boolean checked = false;

    public SRadioInputValue() {
    }

    public SRadioInputValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SRadioInputValue other) {
        super.copyTo(other);
        other.groupId = this.groupId;
        other.checked = this.checked;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * This changes only this input; the other inputs of its group are not touched here.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The copy keeps the group and the checked state.
     */
    @Override
    public SRadioInputValue clone(String newControlId) {
        SRadioInputValue cloned = new SRadioInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
