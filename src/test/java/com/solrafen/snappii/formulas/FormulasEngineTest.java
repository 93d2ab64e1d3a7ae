/*
 * Calls FormulasEngine.executeExpression with a formula string and a target DataType, and compares
 * the string it returns. The class runs under a plain Application, so the app's own startup does
 * not run for these checks. The cases cover arithmetic precedence and formatting by type,
 * comparisons and logic, date arithmetic across a daylight-saving change, and formulas that yield
 * an empty string.
 */
package com.solrafen.snappii.formulas;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solrafen.snappii.config.controls.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/**
 * The formula language the calculated fields, defaults and show/enable formulas are written in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormulasEngineTest {

    private static String eval(String formula, DataType type) {
        return FormulasEngine.executeExpression(formula, type);
    }

    @Test
    public void numbersFollowPrecedenceAndAreGivenInTheFieldsFormat() {
        assertEquals("14", eval("2 + 3 * 4", DataType.NUMBER));
        assertEquals("20", eval("(2 + 3) * 4", DataType.NUMBER));
        // ^ groups to the right: 3 ^ 2 = 9, then 2 ^ 9 = 512; grouping to the left would give 8 ^
        // 2 = 64.
        assertEquals("512", eval("2 ^ 3 ^ 2", DataType.NUMBER));
        assertEquals("-6", eval("2 * -3", DataType.NUMBER));
        assertEquals("1", eval("7 % 3", DataType.NUMBER));
        // A plain double sum would print 0.30000000000000004, so the engine's result is not the
        // raw double text.
        assertEquals("0.3", eval("0.1 + 0.2", DataType.NUMBER));
        assertEquals("37.5", eval("12.5 * 3", DataType.NUMBER));
        // CURRENCY always shows two decimals, so 37.5 becomes 37.50.
        assertEquals("37.50", eval("12.5 * 3", DataType.CURRENCY));
        // The double nearest 2.345 lies just below it, yet the result rounds up to 2.35.
        assertEquals("2.35", eval("ROUND(2.345, 2)", DataType.NUMBER));
        // An empty input (or a name no control has) counts as 0 in arithmetic.
        assertEquals("0", eval("STRING{\"\"} * 12.5", DataType.NUMBER));
        assertEquals("1", eval("<missing> + 1", DataType.NUMBER));
    }

    @Test
    public void conditionsCompareNumbersAsNumbersAndTextIgnoringCase() {
        assertEquals("true", eval("10 > 9", DataType.BOOLEAN));
        assertEquals("true", eval("\"abc\" = \"ABC\"", DataType.BOOLEAN));
        // Text compares by letter order, case aside, so "b" is not less than "a".
        assertEquals("false", eval("\"b\" < \"a\"", DataType.BOOLEAN));
        assertEquals("true", eval("1 = 1 AND 2 > 3 OR true", DataType.BOOLEAN));
        assertEquals("true", eval("NOT(false) && 1 <> 2", DataType.BOOLEAN));
        assertEquals("true", eval("ISEMPTY(STRING{\"\"})", DataType.BOOLEAN));
        assertEquals("yes", eval("IF(3 > 2, \"yes\", \"no\")", DataType.TEXT));
        // IF with no else branch gives an empty string when the condition is false.
        assertEquals("", eval("IF(3 < 2, \"yes\")", DataType.TEXT));
        // & joins values as text, turning the number 1 into "1".
        assertEquals("a1", eval("\"a\" & 1", DataType.TEXT));
        // After Java unescaping, the formula is STRING{"a\"b"}, and the backslash-escaped quote
        // comes out as a single quote character.
        assertEquals("a\"b", eval("STRING{\"a\\\"b\"}", DataType.TEXT));
    }

    @Test
    public void datesMoveByDaysAndAFormulaThatCannotBeEvaluatedGivesNothing() {
        assertEquals("04/01/2024", eval("DATE{\"2024-03-25\"} + 7", DataType.DATE));
        // DAYS takes the later date first and gives a positive count; subtracting the dates gives
        // the same number.
        assertEquals("24", eval("DAYS(DATE{\"2024-03-25\"}, DATE{\"2024-03-01\"})", DataType.NUMBER));
        assertEquals("24", eval("DATE{\"2024-03-25\"} - DATE{\"2024-03-01\"}", DataType.NUMBER));
        assertEquals("true", eval("DATE{\"2024-03-25\"} > DATE{\"2024-03-01\"}", DataType.BOOLEAN));
        // Days are calendar days, also where the clock changed for daylight saving (10 March 2024).
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default time zone is global to the JVM, so the finally block restores it for
            // other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
            assertEquals("03/10/2024", eval("DATE{\"2024-03-11\"} - 1", DataType.DATE));
            // Across the change, three days last 71 hours, so dividing elapsed milliseconds by a
            // 24-hour day would truncate to 2; the engine gives 3.
            assertEquals("3", eval("DAYS(DATE{\"2024-03-12\"}, DATE{\"2024-03-09\"})", DataType.NUMBER));
        } finally {
            TimeZone.setDefault(zone);
        }

        // A dangling operator, an unclosed bracket, an unknown function and division by zero each
        // yield an empty string rather than an exception.
        assertEquals("", eval("2 +", DataType.NUMBER));
        assertEquals("", eval("(2", DataType.NUMBER));
        assertEquals("", eval("FOO(1)", DataType.NUMBER));
        assertEquals("", eval("1 / 0", DataType.NUMBER));
    }
}
