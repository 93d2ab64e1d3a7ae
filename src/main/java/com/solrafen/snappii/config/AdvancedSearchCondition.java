/*
 * Lists search operators with their internal query symbols and converts between those symbols, the
 * server's operator strings and the labels shown to users. The server sends "<=" and ">=" both for
 * plain comparisons and for distance searches, so the field type decides which condition is meant,
 * and getServerOperator maps the distance conditions back to those same strings.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.utils.Utils;

public enum AdvancedSearchCondition {
	DEFAULT_VALUE(""), EQUALS("="), NOT_EQUALS("!="), CONTAINS("LIKE"), DOES_NOT_CONTAIN(
			"NOT LIKE"), LESS("<"), GREATER(">"), LESS_OR_EQUAL("<="), GREATER_OR_EQUAL(
			">="), RANGE("<->"), WITHIN_X_MILES("<-"), BEYOND_X_MILES("->"), LEFT_BRACKET(
			"("), RIGHT_BRACKET(")");

	private String operator;

	private AdvancedSearchCondition(String operator) {
		this.operator = operator;
	}

	/**
	 * value must not be null. For "<=", a field of type "location" gives WITHIN_X_MILES, while a
	 * null or other field gives LESS_OR_EQUAL; ">=" works the same way. Any unknown string gives
	 * DEFAULT_VALUE.
	 */
	public static AdvancedSearchCondition fromServerOperator(String value, DataField field) {
		return (value.equals("=")) ? EQUALS
				: (value.equals("!=")) ? NOT_EQUALS
						: (value.equals("<")) ? LESS
								: (value.equals("<=")) ? (field != null && field
										.getFieldType().equals(
												"location")) ? WITHIN_X_MILES
										: LESS_OR_EQUAL
										: (value.equals(">")) ? GREATER
												: (value.equals(">=")) ? (field != null && field
														.getFieldType().equals(
																"location")) ? BEYOND_X_MILES
														: GREATER_OR_EQUAL
														: (value
																.equals("contains")) ? CONTAINS
																: (value
																		.equals("notContains")) ? DOES_NOT_CONTAIN
																		: DEFAULT_VALUE;
	}

	/**
	 * Matches internal symbols such as "LIKE" or "<->", so "" finds DEFAULT_VALUE. The server word
	 * "contains" is also accepted, and anything else, including null, gives DEFAULT_VALUE.
	 */
	public static AdvancedSearchCondition getByOperator(final String operator) {
		for (AdvancedSearchCondition c : AdvancedSearchCondition.values()) {
			if (c.operator.equals(operator)) {
				return c;
			}
		}
		return "contains".equals(operator) ? CONTAINS : DEFAULT_VALUE;
	}

	public String getOperator() {
		return operator;
	}


    /**
     * RANGE, the brackets and DEFAULT_VALUE have no server form and give an empty string.
     */
    public static String getServerOperator(AdvancedSearchCondition operator) {
        return (operator.equals(EQUALS)) ? "="
                : (operator.equals(NOT_EQUALS)) ? "!="
                : (operator.equals(GREATER)) ? ">"
                : (operator.equals(GREATER_OR_EQUAL)) ? ">="
                : (operator.equals(LESS)) ? "<"
                : (operator.equals(LESS_OR_EQUAL)) ? "<="
                : (operator.equals(CONTAINS)) ? "contains"
                : (operator.equals(DOES_NOT_CONTAIN)) ? "notContains"
                : (operator.equals(WITHIN_X_MILES)) ? "<="
                : (operator.equals(BEYOND_X_MILES)) ? ">="
                : "";
    }
	
	/**
	 * Each check compares against a distinct symbol, so at most one branch sets the result. Plain
	 * comparisons are shown as their symbols, the brackets and DEFAULT_VALUE as an empty string,
	 * and the rest as localized text.
	 */
	public String getOperatorUI() {
        String result = "";
        if (operator.equals("")) {
            result = "";
        }
        if (operator.equals("=")) {
            result = "=";
        }
        if (operator.equals("!=")) {
            result = Utils.getLocalString("notEqualSearchOperator", "NOT =");
        }
        if (operator.equals("LIKE")) {
            result = Utils.getLocalString("containsSearchOperator", "contains");
        }
        if (operator.equals("NOT LIKE")) {
            result = Utils.getLocalString("notContainSearchOperator", "does not contain");
        }
        if (operator.equals("<")) {
            result = "<";
        }
        if (operator.equals(">")) {
            result = ">";
        }
        if (operator.equals("<=")) {
            result = "<=";
        }
        if (operator.equals(">=")) {
            result = ">=";
        }
        if (operator.equals("<->")) {
            result = Utils.getLocalString("rangeSearchOperator", "range");
        }
        if (operator.equals("<-")) {
        	// Miles labels are used only when the app's distance units are exactly "Miles". Any
        	// other value gets kilometer labels.
        	boolean isMiles = "Miles".equals(SnappiiApplication.getInstance().getDistanceUnits());
            if(isMiles)
            	result = Utils.getLocalString("withinXMilesSearchOperator", "within X miles");
            else
            	result = Utils.getLocalString("withinXKilometersSearchOperator", "within X kilometers");
        }
        if (operator.equals("->")) {
        	boolean isMiles = "Miles".equals(SnappiiApplication.getInstance().getDistanceUnits());
            if(isMiles)
            	result = Utils.getLocalString("beyondXMilesSearchOperator", "beyond X miles");
            else
            	result = Utils.getLocalString("beyondXKilometersSearchOperator", "beyond X Kilometers");
        }
        return result;
	}
}
