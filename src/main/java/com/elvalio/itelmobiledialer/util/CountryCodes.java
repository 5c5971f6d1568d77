/*
 * Builds four parallel public arrays from one table of rows when the class loads: country name,
 * lower-case ISO code, dial code and flag drawable. Index i means the same country in each array.
 * Linear lookups turn a name, ISO code or dial code back into that index, and callers read a field
 * at the returned index after checking for -1. The static block fills the arrays before any caller
 * can read them, because class initialization runs on first use. Several countries share a dial
 * code, so a lookup by dial code lands on whichever of them comes first in the table.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * Countries with their ISO 3166 codes and international dial codes (digits, no '+'), sorted by
 * name, which the side index of CountrySelectionActivity relies on. The arrays below are
 * parallel and indexed alike.
 */
public class CountryCodes {
    /**
     * Each row must hold exactly three strings: name, ISO code, dial code. The static block reads
     * positions 0, 1 and 2 without checking, so a shorter row throws
     * ArrayIndexOutOfBoundsException while the class loads and leaves the whole class unusable.
     * Rows keep alphabetical order by name. Dial codes are digits only. Shared-code areas carry
     * "1" plus their area code, for example "1684" for American Samoa, while Canada and United
     * States both carry plain "1". Adding a row here is enough, since the arrays size themselves
     * from TABLE.length.
     */
    private static final String[][] TABLE = {
            // name, ISO code, dial code
            { "Afghanistan", "af", "93" },
            { "Albania", "al", "355" },
            { "Algeria", "dz", "213" },
            { "American Samoa", "as", "1684" },
            { "Andorra", "ad", "376" },
            { "Angola", "ao", "244" },
            { "Anguilla", "ai", "1264" },
            { "Antigua and Barbuda", "ag", "1268" },
            { "Argentina", "ar", "54" },
            { "Armenia", "am", "374" },
            { "Aruba", "aw", "297" },
            { "Australia", "au", "61" },
            { "Austria", "at", "43" },
            { "Azerbaijan", "az", "994" },
            { "Bahamas", "bs", "1242" },
            { "Bahrain", "bh", "973" },
            { "Bangladesh", "bd", "880" },
            { "Barbados", "bb", "1246" },
            { "Belarus", "by", "375" },
            { "Belgium", "be", "32" },
            { "Belize", "bz", "501" },
            { "Benin", "bj", "229" },
            { "Bermuda", "bm", "1441" },
            { "Bhutan", "bt", "975" },
            { "Bolivia", "bo", "591" },
            { "Bosnia and Herzegovina", "ba", "387" },
            { "Botswana", "bw", "267" },
            { "Brazil", "br", "55" },
            { "Brunei", "bn", "673" },
            { "Bulgaria", "bg", "359" },
            { "Burkina Faso", "bf", "226" },
            { "Burundi", "bi", "257" },
            { "Cambodia", "kh", "855" },
            { "Cameroon", "cm", "237" },
            { "Canada", "ca", "1" },
            { "Cape Verde", "cv", "238" },
            { "Cayman Islands", "ky", "1345" },
            { "Central African Republic", "cf", "236" },
            { "Chad", "td", "235" },
            { "Chile", "cl", "56" },
            { "China", "cn", "86" },
            { "Colombia", "co", "57" },
            { "Comoros", "km", "269" },
            { "Congo", "cg", "242" },
            { "Congo (DRC)", "cd", "243" },
            { "Cook Islands", "ck", "682" },
            { "Costa Rica", "cr", "506" },
            { "Cote d'Ivoire", "ci", "225" },
            { "Croatia", "hr", "385" },
            { "Cuba", "cu", "53" },
            { "Curacao", "cw", "599" },
            { "Cyprus", "cy", "357" },
            { "Czech Republic", "cz", "420" },
            { "Denmark", "dk", "45" },
            { "Djibouti", "dj", "253" },
            { "Dominica", "dm", "1767" },
            { "Dominican Republic", "do", "1809" },
            { "Ecuador", "ec", "593" },
            { "Egypt", "eg", "20" },
            { "El Salvador", "sv", "503" },
            { "Equatorial Guinea", "gq", "240" },
            { "Eritrea", "er", "291" },
            { "Estonia", "ee", "372" },
            { "Eswatini", "sz", "268" },
            { "Ethiopia", "et", "251" },
            { "Falkland Islands", "fk", "500" },
            { "Faroe Islands", "fo", "298" },
            { "Fiji", "fj", "679" },
            { "Finland", "fi", "358" },
            { "France", "fr", "33" },
            { "French Guiana", "gf", "594" },
            { "French Polynesia", "pf", "689" },
            { "Gabon", "ga", "241" },
            { "Gambia", "gm", "220" },
            { "Georgia", "ge", "995" },
            { "Germany", "de", "49" },
            { "Ghana", "gh", "233" },
            { "Gibraltar", "gi", "350" },
            { "Greece", "gr", "30" },
            { "Greenland", "gl", "299" },
            { "Grenada", "gd", "1473" },
            { "Guadeloupe", "gp", "590" },
            { "Guam", "gu", "1671" },
            { "Guatemala", "gt", "502" },
            { "Guinea", "gn", "224" },
            { "Guinea-Bissau", "gw", "245" },
            { "Guyana", "gy", "592" },
            { "Haiti", "ht", "509" },
            { "Honduras", "hn", "504" },
            { "Hong Kong", "hk", "852" },
            { "Hungary", "hu", "36" },
            { "Iceland", "is", "354" },
            { "India", "in", "91" },
            { "Indonesia", "id", "62" },
            { "Iran", "ir", "98" },
            { "Iraq", "iq", "964" },
            { "Ireland", "ie", "353" },
            { "Israel", "il", "972" },
            { "Italy", "it", "39" },
            { "Jamaica", "jm", "1876" },
            { "Japan", "jp", "81" },
            { "Jordan", "jo", "962" },
            { "Kazakhstan", "kz", "7" },
            { "Kenya", "ke", "254" },
            { "Kiribati", "ki", "686" },
            { "Kuwait", "kw", "965" },
            { "Kyrgyzstan", "kg", "996" },
            { "Laos", "la", "856" },
            { "Latvia", "lv", "371" },
            { "Lebanon", "lb", "961" },
            { "Lesotho", "ls", "266" },
            { "Liberia", "lr", "231" },
            { "Libya", "ly", "218" },
            { "Liechtenstein", "li", "423" },
            { "Lithuania", "lt", "370" },
            { "Luxembourg", "lu", "352" },
            { "Macau", "mo", "853" },
            { "Madagascar", "mg", "261" },
            { "Malawi", "mw", "265" },
            { "Malaysia", "my", "60" },
            { "Maldives", "mv", "960" },
            { "Mali", "ml", "223" },
            { "Malta", "mt", "356" },
            { "Marshall Islands", "mh", "692" },
            { "Martinique", "mq", "596" },
            { "Mauritania", "mr", "222" },
            { "Mauritius", "mu", "230" },
            { "Mayotte", "yt", "262" },
            { "Mexico", "mx", "52" },
            { "Micronesia", "fm", "691" },
            { "Moldova", "md", "373" },
            { "Monaco", "mc", "377" },
            { "Mongolia", "mn", "976" },
            { "Montenegro", "me", "382" },
            { "Montserrat", "ms", "1664" },
            { "Morocco", "ma", "212" },
            { "Mozambique", "mz", "258" },
            { "Myanmar", "mm", "95" },
            { "Namibia", "na", "264" },
            { "Nauru", "nr", "674" },
            { "Nepal", "np", "977" },
            { "Netherlands", "nl", "31" },
            { "New Caledonia", "nc", "687" },
            { "New Zealand", "nz", "64" },
            { "Nicaragua", "ni", "505" },
            { "Niger", "ne", "227" },
            { "Nigeria", "ng", "234" },
            { "North Korea", "kp", "850" },
            { "North Macedonia", "mk", "389" },
            { "Northern Mariana Islands", "mp", "1670" },
            { "Norway", "no", "47" },
            { "Oman", "om", "968" },
            { "Pakistan", "pk", "92" },
            { "Palau", "pw", "680" },
            { "Palestine", "ps", "970" },
            { "Panama", "pa", "507" },
            { "Papua New Guinea", "pg", "675" },
            { "Paraguay", "py", "595" },
            { "Peru", "pe", "51" },
            { "Philippines", "ph", "63" },
            { "Poland", "pl", "48" },
            { "Portugal", "pt", "351" },
            { "Puerto Rico", "pr", "1787" },
            { "Qatar", "qa", "974" },
            { "Reunion", "re", "262" },
            { "Romania", "ro", "40" },
            { "Russia", "ru", "7" },
            { "Rwanda", "rw", "250" },
            { "Saint Kitts and Nevis", "kn", "1869" },
            { "Saint Lucia", "lc", "1758" },
            { "Saint Vincent and the Grenadines", "vc", "1784" },
            { "Samoa", "ws", "685" },
            { "San Marino", "sm", "378" },
            { "Sao Tome and Principe", "st", "239" },
            { "Saudi Arabia", "sa", "966" },
            { "Senegal", "sn", "221" },
            { "Serbia", "rs", "381" },
            { "Seychelles", "sc", "248" },
            { "Sierra Leone", "sl", "232" },
            { "Singapore", "sg", "65" },
            { "Slovakia", "sk", "421" },
            { "Slovenia", "si", "386" },
            { "Solomon Islands", "sb", "677" },
            { "Somalia", "so", "252" },
            { "South Africa", "za", "27" },
            { "South Korea", "kr", "82" },
            { "South Sudan", "ss", "211" },
            { "Spain", "es", "34" },
            { "Sri Lanka", "lk", "94" },
            { "Sudan", "sd", "249" },
            { "Suriname", "sr", "597" },
            { "Sweden", "se", "46" },
            { "Switzerland", "ch", "41" },
            { "Syria", "sy", "963" },
            { "Taiwan", "tw", "886" },
            { "Tajikistan", "tj", "992" },
            { "Tanzania", "tz", "255" },
            { "Thailand", "th", "66" },
            { "Timor-Leste", "tl", "670" },
            { "Togo", "tg", "228" },
            { "Tonga", "to", "676" },
            { "Trinidad and Tobago", "tt", "1868" },
            { "Tunisia", "tn", "216" },
            { "Turkey", "tr", "90" },
            { "Turkmenistan", "tm", "993" },
            { "Turks and Caicos Islands", "tc", "1649" },
            { "Tuvalu", "tv", "688" },
            { "Uganda", "ug", "256" },
            { "Ukraine", "ua", "380" },
            { "United Arab Emirates", "ae", "971" },
            { "United Kingdom", "gb", "44" },
            { "United States", "us", "1" },
            { "Uruguay", "uy", "598" },
            { "Uzbekistan", "uz", "998" },
            { "Vanuatu", "vu", "678" },
            { "Venezuela", "ve", "58" },
            { "Vietnam", "vn", "84" },
            { "Virgin Islands (British)", "vg", "1284" },
            { "Virgin Islands (US)", "vi", "1340" },
            { "Yemen", "ye", "967" },
            { "Zambia", "zm", "260" },
            { "Zimbabwe", "zw", "263" },
    };

