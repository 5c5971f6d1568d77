/*
 * Checks the dialer's number helpers under Robolectric: DurationFormatter turning typed numbers
 * into international digits and seconds into clock text, and NumberFormatter building the
 * call-through dial string from the saved MobileDialer preferences.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NumberFormattingTest {

    @Test
    public void formatNumberGivesInternationalDigits() {
        // The plus sign, spaces, brackets and dashes are all dropped, leaving only the digits.
        assertEquals("442079460000", DurationFormatter.formatNumber("+44 (20) 7946-0000", "8801799999999"));
        // A leading 00 is dropped like the plus sign.
        assertEquals("442079460000", DurationFormatter.formatNumber("0044 20 7946 0000", "8801799999999"));
        // A national number takes the longest dial code the user's own number starts with.
        assertEquals("8801712345678", DurationFormatter.formatNumber("01712-345678", "8801799999999"));
        // The code taken here is 1876 rather than 1: 1876 followed by 5551234 (the number without
        // its 0) gives 18765551234.
        assertEquals("18765551234", DurationFormatter.formatNumber("05551234", "18765550000"));
        // When the own number 999 starts with no known dial code, the national number is kept as
        // typed, 0 included.
        assertEquals("01712345678", DurationFormatter.formatNumber("01712345678", "999"));
        assertEquals("111;222", DurationFormatter.join(";", new String[] { "111", "222" }));
    }

    @Test
    public void callThroughDialsAccessNumberThenLoginThenDestination() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // With no access number saved, the destination comes back unchanged.
        assertEquals("4479460000", NumberFormatter.formatNumber("4479460000", prefs, true));
        prefs.edit().putString("access", "5551000").putString("language", "2")
                .putString("PIN", "1234").putString("pass", "").commit();
        // Fields are joined by commas; the empty pass adds no field of its own.
        assertEquals("5551000,2,1234,4479460000", NumberFormatter.formatNumber("4479460000", prefs, true));
        // false leaves out language and PIN, keeping only the access number and the destination.
        assertEquals("5551000,4479460000", NumberFormatter.formatNumber("4479460000", prefs, false));
    }

    @Test
    public void durationsReadAsMinutesAndHours() {
        // Under an hour the text is mm:ss (75 s gives 01:15); from an hour on it is h:mm:ss with
        // an unpadded hour (3725 s is 1 h 2 min 5 s).
        assertEquals("00:00", DurationFormatter.formatDuration(0).toString());
        assertEquals("01:15", DurationFormatter.formatDuration(75).toString());
        assertEquals("1:02:05", DurationFormatter.formatDuration(3725).toString());
    }
}
