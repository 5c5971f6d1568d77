/*
 * Reads the saved call-through settings and builds a comma-separated dial string from them.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

/**
 * Builds the number the native dialer calls for call-through.
 */
public class NumberFormatter {

    /**
     * Returns the access number followed, after pauses (","), by the destination. With login set,
     * the IVR language, PIN and password that Options saves go between them, each after a pause;
     * empty ones are left out. Without an access number the destination is dialled directly.
     */
    public static String formatNumber(String number, SharedPreferences prefs, boolean login) {
        // Example: access "5550", login true, language "1", PIN empty, pass "99" and number
        // "12345" give "5550,1,99,12345".
        String access = prefs.getString("access", "");
        if (access.length() == 0) {
            return number;
        }
        StringBuilder dial = new StringBuilder(access);
        if (login) {
            // The order of these keys sets the order in which the IVR receives the values.
            String[] keys = { "language", "PIN", "pass" };
            for (String key : keys) {
                String value = prefs.getString(key, "");
                if (value.length() > 0) {
                    dial.append(',').append(value);
                }
            }
        }
        return dial.append(',').append(number).toString();
    }
}