    /**
     * Sized from TABLE.length and filled in the static block below. The references are final but
     * the elements are not, so a write to an element is seen by every reader, including
     * CountryUtil's aliases of these arrays.
     */
    public static final String[] countryNames = new String[TABLE.length];
    public static final String[] isoCodes = new String[TABLE.length];
    /**
     * Holds dial codes without '+', for example "44". DurationFormatter.formatNumber scans this
     * array for the longest prefix of the user's account number, so an entry here also changes how
     * numbers are rewritten.
     */
    public static final String[] countryCodes = new String[TABLE.length];
    /** R.drawable ids; one placeholder flag serves every country. */
    public static final int[] flagIds = new int[TABLE.length];

    static {
        // One index i is written into all four arrays in the same pass, which keeps them parallel.
        // Reordering or filtering one array alone would make names, codes and flags disagree.
        for (int i = 0; i < TABLE.length; i++) {
            countryNames[i] = TABLE[i][0];
            isoCodes[i] = TABLE[i][1];
            countryCodes[i] = TABLE[i][2];
            // Every slot gets the same drawable id, so getFlagId returns flag_placeholder for
            // whatever code it is given.
            flagIds[i] = R.drawable.flag_placeholder;
        }
    }

    /**
     * Index of the ISO code, in any case (getSimCountryIso gives lower case), or -1.
     */
    public static int indexOfIso(String iso) {
        // Compares case-insensitively, so "GB", "gb" and "Gb" all find United Kingdom.
        return indexOf(isoCodes, iso, true);
    }

