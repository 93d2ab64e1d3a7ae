/*
 * Turns form and data-source values into formula literals, and evaluates formula text into a
 * string for a target field type. executeExpression fills in the user, device and subscription
 * tags. parse then either finds the text in a shared least-recently-used cache or builds a tree:
 * Lexer cuts the text into tokens, and Parser's recursive descent wraps each operator, literal and
 * function call in a Node closure. Evaluating the tree yields a Double, String, Boolean or Date.
 * The to* helpers convert between these as each operator needs, and format turns the final value
 * into the field's text. Any FormulaException or runtime exception along the way is logged and
 * gives "".
 */
package com.solrafen.snappii.formulas;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the formulas of calculated fields, default values and show/enable conditions.
 * <p>
 * The formula managers replace each variable ({@code <name>} or {@code <name.field>}, matched by
 * {@link #variablesPattern}) with a literal made by {@link #valueToString}, and SUM(&lt;table.column&gt;),
 * TOTAL and PRIMARYKEY with their numbers; this engine fills in the user, device and subscription
 * tags and evaluates the text. The language:
 * <ul>
 * <li>literals: numbers ({@code 12}, {@code 3.5}), text ({@code "a"}, {@code 'a'} or
 * {@code STRING{"a"}}, backslash escapes quotes), dates ({@code DATE{1700000000000}} in
 * milliseconds, or {@code DATE{"2024-03-25"}}), {@code true} and {@code false};
 * a variable left unresolved is empty text, and a bare word is its own text;</li>
 * <li>operators, loosest first: {@code OR ||}, {@code AND &&}, {@code NOT !}, comparisons
 * {@code = == != <> < > <= >=}, {@code &} (joins text), {@code + -}, {@code * / %}, unary
 * minus, {@code ^} (power), and parentheses. {@code +} adds numbers (empty text counts as 0) and
 * joins other text; a date plus or minus a number moves it by that many days, and a date minus a
 * date gives the days between them. Comparisons are by number when both sides are numbers, by
 * time for dates, by truth when one side is true/false, and otherwise by text ignoring case;</li>
 * <li>functions (names in any case): IF(condition, then[, else]), AND(...), OR(...), NOT(x),
 * ISEMPTY(x), ROUND(x[, places]), ABS(x), MIN(...), MAX(...), LEN(text), UPPER(text),
 * LOWER(text), CONCAT(...), TODAY(), NOW(), DAYS(end, start); TIMESTAMP is the same as NOW().</li>
 * </ul>
 * The result is given as text for the data type of the field it goes to: "true"/"false",
 * a plain number ("12.5"; currency with two decimals), a date in the app's pattern, or text.
 * A formula that cannot be read or evaluated gives "".
 */
public class FormulasEngine {

    private static final String TAG = FormulasEngine.class.getSimpleName();

    /**
     * A variable: group(0) is the whole tag, group(1) the name inside the angle brackets.
     */
    public static final Pattern variablesPattern = Pattern.compile("<([^<>\\s=][^<>]*)>");

    /**
     * At most 64 parsed trees are kept; the put that makes a 65th entry drops the least recently
     * used one.
     */
    private static final int CACHE_SIZE = 64;
    /**
     * 86,400,000 ms. It serves for the fraction of a day in plusDays and as the divisor in
     * daysBetween. Whole days go through Calendar instead, because a calendar day across a
     * daylight saving change is not this long.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Tried in this order by parseDateText. DateFormat.parse(String) may stop before the end of
     * the text, so the longer patterns must come first; otherwise "yyyy-MM-dd" would accept a full
     * timestamp and drop its time. "yyyy-MM-dd" is the only 10-character pattern, which
     * parseDateText uses to pick the zone.
     */
    private static final String[] DATE_TEXT_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * The third constructor argument makes the map access-ordered, so each get moves an entry to
     * the end and the eldest is the least recently used. LinkedHashMap is not synchronized itself,
     * so every read, write and clear holds the lock on this map.
     */
    private static final Map<String, Node> cache = new LinkedHashMap<String, Node>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Node> eldest) {
            // Checked after each put; true removes the single eldest entry, keeping the size at
            // 64.
            return size() > CACHE_SIZE;
        }
    };

    /**
     * Everything is static; no instances are made.
     */
    private FormulasEngine() {
    }

    /**
     * Forgets the formulas read so far.
     */
    public static void clearCache() {
        // Same lock as parse, so a clear cannot interleave with a lookup or insert.
        synchronized (cache) {
            cache.clear();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Values as formula literals

    /**
     * The value of a form control as a formula literal: a number for number and currency inputs
     * and fields, a date for date inputs, true/false for yes/no inputs, otherwise text. An empty
     * value is empty text.
     */
    public static String valueToString(Control control, SValue value) {
        // Booleans, null or empty values and calendar values are settled by their own kind before
        // the control is consulted, so the control's type never turns them into text.
        String literal = kindLiteral(value);
        if (literal != null) {
            return literal;
        }
        // Stays null for any control other than TextInput or CalculatedField; then only an
        // SNumericValue takes the number branch, and everything else becomes text.
        DataType type = null;
        if (control instanceof TextInput) {
            type = ((TextInput) control).getDataType();
        } else if (control instanceof CalculatedField) {
            type = ((CalculatedField) control).getFieldType();
        }
        String text = value.toString();
        // A number or currency input whose text does not parse, such as "abc", skips the date
        // branch and falls through to a text literal.
        if (value instanceof SNumericValue || type == DataType.NUMBER || type == DataType.CURRENCY) {
            BigDecimal number = parseNumber(text);
            if (number != null) {
                return numberLiteral(number);
            }
        } else if (type == DataType.DATE || type == DataType.TIME || type == DataType.DATETIME) {
            // fieldTypeOf gives "date", "time" or "datetime" for the control's type; when no date
            // comes back, the value stays text.
            Date date = Utils.parseFormulaResult(text, fieldTypeOf(type));
            if (date != null) {
                return dateLiteral(date);
            }
        }
        // Any value not turned into a number or date ends here as quoted text.
        return stringLiteral(text);
    }

    /**
     * The value of a data-source field as a formula literal, by the field's type: "numeric",
     * "boolean", "date", "time", "datetime", or text for any other. Without a field the value's
     * own kind decides.
     */
    public static String valueToString(DataField field, SValue value) {
        // Same kind check as the Control overload, so booleans, empty values and calendars ignore
        // the field type.
        String literal = kindLiteral(value);
        if (literal != null) {
            return literal;
        }
        String fieldType = field != null ? field.getFieldType() : null;
        String text = value.toString();
        // A numeric value or "numeric" field whose text does not parse falls through to text and
        // never reaches the boolean or date checks.
        if (value instanceof SNumericValue || "numeric".equals(fieldType)) {
            BigDecimal number = parseNumber(text);
            if (number != null) {
                return numberLiteral(number);
            }
        } else if ("boolean".equals(fieldType)) {
            // Non-empty text of a "boolean" field, such as "yes", "Y", "on" or "1", gives true;
            // anything else gives false.
            return Boolean.toString(isTrueText(text));
        } else if ("date".equals(fieldType) || "time".equals(fieldType) || "datetime".equals(fieldType)) {
            // ISO-style patterns are tried first, then the app's own date-time, date and time
            // formats.
            Date date = parseDateText(text);
            if (date != null) {
                return dateLiteral(date);
            }
        }
        return stringLiteral(text);
    }

    /**
     * The values of one field of several data-source items as one literal: their sum when it goes
     * to a number or currency field and the field holds numbers, otherwise their texts joined
     * with ", ".
     */
    public static String valuesArrayToString(DataField field, Iterable<SValue> values, DataType targetType) {
        // A null field counts as numeric, so only the target type decides the sum in that case.
        boolean numeric = (targetType == DataType.NUMBER || targetType == DataType.CURRENCY)
                && (field == null || "numeric".equals(field.getFieldType()));
        if (numeric) {
            BigDecimal sum = BigDecimal.ZERO;
            for (SValue value : values) {
                // Null, empty and unparsable values are skipped. "1,200" and "$3.5" sum to 1203.5,
                // and a list with no numbers gives "0".
                BigDecimal number = value != null && !value.isEmpty() ? parseNumber(value.toString()) : null;
                if (number != null) {
                    sum = sum.add(number);
                }
            }
            // A negative sum is wrapped in parentheses by numberLiteral.
            return numberLiteral(sum);
        }
        List<String> texts = new ArrayList<>();
        for (SValue value : values) {
            // Empty values are left out, so no ", , " gaps appear in the joined text.
            if (value != null && !value.isEmpty() && StringUtils.isNotEmpty(value.toString())) {
                texts.add(value.toString());
            }
        }
        // With nothing left to join, the result is STRING{""}.
        return stringLiteral(StringUtils.join(texts, ", "));
    }

    /**
     * The literal of a value whose own kind decides it: none or empty (empty text), yes/no, or a
     * date; null for any other value.
     */
    private static String kindLiteral(SValue value) {
        // Tested before emptiness, so an SBooleanValue always becomes true or false and never
        // empty text.
        if (value instanceof SBooleanValue) {
            return Boolean.toString(((SBooleanValue) value).asBoolean());
        }
        // Null and empty values both become empty text; a formula sees them as blank, which + and
        // the number formats count as 0 or "".
        if (value == null || value.isEmpty()) {
            return stringLiteral("");
        }
        // The calendar's instant becomes a DATE{milliseconds} literal, with no text round-trip
        // through a date pattern.
        if (value instanceof SCalendarValue) {
            return dateLiteral(((SCalendarValue) value).getCalendar().getTime());
        }
        return null;
    }

    private static String stringLiteral(String text) {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled. a"b becomes STRING{"a\"b"}, which readStringBody reads back as a"b.
        String escaped = (text == null ? "" : text).replace("\\", "\\\\").replace("\"", "\\\"");
        return "STRING{\"" + escaped + "\"}";
    }

    private static String numberLiteral(BigDecimal number) {
        // stripTrailingZeros turns 12.50 into 12.5; toPlainString keeps 1000 from printing as
        // 1E+3, which the lexer could not read because it takes no exponents.
        String text = number.stripTrailingZeros().toPlainString();
        // Parentheses keep a negative value whole inside the formula. With <x> = -3, "<x>^2"
        // becomes "(-3)^2" = 9, whereas "-3^2" would read as -(3^2) = -9, since unary minus binds
        // looser than ^.
        return number.signum() < 0 ? "(" + text + ")" : text;
    }

    private static String dateLiteral(Date date) {
        // Milliseconds since the epoch, read back by readDateBody with Long.parseLong.
        return "DATE{" + date.getTime() + "}";
    }

    private static String fieldTypeOf(DataType type) {
        return type == DataType.DATE ? "date" : type == DataType.TIME ? "time" : "datetime";
    }

    /**
     * A number from text such as "12.5", "-3" or "1,234.50" (grouping and a leading "$" are
     * ignored); null for anything else.
     */
    private static BigDecimal parseNumber(String text) {
        if (text == null) {
            return null;
        }
        // Every comma is removed wherever it is, so "1,234.50" becomes "1234.50".
        String cleaned = text.trim().replace(",", "");
        // Only one leading "$", after trimming, is stripped.
        if (cleaned.startsWith("$")) {
            cleaned = cleaned.substring(1);
        }
        if (cleaned.isEmpty()) {
            return null;
        }
        try {
            // BigDecimal also accepts a sign and an exponent, such as "+5" or "1e3".
            return new BigDecimal(cleaned);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date parseDateText(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        for (String pattern : DATE_TEXT_PATTERNS) {
            // A new SimpleDateFormat per attempt, because the class keeps parse state and is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // A day without a time is that day here; a time without a zone is UTC.
            format.setTimeZone(pattern.length() == 10 ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields, such as a thirteenth month, instead of
            // rolling them over.
            format.setLenient(false);
            try {
                // The first pattern that parses wins, so the order of DATE_TEXT_PATTERNS decides
                // ambiguous text.
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // Falls back to the app's configured formats in the default zone and locale; null when
        // none of them parse either.
        for (String pattern : new String[]{DateTimeUtils.getDateTimeFormat(), DateTimeUtils.getDateFormat(),
                DateTimeUtils.getTimeFormat()}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getDefault());
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static boolean isTrueText(String text) {
        String value = text == null ? "" : text.trim();
        // Case is ignored except for "1", which must match exactly; "0", "2" or empty text give
        // false.
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value) || "1".equals(value);
    }

    // ---------------------------------------------------------------------------------------
    // Evaluation

    /**
     * Evaluates the formula and gives the result as text for a field of the data type (null: as
     * text); "" when it cannot be evaluated.
     */
    public static String executeExpression(String expression, DataType dataType) {
        // Blank input returns before any tag replacement or parsing.
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        try {
            // Tags are replaced before parsing, so the cache key is the replaced text; the same
            // formula with other user or device values is parsed and cached separately.
            String prepared = replaceTags(expression);
            Node node = parse(prepared);
            // Only the tree is cached, not its value, so each call evaluates again and TODAY() or
            // NOW() give the current time.
            return format(node.eval(), dataType);
        } catch (FormulaException | RuntimeException e) {
            Log.w(TAG, "Cannot evaluate \"" + expression + "\": " + e.getMessage());
            return "";
        }
    }

    /**
     * Fills in the user, device and subscription tags as text literals.
     */
    private static String replaceTags(String expression) {
        String result = expression;
        // Matched case-sensitively here, unlike the device and subscription checks below.
        if (result.contains("<user")) {
            SnappiiApplication application = SnappiiApplication.getInstance();
            // With no application instance, null user info is passed on to replaceUserTags.
            UserLoginInfo userInfo = application != null ? application.getUserInfo() : null;
            result = UserLoginInfo.replaceUserTags(result, userInfo, true);
        }
        if (StringUtils.containsIgnoreCase(result, "<device")) {
            result = Utils.replaceDeviceTags(result, true);
        }
        if (StringUtils.containsIgnoreCase(result, "<currentSubscription")) {
            result = Utils.replaceSubscriptionTags(result, true);
        }
        return result;
    }

    private static Node parse(String expression) throws FormulaException {
        // Only the lookup holds the lock; parsing below runs outside it, so one slow parse does
        // not block other callers.
        synchronized (cache) {
            Node node = cache.get(expression);
            if (node != null) {
                return node;
            }
        }
        // Two threads may parse the same text at once; the later put replaces the earlier one with
        // an equal tree. A formula that fails to parse throws here and is never cached, so it is
        // read again on every call.
        Node node = new Parser(new Lexer(expression).tokenize()).parseFormula();
        synchronized (cache) {
            cache.put(expression, node);
        }
        return node;
    }

    private static String format(Object result, DataType dataType) throws FormulaException {
        // A null data type formats the result as text.
        DataType type = dataType != null ? dataType : DataType.TEXT;
        switch (type) {
            case BOOLEAN:
                // Double is true when nonzero, any Date is true, and text goes by isTrueText.
                return Boolean.toString(toBoolean(result));
            case NUMBER:
                // Blank text stays "" instead of becoming 0. IF(false, 1) yields "", so a number
                // field receives "".
                return isBlank(result) ? "" : formatNumber(toNumber(result));
            case CURRENCY:
                // BigDecimal.valueOf goes through Double.toString, so 2.005 rounds half up to
                // "2.01" rather than losing the 5 to binary error. NaN or infinity throw
                // NumberFormatException, which executeExpression catches.
                return isBlank(result) ? "" : BigDecimal.valueOf(toNumber(result)).setScale(2, RoundingMode.HALF_UP).toPlainString();
            case DATE:
            case TIME:
            case DATETIME:
                if (result instanceof Date) {
                    // DateTimeUtils writes the date in the app's pattern for the field's date,
                    // time or datetime type.
                    return DateTimeUtils.formatDateToLocalString((Date) result, type);
                }
                // A non-date result in a date field is passed on as its own text.
                return isBlank(result) ? "" : toText(result);
            default:
                return toText(result);
        }
    }

    private static String formatNumber(double number) throws FormulaException {
        // Division is guarded elsewhere, but ^ can still give NaN or infinity; these fail the
        // whole formula.
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            throw new FormulaException("Not a finite number");
        }
        // Ten places drop double noise: 0.1 + 0.2 = 0.30000000000000004 becomes "0.3".
        BigDecimal decimal = BigDecimal.valueOf(number).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
        // Zero, including -0.0 or a value rounded away such as 1e-12, is written as "0".
        return decimal.signum() == 0 ? "0" : decimal.toPlainString();
    }

    /**
     * Only text counts as blank: empty or whitespace only. A Double, Boolean or Date never does.
     */
    private static boolean isBlank(Object value) {
        return value instanceof String && ((String) value).trim().isEmpty();
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Double) {
            return true;
        }
        // Booleans and dates are not numeric, so compare reaches its date and truth rules first.
        return value instanceof String && parseNumber((String) value) != null;
    }

    private static double toNumber(Object value) throws FormulaException {
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Boolean) {
            // true counts as 1 and false as 0.
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Date) {
            // A date counts as its milliseconds since the epoch.
            return ((Date) value).getTime();
        }
        // The only other kind a Node yields is String.
        String text = (String) value;
        if (text.trim().isEmpty()) {
            // Blank text is 0, so an empty variable in arithmetic acts as zero.
            return 0;
        }
        BigDecimal number = parseNumber(text);
        if (number == null) {
            // Text that is not a number fails the whole formula, which then gives "".
            throw new FormulaException("Not a number: \"" + text + "\"");
        }
        return number.doubleValue();
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Double) {
            return (Double) value != 0;
        }
        if (value instanceof Date) {
            // Any date counts as true.
            return true;
        }
        // Text goes by isTrueText, so "" and "no" are false.
        return isTrueText((String) value);
    }

    private static String toText(Object value) throws FormulaException {
        if (value instanceof Double) {
            // Numbers are written as in formatNumber, so 3.0 becomes "3".
            return formatNumber((Double) value);
        }
        if (value instanceof Date) {
            // A date inside text is written in the app's date-time pattern.
            return DateTimeUtils.formatDateToLocalString((Date) value, DataType.DATETIME);
        }
        // Strings pass through unchanged; Booleans become "true" or "false".
        return String.valueOf(value);
    }

    private static Date toDate(Object value) throws FormulaException {
        if (value instanceof Date) {
            return (Date) value;
        }
        // Only dates and text that parseDateText reads are accepted; numbers are never taken as
        // dates.
        if (value instanceof String) {
            Date date = parseDateText((String) value);
            if (date != null) {
                return date;
            }
        }
        throw new FormulaException("Not a date: " + value);
    }

    /**
     * The date moved by whole calendar days (so by the clock a day across a daylight saving
     * change), then by the fraction of a day.
     */
    private static Date plusDays(Date date, double days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The cast truncates toward zero. For 1.5, one whole day is added and the 0.5 remainder
        // becomes 43,200,000 ms; for -1.5, the whole part is -1 and the remainder -43,200,000 ms.
        long whole = (long) days;
        calendar.add(Calendar.DAY_OF_MONTH, (int) whole);
        calendar.add(Calendar.MILLISECOND, (int) Math.round((days - whole) * DAY_MILLIS));
        return calendar.getTime();
    }

    /**
     * Days from start to end as the local clock shows them, so a daylight saving change between
     * them does not add or take away an hour.
     */
    private static double daysBetween(Date end, Date start) {
        TimeZone zone = TimeZone.getDefault();
        // Each instant gets the zone offset in force at that instant. Two local midnights a day
        // apart across a spring-forward are 23 real hours apart, but the offsets differ by one
        // hour, so the result is 1.0; twelve hours apart gives 0.5.
        long endLocal = end.getTime() + zone.getOffset(end.getTime());
        long startLocal = start.getTime() + zone.getOffset(start.getTime());
        return (double) (endLocal - startLocal) / DAY_MILLIS;
    }

    private static Object add(Object left, Object right) throws FormulaException {
        // A date plus anything but a date moves by toNumber(right) days, so blank text moves by 0
        // days.
        if (left instanceof Date && !(right instanceof Date)) {
            return plusDays((Date) left, toNumber(right));
        }
        if (right instanceof Date && !(left instanceof Date)) {
            return plusDays((Date) right, toNumber(left));
        }
        // Blank text counts as a number only beside a Double. <x> + 2 with an empty x gives 2,
        // while "" + "" stays text.
        boolean leftNumber = isNumeric(left) || (isBlank(left) && right instanceof Double);
        boolean rightNumber = isNumeric(right) || (isBlank(right) && left instanceof Double);
        // Numeric text adds as numbers: "3" + "4" gives 7, while "a" + 1 gives "a1".
        if (leftNumber && rightNumber) {
            return toNumber(left) + toNumber(right);
        }
        return toText(left) + toText(right);
    }

    private static Object subtract(Object left, Object right) throws FormulaException {
        if (left instanceof Date && right instanceof Date) {
            // Two dates give the days between them, which may be fractional.
            return daysBetween((Date) left, (Date) right);
        }
        if (left instanceof Date) {
            // A date minus a number moves back that many days.
            return plusDays((Date) left, -toNumber(right));
        }
        // Everything else subtracts as numbers; text that is not a number fails the formula.
        return toNumber(left) - toNumber(right);
    }

    /**
     * Negative, zero or positive as left is less than, equal to or greater than right.
     */
    private static int compare(Object left, Object right) throws FormulaException {
        // When either side is a date, both are tried as dates; date text such as a quoted ISO day
        // compares by time.
        if (left instanceof Date || right instanceof Date) {
            try {
                // A number or unparsable text on the other side makes toDate throw, and the
                // comparison falls through to the rules below.
                return Long.compare(toDate(left).getTime(), toDate(right).getTime());
            } catch (FormulaException e) {
                // one side is not a date: compared by the rules below
            }
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            // Both sides become booleans, so "yes" = true and 0 = false are both true.
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if (isNumeric(left) && isNumeric(right)) {
            // Numbers compare by value: "10" > "9" here, although as text "10" sorts before "9".
            return Double.compare(toNumber(left), toNumber(right));
        }
        // Last resort: text compared ignoring case, with a date written in its local date-time
        // form.
        return toText(left).compareToIgnoreCase(toText(right));
    }

    private static Date today() {
        // Midnight at the start of today in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Object callFunction(String name, List<Node> args) throws FormulaException {
        switch (name) {
            case "IF":
                checkArgs(name, args, 2, 3);
                // Only the chosen branch is evaluated, so IF(<x> = 0, 0, 1 / <x>) never divides by
                // zero.
                if (toBoolean(args.get(0).eval())) {
                    return args.get(1).eval();
                }
                // Without an else branch, a false condition gives "", which a number or date field
                // formats as "".
                return args.size() > 2 ? args.get(2).eval() : "";
            case "AND":
                // No argument count check: stops at the first false argument, and AND() with no
                // arguments is true.
                for (Node arg : args) {
                    if (!toBoolean(arg.eval())) {
                        return false;
                    }
                }
                return true;
            case "OR":
                // Stops at the first true argument; OR() with no arguments is false.
                for (Node arg : args) {
                    if (toBoolean(arg.eval())) {
                        return true;
                    }
                }
                return false;
            case "NOT":
                checkArgs(name, args, 1, 1);
                return !toBoolean(args.get(0).eval());
            case "ISEMPTY":
                checkArgs(name, args, 1, 1);
                // Checks the argument's text after trimming, so the number 0 ("0") is not empty.
                return toText(args.get(0).eval()).trim().isEmpty();
            case "ROUND": {
                checkArgs(name, args, 1, 2);
                // Places are truncated to an int; negative places round to tens or hundreds:
                // ROUND(1234, -2) gives 1200.
                int places = args.size() > 1 ? (int) toNumber(args.get(1).eval()) : 0;
                // Goes through Double.toString, so ROUND(2.675, 2) gives 2.68 with half-up
                // rounding.
                return BigDecimal.valueOf(toNumber(args.get(0).eval())).setScale(places, RoundingMode.HALF_UP).doubleValue();
            }
            case "ABS":
                checkArgs(name, args, 1, 1);
                return Math.abs(toNumber(args.get(0).eval()));
            case "MIN":
            case "MAX": {
                // At least one argument; each goes through toNumber, so blank text counts as 0 and
                // a date as milliseconds.
                checkArgs(name, args, 1, Integer.MAX_VALUE);
                double result = toNumber(args.get(0).eval());
                for (int i = 1; i < args.size(); i++) {
                    double next = toNumber(args.get(i).eval());
                    result = "MIN".equals(name) ? Math.min(result, next) : Math.max(result, next);
                }
                return result;
            }
            case "LEN":
                checkArgs(name, args, 1, 1);
                // Length of the text form: 12.50 is written "12.5", so LEN gives 4.
                return (double) toText(args.get(0).eval()).length();
            case "UPPER":
                checkArgs(name, args, 1, 1);
                // UPPER and LOWER use the device's default locale.
                return toText(args.get(0).eval()).toUpperCase();
            case "LOWER":
                checkArgs(name, args, 1, 1);
                return toText(args.get(0).eval()).toLowerCase();
            case "CONCAT": {
                // No argument count check; CONCAT() gives "".
                StringBuilder builder = new StringBuilder();
                for (Node arg : args) {
                    builder.append(toText(arg.eval()));
                }
                return builder.toString();
            }
            case "TODAY":
                checkArgs(name, args, 0, 0);
                return today();
            case "NOW":
                checkArgs(name, args, 0, 0);
                return new Date();
            case "DAYS":
                checkArgs(name, args, 2, 2);
                // The first argument is the end and the second the start, so a later first date
                // gives a positive count.
                return daysBetween(toDate(args.get(0).eval()), toDate(args.get(1).eval()));
            default:
                // Names are checked only at evaluation, so an unknown function parses, is cached,
                // and fails on each run.
                throw new FormulaException("Unknown function " + name);
        }
    }

    private static void checkArgs(String name, List<Node> args, int min, int max) throws FormulaException {
        // Both bounds are inclusive; for IF, two or three arguments pass.
        if (args.size() < min || args.size() > max) {
            throw new FormulaException("Wrong number of arguments for " + name);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reading formulas

    private static class FormulaException extends Exception {
        FormulaException(String message) {
            super(message);
        }
    }

    /**
     * Every eval yields a Double, String, Boolean or Date. Trees hold no per-call state, so one
     * cached tree can be evaluated again and again.
     */
    private interface Node {
        Object eval() throws FormulaException;
    }

    private enum TokenType {
        /**
         * END is always the last token; the parser stops there or reports it as unexpected.
         */
        NUMBER, TEXT, DATE, BOOLEAN, VARIABLE, WORD, OPERATOR, LEFT_PAREN, RIGHT_PAREN, COMMA, END
    }

    private static class Token {
        final TokenType type;
        final String text;
        /**
         * For NUMBER, TEXT, DATE, BOOLEAN and VARIABLE tokens this holds the literal value; text
         * holds the spelling that is() matches against.
         */
        final Object value;

        Token(TokenType type, String text, Object value) {
            this.type = type;
            this.text = text;
            this.value = value;
        }

        boolean is(TokenType tokenType, String tokenText) {
            // Matching ignores case, so "and", "And" and "AND" are the same operator.
            return type == tokenType && text.equalsIgnoreCase(tokenText);
        }
    }

    /**
     * Used once per formula: position and tokens only grow while tokenize reads the input left to
     * right.
     */
    private static class Lexer {
        private final String input;
        private int position = 0;
        private final List<Token> tokens = new ArrayList<>();

        Lexer(String input) {
            this.input = input;
        }

        List<Token> tokenize() throws FormulaException {
            while (true) {
                skipSpaces();
                if (position >= input.length()) {
                    tokens.add(new Token(TokenType.END, "", null));
                    return tokens;
                }
                char c = input.charAt(position);
                // A number may start with a dot, so ".5" is 0.5; a dot without a digit after it
                // reaches readOperator and fails.
                if (Character.isDigit(c) || (c == '.' && position + 1 < input.length()
                        && Character.isDigit(input.charAt(position + 1)))) {
                    readNumber();
                } else if (c == '"' || c == '\'') {
                    position++;
                    // Single and double quotes both open text; the token's own text is "", and its
                    // value holds the content.
                    tokens.add(new Token(TokenType.TEXT, "", readQuoted(c)));
                } else if (Character.isLetter(c) || c == '_') {
                    // Words start with a letter or underscore; digits after that are allowed.
                    readWord();
                } else if (c == '<' && expectsOperand() && readVariable()) {
                    // an unresolved variable
                } else if (c == '(') {
                    position++;
                    tokens.add(new Token(TokenType.LEFT_PAREN, "(", null));
                } else if (c == ')') {
                    position++;
                    tokens.add(new Token(TokenType.RIGHT_PAREN, ")", null));
                } else if (c == ',' || c == ';') {
                    position++;
                    // A semicolon separates arguments like a comma.
                    tokens.add(new Token(TokenType.COMMA, ",", null));
                } else {
                    readOperator();
                }
            }
        }

        private void skipSpaces() {
            while (position < input.length() && Character.isWhitespace(input.charAt(position))) {
                position++;
            }
        }

        private boolean expectsOperand() {
            if (tokens.isEmpty()) {
                return true;
            }
            TokenType last = tokens.get(tokens.size() - 1).type;
            // After a number, text, variable, ')' or an ordinary word, an operator is expected
            // instead.
            return last == TokenType.OPERATOR || last == TokenType.LEFT_PAREN || last == TokenType.COMMA
                    || (last == TokenType.WORD && isWordOperator(tokens.get(tokens.size() - 1).text));
        }

        private void readNumber() throws FormulaException {
            int start = position;
            while (position < input.length()
                    && (Character.isDigit(input.charAt(position)) || input.charAt(position) == '.')) {
                position++;
            }
            String text = input.substring(start, position);
            try {
                tokens.add(new Token(TokenType.NUMBER, text, Double.valueOf(text)));
            } catch (NumberFormatException e) {
                throw new FormulaException("Not a number: " + text);
            }
        }

        /**
         * Text up to the closing quote; a backslash takes the next character as it is.
         */
        private String readQuoted(char quote) throws FormulaException {
            StringBuilder text = new StringBuilder();
            while (position < input.length()) {
                char c = input.charAt(position++);
                if (c == '\\' && position < input.length()) {
                    text.append(input.charAt(position++));
                } else if (c == quote) {
                    return text.toString();
                } else {
                    text.append(c);
                }
            }
            // Text that runs to the end of the formula without its quote fails the formula.
            throw new FormulaException("Text without its closing quote");
        }

        private void readWord() throws FormulaException {
            int start = position;
            while (position < input.length()
                    && (Character.isLetterOrDigit(input.charAt(position)) || input.charAt(position) == '_'
                    || input.charAt(position) == '.')) {
                // Dots are word characters, so "table.column" stays one word and is read as that
                // text.
                position++;
            }
            String word = input.substring(start, position);
            // Spaces after the word are skipped, so "STRING {" and "DATE {" are also recognised.
            skipSpaces();
            boolean braced = position < input.length() && input.charAt(position) == '{';
            // Without a brace, STRING and DATE become ordinary words standing for their own text.
            if (braced && "STRING".equalsIgnoreCase(word)) {
                position++;
                tokens.add(new Token(TokenType.TEXT, word, readStringBody()));
            } else if (braced && "DATE".equalsIgnoreCase(word)) {
                position++;
                tokens.add(new Token(TokenType.DATE, word, readDateBody()));
            } else if ("true".equalsIgnoreCase(word) || "false".equalsIgnoreCase(word)) {
                // true and false in any case become Boolean literals.
                tokens.add(new Token(TokenType.BOOLEAN, word, Boolean.valueOf(word.toLowerCase())));
            } else {
                // Function names, AND/OR/NOT, TIMESTAMP and bare text all become WORD tokens; the
                // parser tells them apart.
                tokens.add(new Token(TokenType.WORD, word, null));
            }
        }

        /**
         * The text of STRING{"..."}: it ends at the first unescaped quote followed by "}", so a
         * lone quote inside the text is kept.
         */
        private String readStringBody() throws FormulaException {
            // Spaces may come between "{" and the quote. STRING{"a"b"} reads as a"b, because the
            // middle quote is not followed by "}".
            skipSpaces();
            if (position >= input.length() || input.charAt(position) != '"') {
                throw new FormulaException("STRING{ without its quoted text");
            }
            position++;
            StringBuilder text = new StringBuilder();
            while (position < input.length()) {
                char c = input.charAt(position++);
                if (c == '\\' && position < input.length()) {
                    text.append(input.charAt(position++));
                } else if (c == '"' && position < input.length() && input.charAt(position) == '}') {
                    position++;
                    return text.toString();
                } else {
                    text.append(c);
                }
            }
            throw new FormulaException("STRING{ without its end");
        }

        private Date readDateBody() throws FormulaException {
            // The body runs to the first "}" after the brace.
            int end = input.indexOf('}', position);
            if (end < 0) {
                throw new FormulaException("DATE{ without its end");
            }
            String body = input.substring(position, end).trim();
            position = end + 1;
            // A quoted body goes to parseDateText; anything else must be a whole number of
            // milliseconds, where a minus sign is allowed.
            if (body.length() > 1 && (body.charAt(0) == '"' || body.charAt(0) == '\'')) {
                Date date = parseDateText(body.substring(1, body.length() - 1));
                if (date == null) {
                    throw new FormulaException("Not a date: " + body);
                }
                return date;
            }
            try {
                return new Date(Long.parseLong(body));
            } catch (NumberFormatException e) {
                throw new FormulaException("Not a date: " + body);
            }
        }

        private boolean readVariable() {
            Matcher matcher = variablesPattern.matcher(input);
            // The region starts at '<', and lookingAt anchors the match there instead of searching
            // further on.
            matcher.region(position, input.length());
            if (!matcher.lookingAt()) {
                return false;
            }
            position = matcher.end();
            // The name is kept as text, and the value is empty text, so an unresolved variable
            // evaluates to "".
            tokens.add(new Token(TokenType.VARIABLE, matcher.group(1), ""));
            return true;
        }

        private void readOperator() throws FormulaException {
            String rest = input.substring(position);
            // Two-character operators are tried first, so "<=" is not read as "<" followed by "=".
            for (String operator : new String[]{"<=", ">=", "<>", "!=", "==", "&&", "||"}) {
                if (rest.startsWith(operator)) {
                    position += 2;
                    tokens.add(new Token(TokenType.OPERATOR, operator, null));
                    return;
                }
            }
            char c = input.charAt(position);
            if ("+-*/%^&=<>!".indexOf(c) >= 0) {
                position++;
                tokens.add(new Token(TokenType.OPERATOR, String.valueOf(c), null));
                return;
            }
            // Any other character, such as "#" or a stray "{", fails the formula.
            throw new FormulaException("Unexpected character '" + c + "'");
        }
    }

    private static boolean isWordOperator(String word) {
        return "AND".equalsIgnoreCase(word) || "OR".equalsIgnoreCase(word) || "NOT".equalsIgnoreCase(word);
    }

    /**
     * Recursive descent over the tokens, one method per precedence level.
     */
    private static class Parser {
        /**
         * Always ends with the END token made by tokenize.
         */
        private final List<Token> tokens;
        private int position = 0;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Node parseFormula() throws FormulaException {
            Node node = parseOr();
            // The whole input must be used: "1 2" parses 1 and then reports "2" as unexpected.
            if (peek().type != TokenType.END) {
                throw new FormulaException("Unexpected \"" + peek().text + "\"");
            }
            return node;
        }

        private Token peek() {
            // The trailing END keeps this in range while parsing stops there.
            return tokens.get(position);
        }

        private Token next() {
            return tokens.get(position++);
        }

        private boolean accept(TokenType type, String text) {
            // Consumes the token only when both type and text match.
            if (peek().is(type, text)) {
                position++;
                return true;
            }
            return false;
        }

        private Node parseOr() throws FormulaException {
            Node left = parseAnd();
            // Left-associative; at evaluation, the right side is skipped when the left is already
            // true.
            while (accept(TokenType.WORD, "OR") || accept(TokenType.OPERATOR, "||")) {
                final Node first = left;
                final Node second = parseAnd();
                left = new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        return toBoolean(first.eval()) || toBoolean(second.eval());
                    }
                };
            }
            return left;
        }

        private Node parseAnd() throws FormulaException {
            Node left = parseNot();
            // Left-associative; at evaluation, the right side is skipped when the left is already
            // false.
            while (accept(TokenType.WORD, "AND") || accept(TokenType.OPERATOR, "&&")) {
                final Node first = left;
                final Node second = parseNot();
                left = new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        return toBoolean(first.eval()) && toBoolean(second.eval());
                    }
                };
            }
            return left;
        }

        private Node parseNot() throws FormulaException {
            // NOT binds looser than comparisons, so "NOT a = b" means NOT (a = b); the recursion
            // allows "NOT NOT x".
            if (accept(TokenType.WORD, "NOT") || accept(TokenType.OPERATOR, "!")) {
                final Node operand = parseNot();
                return new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        return !toBoolean(operand.eval());
                    }
                };
            }
            return parseComparison();
        }

        private Node parseComparison() throws FormulaException {
            Node left = parseConcat();
            // Left-associative; a chained comparison compares the Boolean from the left with the
            // next operand by the truth rule.
            while (peek().type == TokenType.OPERATOR && isComparison(peek().text)) {
                final String operator = next().text;
                final Node first = left;
                final Node second = parseConcat();
                left = new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        int result = compare(first.eval(), second.eval());
                        switch (operator) {
                            case "=":
                            case "==":
                                return result == 0;
                            case "!=":
                            case "<>":
                                return result != 0;
                            case "<":
                                return result < 0;
                            case ">":
                                return result > 0;
                            case "<=":
                                return result <= 0;
                            default:
                                // isComparison lets only the eight operators in, so this default
                                // is ">=".
                                return result >= 0;
                        }
                    }
                };
            }
            return left;
        }

        private boolean isComparison(String operator) {
            switch (operator) {
                case "=":
                case "==":
                case "!=":
                case "<>":
                case "<":
                case ">":
                case "<=":
                case ">=":
                    return true;
                default:
                    return false;
            }
        }

        private Node parseConcat() throws FormulaException {
            Node left = parseAdditive();
            // "&" is looser than + and -, so "1 + 2 & 3" adds first and gives "33".
            while (accept(TokenType.OPERATOR, "&")) {
                final Node first = left;
                final Node second = parseAdditive();
                left = new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        return toText(first.eval()) + toText(second.eval());
                    }
                };
            }
            return left;
        }

        private Node parseAdditive() throws FormulaException {
            Node left = parseMultiplicative();
            // Left-associative: "10 - 2 - 3" is (10 - 2) - 3 = 5.
            while (peek().is(TokenType.OPERATOR, "+") || peek().is(TokenType.OPERATOR, "-")) {
                final boolean plus = "+".equals(next().text);
                final Node first = left;
                final Node second = parseMultiplicative();
                left = new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        Object a = first.eval();
                        Object b = second.eval();
                        return plus ? add(a, b) : subtract(a, b);
                    }
                };
            }
            return left;
        }

        private Node parseMultiplicative() throws FormulaException {
            Node left = parseUnary();
            while (peek().is(TokenType.OPERATOR, "*") || peek().is(TokenType.OPERATOR, "/")
                    || peek().is(TokenType.OPERATOR, "%")) {
                final String operator = next().text;
                final Node first = left;
                final Node second = parseUnary();
                left = new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        double a = toNumber(first.eval());
                        double b = toNumber(second.eval());
                        if ("*".equals(operator)) {
                            return a * b;
                        }
                        // Checked for both / and %. Java's % keeps the dividend's sign, so -7 % 3
                        // gives -1.
                        if (b == 0) {
                            throw new FormulaException("Division by zero");
                        }
                        return "/".equals(operator) ? a / b : a % b;
                    }
                };
            }
            return left;
        }

        private Node parseUnary() throws FormulaException {
            // Recursion lets "--2" give 2; parsePower runs below this, so "-2^2" is -(2^2) = -4.
            if (accept(TokenType.OPERATOR, "-")) {
                final Node operand = parseUnary();
                return new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        return -toNumber(operand.eval());
                    }
                };
            }
            if (accept(TokenType.OPERATOR, "+")) {
                // Unary plus adds no step of its own.
                return parseUnary();
            }
            return parsePower();
        }

        private Node parsePower() throws FormulaException {
            final Node base = parsePrimary();
            if (accept(TokenType.OPERATOR, "^")) {
                // The exponent is parsed as a unary, so 2^-1 = 0.5 and 2^3^2 = 2^(3^2) = 512.
                final Node exponent = parseUnary();
                return new Node() {
                    @Override
                    public Object eval() throws FormulaException {
                        return Math.pow(toNumber(base.eval()), toNumber(exponent.eval()));
                    }
                };
            }
            return base;
        }

        private Node parsePrimary() throws FormulaException {
            Token token = next();
            switch (token.type) {
                case NUMBER:
                case TEXT:
                case DATE:
                case BOOLEAN:
                case VARIABLE:
                    // The literal value is fixed at parse time and returned on every evaluation.
                    return constant(token.value);
                case LEFT_PAREN: {
                    // Parentheses restart at the loosest level, OR.
                    Node node = parseOr();
                    expect(TokenType.RIGHT_PAREN, "\")\"");
                    return node;
                }
                case WORD:
                    if (peek().type == TokenType.LEFT_PAREN) {
                        next();
                        // Locale.US upper-casing keeps a device locale from changing a name such
                        // as "if" so that the function lookup misses.
                        return function(token.text.toUpperCase(Locale.US), parseArguments());
                    }
                    if ("TIMESTAMP".equalsIgnoreCase(token.text)) {
                        // TIMESTAMP without parentheses is read as a call to NOW.
                        return function("NOW", new ArrayList<Node>());
                    }
                    // Any other bare word is its own text, so status = Open compares with the text
                    // "Open".
                    return constant(token.text);
                default:
                    // A ")", an operator or the end of input where a value should be fails the
                    // formula.
                    throw new FormulaException("Unexpected \"" + token.text + "\"");
            }
        }

        private List<Node> parseArguments() throws FormulaException {
            List<Node> args = new ArrayList<>();
            // "F()" has no arguments; otherwise each argument is a full expression separated by
            // commas, and "F(1,)" fails on the empty one.
            if (accept(TokenType.RIGHT_PAREN, ")")) {
                return args;
            }
            do {
                args.add(parseOr());
            } while (accept(TokenType.COMMA, ","));
            expect(TokenType.RIGHT_PAREN, "\")\"");
            return args;
        }

        private void expect(TokenType type, String what) throws FormulaException {
            // The token is consumed even when it is wrong, which only matters before the throw.
            if (next().type != type) {
                throw new FormulaException(what + " expected");
            }
        }

        private Node constant(final Object value) {
            return new Node() {
                @Override
                public Object eval() {
                    return value;
                }
            };
        }

        private Node function(final String name, final List<Node> args) {
            return new Node() {
                @Override
                public Object eval() throws FormulaException {
                    // callFunction checks the name and argument count each time this node is
                    // evaluated.
                    return callFunction(name, args);
                }
            };
        }
    }
}
