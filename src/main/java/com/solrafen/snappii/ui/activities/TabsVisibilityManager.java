package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.ui.view.FormulasManagerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Works out which tabs are shown by their viewing formulas. Tab formulas can only use values that
 * exist outside a form (user, device and subscription tags), so every calculation is independent
 * and the results are reported to the listener as they are computed.
 */
public class TabsVisibilityManager extends FormulasManagerBase {

    /**
     * Matches the in-app subscription tag that Utils.replaceSubscriptionTags fills in.
     */
    private static final Pattern IAP_TAG = Pattern.compile("(?i)<currentSubscription\\.status>");

    /**
     * Called once per tab with a formula, each time that tab's visibility is computed.
     */
    public interface Listener {
        void showRecalculated(String controlId, boolean isVisible);
    }

    /**
     * Null until setListener is called; results computed before then are dropped.
     */
    private Listener listener;

    /**
     * Each result is passed on as soon as it is computed, as the calculations do not depend on one
     * another.
     */
    private final CalculationListener calculationListener = new CalculationListener() {
        @Override
        public void calculationFinished(Calculation calculation, String value) {
            notifyValueRecalculated(calculation, value);
        }
    };

    public TabsVisibilityManager(List<Control> tabs) {
        super(tabs);
        init();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True when some tab's visibility depends on the subscription state, so the purchases have to
     * be loaded before the tabs are rendered.
     */
    public boolean hasFormulaWithIap() {
        for (Calculation calculation : getCalculations()) {
            // The tag is found anywhere in the formula text, in any letter case.
            if (IAP_TAG.matcher(calculation.getFormula().getFormula()).find()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected List<? extends Calculation> getCalculationsFor(Control tab) {
        List<Calculation> calculations = new ArrayList<>();
        Formula viewFormula = tab.getViewingFormula();
        // A tab with no formula or a blank one gets no calculation, so no visibility is ever
        // reported for it.
        if (viewFormula != null && StringUtils.isNotBlank(viewFormula.getFormula())) {
            Calculation calculation = new Calculation();
            calculation.setControlId(tab.getControlId());
            calculation.setGoal(CalculationGoal.SHOW);
            calculation.setFormula(viewFormula);
            calculations.add(calculation);
        }
        return calculations;
    }

    @Override
    protected void recalculate(Calculation calculation, CalculationListener listener) {
        // Evaluated on the calling thread; the listener is called before this method returns.
        String result = FormulasEngine.executeExpression(calculation.getFormula().getFormula(), DataType.BOOLEAN);
        listener.calculationFinished(calculation, result);
    }

    @Override
    protected CalculationListener getCalculationListener() {
        return calculationListener;
    }

    @Override
    protected void notifyValueRecalculated(Calculation calculation, String returnValue) {
        if (listener != null) {
            // The text result becomes a boolean through the base class, which is also given the
            // formula.
            listener.showRecalculated(calculation.getControlId(),
                    getBooleanFormulaResult(returnValue, calculation.getFormula()));
        }
    }
}
