/*
 * Builds and runs the formulas that set a form's control values, default values, file-upload
 * mapped values, enabled state and visibility. getCalculationsFor turns each control's formula,
 * file-upload mappings, server filter, enabling formula or viewing formula into Calculation
 * entries. fillDependencies links each entry to the control ids its variables name, using the
 * name-to-id map that init fills before calling the base init. postprocessCalculations can drop
 * value calculations owned by calculate or select buttons from the automatic list. The recalculate
 * entry points pick calculations, substitute variables from the shared form value or its
 * data-source item, evaluate through FormulasEngine, and report through the current
 * CalculationListener into notifyValueRecalculated, which routes each result by goal.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ControlValueFormulasManager extends FormulasManagerBase {
    /**
     * Result of resolving a "parent.x" or "current.x" variable: the field name after the dot, its
     * value (an empty SValue when the item lacks that field) and the item it was read from.
     */
    public static class DSFormulaValue {
        public String fieldName;
        public SValue value;
        public DatasourceItem item;
    }

    private static final String TAG = ControlValueFormulasManager.class.getSimpleName();

    /**
     * Maps control name to control id; only controls with a non-null name are entered, and a later
     * control with the same name replaces an earlier one.
     */
    private Map<String, String> controlNames;
    private OnValueRecalculatedListener valueRecalculatedListener;
    private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
    private OnItemListValueRecalculatedListener itemListValueRecalculatedListener;
    private OnEnableRecalculatedListener enableRecalculatedListener;
    private OnShowRecalculatedListener showRecalculatedListener;

    private SFormValue formValue;
    /**
     * Snapshot of every calculation built, taken before manual ones are pruned from
     * getCalculations(); the id-based recalculate methods search this list so manual calculations
     * still run when asked for by id.
     */
    private List<Calculation> allCalculations= new ArrayList<>();
    /**
     * When true, calculations targeted by calculate or select buttons stay in the automatic list
     * instead of being pruned.
     */
    private boolean keepManualCalculations = false;
    private CalculationListener defaultCalculationListener = new DefaultCalculationListener();
    /**
     * Temporary listener installed by the recalculate methods that take a completion callback; it
     * is set back to null when its pending list empties, so getCalculationListener falls back to
     * the default one.
     */
    private CalculationListener calculationListener = null;

    /**
     * Copies the calculation snapshot and name map into new collections and clones the form value
     * under its own control id; the five result listener fields are not copied, so the copy starts
     * with none registered. copyFrom's form value must be non-null.
     */
    public ControlValueFormulasManager(ControlValueFormulasManager copyFrom) {
        super(copyFrom);
        allCalculations = new ArrayList<>(copyFrom.allCalculations);
        keepManualCalculations = copyFrom.keepManualCalculations;
        controlNames = new HashMap<>(copyFrom.controlNames);
        formValue = copyFrom.formValue.clone(copyFrom.formValue.getControlId());
    }

    public ControlValueFormulasManager(Collection<Control> buttons, SFormValue formValue,
            boolean keepManualCalculations) {
        super(buttons);
        this.formValue = formValue;
        this.keepManualCalculations = keepManualCalculations;
        init();
    }

    /**
     * Fills the name map first and only then calls the base init, so the map is ready for whatever
     * the base initialisation runs.
     */
    @Override
    protected void init() {
        controlNames = new HashMap<>();
        for (Control button : getButtons()) {
            String name = button.getName();
            if (name != null) {
                String controlId = button.getControlId();
                controlNames.put(name, controlId);
            }
        }
        super.init();
    }

    public ControlValueFormulasManager(Collection<Control> buttons, SFormValue formValue) {
        this(buttons, formValue, false);
    }

    /**
     * Builds the calculations for one control; a control can yield several, one per source that
     * applies. Example: a calculated field with a non-blank formula and an enabling formula gives
     * a VALUE and an ENABLE calculation; blank formulas add nothing.
     */
    protected List<? extends Calculation> getCalculationsFor(Control button) {
        List<Calculation> calculations = new ArrayList<>();
        String controlId = button.getControlId();
        // DSCalculatedField is left to the server-filtered branch below, which gives it a VALUE
        // calculation with an empty formula.
        if (button instanceof CalculatedField && !(button instanceof DSCalculatedField)) {
            CalculatedField calculatedField = (CalculatedField) button;
            String formula = calculatedField.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                Formula valueFormula = new Formula(formula);
                calculation.setControlId(controlId);
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }

        if (button instanceof FileUploadInput) {
            FileUploadInput fileUploadInput = (FileUploadInput) button;
            List<DataMapping> dataMappings = fileUploadInput.getFieldsMappings();
            // Each mapping with a non-blank input field id becomes an ITEM_LIST_VALUE calculation
            // whose formula text is that id; recalculate uses the same text to look up the field's
            // data type, and notifyValueRecalculated passes it on as the field id.
            for (DataMapping mapping : dataMappings) {
                String formula = mapping.getInputFieldId();
                if (StringUtils.isNotBlank(formula)) {
                    Calculation calculation = new Calculation();
                    Formula valueFormula = new Formula(formula);
                    calculation.setControlId(controlId);
                    calculation.setFormula(valueFormula);
                    calculation.setGoal(CalculationGoal.ITEM_LIST_VALUE);
                    calculations.add(calculation);
                }
            }
        }

        // && binds tighter than ||, so this holds for a server-filtered control itself or for a
        // container whose wrapped control is server-filtered.
        if (button instanceof ServerFilteredControl || button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl) {
            ServerFilteredControl sfControl;
            Control wrappedControl;
            if (button.isControlContainer()) {
                wrappedControl = button.getWrappedControl();;
            } else {
                wrappedControl = button;
            }
            // For a container the calculation is keyed on the wrapped control's id, not the
            // container's.
            sfControl = (ServerFilteredControl) wrappedControl;
            List<String> filterVariables = sfControl.getFilterVariables();

            // Added only when there are filter variables, or for any DSCalculatedField; the empty
            // formula is never evaluated, because recalculate sends server-filtered controls to
            // recalculateServerFiltered.
            if (filterVariables != null && !filterVariables.isEmpty() || (button instanceof DSCalculatedField)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(wrappedControl.getControlId());
                Formula valueFormula = new Formula("");
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }

        // The control's own Formula object is stored in the calculation, unlike the VALUE case
        // above, which wraps the text in a new Formula.
        Formula enablingFormula = button.getEnablingFormula();
        if (enablingFormula != null) {
            String formula = enablingFormula.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.ENABLE);
                calculation.setFormula(enablingFormula);
                calculations.add(calculation);
            }
        }

        Formula viewFormula = button.getViewingFormula();
        if (viewFormula != null) {
            String formula = viewFormula.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.SHOW);
                calculation.setFormula(viewFormula);
                calculations.add(calculation);
            }
        }

        return calculations;
    }

    /**
     * Takes the snapshot of every calculation before pruning; unless keepManualCalculations is
     * set, it then removes from the automatic list each VALUE or DEFAULT_VALUE calculation whose
     * control id a CalculateButton or SelectButton lists. Those stay reachable through
     * recalculateControls and recalculateControl, which search the snapshot.
     */
    @Override
    protected void postprocessCalculations() {
        super.postprocessCalculations();

        allCalculations = new ArrayList<>(getCalculations());

        if (!keepManualCalculations) {
            List<Calculation> manualCalculation = new ArrayList<>();
            for (Control button : getButtons()) {
                if (button instanceof CalculateButton || button instanceof SelectButton) {
                    List<String> ids;
                    if (button instanceof CalculateButton) {
                        ids = ((CalculateButton) button).getCalculatedFieldsId();
                    } else {
                        ids = ((SelectButton) button).getSelectControls();
                    }
                    // Iterates the snapshot, not getCalculations(), so the removeAll below never
                    // changes the list being walked; an id listed by two buttons is just collected
                    // twice.
                    for (Iterator<Calculation> iterator = allCalculations.iterator(); iterator.hasNext();) {
                        Calculation next = iterator.next();
                        String controlId = next.getControlId();
                        if (ids.contains(controlId) && (next.getGoal() == CalculationGoal.DEFAULT_VALUE || next.getGoal() == CalculationGoal.VALUE)) {
                            manualCalculation.add(next);
                        }
                    }
                }
            }
            getCalculations().removeAll(manualCalculation);
        }
    }

    /**
     * Adds to the calculation's dependsOn the ids of the controls it reads. Server-filtered value
     * calculations depend on their filter variables with angle brackets stripped ("<city>" becomes
     * "city"). Any other calculation depends on the first dotted segment of each formula variable,
     * so "order.total" depends on the control named "order". Names missing from the map are logged
     * and skipped.
     */
    @Override
    protected void fillDependencies(Calculation calculation) {
        List<String> dependsOf = new ArrayList<>();
        // The control is looked up in the app config, not in this manager's buttons as findControl
        // does.
        Control control = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
        List<String> dependedControlNames = new ArrayList<>();

        if (control instanceof ServerFilteredControl && (calculation.getGoal() == CalculationGoal.VALUE || calculation.getGoal() == CalculationGoal.DEFAULT_VALUE)) {
            // The ternary only matters for a control that is itself server-filtered but also
            // reports being a container.
            ServerFilteredControl sfControl = (ServerFilteredControl) (control.isControlContainer() ? control.getWrappedControl() : control);
            List<String> dependencies = sfControl.getFilterVariables();
            if (dependencies != null) {
                for (String s : dependencies) {
                    dependedControlNames.add(s.replace("<", "").replace(">", ""));
                }
            }
        } else {
            Formula formula = calculation.getFormula();
            Matcher matcher = FormulasEngine.variablesPattern.matcher(formula.getFormula());
            while (matcher.find()) {
                String full = matcher.group(0);

                // User and device placeholders match the variable pattern but are not controls, so
                // they add no dependency.
                if (ArrayUtils.contains(UserLoginInfo.USER_VALUES, full) ||
                    ArrayUtils.contains(Utils.DEVICE_VALUES, full)) {
                    //skip variables for user/device properties
                    continue;
                }

                String[] name = matcher.group(1).split("\\.");
                Log.d(TAG, "Field: " + StringUtils.join(name, "."));

                String controlName = name[0];
                dependedControlNames.add(controlName);
            }
        }

        for (String controlName : dependedControlNames) {
            if (controlNames.containsKey(controlName)) {
                String dependId = controlNames.get(controlName);
                dependsOf.add(dependId);
            } else {
                Log.e(TAG, "Undefined field: " + controlName);
            }
        }

        if (!dependsOf.isEmpty()) {
            calculation.getDependsOn().addAll(dependsOf);
        }
    }

    /**
     * Runs every snapshot calculation of the given controls with the current listener, with no
     * completion callback.
     */
    public void recalculateControls(Collection<String> controlIds) {
        recalculateControlsInternal(controlIds, getCalculationListener());
    }

    /**
     * Calls listener.calculationFinished(null, null) once the given controls and the value-type
     * calculations fed by them have reported. Each finished calculation appends the control ids of
     * its VALUE, DEFAULT_VALUE and ITEM_LIST_VALUE dependents from getDependedCalculations and
     * then drops its own id. When the pending list empties, the temporary listener is cleared and
     * the callback fires. A null or empty id collection fires the callback at once.
     */
    public void recalculateControls(Collection<String> controlIds, final CalculationListener listener) {
        if (controlIds != null && !controlIds.isEmpty()) {
            final List<String> pendingCalculations = new ArrayList<>(controlIds);
            calculationListener = new DefaultCalculationListener() {
                @Override
                public void calculationFinished(Calculation calculation, String value) {
                    List<Calculation> dependedCalculations = getDependedCalculations(calculation.getControlId());
                    for (Calculation dependedCalculation : dependedCalculations) {
                        CalculationGoal dependedGoal = dependedCalculation.getGoal();
                        if (CalculationGoal.VALUE.equals(dependedGoal) ||
                            CalculationGoal.DEFAULT_VALUE.equals(dependedGoal) ||
                            CalculationGoal.ITEM_LIST_VALUE.equals(dependedGoal)) {
                                // Removing before adding keeps an already pending id from being
                                // listed twice; it moves to the end instead.
                                if (pendingCalculations.contains(dependedCalculation.getControlId())) {
                                    pendingCalculations.remove(dependedCalculation.getControlId());
                                }
                                pendingCalculations.add(dependedCalculation.getControlId());
                        }
                    }

                    super.calculationFinished(calculation, value);
                    pendingCalculations.remove(calculation.getControlId());
                    if (pendingCalculations.isEmpty()) {
                        ControlValueFormulasManager.this.calculationListener = null;
                        listener.calculationFinished(null, null);
                    }
                }
            };
            // getCalculationListener now returns the listener built above; it is read once here,
            // so every calculation started by this call reports to it.
            recalculateControlsInternal(controlIds, getCalculationListener());
        } else {
            listener.calculationFinished(null, null);
        }
    }

    /**
     * Runs only calculations whose dependsOn is empty, through the base class's collection
     * overload of recalculate.
     */
    public void recalculateIndependent() {
        recalculate(getIndependentCalculations());
    }

    /**
     * The local list shadows the field and is getCalculations(), so only automatic calculations
     * are tracked; pending is a copy, and removal is by object, so the callback fires after each
     * tracked calculation has reported once. An empty list fires the callback at once.
     */
    public void recalculateAll(final CalculationListener listener) {
        List<Calculation> allCalculations = getCalculations();
        if (allCalculations != null && !allCalculations.isEmpty()) {
            final List<Calculation> pendingCalculations = new ArrayList<>(allCalculations);
            calculationListener = new DefaultCalculationListener() {
                @Override
                public void calculationFinished(Calculation calculation, String value) {
                    super.calculationFinished(calculation, value);
                    pendingCalculations.remove(calculation);
                    if (pendingCalculations.isEmpty()) {
                        ControlValueFormulasManager.this.calculationListener = null;
                        listener.calculationFinished(null, null);
                    }
                }
            };
            recalculateAll();
        } else {
            listener.calculationFinished(null, null);
        }
    }

    /**
     * Searches the snapshot, so calculations pruned as manual still run; the HashSet makes each id
     * lookup constant time and collapses duplicate ids.
     */
    private void recalculateControlsInternal(Collection<String> controlIds, CalculationListener listener) {
        Set<String> toRecalculate = new HashSet<>(controlIds);
        for (Calculation calculation : allCalculations) {
            if (toRecalculate.contains(calculation.getControlId())) {
                recalculate(calculation, listener);
            }
        }
    }

    /**
     * Runs every snapshot calculation for this id (a control may have VALUE, ENABLE and SHOW
     * entries); StringUtils.equals lets a null id match only calculations whose id is null.
     */
    public void recalculateControl(String controlId) {
        for(Calculation calculation : allCalculations) {
            if (StringUtils.equals(calculation.getControlId(), controlId)) {
                recalculate(calculation, getCalculationListener());
            }
        }
    }

    /**
     * Only calculations in the automatic list are run, so manual ones are skipped here. For a
     * container wrapping a server-filtered control, the wrapped id is added too, because that
     * control's calculation is keyed on the wrapped id.
     */
    public void recalculateControlIfAuto(List<Control> snappiiButtons) {
        List<Calculation> autoCalculations = getCalculations();

        final Set<String> buttonIdsToRecalculate= new HashSet<>();
        for (Control button: snappiiButtons) {
            if (button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl) {
                buttonIdsToRecalculate.add(button.getWrappedControl().getControlId());
            }
            buttonIdsToRecalculate.add(button.getControlId());
        }

        // Collections2.filter returns a live filtered view, which is iterated straight away.
        Collection<Calculation> calculations = Collections2.filter(autoCalculations, new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return buttonIdsToRecalculate.contains(calculation.getControlId());
            }
        });

        for (Calculation calculation : calculations) {
            recalculate(calculation, getCalculationListener());
        }
    }

    /**
     * Dispatches by goal. Value-type goals on a server-filtered control go to
     * recalculateServerFiltered, which may report later; the others evaluate the formula with a
     * data type taken from the control. ENABLE and SHOW always evaluate as BOOLEAN. A null
     * calculation reports nothing.
     */
    protected void recalculate(Calculation calculation, CalculationListener listener) {
        String result = StringUtils.EMPTY;
        if (calculation != null) {
            String formula = calculation.getFormula().getFormula();
            switch (calculation.getGoal()) {
                case VALUE:
                case ITEM_LIST_VALUE:
                case DEFAULT_VALUE:
                    // findControl prefers this manager's own buttons, which may include controls
                    // the config does not hold.
                    Control control = findControl(calculation.getControlId());
                    if (control instanceof ServerFilteredControl) {
                        recalculateServerFiltered(calculation, listener);
                    } else {
                        DataType typeCalculatedField = null;
                        if (control instanceof CalculatedField) {
                            typeCalculatedField = ((CalculatedField) control).getFieldType();

                        } else if (control instanceof TextInput) {
                            DataType dataType = ((TextInput) control).getDataType();
                            // Keeps NUMBER and CURRENCY and evaluates every other text-input type
                            // as TEXT.
                            switch (dataType) {
                                case NUMBER:
                                    dataType = DataType.NUMBER;
                                    break;
                                case CURRENCY:
                                    dataType = DataType.CURRENCY;
                                    break;
                                default:
                                    dataType = DataType.TEXT;
                                    break;
                            }
                            typeCalculatedField = dataType;
                        } else if (control instanceof DatetimeInput) {
                            typeCalculatedField = ((DatetimeInput) control).getFormat();
                        } else if (control instanceof FileUploadInput) {
                            // For a file upload the formula text is the mapped input field id (see
                            // getCalculationsFor), so it names the field whose type is used.
                            typeCalculatedField = ((FileUploadInput) control).getFieldDataType(formula);
                        }

                        // With no type (a control kind not handled above) nothing is evaluated,
                        // and the listener still receives the empty string.
                        if (typeCalculatedField != null) {
                            result = recalculate(formula, typeCalculatedField);
                        }
                        listener.calculationFinished(calculation, result);
                    }
                    break;
                case ENABLE:
                case SHOW:
                    result = recalculate(formula, DataType.BOOLEAN);
                    listener.calculationFinished(calculation, result);
                    break;
            }
        }
    }

    /**
     * The control of this manager with the id (it may be one made for a formula alone, which the
     * config does not hold), else the config's.
     */
    private Control findControl(String controlId) {
        for (Control button : getButtons()) {
            if (controlId.equals(button.getControlId())) {
                return button;
            }
        }
        return SnappiiApplication.getConfig().getControlById(controlId);
    }

    /**
     * Refreshes the control's filter values from the form, then branches. A DSCalculatedField is
     * computed in its data source asynchronously, an AdvancedControl reports an empty result at
     * once, and any other server-filtered control reports its label. The control comes from the
     * config, so it must be registered there for the cast.
     */
    private void recalculateServerFiltered(Calculation calculation, CalculationListener listener) {
        Control button = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
        ServerFilteredControl control = (ServerFilteredControl) button;
        assignReplaceValuesToFilter(control);
        if (control instanceof DSCalculatedField) {
            calculateInDataSource(calculation, listener);
        } else if (control instanceof AdvancedControl) {
            recalculateAdvancedControl(calculation, listener);
        } else {
            String result = button.getLabel();
            listener.calculationFinished(calculation, result);
        }
    }

    /**
     * Fills the control's filter-value map, keyed by the variable strings exactly as
     * getFilterVariables returns them. Plain names take the current form value of the named
     * control; dotted names are read from the form's data-source item. Names that resolve to
     * nothing leave any existing entry as it was, since the existing map is reused. Nothing
     * happens when the control or its variable list is null.
     */
    public void assignReplaceValuesToFilter(ServerFilteredControl serverFilteredControl) {
        if (serverFilteredControl != null) {
            List<String> variables = serverFilteredControl.getFilterVariables();
            if (variables!= null) {
                HashMap<String, SValue> valuesMap = serverFilteredControl.getFilterValues();
                if (valuesMap == null) {
                    valuesMap = new HashMap<>();
                }
                for (String controlName : variables) {
                    if (!controlName.contains(".")) {
                        if (controlNames.containsKey(controlName)) {
                            String controlId = controlNames.get(controlName);
                            valuesMap.put(controlName, getFormValue().getValueByControlId(controlId));
                        }
                    } else {
                        // A dotted name other than "parent." or "current." resolves to null in
                        // getFormulaValueFromItem and is skipped.
                        DatasourceItem item = getFormValue().getDatasourceItem();
                        DSFormulaValue value = getFormulaValueFromItem(controlName, item);
                        if (value != null) {
                            valuesMap.put(controlName, value.value);
                        }
                    }
                }
                serverFilteredControl.setFilterValues(valuesMap);
            }
        }
    }

    /**
     * Replaces each variable match with text from the item, trying the parent/current resolution
     * first and then the whole variable name as a direct key of the item's values. Unresolved
     * matches stay as they are. The matcher scans the original text while replacements go into
     * resultValue, and replace() swaps every occurrence of the matched text. datasourceItem must
     * be non-null when the fallback branch is reached.
     */
    public static String replaceDataSourceItemTagsInString(String string, DatasourceItem datasourceItem) {
        String resultValue = string;
        Matcher matcher = FormulasEngine.variablesPattern.matcher(resultValue);
        while (matcher.find()) {
            String full = matcher.group(0);
            String name = matcher.group(1);
            DSFormulaValue dsFormulaValue = getFormulaValueFromItem(name, datasourceItem);

            if (dsFormulaValue != null) {
                String replacement = dsFormulaValue.value.toString();
                resultValue = resultValue.replace(full, replacement);
            } else {
                Map<String, SValue> values = datasourceItem.getValues();
                SValue sValue = values.get(name);
                if (sValue != null) {
                    String replacement = sValue.toString();
                    resultValue = resultValue.replace(full, replacement);
                }
            }
        }
        return resultValue;
    }

    /**
     * Advanced controls get no computed value here; the empty result is reported synchronously.
     */
    private void recalculateAdvancedControl(Calculation calculation, CalculationListener listener) {
        listener.calculationFinished(calculation, StringUtils.EMPTY);
    }

    /**
     * Seeds the refresh with the form's current value for the control, or a new SValue keyed by
     * the control id. It turns caching off and reports the refreshed value's text from onFinish,
     * so this calculation finishes whenever the refresh task does, possibly after later
     * calculations.
     */
    protected void calculateInDataSource(final Calculation calculation, final CalculationListener listener) {

        SValue initialDsValue = formValue.getValueByControlId(calculation.getControlId());
        if (initialDsValue == null) {
            initialDsValue = new SValue(calculation.getControlId());
        }
        DSCalculatedFieldView.RefreshTask refreshTask = new DSCalculatedFieldView.RefreshTaskAsync(initialDsValue, //recalculated control
                new DSCalculatedFieldView.RefreshTask.RefreshListener() {
            @Override
             public void onStart() {
            }
            @Override
            public void onFinish(SValue value) {
                listener.calculationFinished(calculation, value.getTextValue());
            }
        });
        refreshTask.setAllowCache(false);

        refreshTask.refresh();
    }

    /**
     * Routes a result by goal to the matching registered listener; with none registered the result
     * is dropped. For ENABLE and SHOW the text goes through getBooleanFormulaResult, and a null
     * outcome sends no notification. ITEM_LIST_VALUE passes the formula text, which is the mapped
     * field id.
     */
    @Override
    protected void notifyValueRecalculated(Calculation calculation, String value) {
        String controlId = calculation.getControlId();
        Formula formula = calculation.getFormula();

        switch (calculation.getGoal()) {
            case VALUE:
                if (valueRecalculatedListener != null) {
                    valueRecalculatedListener.valueRecalculated(controlId, value);
                }
                break;
            case ITEM_LIST_VALUE:
                if (itemListValueRecalculatedListener != null) {
                    itemListValueRecalculatedListener.itemListValueRecalculated(controlId, formula.getFormula(), value);
                }
                break;
            case DEFAULT_VALUE:
                if (defaultValueRecalculatedListener != null) {
                    defaultValueRecalculatedListener.defaultValueRecalculated(controlId, value);
                }
                break;
            case ENABLE:
                if (enableRecalculatedListener != null) {
                    Boolean result = getBooleanFormulaResult(value, formula);
                    if (result != null) {
                        enableRecalculatedListener.enableRecalculated(controlId, result);
                    }
                }
                break;
            case SHOW:
                if (showRecalculatedListener != null) {
                    Boolean result = getBooleanFormulaResult(value, formula);
                    if (result != null) {
                        showRecalculatedListener.showRecalculated(controlId, result);
                    }
                }
                break;
        }
    }

    /**
     * A temporary completion-tracking listener, when installed, takes precedence over the default
     * one.
     */
    @Override
    protected CalculationListener getCalculationListener() {
        return calculationListener != null ? calculationListener : defaultCalculationListener;
    }

    /**
     * Substitutes each variable in the formula with its value text, then evaluates via
     * executeExpression. Variables that resolve to null stay in the text unchanged. The matcher
     * runs over the original formula while replacements build a new string, and replace() swaps
     * all copies of a matched variable at once.
     */
    private String recalculate(String formula, DataType type) {
        SFormValue formValue = getFormValue();

        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula);
        while (matcher.find()) {
            String full = matcher.group(0);
            String varName = matcher.group(1);

            Log.d(TAG, "Field: " + varName);
            String variableValue = getVariableValue(varName, formValue, type);
            if (variableValue != null) {
                formula = formula.replace(full, variableValue);
            }
        }
        Log.d(TAG, "Formula: " + formula);

        String result = executeExpression(formula, type);
        Log.d(TAG, "Result: " + result);
        return result;
    }

    /**
     * Resolves a variable to text. If the part before the first dot names a control, that
     * control's form value is used: the whole value via valueToString, or, when a field follows
     * the dot, that field read from the list value's items. Otherwise the form's data-source item
     * is tried, first as "parent."/"current.", then with the full variable as a field key.
     * Example: "customer.phone" with a control named customer reads the phone field of its
     * selected items. Null means unresolved.
     */
    private String getVariableValue(String variable, SFormValue formValue, DataType targetType) {
        DatasourceItem datasourceItem = formValue.getDatasourceItem();
        String varName = variable;
        String varField = null;
        int dotPos = variable.indexOf('.');
        if (dotPos > -1) {
            varName = variable.substring(0, dotPos);
            varField = variable.substring(dotPos + 1);
        }
        String varValue = null;
        if (controlNames.containsKey(varName)) {
            String dependId = controlNames.get(varName);
            Control control = SnappiiApplication.getConfig().getControlById(dependId);
            SValue sValue = formValue.getValueByControlId(dependId);
            if (sValue != null) {
                if (StringUtils.isNotEmpty(varField)) {
                    varValue = getFieldFromValue(sValue, varField, targetType);
                } else {
                    varValue = FormulasEngine.valueToString(control, sValue);
                }
            }
        } else {
            if (datasourceItem != null) {
                DSFormulaValue dsFormulaValue = getFormulaValueFromItem(variable, datasourceItem);
                // The item's data source id is needed to find the field's DataField, which gives
                // valueToString its formatting type.
                if (dsFormulaValue != null && dsFormulaValue.item.getDataSourceId() != null) {
                    DataSource formulaDataSource =
                            SnappiiApplication.getConfig().getDataSourceById
                                    (dsFormulaValue.item.getDataSourceId());
                    DataField dataField = formulaDataSource.getFieldById(dsFormulaValue.fieldName);
                    if (dataField != null) {
                        varValue = FormulasEngine.valueToString(dataField, dsFormulaValue.value);
                    }
                } else {
                    // The full variable, dots included, is used as the field key here.
                    Map<String, SValue> values = datasourceItem.getValues();
                    SValue sValue = values.get(variable);
                    if (sValue != null && datasourceItem.getDataSourceId() != null) {
                        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceItem.getDataSourceId());
                        DataField dataField = dataSource.getFieldById(variable);

                        varValue = FormulasEngine.valueToString(dataField, sValue);
                    }
                }
            } else {
                Log.e(TAG, "Invalid field:" + variable);
            }
        }

        return varValue;
    }

    /**
     * Only an SListValue with a non-null item list gives text. The field's type comes from the
     * first item's data source. One item yields its single value; several yield
     * valuesArrayToString with the target type, for example a list that SUM-style formulas can
     * use. When nothing resolves in that case the result is the empty string; any other value
     * returns null, so the caller leaves the variable unreplaced.
     */
    private String getFieldFromValue(SValue sValue, String varField, DataType targetType) {
        String varValue = null;
        if (sValue instanceof SListValue) {
            if (((SListValue) sValue).getDataSourceItems() != null) {
                final List<DatasourceItem> dataSourceItems = ((SListValue) sValue).getDataSourceItems();
                if (!dataSourceItems.isEmpty()) {
                    DataSource dataSource =
                            SnappiiApplication.getConfig().getDataSourceById
                                    (dataSourceItems.get(0).getDataSourceId());
                    DataField dataField;
                    if (dataSource != null) {
                        dataField = dataSource.getFieldById(varField);
                    } else {
                        dataField= null;
                    }
                    if (dataField != null ) {
                        final String varField1 = varField;
                        // FluentIterable.transform is lazy; the field is read from each item only
                        // when the values are consumed below, and a null item gives a null value.
                        FluentIterable<SValue> varFieldValues = FluentIterable.from(dataSourceItems).transform(
                                new Function<DatasourceItem, SValue>() {
                                    @Override
                                    public SValue apply(DatasourceItem input) {
                                        return (input != null) ? input.getValues().get(varField1) : null;
                                    }
                                });
                        if (dataSourceItems.size() > 1) {
                            varValue = FormulasEngine.valuesArrayToString(dataField, varFieldValues, targetType);
                        } else {
                            varValue = FormulasEngine.valueToString(dataField, varFieldValues.get(0));
                        }
                    }
                }
                if (varValue == null) {
                    varValue = StringUtils.EMPTY;
                }
            }
        }
        return varValue;
    }

    /**
     * Expands the special tokens before evaluation. Each SUM(...) becomes the summed table column,
     * TOTAL becomes the data source's total item count (0 with no item), and PRIMARYKEY becomes
     * the item's primary key ("-1" with no item). If any sum cannot be computed, the whole result
     * is the empty string.
     */
    private String executeExpression(String expression, DataType dataType) {
        DatasourceItem datasourceItem = getFormValue().getDatasourceItem();

        ArrayList<String> sums = new ArrayList<>();
        // Splitting on "SUM(" and cutting each later piece at its first ")" recovers each
        // argument. Example: "SUM(<items.price>) + SUM(<items.tax>)" gives the literals
        // "SUM(<items.price>)" and "SUM(<items.tax>)".
        String[] parts = expression.split("SUM\\(");

        if (parts.length > 1) {
            for(int i = 1; i < parts.length; i++) {
                if (parts[i].contains(")")){
                    String[] vars = parts[i].split("\\)");
                    sums.add("SUM(" + vars[0] + ")");
                }
            }
        }

        for(String sumLiteral : sums) {
            // Stripping "SUM(<" and ">)" leaves the dotted "table.column" name, for example
            // "items.price".
            String fieldName = sumLiteral.replace("SUM(<", "").replace(">)", "");
            Double sum = getTableSum(fieldName);
            if (sum == null) {
                return StringUtils.EMPTY;
            }
            // US symbols force a dot decimal separator with no grouping and at most five fraction
            // digits, so a sum of 12.5 prints as "12.5" and 3.0 prints as "3".
            DecimalFormat format = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            expression = expression.replace(sumLiteral, format.format(sum));
        }

        if (expression.contains("TOTAL")) {
            int total = 0;
            if (datasourceItem != null) {
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                total = dataSourceManager.getDatasourceTotalCount(datasourceItem.getDataSourceId());
            }
            // replaceAll replaces every occurrence of TOTAL in the expression with the count.
            expression = expression.replaceAll("TOTAL", Integer.toString(total));
        }

        if (expression.contains("PRIMARYKEY")) {
            if (datasourceItem != null) {
                expression = expression.replaceAll("PRIMARYKEY", datasourceItem.getPrimaryKey());
            } else {
                expression = expression.replaceAll("PRIMARYKEY", "-1");
            }
        }

        return FormulasEngine.executeExpression(expression, dataType);
    }

    /**
     * Sums one column of a table control for a "table.column" name. Each row is cloned and
     * recalculated by a default-value manager and a value manager built from the table's controls.
     * Values whose control name equals the column name are then parsed as doubles and added; rows
     * with prices "2" and "3.5" give 5.5. Null is returned for a name without a dot, an unknown
     * table name, a value that is not a table value, a table with no rows, or any value that fails
     * to parse or whose control is missing from the config.
     */
    private Double getTableSum(String fieldName) {
        Config config = SnappiiApplication.getConfig();
        Double sum = 0d;
        String[] name = fieldName.split("\\.");
        if (name.length < 2) {
            Log.e(TAG, "Invalid formula for sum by table: " + fieldName);
            sum = null;
        } else {
            String tableName = name[0];
            String childControlName = name[1];
            String tableControlId = controlNames.get(tableName);
            if (StringUtils.isEmpty(tableControlId)) {
                Log.e(TAG, "getTableSum error: can't find table control id with name " + tableName);
                sum = null;
            } else {
                SValue valueForTableId = getFormValue().getValueByControlId(tableControlId);
                if (! (valueForTableId instanceof STableInputValue)) {
                    Log.e(TAG, "getTableSum error: value for control is not STableInputValue");
                    sum = null;
                } else {
                    STableInputValue tableValue = (STableInputValue) valueForTableId;
                    AbstractTableInput tableInput = (AbstractTableInput) config.getControlById(tableControlId);
                    List<SFormValue> values = tableValue.getRows();

                    // Both managers are built once with no form value and are pointed at each
                    // row's copy in turn inside the loop.
                    ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(tableInput.getControls(), null);
                    formulasManager.setEnabled(true);

                    DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(tableInput.getControls(), null);
                    defaultValueFormulasManager.setEnabled(true);

                    if (values.isEmpty()) {
                        sum = null;
                    } else {
                        for (final SFormValue tableRowValue : values) {
                            // Each row is recalculated on a clone of the row value, not on the
                            // stored row itself.
                            SFormValue copyRowValue = tableRowValue.clone(tableRowValue.getControlId());

                            defaultValueFormulasManager.setFormValue(copyRowValue);
                            TableRowRecalculateListener recalculateListener = new TableRowRecalculateListener(copyRowValue, formulasManager);
                            defaultValueFormulasManager.setDefaultValueRecalculatedListener(recalculateListener);

                            formulasManager.setFormValue(copyRowValue);
                            formulasManager.setValueRecalculatedListener(recalculateListener);

                            // Default values are computed before value formulas, so value formulas
                            // that read a row's defaulted fields see them.
                            defaultValueFormulasManager.recalculateAll();
                            formulasManager.recalculateAll();

                            for (SValue val : recalculateListener.getFormValue().getValues()) {
                                try {
                                    String key = val.getControlId();
                                    String controlByIdName = config.getControlById(key).getName();
                                    if (childControlName.equals(controlByIdName)) {
                                        // Parsing uses the value's text; an exception sets the sum
                                        // to null and stops scanning that row.
                                        sum += Double.parseDouble(val.toString());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    sum = null;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Resolves "parent.field" against the item's parent and "current.field" against the item
     * itself; only the second segment is used, so "parent.a.b" reads field "a". A name without a
     * dot, any other prefix, a null item, or a missing parent gives null. A missing field gives an
     * empty SValue rather than null.
     */
    public static DSFormulaValue getFormulaValueFromItem(String controlName, DatasourceItem item) {
        DSFormulaValue result = null;
        String[] parts = controlName.split("\\.");
        if (parts.length > 1) {
            if (parts[0].equals("parent") && item != null) {
                DatasourceItem parentItem = item.getParentItem();
                if (parentItem != null) {
                    result = new DSFormulaValue();
                    result.fieldName = parts[1];
                    result.value = parentItem.getValues().containsKey(parts[1]) ?
                            parentItem.getValues().get(parts[1]) :  SValue.createEmpty();
                    result.item = parentItem;
                }
            } else if (parts[0].equals("current") && item != null){
                result = new DSFormulaValue();
                result.fieldName = parts[1];
                result.value = item.getValues().containsKey(parts[1]) ?
                        item.getValues().get(parts[1]) :  SValue.createEmpty();
                result.item = item;
            }
        }
        return result;
    }

    public void setValueRecalculatedListener(OnValueRecalculatedListener valueRecalculatedListener) {
        this.valueRecalculatedListener = valueRecalculatedListener;
    }

    public void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener defaultValueRecalculatedListener) {
        this.defaultValueRecalculatedListener = defaultValueRecalculatedListener;
    }

    public void setItemListValueRecalculatedListener(OnItemListValueRecalculatedListener itemListValueRecalculatedListener) {
        this.itemListValueRecalculatedListener = itemListValueRecalculatedListener;
    }

    public void setEnableRecalculatedListener(OnEnableRecalculatedListener enableRecalculatedListener) {
        this.enableRecalculatedListener = enableRecalculatedListener;
    }

    public void setShowRecalculatedListener(OnShowRecalculatedListener showRecalculatedListener) {
        this.showRecalculatedListener = showRecalculatedListener;
    }

    /**
     * Sets all five result listeners at once; passing null for any of them stops that kind of
     * notification.
     */
    public void setListeners(OnValueRecalculatedListener valueRecalculatedListener,
                             OnDefaultValueRecalculatedListener defaultValueRecalculatedListener,
                             OnItemListValueRecalculatedListener itemListValueRecalculatedListener,
                             OnEnableRecalculatedListener enableRecalculatedListener,
                             OnShowRecalculatedListener showRecalculatedListener) {
        setValueRecalculatedListener(valueRecalculatedListener);
        setDefaultValueRecalculatedListener(defaultValueRecalculatedListener);
        setItemListValueRecalculatedListener(itemListValueRecalculatedListener);
        setEnableRecalculatedListener(enableRecalculatedListener);
        setShowRecalculatedListener(showRecalculatedListener);
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * Live filtered view over the automatic list.
     */
    private Collection<Calculation> getIndependentCalculations() {
        return Collections2.filter(getCalculations(), new IndependentCalculationsPredicate());
    }

    /**
     * Writes recalculated results back into one table row's form value, so getTableSum can read
     * the recalculated row. A DSCalculatedField has its filter values refreshed through the owning
     * manager and its value reloaded asynchronously; any other control gets the result text and an
     * empty flag. Default values overwrite only values still marked as defaults.
     */
    private static class TableRowRecalculateListener implements OnDefaultValueRecalculatedListener, OnValueRecalculatedListener {
        private SFormValue formValue;
        private ControlValueFormulasManager formulasManager;

        private TableRowRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            setControlValue(controlId, value);
        }

        private void setControlValue(String controlId, String value) {
            SValue sValue = formValue.getValueByControlId(controlId);
            Control control = SnappiiApplication.getConfig().getControlById(controlId);

            // The current value is added to the row at once and added again when the asynchronous
            // refresh finishes.
            if (control instanceof DSCalculatedField) {
                formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);
                Log.d(TAG, "Update DS field: " + control.getControlId());
                new DSCalculatedFieldView.RefreshTaskAsync(sValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onFinish(SValue sValue) {
                        Log.d(TAG, "Finish update DS field: " + sValue.getControlId());
                        formValue.addControlValue(sValue);
                    }
                }).refresh();
            } else {
                // A control with no value in the row yet gets a new SValue keyed by its id.
                if (sValue == null) {
                    sValue = new SValue(controlId);
                }
                sValue.setTextValue(value);
                sValue.setEmpty(StringUtils.isEmpty(value));
            }
            formValue.addControlValue(sValue);
        }

        public SFormValue getFormValue() {
            return formValue;
        }

        /**
         * Only values whose default flag is unset or true are overwritten, so a value whose flag
         * is false keeps its text; the value is added to the row in every case.
         */
        @Override
        public void defaultValueRecalculated(String controlId, String value) {
            SValue newValue = formValue.getValueByControlId(controlId);
            if (newValue == null) {
                newValue = new SValue(controlId);
            }
            if (newValue.isDefault() == null || newValue.isDefault()) {
                newValue.setDefault(true);
                newValue.setTextValue(value);
                newValue.setEmpty(StringUtils.isEmpty(value));
            }
            formValue.addControlValue(newValue);
        }
    }

    /**
     * A calculation counts as independent when it is non-null and its dependsOn list is empty.
     */
    private class IndependentCalculationsPredicate implements Predicate<Calculation> {
        @Override
        public boolean apply(Calculation input) {
            return input != null && input.getDependsOn().isEmpty();
        }
    }

    /**
     * Forwards each finished calculation to notifyValueRecalculated; the completion-tracking
     * listeners extend it and call through to keep this forwarding.
     */
    private class DefaultCalculationListener  implements CalculationListener {
        @Override
        public void calculationFinished(Calculation calculation, String value) {
            notifyValueRecalculated(calculation, value);
        }
    }

    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, String value);
    }

    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, String value);
    }

    /**
     * fieldId receives the file-upload mapping's input field id, which is the calculation's
     * formula text.
     */
    public interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String fieldId, String value);
    }

    /**
     * enabled is the non-null result of getBooleanFormulaResult for an ENABLE calculation.
     */
    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean enabled);
    }

    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean show);
    }
}
