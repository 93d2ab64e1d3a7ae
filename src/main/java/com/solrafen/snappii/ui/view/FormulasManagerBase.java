/*
 * Keeps an ordered list of formula calculations for a set of controls and reruns the ones that
 * depend on a control whose value changes. init asks the subclass for each control's calculations,
 * lets fillDependencies fill each one's dependsOn list, and then sorts them so a calculation comes
 * after the calculations it depends on. init must run before any update or recalculation call, or
 * an IllegalStateException is thrown. The enabled flag gates only the update-driven paths;
 * recalculateAll runs regardless. The subclass supplies how a calculation runs and who gets its
 * result.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class FormulasManagerBase {
    private static final String TAG = FormulasManagerBase.class.getSimpleName();

    public interface CalculationListener {
        void calculationFinished(final Calculation calculation, String value);
    }

    public enum CalculationGoal {
        DEFAULT_VALUE,
        VALUE,
        ITEM_LIST_VALUE,
        ENABLE,
        SHOW
    }

    private List<Control> buttons =  new ArrayList<Control>();
    private boolean enabled;
    private boolean isInitialized = false;
    private List<Calculation> calculations = new ArrayList<Calculation>();


    /**
     * Copies both lists into new lists, but the Calculation objects themselves are shared with the
     * source manager.
     */
    public FormulasManagerBase(final FormulasManagerBase copyFrom) {
        buttons.addAll(copyFrom.buttons);
        enabled = copyFrom.enabled;
        isInitialized = copyFrom.isInitialized;
        this.calculations.addAll(copyFrom.calculations);
    }

    public FormulasManagerBase(final Collection<Control> buttons) {
        this.buttons.addAll(buttons);
    }

    /**
     * Rebuilds the calculations from scratch, so calling it again does not add duplicates.
     * Dependencies are filled before sorting, because the sort relies on dependsOn.
     */
    protected void init() {
        isInitialized = true;
        getCalculations().clear();
        for (final Control button : buttons) {
            final List<? extends Calculation> buttonCalculations = getCalculationsFor(button);
            if (buttonCalculations != null) {
                for (Calculation calculation : buttonCalculations) {
                    fillDependencies(calculation);
                }
                getCalculations().addAll(buttonCalculations);
            }
        }
        postprocessCalculations();
    }

    protected List<Calculation> getCalculations() {
        return calculations;
    }

    /**
     * Hook for subclasses to add control ids to calculation.getDependsOn(). With this empty
     * default, every calculation has no dependencies and sorts by goal alone.
     */
    protected void fillDependencies(Calculation calculation) {
    }

    /**
     * Scans every calculation and returns a new list. The matches keep the sorted order, so
     * dependencies run before the calculations that use them.
     */
    protected List<Calculation> getDependedCalculations(final String controlId) {
        final Collection<Calculation> filter = Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(final Calculation input) {
                return input.getDependsOn().contains(controlId);
            }
        });
        return Lists.newArrayList(filter);
    }

    /**
     * When the sort finds unresolved dependencies it returns null, and the unsorted list is kept
     * instead.
     */
    protected void postprocessCalculations() {
        List<Calculation> sortedCalculations = sortCalculations(getCalculations());
        if (sortedCalculations != null) {
            calculations = sortedCalculations;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onValueUpdated(SValue value) {
        checkInitialized();
        if (enabled) {
            final String updatedControlId = value.getControlId();
            final List<Calculation> dependens = getDependedCalculations(updatedControlId);
            Log.d(TAG, "To recalculate " + dependens.size());
            recalculate(dependens);

        }
    }

    /**
     * A calculation that depends on more than one updated control is added once for each, so it
     * runs that many times.
     */
    public void onValuesUpdated(final Collection<SValue> updatedValues) {
        checkInitialized();
        if (enabled) {
            List<Calculation> calculations = new ArrayList<Calculation>();
            for (SValue value : updatedValues) {
                calculations.addAll(getDependedCalculations(value.getControlId()));
            }
            recalculate(calculations);
        }
    }

    protected List<Control> getButtons() {
        return buttons;
    }

    protected void recalculate(Collection<? extends Calculation> calculations) {
        checkInitialized();
        for (Calculation calculation : calculations) {
            Log.v(TAG, "Calculate formula: " + calculation.getFormula());
            recalculate(calculation, getCalculationListener());
        }
    }

    /**
     * Runs every calculation in sorted order, even when the manager is disabled.
     */
    public void recalculateAll() {
        checkInitialized();
        recalculate(getCalculations());
    }

    protected abstract List<? extends Calculation> getCalculationsFor(Control button);
    protected abstract void recalculate(Calculation calculation, CalculationListener listener);
    protected abstract CalculationListener getCalculationListener();
    protected abstract void notifyValueRecalculated(Calculation calculation, String returnValue);

    /**
     * Only the literal strings "true" and "false", in any case, are read. Inversion applies only
     * to those two. For example, "TRUE" with an inverted formula gives false, while "yes" or null
     * gives false whether or not the formula is inverted.
     */
    protected Boolean getBooleanFormulaResult(String value, Formula formula) {
        Boolean returned = false;
        if ("false".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
            Boolean result = Boolean.valueOf(value);
            returned = formula.isInverted() ? !result : result;
        }
        return returned;
    }

    /**
     * Returns the calculations in dependency order, or null if some can never be resolved. Empty
     * input gives an empty list.
     */
    protected List<Calculation> sortCalculations(List<Calculation> calculations) {
        List<Calculation> result = new LinkedList<Calculation>();
        List<Calculation> temp = new LinkedList<Calculation>();
        Set<String> calculatedDepends = new HashSet<String>();
        temp.addAll(calculations);
        // Collections.sort is stable, so calculations with the same goal keep their original
        // order. Goals order as declared, from DEFAULT_VALUE to SHOW.
        Collections.sort(temp, new CalculationsSequenceComparator());
        // Values of controls that are not CalculatedFields count as known from the start, so
        // calculations depending only on them can go first.
        for (Control button: buttons) {
            if (!(button instanceof CalculatedField)) {
                calculatedDepends.add(button.getControlId());
            }
        }
        int prevSize = Integer.MAX_VALUE;
        while(!temp.isEmpty()) {
            Iterator<Calculation> calculationIter = temp.iterator();
            while(calculationIter.hasNext()) {
                Calculation calc = calculationIter.next();
                // A calculation is placed once all its dependencies are known. Its own control id
                // then becomes known at once, so later calculations in the same pass can already
                // use it. For example, with B depending on A and A depending on a plain field, B
                // is skipped in the first pass and placed in the second.
                if (calculatedDepends.containsAll(calc.getDependsOn())) {
                    result.add(calc);
                    calculatedDepends.add(calc.getControlId());
                    calculationIter.remove();
                }
            }
            // Stops when a pass places nothing new. Because prevSize starts at Integer.MAX_VALUE,
            // a cycle such as A on B and B on A is caught on the second pass: both passes leave
            // the size at 0, and the result becomes null.
            if (prevSize == result.size()) {
                Log.e(TAG, "Some formulas has unresolved dependencies");
                result = null;
                break;
            }
            prevSize = result.size();
        }
        return result;
    }

    private void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("Formulas manager is not initialized");
        }
    }

    private static class CalculationsSequenceComparator implements Comparator<Calculation> {
        @Override
        public int compare(Calculation lhs, Calculation rhs) {
            return lhs.getGoal().compareTo(rhs.getGoal());
        }
    }

    /**
     * controlId is the control the result is meant for, and dependsOn lists the control ids whose
     * changes make this calculation run again. The list is returned as-is, so callers add to it in
     * place.
     */
    public static class Calculation {
        private String controlId;
        private Formula formula;
        private CalculationGoal goal;
        private List<String> dependsOn = new ArrayList<String>();

        public List<String> getDependsOn() {
            return dependsOn;
        }

        public String getControlId() {
            return controlId;
        }

        public void setControlId(final String controlId) {
            this.controlId = controlId;
        }

        public CalculationGoal getGoal() {
            return goal;
        }

        public void setGoal(final CalculationGoal goal) {
            this.goal = goal;
        }

        public Formula getFormula() {
            return formula;
        }

        public void setFormula(final Formula formula) {
            this.formula = formula;
        }
    }

}
