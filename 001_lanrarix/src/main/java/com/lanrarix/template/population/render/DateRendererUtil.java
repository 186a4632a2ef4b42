/*
 * Turns a Date, or text that parses as a date, into formatted text. Text is tried against one
 * given format or a list of defaults, each parsed strictly and accepted only if the whole text is
 * used. The first date found is formatted with the output format in the same locale.
 */
package com.lanrarix.template.population.render;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes dates for date fields and functions.
 */
public class DateRendererUtil
{
    public static final String DEFAULT_OUTPUT_DATE_FORMAT = "dd MMM yyyy";

    /**
     * The last entry equals the default output format, so a date written with the defaults can be
     * read back with them. Day comes before month in the slashed and dashed forms.
     */
    private static final String[] DEFAULT_INPUT_DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy", "dd MMM yyyy" };
    /**
     * The same formats with month first: "03/04/2020" reads as March 4 here but as 3 April with
     * the defaults.
     */
    private static final String[] AMERICAN_INPUT_DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd", "MM/dd/yyyy", "MM-dd-yyyy", "MMM dd yyyy" };

    /**
     * @return the formats a date value is read with when no format is given
     */
    public static String[] getDefaultInputDateFormats()
    {
        // A copy, so callers cannot change the shared list.
        return DEFAULT_INPUT_DATE_FORMATS.clone();
    }

    /**
     * @param value a Date, or text read with the input format (or the default input formats)
     * @param inputFormat the format of a text value, or null
     * @param locale the locale of the text and of the result; null for the default
     * @param outputFormat the result's format, or null for DEFAULT_OUTPUT_DATE_FORMAT
     * @param forceAmerican read a text value month first when no input format is given
     * @return the formatted date, or null for no value
     * @throws InvalidDateFormatException when a format is invalid or the value is not a date
     */
    public String format(Object value, String inputFormat, Locale locale, String outputFormat, boolean forceAmerican)
            throws InvalidDateFormatException
    {
        if (value == null)
        {
            return null;
        }
        Locale l = locale == null ? Locale.getDefault() : locale;
        Date date;
        if (value instanceof Date)
        {
            date = (Date) value;
        }
        else
        {
            String text = value.toString().trim();
            // Blank text counts as no value, like null, and is not an error.
            if (text.length() == 0)
            {
                return null;
            }
            String[] formats = inputFormat != null ? new String[] { inputFormat }
                    : forceAmerican ? AMERICAN_INPUT_DATE_FORMATS : getDefaultInputDateFormats();
            date = null;
            for (int i = 0; date == null && i < formats.length; i++)
            {
                ParsePosition position = new ParsePosition(0);
                Date parsed = formatter(formats[i], l).parse(text, position);
                // A partial parse is rejected, and with strict parsing "31/02/2020" fails too.
                if (parsed != null && position.getIndex() == text.length())
                {
                    date = parsed;
                }
            }
            if (date == null)
            {
                throw new InvalidDateFormatException("Cannot read [" + text + "] as a date");
            }
        }
        // With the default output format and an English locale, 3 April 2020 comes out as "03 Apr
        // 2020".
        return formatter(outputFormat == null ? DEFAULT_OUTPUT_DATE_FORMAT : outputFormat, l).format(date);
    }

    private static SimpleDateFormat formatter(String format, Locale locale) throws InvalidDateFormatException
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
            // Strict, so an out-of-range day or month does not roll over into the next month.
            sdf.setLenient(false);
            return sdf;
        }
        catch (IllegalArgumentException e)
        {
            // An invalid pattern is reported as the method's declared checked exception.
            throw new InvalidDateFormatException("Invalid date format [" + format + "]: " + e.getMessage());
        }
    }

    public static class InvalidDateFormatException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public InvalidDateFormatException(String message)
        {
            super(message);
        }
    }
}
