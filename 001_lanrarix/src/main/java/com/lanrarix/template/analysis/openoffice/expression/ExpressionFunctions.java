/*
 * Defines the functions that template expressions can call, and registers them on a jeval
 * Evaluator. Each function is an anonymous LibraryFunction whose signature lists required and
 * optional parameter types. Its run method reads the already-evaluated arguments through the str,
 * num, bool and def helpers. The date functions share parseDate and unit, so they accept the same
 * input formats and unit names. Missing trailing arguments read as null and are replaced by
 * defaults.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.FunctionSignature;
import net.sourceforge.jeval.ParameterDataType;
import net.sourceforge.jeval.ParameterSignature;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;

/**
 * The function library that template expressions may call, and evaluators set up with it.
 */
public class ExpressionFunctions {

    /** Default format for reading and writing dates. */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Tried in this order when no format is given. DateFormat.parse(String) accepts trailing text,
     * so the formats with a time part must come before plain yyyy-MM-dd, or the time would be
     * silently dropped.
     */
    private static final String[] INPUT_DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy", "d MMM yyyy"};

    /**
     * An evaluator with the whole function library registered, so that parsing an expression
     * also checks its function names and argument counts.
     */
    private ExpressionFunctions() {
    }

    public static Evaluator constructParsingEvaluator() {
        Evaluator evaluator = new Evaluator();
        registerFunctions(evaluator);
        return evaluator;
    }

