package com.solrafen.snappii.utils;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An aggregate asked of a data source, parsed from a formula such as "SUM(<price>)" or
 * "COUNT(*)". Any other non-empty formula is kept whole as a CUSTOM aggregate; an empty one means
 * no aggregate. Serializable because form actions holding it are stored.
 */
public class AggregateFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Group 1 is the name and group 2 the argument without its surrounding spaces. Text after the
     * closing parenthesis fails the match, as in "SUM(<a>)*2".
     */
    private static final Pattern SIMPLE_FUNCTION =
            Pattern.compile("^\\s*([A-Za-z]+)\\s*\\(\\s*(.*?)\\s*\\)\\s*$");

    private final DataSourceEnums.AggregateFunctionType functionType;
    private final String affectedField;
    private final String formula;

    private AggregateFunction(DataSourceEnums.AggregateFunctionType functionType, String affectedField, String formula) {
        this.functionType = functionType;
        this.affectedField = affectedField;
        this.formula = formula;
    }

    public static AggregateFunction none() {
        return new AggregateFunction(DataSourceEnums.AggregateFunctionType.NONE, null, "");
    }

    /**
     * "SUM(<price>)" gives SUM over "price"; "COUNT(*)" or "COUNT()" gives COUNT with no field;
     * "SUM(<a>)*2" gives CUSTOM; null or blank gives none().
     */
    public static AggregateFunction fromString(String formula) {
        if (StringUtils.isBlank(formula)) {
            return none();
        }
        // "SUM(<a>) + SUM(<b>)" still matches, but its argument "<a>) + SUM(<b>" fails the check
        // below, so it becomes CUSTOM.
        Matcher matcher = SIMPLE_FUNCTION.matcher(formula);
        if (matcher.matches()) {
            // If fromName gives null for the name, the type check below fails and the formula
            // becomes CUSTOM.
            DataSourceEnums.AggregateFunctionType type = DataSourceEnums.AggregateFunctionType.fromName(matcher.group(1));
            String argument = matcher.group(2);
            // The argument must be a single field reference or "*", not an expression.
            if (type != null && argument.matches("<?[^<>()+\\-*/,]*>?|\\*")) {
                // Angle brackets anywhere are dropped, so "<price>" and "price" both give "price".
                String field = argument.replace("<", "").replace(">", "").trim();
                if ("*".equals(field) || field.isEmpty()) {
                    field = null;
                }
                // formula keeps the trimmed text as written, not a rebuilt form.
                return new AggregateFunction(type, field, formula.trim());
            }
        }
        return new AggregateFunction(DataSourceEnums.AggregateFunctionType.CUSTOM, null, formula.trim());
    }

    public DataSourceEnums.AggregateFunctionType getFunctionType() {
        return functionType;
    }

    /**
     * The field the aggregate runs over, or null for COUNT(*), CUSTOM and none.
     */
    public String getAffectedField() {
        return affectedField;
    }

    /**
     * The formula as configured; empty for none.
     */
    public String getFormula() {
        return formula;
    }

    public boolean isNone() {
        return functionType == DataSourceEnums.AggregateFunctionType.NONE;
    }

    @Override
    public String toString() {
        return formula;
    }
}
