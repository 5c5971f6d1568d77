/*
 * Checks ContactLookup against an address book provider registered under the contacts authority.
 * Name lookups go through phone_lookup URIs, and the full phone table backs number lists, the
 * number-to-names map and labelled phone items. The provider answers any projection from a fixed
 * table, so the test also fixes which columns ContactLookup reads.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.database.PhoneNumberItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

    /** An address book of two phone rows: Ann's mobile and Bob's number under a custom label. */
    public static class AddressBook extends ContentProvider {
        /**
         * The columns are name, number, type and custom label. Type 2 is the platform's mobile
         * type, and type 0 is custom, which takes its label from the fourth column.
         */
        private static final Object[][] PHONES = { { "Ann", "+44 20 7946 0000", 2, null },
                { "Bob", "0088 01712 345678", 0, "Boat" } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // phone_lookup URIs return only the row whose number equals the last path segment
            // exactly; every other URI gets every row.
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            for (Object[] phone : PHONES) {
                if (lookup && !phone[1].equals(uri.getLastPathSegment())) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Requested columns outside these four come back null.
                    int column = Arrays.asList("display_name", "data1", "data2", "data3").indexOf(projection[i]);
                    row[i] = column < 0 ? null : phone[column];
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void namesNumbersAndLabelsComeFromTheAddressBook() {
        // Registering under ContactsContract.AUTHORITY routes ContactLookup's queries to this
        // provider.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        assertEquals("Ann", ContactLookup.getContactName(context, "+44 20 7946 0000"));
        // A number with no exact row gives null instead of a partial match.
        assertNull(ContactLookup.getContactName(context, "+1 555"));
        assertNull(ContactLookup.getContactName(context, "unknown"));

        // Numbers are keyed in the database's normal form, which subscriptions compare against.
        assertTrue(ContactLookup.getContactNumbers(context).containsAll(Arrays.asList("442079460000", "8801712345678")));
        // Each normalized number maps to the list of names that own it.
        assertEquals(Arrays.asList("Bob"), ContactLookup.loadContactMap(context).get("8801712345678"));

        ArrayList<PhoneNumberItem> phones = ContactLookup.getPhoneNumbers(context, "1");
        // The mobile type gets the platform's standard label, while the custom row keeps its own
        // text. The list keeps the provider's row order.
        assertEquals("Mobile", phones.get(0).label);
        assertEquals("Boat", phones.get(1).label);
    }
}