    public static int indexOfCountryName(String name) {
        // Exact, case-sensitive match on the full display name: "united kingdom" or a name with
        // extra spaces gives -1.
        return indexOf(countryNames, name, false);
    }

    /**
     * Index of the first country with this dial code, or -1 (also for null).
     */
    public static int indexOfCode(String dialCode) {
        // The first match wins. "1" gives Canada's index, not that of United States; "7" gives
        // Kazakhstan before Russia; "262" gives Mayotte before Reunion. The code must be bare
        // digits, so "+44" or " 44" finds nothing.
        return indexOf(countryCodes, dialCode, false);
    }

    /**
     * Falls back to the placeholder drawable for an unknown or null dial code, so the result is
     * always a usable image resource and callers need no -1 check.
     */
    public static int getFlagId(String dialCode) {
        int index = indexOfCode(dialCode);
        return index == -1 ? R.drawable.flag_placeholder : flagIds[index];
    }

    /**
     * Scans from index 0, so the lowest matching index is returned and the cost grows with the
     * table size. Null is answered before the loop. Elements are never null, since the static
     * block fills every slot, so calling equals on values[i] cannot throw NullPointerException.
     */
    private static int indexOf(String[] values, String value, boolean ignoreCase) {
        if (value == null) {
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            if (ignoreCase ? values[i].equalsIgnoreCase(value) : values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
