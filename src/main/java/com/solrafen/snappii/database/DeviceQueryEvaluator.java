/*
 * Filters, sorts, pages and aggregates records held on the device for a select query, without
 * calling the server. select runs the records through filter, which gives each record a fresh
 * WhereMatcher; the matcher reads the where items as an OR of AND-chains with brackets and calls
 * matches for each condition. matches and the sort comparator both rank values through compare.
 * When the query has an aggregate, the matched records become one record instead: aggregate swaps
 * each function call in the formula for its number and hands the text to Arithmetic.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DistanceUtils;

import org.apache.commons.lang3.StringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs queries over records held on the device: where items, sort options, paging and
 * aggregates, the way the server runs them over its own records.
 * <p>
 * Where items are read left to right; each joins the previous one with its comparator, brackets
 * group, and AND binds tighter than OR, as in SQL. Values compare as numbers when both are
 * numbers, as dates when the field is a date field and both are dates, otherwise as text
 * ignoring case.
 */
final class DeviceQueryEvaluator {

    /**
     * Mean Earth radius for the haversine formula in distance; distances come out in kilometres
     * before any conversion to miles.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * Group 1 is the function name and group 2 the field id, with optional angle brackets
     * stripped. For example "sum( <price> )" yields SUM and "price", and "COUNT()" yields an empty
     * field id, which aggregateOne treats as a count of records.
     */
    private static final Pattern AGGREGATE =
            Pattern.compile("(COUNT|SUM|AVG|MIN|MAX)\\s*\\(\\s*<?([^<>()]*?)>?\\s*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Static methods only; the private constructor stops instances being made outside this class.
     */
    private DeviceQueryEvaluator() {
    }

    /**
     * Filters first, then either reduces the matches to one aggregate record or sorts and pages
     * them. The total reports how many records matched, not how many are on the page.
     */
    static DataSourceSelectResult select(List<DatasourceItem> items, SelectDataQuery query) {
        List<DatasourceItem> matched = filter(items, query.getWhereItems());
        DataSourceSelectResult result = new DataSourceSelectResult();
        result.setSuccess(true);
        AggregateFunction aggregate = query.getAggregateFunction();
        if (aggregate != null && !aggregate.isNone()) {
            // The aggregate comes back as a single record holding the computed text under the
            // field "result", with a total of 1; sorting and paging are skipped.
            DatasourceItem aggregateItem = new DatasourceItem();
            aggregateItem.setDataSourceId(query.getDataSourceId());
            DataSourceUtils.fillDataSourceItem(null, aggregateItem, "result", aggregate(matched, aggregate));
            result.getItems().add(aggregateItem);
            result.setTotal(1);
            return result;
        }
        // Sorts in place the new list that filter built, so the caller's list keeps its order.
        sort(matched, query);
        // The long product keeps a large start times page size from overflowing int, and negative
        // inputs are clamped to 0. For start 2 and page size 10 over 25 matches, from is 20 and to
        // is min(30, 25) = 25, giving five records.
        long from = (long) Math.max(query.getStart(), 0) * Math.max(query.getPageSize(), 0);
        long to = Math.min(from + Math.max(query.getPageSize(), 0), matched.size());
        // A page past the end adds nothing, and a page size of 0 gives an empty page, yet the
        // total is still set.
        if (from < matched.size()) {
            result.getItems().addAll(matched.subList((int) from, (int) to));
        }
        result.setTotal(matched.size());
        return result;
    }

    /**
     * Null or empty where items keep every record; the result is a new list in input order.
     */
    static List<DatasourceItem> filter(List<DatasourceItem> items, List<WhereItem> whereItems) {
        List<DatasourceItem> result = new ArrayList<>();
        for (DatasourceItem item : items) {
            if (whereItems == null || whereItems.isEmpty() || new WhereMatcher(item, whereItems).matchesGroup()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Evaluates the where items of one record as a recursive descent over brackets.
     */
    private static final class WhereMatcher {
        private final DatasourceItem item;
        private final List<WhereItem> whereItems;
        /**
         * Index of the next where item. It is shared by the recursive matchesGroup calls, so when
         * an inner group consumes items and its closing bracket, the outer loop moves past them
         * too.
         */
        private int position;

        WhereMatcher(DatasourceItem item, List<WhereItem> whereItems) {
            this.item = item;
            this.whereItems = whereItems;
        }

        /**
         * An OR of AND-chains, up to a closing bracket or the end.
         */
        boolean matchesGroup() {
            // anyChain collects the OR of finished AND-chains, and chain is the AND-chain being
            // built. For A OR B AND C, A sets chain to A; at B the OR folds A into anyChain and
            // restarts chain at B; C is then ANDed in, giving A || (B && C).
            boolean anyChain = false;
            boolean chain = true;
            boolean first = true;
            while (position < whereItems.size()) {
                WhereItem whereItem = whereItems.get(position);
                // A closing bracket ends this group and is consumed, so the caller resumes after
                // it.
                if (whereItem.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                    position++;
                    break;
                }
                // Advancing before recursing makes a nested group start just after its opening
                // bracket.
                position++;
                boolean term;
                // Every term is evaluated even when the outcome is already decided, because a
                // nested group must run to move position past its closing bracket.
                if (whereItem.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                    term = matchesGroup();
                } else {
                    term = matches(item, whereItem);
                }
                // The comparator of a group's first item is ignored, and any comparator other than
                // OR acts as AND.
                if (!first && "OR".equalsIgnoreCase(whereItem.getComparator())) {
                    anyChain |= chain;
                    chain = term;
                } else {
                    chain &= term;
                }
                first = false;
            }
            return anyChain || chain;
        }
    }

    /**
     * A where item lacking a field or condition matches every record, and so does any condition
     * not listed below.
     */
    private static boolean matches(DatasourceItem item, WhereItem whereItem) {
        if (whereItem.getField() == null || whereItem.getCondition() == null) {
            return true;
        }
        String fieldId = whereItem.getField().getId();
        String fieldType = whereItem.getField().getFieldType();
        // A missing field or value counts as "".
        String actual = StringUtils.defaultString(item.getRawValues().get(fieldId));
        String expected = StringUtils.defaultString(whereItem.getQuerySingleVarValue());
        switch (whereItem.getCondition()) {
            case EQUALS:
            case DEFAULT_VALUE:
                return compare(actual, expected, fieldType) == 0;
            case NOT_EQUALS:
                return compare(actual, expected, fieldType) != 0;
            case LESS:
                return compare(actual, expected, fieldType) < 0;
            case LESS_OR_EQUAL:
                return compare(actual, expected, fieldType) <= 0;
            case GREATER:
                return compare(actual, expected, fieldType) > 0;
            case GREATER_OR_EQUAL:
                return compare(actual, expected, fieldType) >= 0;
            case CONTAINS:
                // An empty expected value is contained in every text, so CONTAINS with no value
                // matches all records and DOES_NOT_CONTAIN matches none.
                return StringUtils.containsIgnoreCase(actual, expected);
            case DOES_NOT_CONTAIN:
                return !StringUtils.containsIgnoreCase(actual, expected);
            case RANGE:
                // Bounds come from the "from"/"to" query vars when those keys exist, otherwise
                // from "min"/"max". An empty or missing bound leaves that side open, so a range of
                // 10 to empty means at least 10.
                String from = whereItem.getQueryVars().containsKey("from") ? whereItem.getQueryVarValue("from") : whereItem.getQueryVarValue("min");
                String to = whereItem.getQueryVars().containsKey("to") ? whereItem.getQueryVarValue("to") : whereItem.getQueryVarValue("max");
                return (StringUtils.isEmpty(from) || compare(actual, from, fieldType) >= 0)
                        && (StringUtils.isEmpty(to) || compare(actual, to, fieldType) <= 0);
            case WITHIN_X_MILES:
            case BEYOND_X_MILES:
                // The record's field holds one "lat,lng" position and the query var "location"
                // holds the other. The limit is compared in whatever unit distance returns. An
                // unreadable position or limit makes both WITHIN and BEYOND fail.
                Double distance = distance(actual, whereItem.getQueryVarValue("location"));
                Double limit = toNumber(whereItem.getQueryVarValue("distance"));
                if (distance == null || limit == null) {
                    return false;
                }
                return whereItem.getCondition() == AdvancedSearchCondition.WITHIN_X_MILES
                        ? distance <= limit : distance >= limit;
            default:
                return true;
        }
    }

    /**
     * Distance in the app's distance units (miles or kilometres) between two "lat,lng" texts;
     * null when either is not a position.
     */
    private static Double distance(String from, String to) {
        double[] a = toPosition(from);
        double[] b = toPosition(to);
        if (a == null || b == null) {
            return null;
        }
        // Haversine formula, where h is the squared half-chord; two points one degree of latitude
        // apart come out at about 111.2 km.
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping sqrt(h) to 1 keeps rounding error from pushing asin outside its domain for
        // nearly opposite points.
        double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
        // Only the exact text "Miles" converts; any other setting leaves kilometres.
        boolean miles = "Miles".equals(SnappiiApplication.getInstance().getDistanceUnits());
        return miles ? DistanceUtils.km2mi(km) : km;
    }

    private static double[] toPosition(String text) {
        if (text == null) {
            return null;
        }
        // Exactly one comma is required. "40.7, -74.0" reads as (40.7, -74.0) because toNumber
        // trims, while "1,2,3" or "40.7" give null.
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        Double lat = toNumber(parts[0]);
        Double lng = toNumber(parts[1]);
        return lat != null && lng != null ? new double[]{lat, lng} : null;
    }

    /**
     * Blank or unparseable text gives null; surrounding spaces are ignored, so " 42 " is 42.0.
     */
    private static Double toNumber(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null sorts before any value.
     */
    static int compare(String a, String b, String fieldType) {
        // Only the sort path passes nulls, since matches turns them into "". A null ranks first,
        // and descending order moves it last.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Numbers are compared first when both sides parse: "9" ranks below "10", whereas as text
        // "10" would come first. A number against text, such as "5" against "", falls through to
        // the later rules.
        Double numberA = toNumber(a);
        Double numberB = toNumber(b);
        if (numberA != null && numberB != null) {
            return Double.compare(numberA, numberB);
        }
        // Date and time field types compare as dates only when both sides parse; otherwise they
        // fall through to the later rules.
        if (fieldType != null && (fieldType.startsWith("date") || "time".equals(fieldType))) {
            Date dateA = DatasourceItem.parseDate(a);
            Date dateB = DatasourceItem.parseDate(b);
            if (dateA != null && dateB != null) {
                return dateA.compareTo(dateB);
            }
        }
        // false ranks before true, and anything isTrue rejects counts as false. "1" and "0" never
        // get here, because they were already compared as numbers.
        if ("boolean".equals(fieldType)) {
            return Boolean.compare(isTrue(a), isTrue(b));
        }
        return a.compareToIgnoreCase(b);
    }

    private static boolean isTrue(String text) {
        return "true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim()) || "yes".equalsIgnoreCase(text.trim());
    }

    private static void sort(List<DatasourceItem> items, SelectDataQuery query) {
        final List<SortOption> options = new ArrayList<>();
        if (query.getSortOptions() != null) {
            for (SortOption option : query.getSortOptions()) {
                if (option != null && option.isChecked() && option.getFieldId() != null) {
                    options.add(option);
                }
            }
        }
        if (options.isEmpty()) {
            return;
        }
        // Collections.sort is stable, so records equal on every option keep their filtered order.
        Collections.sort(items, new Comparator<DatasourceItem>() {
            @Override
            public int compare(DatasourceItem left, DatasourceItem right) {
                for (SortOption option : options) {
                    // No field type is passed, so the sort compares numbers as numbers and
                    // everything else, dates and booleans included, as text ignoring case.
                    int order = DeviceQueryEvaluator.compare(left.getRawValues().get(option.getFieldId()),
                            right.getRawValues().get(option.getFieldId()), null);
                    if (order != 0) {
                        return option.isDescending() ? -order : order;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * The aggregate formula's value as text, a number without grouping and with at most five
     * decimals: each COUNT/SUM/AVG/MIN/MAX(field) in it is computed over the records (COUNT of a
     * field counts non-empty values; the others take the numeric values, "0" when there are none),
     * then the arithmetic (+ - * / and brackets) is done. "" when the formula cannot be computed.
     */
    private static String aggregate(List<DatasourceItem> items, AggregateFunction function) {
        // For "SUM(<price>) / COUNT(*)" over 10 records whose prices add up to 1234.5, the
        // expression becomes "1234.5 / 10.0" and the result is "123.45".
        Matcher matcher = AGGREGATE.matcher(function.getFormula());
        StringBuffer expression = new StringBuffer();
        while (matcher.find()) {
            double value = aggregateOne(items, matcher.group(1).toUpperCase(Locale.US), matcher.group(2).trim());
            // Double.toString never produces $ or \, which appendReplacement would treat as
            // special. Its exponent form, such as 1.0E10, is accepted by Arithmetic's number
            // scanner.
            matcher.appendReplacement(expression, Double.toString(value));
        }
        matcher.appendTail(expression);
        try {
            double value = new Arithmetic(expression.toString()).evaluate();
            // Locale US fixes the decimal point. The pattern rounds to five places and drops
            // trailing zeros, so 2.0 gives "2" and 1/3 gives "0.33333".
            return new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static double aggregateOne(List<DatasourceItem> items, String function, String fieldId) {
        if ("COUNT".equals(function)) {
            // An empty field id or * counts records; a named field counts only the records where
            // it is non-empty.
            if (fieldId.isEmpty() || "*".equals(fieldId)) {
                return items.size();
            }
            int count = 0;
            for (DatasourceItem item : items) {
                if (StringUtils.isNotEmpty(item.getRawValues().get(fieldId))) {
                    count++;
                }
            }
            return count;
        }
        // Values that do not parse as numbers are skipped rather than counted as 0.
        List<Double> numbers = new ArrayList<>();
        for (DatasourceItem item : items) {
            Double number = toNumber(item.getRawValues().get(fieldId));
            if (number != null) {
                numbers.add(number);
            }
        }
        // With no numeric values, MIN, MAX, SUM and AVG all give 0, which also keeps AVG from
        // dividing by zero.
        if (numbers.isEmpty()) {
            return 0;
        }
        if ("MIN".equals(function)) {
            return Collections.min(numbers);
        }
        if ("MAX".equals(function)) {
            return Collections.max(numbers);
        }
        double sum = 0;
        for (Double number : numbers) {
            sum += number;
        }
        // Only SUM reaches the non-AVG branch, because the pattern admits no other function name.
        return "AVG".equals(function) ? sum / numbers.size() : sum;
    }

    /**
     * Evaluates + - * / with brackets and unary signs over decimal numbers; a division by zero
     * gives 0. Anything else throws IllegalArgumentException.
     */
    private static final class Arithmetic {
        private final String text;
        /**
         * Read position in text; expression, term and factor move it forward as they consume
         * input.
         */
        private int position;

        Arithmetic(String text) {
            this.text = text;
        }

        /**
         * The whole text must be consumed: "1 2" parses 1, then finds the 2 left over and throws.
         */
        double evaluate() {
            double value = expression();
            skipSpaces();
            if (position != text.length()) {
                throw new IllegalArgumentException("Unexpected text in " + text);
            }
            return value;
        }

        /**
         * Lowest precedence, applied left to right: "8 - 3 - 2" is (8 - 3) - 2 = 3.
         */
        private double expression() {
            double value = term();
            while (true) {
                skipSpaces();
                if (accept('+')) {
                    value += term();
                } else if (accept('-')) {
                    value -= term();
                } else {
                    return value;
                }
            }
        }

        /**
         * Binds tighter than expression, so "2 + 3 * 4" is 14.
         */
        private double term() {
            double value = factor();
            while (true) {
                skipSpaces();
                if (accept('*')) {
                    value *= factor();
                } else if (accept('/')) {
                    double divisor = factor();
                    // A zero divisor yields 0, so "5 / 0" evaluates to 0 rather than infinity.
                    value = divisor == 0 ? 0 : value / divisor;
                } else {
                    return value;
                }
            }
        }

        private double factor() {
            skipSpaces();
            // Unary signs nest: "--2" is 2 and "-(1+2)" is -3.
            if (accept('+')) {
                return factor();
            }
            if (accept('-')) {
                return -factor();
            }
            if (accept('(')) {
                double value = expression();
                skipSpaces();
                if (!accept(')')) {
                    throw new IllegalArgumentException("Missing ) in " + text);
                }
                return value;
            }
            // Scans one number. A sign is taken only right after E or e, so "1.0E-5" is one
            // number, while "1-5" stops before the minus and leaves it to expression.
            int start = position;
            while (position < text.length()
                    && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.'
                    || text.charAt(position) == 'E' || text.charAt(position) == 'e'
                    || ((text.charAt(position) == '-' || text.charAt(position) == '+')
                    && position > start && (text.charAt(position - 1) == 'E' || text.charAt(position - 1) == 'e')))) {
                position++;
            }
            try {
                // An empty scan, as when the text holds a letter or ends after an operator, fails
                // to parse and becomes an IllegalArgumentException.
                return Double.parseDouble(text.substring(start, position));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number in " + text);
            }
        }

        private boolean accept(char c) {
            if (position < text.length() && text.charAt(position) == c) {
                position++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }
    }
}
