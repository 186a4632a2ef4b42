/*
 * Writes an int in base 62 by taking remainders, least significant digit first, then reversing the
 * result.
 */
package com.lanrarix.util;

/**
 * Numbers written with the 62 digits 0-9, a-z, A-Z.
 */
public class Base62Util {

    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private Base62Util() {
    }

    /**
     * @return the number in base 62, with a leading '-' when negative
     */
    public static String fromBase10(int value) {
        // The value is widened to long first, so Math.abs of Integer.MIN_VALUE stays positive.
        // Example: 125 gives the digits 1 and then 2, reversed to "21". Zero gives "0".
        long n = Math.abs((long) value);
        StringBuilder sb = new StringBuilder();
        do {
            sb.append(DIGITS.charAt((int) (n % 62)));
            n /= 62;
        } while (n > 0);
        if (value < 0) {
            // The sign is appended last so that the reverse puts it in front.
            sb.append('-');
        }
        return sb.reverse().toString();
    }
}
