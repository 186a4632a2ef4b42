/*
 * Groups time units, each carrying a display name and the Calendar field it moves, so a caller can
 * shift a millisecond time by a whole number of that unit; the outer class is never instantiated.
 */
package com.lanrarix.util;

import java.util.Calendar;

/**
 * Date helpers.
 */
public class DateUtilities {

    private DateUtilities() {
    }

    /**
     * A unit of time that can be added to a date.
     */
    public enum Unit {
        SECOND("seconds", Calendar.SECOND), MINUTE("minutes", Calendar.MINUTE), HOUR("hours", Calendar.HOUR_OF_DAY),
        DAY("days", Calendar.DAY_OF_MONTH), WEEK("weeks", Calendar.WEEK_OF_YEAR), MONTH("months", Calendar.MONTH), YEAR("years", Calendar.YEAR);

        private final String name;
        private final int field;

        Unit(String name, int field) {
            this.name = name;
            this.field = field;
        }

        public String getName() {
            return name;
        }

        /**
         * The time (in milliseconds) the given amount of this unit after the given time.
         */
        public long add(int amount, long millis) {
            // Calendar.add works in the default time zone and moves the larger fields along as
            // needed, so adding 1 MONTH to 31 January gives the last day of February; a negative
            // amount moves the time back.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            c.add(field, amount);
            return c.getTimeInMillis();
        }
    }
}
