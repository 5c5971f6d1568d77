/*
 * Checks the CountryCodes and CountryUtil lookups by ISO code, dial code and name, which all
 * return an index into parallel arrays, and checks that the names are sorted.
 */
package com.elvalio.itelmobiledialer.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

    @Test
    public void looksUpByIsoCodeInAnyCase() {
        int bd = CountryCodes.indexOfIso("bd");
        // ISO lookup ignores case.
        assertEquals(bd, CountryCodes.indexOfIso("BD"));
        assertEquals("Bangladesh", CountryCodes.countryNames[bd]);
        // CountryUtil keeps its own tables, which must agree with CountryCodes for the same
        // country.
        assertEquals("880", CountryUtil.phoneCodes[CountryUtil.indexOfIso("bd")]);
        assertEquals(-1, CountryCodes.indexOfIso("zz"));
    }

    @Test
    public void looksUpByDialCodeAndName() {
        assertEquals("United Kingdom", CountryCodes.countryNames[CountryUtil.indexOfCode("44")]);
        assertEquals(-1, CountryUtil.indexOfCode(null));
        // Dial codes are stored without a plus, so a plus-prefixed code finds nothing, and null
        // gives -1 instead of throwing.
        assertEquals(-1, CountryUtil.indexOfCode("+44"));
        int de = CountryCodes.indexOfCountryName("Germany");
        assertEquals("49", CountryCodes.countryCodes[de]);
        // getFlagId looks up by dial code and returns the flag at that same index.
        assertEquals(CountryCodes.flagIds[de], CountryCodes.getFlagId("49"));
    }

    @Test
    public void namesAreSortedForTheSideIndexAndSignupDefaultExists() {
        assertTrue(CountryCodes.countryNames.length > 61);
        for (int i = 1; i < CountryCodes.countryNames.length; i++) {
            // Strictly ascending order also rules out duplicate names.
            assertTrue(CountryCodes.countryNames[i], CountryCodes.countryNames[i - 1].compareTo(CountryCodes.countryNames[i]) < 0);
        }
    }
}
