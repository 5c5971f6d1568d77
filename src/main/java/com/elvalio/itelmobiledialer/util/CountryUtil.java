/*
 * Gives the SMS sign-up screen CountryCodes' dial-code and flag arrays and its two lookups under
 * its own names; the fields alias the same arrays, not copies.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * The CountryCodes table as the SMS sign-up screen reads it.
 */
public class CountryUtil {
    public static final String[] phoneCodes = CountryCodes.countryCodes;
    public static final int[] flags = CountryCodes.flagIds;

    public static int indexOfIso(String iso) {
        return CountryCodes.indexOfIso(iso);
    }

    public static int indexOfCode(String dialCode) {
        return CountryCodes.indexOfCode(dialCode);
    }
}
