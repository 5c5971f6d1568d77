/*
 * Wraps ContentResolver queries on ContactsContract. Name, photo and photo-URI lookups by number
 * go through lookup and first, which read one column of the first matching row and close the
 * cursor. The collection methods read every phone row and normalize each number with
 * CallLogDatabase. The Cursor-returning queries hand their open cursor to the caller, who owns and
 * closes it.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.PhoneNumberItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Queries on the address book. Each lookup returns null when nothing is found; numbers the
 * address book cannot hold ("unknown", "") find nothing.
 */
public class ContactLookup {

    /**
     * The data row behind a contact-app ACTION_VIEW intent.
     */
    public static class ResolvedData {
        public String name, number, mimeType, summary, details;
    }

    /**
     * Keeps only contacts with a non-empty display name and at least one phone number. The full
     * list and the search share this filter and the name order, so they list alike.
     */
    private static final String CONTACT_ROWS = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
            + Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))";
    /**
     * _ID, name, lookup key and photo id: every contact cursor from this class has these four
     * columns in this order.
     */
    private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME,
            Contacts.LOOKUP_KEY, Contacts.PHOTO_ID };

    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        String id = lookup(context, number, PhoneLookup._ID);
        // Takes two queries: the number resolves to a contact id, then the photo is read by that
        // id.
        return id == null ? null : getContactPhoto(context, Integer.parseInt(id));
    }

    public static Bitmap getContactPhoto(Context context, int contactId) {
        // Without the preferHighres flag, openContactPhotoInputStream returns the thumbnail.
        return decode(Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
    }

    /** The high-resolution photo where there is one. */
    public static Bitmap loadContactPhoto(Context context, long contactId) {
        // The true flag asks for the larger photo and falls back to the thumbnail when there is
        // none.
        return decode(Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), true));
    }

    public static Bitmap loadContactPhotoLegacy(Context context, long contactId) {
        return decode(Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
    }

    public static Uri getContactPhotoUri(Context context, String number) {
        String uri = lookup(context, number, PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    /** The user's own (profile) photo. */
    public static Uri getContactPhotoUri(Context context) {
        // Profile.CONTENT_URI holds the device owner's own contact. With no profile row, first
        // returns null and so does this.
        String uri = first(context, ContactsContract.Profile.CONTENT_URI, Contacts.PHOTO_URI, null, null);
        return uri == null ? null : Uri.parse(uri);
    }

    /** Every address-book number, in CallLogDatabase.normalizeNumber form. */
    public static Collection<String> getContactNumbers(Context context) {
        // LinkedHashSet keeps the provider's order while two rows that normalize to the same text
        // count once.
        Collection<String> numbers = new LinkedHashSet<String>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                null, null, null);
        // A null cursor yields an empty set, not null, unlike the single-value lookups.
        if (c == null) return numbers;
        CallLogDatabase db = CallLogDatabase.getInstance(context);
        while (c.moveToNext()) {
            String number = db.normalizeNumber(c.getString(0));
            // Numbers that normalizeNumber turns into null or empty text are skipped.
            if (number != null && number.length() > 0) numbers.add(number);
        }
        c.close();
        return numbers;
    }

    /** Each normalized address-book number with the display names it is filed under. */
    public static MultiValueMap<String, String> loadContactMap(Context context) {
        MultiValueMap<String, String> map = new MultiValueMap<String, String>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
        // An empty map, not null, on a null cursor.
        if (c == null) return map;
        CallLogDatabase db = CallLogDatabase.getInstance(context);
        while (c.moveToNext()) {
            String number = db.normalizeNumber(c.getString(0));
            if (number != null && number.length() > 0) map.put(number, c.getString(1));
        }
        c.close();
        return map;
    }

    /** Starred contacts, by name. */
    public static Cursor getContactsCursor(Context context) {
        // STARRED=1 selects favourites. The cursor is returned open and the caller closes it.
        return context.getContentResolver().query(Contacts.CONTENT_URI, CONTACT_COLUMNS,
                Contacts.STARRED + "=1", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /** The rows and order of ContactsFragment's list. */
    public static Cursor queryAllContacts(Context context) {
        return context.getContentResolver().query(Contacts.CONTENT_URI, CONTACT_COLUMNS, CONTACT_ROWS,
                null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    public static Cursor searchContacts(Context context, String text) {
        // Uri.encode escapes the search text, so characters such as '/' stay part of the filter
        // instead of the path.
        return context.getContentResolver().query(
                Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(text)), CONTACT_COLUMNS,
                CONTACT_ROWS, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    public static ArrayList<PhoneNumberItem> getPhoneNumbers(Context context, String contactId) {
        ArrayList<PhoneNumberItem> items = new ArrayList<PhoneNumberItem>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL }, Phone.CONTACT_ID + "=?",
                new String[] { contactId }, null);
        if (c == null) return items;
        while (c.moveToNext()) {
            PhoneNumberItem item = new PhoneNumberItem();
            item.number = c.getString(0);
            item.type = c.getInt(1);
            // getTypeLabel gives the localized name of the type, or the row's own LABEL when the
            // type is custom.
            item.label = Phone.getTypeLabel(context.getResources(), item.type, c.getString(2)).toString();
            items.add(item);
        }
        c.close();
        return items;
    }

    public static boolean isFavourite(Context context, String contactId) {
        // STARRED is read as text and only "1" counts, so a contact id that matches nothing
        // returns false.
        return "1".equals(first(context, Contacts.CONTENT_URI, Contacts.STARRED, Contacts._ID + "=?",
                new String[] { contactId }));
    }

    public static ResolvedData resolve(Context context, Uri uri) {
        Cursor c = context.getContentResolver().query(uri, new String[] { Data.DISPLAY_NAME, Data.DATA1,
                Data.MIMETYPE, Data.DATA2, Data.DATA3 }, null, null, null);
        if (c == null) return null;
        ResolvedData data = null;
        // Only the first row is used. A uri that matches nothing returns null, as a null cursor
        // does.
        if (c.moveToFirst()) {
            data = new ResolvedData();
            data.name = c.getString(0);
            data.number = c.getString(1);
            data.mimeType = c.getString(2);
            data.summary = c.getString(3);
            data.details = c.getString(4);
        }
        c.close();
        return data;
    }

    private static String lookup(Context context, String number, String column) {
        // A number with no digits, such as "unknown" or "", returns null before any query.
        // Uri.encode keeps characters like '#' from cutting the filter path short.
        if (number == null || number.replaceAll("\\D", "").length() == 0) return null;
        return first(context, Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                column, null, null);
    }

    private static String first(Context context, Uri uri, String column, String selection, String[] args) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(uri, new String[] { column }, selection, args, null);
        if (c == null) return null;
        // Reads only the first row's value. An empty result gives null.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private static Bitmap decode(InputStream in) {
        // No photo means a null stream and so a null Bitmap.
        if (in == null) return null;
        try {
            // decodeStream returns null for data it cannot decode. The stream is closed either
            // way.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
