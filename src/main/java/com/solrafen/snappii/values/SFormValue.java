/*
 * Holds a form's child values, at most one per control id at top level, together with a mode, a
 * datasource item, a parent control id and a transient state bundle. addControlValue replaces any
 * child with the same id; lookups and removals search by id and can descend into nested forms.
 * Cloning deep-copies the children. The login and sign-up getters read the config's control for
 * this form and map children to transfer objects by their LoginSignUpInput field names, and
 * toString joins the text of FormInput children.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.transferobjects.LoginValue;
import com.solrafen.snappii.network.transferobjects.SignUpValue;
import com.solrafen.snappii.ui.view.StateBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SFormValue extends SValue implements Serializable {

    /**
     * Mode values for setMode; new forms start in MODE_DEFAULT.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;

    private static final long serialVersionUID = 248234512345L;

    private int mode = MODE_DEFAULT;

    /**
     * Starts as an empty item and is shared by reference with clones.
     */
    private DatasourceItem datasourceItem = DatasourceItem.createEmpty();
    /**
     * Transient and not copied by copyTo. Field initializers do not run on Java deserialization,
     * so a deserialized form holds null here until setStateBundle is called.
     */
    private transient StateBundle stateBundle = new StateBundle();
    private String parentControlId = "";

    /**
     * Final so it can serve as the lock that addControlValue and getValueByControlId synchronize
     * on.
     */
    private final List<SValue> values = new ArrayList<SValue>();

    public SFormValue() {
        this("");
    }

    public SFormValue(String controlId) {
        super(controlId);
    }

    /**
     * Each child is cloned under its own id, so editing a clone's children leaves the original
     * untouched; datasourceItem and parentControlId are shared, and stateBundle is not carried
     * over.
     */
    protected final void copyTo(SFormValue other) {
        super.copyTo(other);
        other.mode = this.mode;
        other.values.clear();
        for (SValue value : values) {
            other.values.add(value.clone(value.getControlId()));
        }
        other.datasourceItem = this.datasourceItem;
        other.parentControlId = this.parentControlId;
    }

    /**
     * Null is ignored. Removal also searches nested forms and stops at the first match in list
     * order, so a nested child with the same id that sits earlier in the list is removed instead
     * of the top-level one.
     */
    public void addControlValue(SValue sValue) {
        if (sValue != null) {
            synchronized (values) {
                String controlId = sValue.getControlId();
                removeValueByControlId(controlId);
                values.add(sValue);
            }
        }
    }

    /**
     * Each value goes through addControlValue, so a later value with a repeated id replaces the
     * earlier one.
     */
    public void addControlValues(Collection<SValue> values) {
        for (SValue value : values) {
            addControlValue(value);
        }
    }

    /**
     * Returns the live list, not a copy; callers that iterate it do not hold the lock.
     */
    public List<SValue> getValues() {
        return values;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    /**
     * The recursive search reaches only one level down because the nested call is non-recursive. A
     * child "a" of form F is found, but "a" inside form G inside F is not.
     */
    public SValue getValueByControlId(String controlId, boolean recursive) {
        SValue resultValue = null;
        synchronized (values) {
            for (SValue value : values) {
                if (controlId.equals(value.getControlId())) {
                    resultValue = value;
                } else if (recursive && value instanceof SFormValue) {
                    resultValue = ((SFormValue)value).getValueByControlId(controlId);
                }
                // Stops at the first match in list order, whether it is a direct child or comes
                // from a nested form.
                if (resultValue != null) {
                    break;
                }
            }
        }
        return resultValue;
    }

    /**
     * Recurses through every level of nested forms, unlike the lookup, and takes no lock itself;
     * addControlValue calls it while holding the lock.
     */
    public SValue removeValueByControlId(String controlId) {
        SValue resultValue = null;
        Iterator<SValue> iterator = values.iterator();
        while (iterator.hasNext()) {
            SValue value = iterator.next();
            if (controlId.equals(value.getControlId())) {
                iterator.remove();
                resultValue = value;
            } else if (value instanceof SFormValue) {
                resultValue = ((SFormValue) value).removeValueByControlId(controlId);
            }
            if (resultValue != null) {
                break;
            }
        }
        return resultValue;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Walks every page of this form's configured control. A config, the control and a child value
     * for each mapped field must exist. If two controls map to the same field, the later one
     * overwrites the earlier.
     */
    public LoginValue getLoginValue() {

        Config config = SnappiiApplication.getConfig();
        Control control = config.getControlById(getControlId());

        LoginValue value = new LoginValue();

        for (List<Control> list : control.getPages()) {
            for (Control contr : list) {

                if (contr instanceof LoginSignUpInput) {

                    LoginSignUpInput loginSignUpInput = (LoginSignUpInput) contr;

                    if ("email".equals(loginSignUpInput.getLoginField())) {
                        value.setEmail(getValueByControlId(contr.getControlId()).getTextValue());
                    }
                    if ("password".equals(loginSignUpInput.getLoginField())) {
                        value.setPassword(getValueByControlId(contr.getControlId()).getTextValue());
                    }
                }
            }
        }

        return value;
    }

    /**
     * Same walk as getLoginValue with more field names; "name" fills the user name.
     */
    public SignUpValue getSignUpValue() {

        Config config = SnappiiApplication.getConfig();
        Control control = config.getControlById(getControlId());

        SignUpValue value = new SignUpValue();

        for (List<Control> list : control.getPages()) {
            for (Control contr : list) {

                if (contr instanceof LoginSignUpInput) {

                    LoginSignUpInput loginSignUpInput = (LoginSignUpInput) contr;

                    if ("email".equals(loginSignUpInput.getLoginField())) {
                        value.setEmail(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("password".equals(loginSignUpInput.getLoginField())) {
                        value.setPassword(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("confirmPassword".equals(loginSignUpInput.getLoginField())) {
                        value.setConfirmPassword(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("company".equals(loginSignUpInput.getLoginField())) {
                        value.setCompany(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("companySize".equals(loginSignUpInput.getLoginField())) {
                        value.setCompanySize(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("custom".equals(loginSignUpInput.getLoginField())) {
                        value.setCustom(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("jobTitle".equals(loginSignUpInput.getLoginField())) {
                        value.setJobTitle(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("memberId".equals(loginSignUpInput.getLoginField())) {
                        value.setMemberId(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("phoneNumber".equals(loginSignUpInput.getLoginField())) {
                        value.setPhoneNumber(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("name".equals(loginSignUpInput.getLoginField())) {
                        value.setUserName(getValueByControlId(contr.getControlId()).getTextValue());
                    }

                    if ("companyId".equals(loginSignUpInput.getLoginField())) {
                        value.setCompanyId(getValueByControlId(contr.getControlId()).getTextValue());
                    }
                }
            }
        }

        return value;
    }

    /**
     * Deep-copies through copyTo and then assigns the new control id.
     */
    @Override
    public SFormValue clone(String newControlId) {
        SFormValue cloned = new SFormValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    /**
     * Children that are empty, disabled or blank are skipped, and only FormInput controls are
     * included. Children "Ann" and "5" give "Ann, 5" after the trailing ", " is trimmed. A config
     * must be loaded.
     */
    @Override
    public String toString() {

        Config config = SnappiiApplication.getConfig();
        StringBuilder textBuilder = new StringBuilder();
        for (SValue value : getValues()) {
            if (value.isEmpty() || !value.isEnabled() || StringUtils.isBlank(value.getTextValue())) {
                continue;
            }
            Control control = config.getControlById(value.getControlId());
            if (control instanceof FormInput) {
                textBuilder.append(value.getTextValue()).append(", ");
            }
        }
        // With no included child the builder is empty and nothing is trimmed.
        if (textBuilder.length() > 2) {
            textBuilder.delete(textBuilder.length() - 2, textBuilder.length());
        }

        return textBuilder.toString();
    }

    public StateBundle getStateBundle() {
        return stateBundle;
    }

    public void setStateBundle(StateBundle stateBundle) {
        this.stateBundle = stateBundle;
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }
}