    /**
     * Registers the function library with an evaluator.
     */
    public static void registerFunctions(Evaluator evaluator) {
        // Arguments are the date, the input format, the output format and forceAmerican, in that
        // order; a blank date gives null rather than an error.
        evaluator.putFunction(new LibraryFunction("dateFormat", req(ParameterDataType.DATE), opt(ParameterDataType.DATE_FORMAT_INPUT), opt(ParameterDataType.DATE_FORMAT_OUTPUT), opt(ParameterDataType.BOOLEAN)) {
            Object run(Object[] a) throws FunctionException {
                Date d = parseDate(a[0], str(a, 1), bool(a, 3));
                return d == null ? null : new SimpleDateFormat(def(str(a, 2), DEFAULT_DATE_FORMAT)).format(d);
            }
        });
        // The input format (argument 3) is also used to format the result, so the output keeps the
        // same shape as the input. The default format is yyyy-MM-dd.
        evaluator.putFunction(new LibraryFunction("dateAdd", req(ParameterDataType.DATE), req(ParameterDataType.NUMBER), opt(ParameterDataType.DATE_FORMAT_INPUT), opt(ParameterDataType.DATE_UNITS)) {
            Object run(Object[] a) throws FunctionException {
                Date d = parseDate(a[0], str(a, 2), false);
                if (d == null) {
                    return null;
                }
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // Calendar.add clamps the day, so adding one month to a 31st gives the last day of
                // a shorter following month. The amount is truncated, so 1.9 adds 1.
                c.add(unit(str(a, 3)), num(a, 1).intValue());
                return new SimpleDateFormat(def(str(a, 2), DEFAULT_DATE_FORMAT)).format(c.getTime());
            }
        });
        // Gives d2 minus d1, so the result is negative when the second date is earlier; the units
        // are argument 3 and the format is argument 4.
        evaluator.putFunction(new LibraryFunction("dateDiff", req(ParameterDataType.DATE), req(ParameterDataType.DATE), opt(ParameterDataType.DATE_UNITS), opt(ParameterDataType.DATE_FORMAT_INPUT)) {
            Object run(Object[] a) throws FunctionException {
                Date d1 = parseDate(a[0], str(a, 3), false);
                Date d2 = parseDate(a[1], str(a, 3), false);
                if (d1 == null || d2 == null) {
                    return null;
                }
                long ms = d2.getTime() - d1.getTime();
                int u = unit(str(a, 2));
                // Divisor in milliseconds for the time-based units. Days and unknown-but-accepted
                // units fall through to 86400000.
                long div = u == Calendar.HOUR ? 3600000L : u == Calendar.MINUTE ? 60000L : u == Calendar.SECOND ? 1000L : u == Calendar.WEEK_OF_YEAR ? 7 * 86400000L : 86400000L;
                if (u == Calendar.MONTH || u == Calendar.YEAR) {
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(d1);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(d2);
                    // Counts calendar-month boundaries and ignores the day of the month, so going
                    // from the 31st of one month to the 1st of the next gives 1.
                    int months = (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
                    // Years come from whole months by integer division, so 23 months gives 1.0.
                    return (double) (u == Calendar.YEAR ? months / 12 : months);
                }
                // Elapsed time divided with truncation, so 36 hours in days gives 1.0, and a
                // 23-hour span across a clock change gives 0 days.
                return (double) (ms / div);
            }
        });
        // Default pattern #,##0.## rounds half-even to two places: 1234.567 gives 1,234.57 in an
        // English locale. With locale de_DE, rewritten to the tag de-DE, it gives 1.234,57.
        evaluator.putFunction(new LibraryFunction("numFormat", req(ParameterDataType.NUMBER), opt(ParameterDataType.NUMBER_FORMAT), opt(ParameterDataType.LOCALE)) {
            Object run(Object[] a) throws FunctionException {
                Double n = num(a, 0);
                Locale locale = str(a, 2) == null ? Locale.getDefault() : Locale.forLanguageTag(str(a, 2).replace('_', '-'));
                return new DecimalFormat(def(str(a, 1), "#,##0.##"), DecimalFormatSymbols.getInstance(locale)).format(n);
            }
        });
        // Throws AssertionFailure rather than a plain FunctionException, so
        // LanrarixExpression.evaluate can find it and report the template's own message; it
        // returns true when the condition holds.
        evaluator.putFunction(new LibraryFunction("assert", req(ParameterDataType.BOOLEAN), opt(ParameterDataType.STRING)) {
            Object run(Object[] a) throws FunctionException {
                if (!Evaluator.toBoolean(a[0])) {
                    throw new AssertionFailure(def(str(a, 1), "Assertion failed"));
                }
                return Boolean.TRUE;
            }
        });
        // Only the first character of the pad argument is used, and a blank pad means a space. For
        // example, padLeft('7', 3, '0') gives 007, and a string already at least len long is
        // returned unchanged.
        evaluator.putFunction(new LibraryFunction("padLeft", req(ParameterDataType.STRING), req(ParameterDataType.NUMBER), opt(ParameterDataType.CHAR)) {
            Object run(Object[] a) throws FunctionException {
                return pad(def(str(a, 0), ""), num(a, 1).intValue(), def(str(a, 2), " "), true);
            }
        });
        evaluator.putFunction(new LibraryFunction("padRight", req(ParameterDataType.STRING), req(ParameterDataType.NUMBER), opt(ParameterDataType.CHAR)) {
            Object run(Object[] a) throws FunctionException {
                return pad(def(str(a, 0), ""), num(a, 1).intValue(), def(str(a, 2), " "), false);
            }
        });
        // The second argument is declared, but run reads only the number. The value is truncated
        // first, so 2.7 gives 2nd.
        evaluator.putFunction(new LibraryFunction("ordinal", req(ParameterDataType.NUMBER), opt(ParameterDataType.ORDINAL_FORM)) {
            Object run(Object[] a) throws FunctionException {
                long n = num(a, 0).longValue();
                // The last two digits decide the teens: 11, 12, 13 and 113 all take th, while 21
                // gives 21st and 102 gives 102nd.
                long t = n % 100;
                String suffix = t >= 11 && t <= 13 ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th";
                return n + suffix;
            }
        });
        // Takes a code point: hex with a 0x prefix, otherwise a decimal that is truncated (65.9
        // gives A). A supplementary code point yields a two-char surrogate pair.
        evaluator.putFunction(new LibraryFunction("char", req(ParameterDataType.CHARACTER_CODE)) {
            Object run(Object[] a) throws FunctionException {
                String code = def(str(a, 0), "").trim();
                try {
                    int c = code.startsWith("0x") || code.startsWith("0X") ? Integer.parseInt(code.substring(2), 16) : (int) Double.parseDouble(code);
                    return new String(Character.toChars(c));
                } catch (IllegalArgumentException e) {
                    throw new FunctionException("Invalid character code \"" + code + "\"");
                }
            }
        });
    }

    private static ParameterSignature req(ParameterDataType type) {
        return new ParameterSignature(type, true);
    }

    private static ParameterSignature opt(ParameterDataType type) {
        return new ParameterSignature(type, false);
    }

    /**
     * An argument index beyond those supplied reads as null, which is how omitted optional
     * parameters reach def.
     */
    private static String str(Object[] a, int idx) {
        return idx < a.length ? Evaluator.toText(a[idx]) : null;
    }

    /**
     * Null and the empty string both select the default, so passing '' explicitly also means use
     * the default.
     */
    private static String def(String s, String dflt) {
        return s == null || s.length() == 0 ? dflt : s;
    }

    /**
     * An omitted flag is false.
     */
    private static boolean bool(Object[] a, int idx) {
        return idx < a.length && Evaluator.toBoolean(a[idx]);
    }

    /**
     * A missing or non-numeric argument is an error. The message numbers arguments from 1, so
     * index 1 is reported as Argument 2.
     */
    private static Double num(Object[] a, int idx) throws FunctionException {
        Double d = idx < a.length ? Evaluator.toNumber(a[idx]) : null;
        if (d == null) {
            throw new FunctionException("Argument " + (idx + 1) + " is not a number: \"" + str(a, idx) + "\"");
        }
        return d;
    }

    /**
     * Requires a non-empty with; both callers guarantee this through def(..., " "). It never
     * truncates, and a len of zero or less returns s as is.
     */
    private static String pad(String s, int len, String with, boolean left) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            if (left) {
                sb.insert(0, with.charAt(0));
            } else {
                sb.append(with.charAt(0));
            }
        }
        return sb.toString();
    }

    /**
     * Matches by case-insensitive prefix, so Days, day and dayz all mean days. Blank means days,
     * and anything else, including a bare d, is an error.
     */
    private static int unit(String units) throws FunctionException {
        String u = def(units, "days").toLowerCase();
        if (u.startsWith("day")) {
            return Calendar.DAY_OF_MONTH;
        } else if (u.startsWith("month")) {
            return Calendar.MONTH;
        } else if (u.startsWith("year")) {
            return Calendar.YEAR;
        } else if (u.startsWith("hour")) {
            // Calendar.HOUR is the 12-hour field; Calendar.add still moves by whole hours, and
            // dateDiff divides by 3600000 for it.
            return Calendar.HOUR;
        } else if (u.startsWith("minute")) {
            return Calendar.MINUTE;
        } else if (u.startsWith("second")) {
            return Calendar.SECOND;
        } else if (u.startsWith("week")) {
            return Calendar.WEEK_OF_YEAR;
        }
        throw new FunctionException("Unknown date unit \"" + units + "\"");
    }

    /**
     * Reads a date with the given format, or with the usual formats when none is given. With
     * forceAmerican, month and day are read the American way round (MM/dd).
     */
    private static Date parseDate(Object value, String format, boolean forceAmerican) throws FunctionException {
        // Blank text gives null, which every caller passes on as a null result instead of failing.
        String text = Evaluator.toText(value);
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        // An explicit format is the only one tried. Otherwise forceAmerican tries MM/dd/yyyy and
        // then ISO, and the default is the full list.
        String[] formats = format != null ? new String[]{format} : forceAmerican ? new String[]{"MM/dd/yyyy", "yyyy-MM-dd"} : INPUT_DATE_FORMATS;
        for (String f : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(f);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year, letting the loop try the next format.
            sdf.setLenient(false);
            try {
                return sdf.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            } catch (IllegalArgumentException e) {
                throw new FunctionException("Invalid date format \"" + f + "\"");
            }
        }
        // Reached only when every candidate format has rejected the text.
        throw new FunctionException("Cannot read \"" + text + "\" as a date");
    }

    /**
     * The failure of the template's own assert function: its message is the template author's.
     */
    public static class AssertionFailure extends FunctionException {
        public AssertionFailure(String message) {
            super(message);
        }
    }

    /**
     * A library function: its signature and its work on evaluated arguments.
     */
    private abstract static class LibraryFunction implements Function {
        private final FunctionSignature signature;

        LibraryFunction(String name, ParameterSignature... params) {
            this.signature = new FunctionSignature(name, params, null);
        }

        public FunctionSignature getSignature() {
            return signature;
        }

        /**
         * Arguments arrive already evaluated. run receives only them, so no library function reads
         * the evaluator or its variables.
         */
        public Object execute(Evaluator evaluator, Object[] arguments) throws FunctionException {
            return run(arguments);
        }

        abstract Object run(Object[] a) throws FunctionException;
    }
}
