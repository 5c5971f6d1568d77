/*
 * Answers contacts provider queries in Robolectric tests from an in-memory SQLite database.
 * install registers it under the contacts authority, which builds the provider and runs onCreate
 * to make the tables and a phone_lookup view. addContact then seeds one contact with one data row,
 * and query maps each contacts URI onto an SQL condition over those tables. Every cursor it
 * returns from the database is recorded, so openCursors shows whether the code under test closed
 * them. The database and the cursor list are static, so addContact and openCursors work only after
 * install.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * An address book for tests: the contacts provider's contacts, filter, phones, e-mails and phone lookup queries
 * over an in-memory database.
 */
public class TestAddressBook extends ContentProvider {

    /**
     * Shared by the static helpers and by query; replaced on every onCreate, so contacts added
     * before a new install are gone.
     */
    private static SQLiteDatabase db;
    private static final List<Cursor> cursors = new ArrayList<>();

    public static void install() {
        Robolectric.setupContentProvider(TestAddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database held only in memory, so nothing is kept on disk between
        // runs.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
                + " photo_id INTEGER, has_phone_number INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, photo_uri TEXT)");
        // The view joins every data row with its contact and exposes data1 as number, so a lookup
        // by number matches e-mail rows too; photo_uri is always NULL.
        db.execSQL("CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name,"
                + " c.lookup AS lookup, NULL AS photo_uri, d.data1 AS number FROM data d JOIN contacts c ON c._id = d.contact_id");
        return true;
    }

    /** How many of the cursors this address book answered are still open. */
    public static int openCursors() {
        int open = 0;
        for (Cursor c : cursors) open += c.isClosed() ? 0 : 1;
        return open;
    }

    /** Adds a contact with a mobile number or, when address holds an '@', an e-mail address. */
    public static long addContact(String name, String address) {
        // Any '@' marks an e-mail: the contact then gets has_phone_number 0 and an Email row of
        // type home; otherwise a mobile Phone row.
        boolean email = address.contains("@");
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The lookup key is built from the name alone, so two contacts with the same name share
        // one.
        contact.put("lookup", "lookup-" + name);
        contact.put("has_phone_number", email ? 0 : 1);
        // The new contact's row id becomes the data row's contact_id, which is what the
        // phone_lookup view joins on.
        long id = db.insert("contacts", null, contact);
        ContentValues data = new ContentValues();
        data.put("contact_id", id);
        data.put("display_name", name);
        data.put("mimetype", email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
        data.put("data1", address);
        data.put("data2", email ? Email.TYPE_HOME : Phone.TYPE_MOBILE);
        db.insert("data", null, data);
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        String where = null;
        String arg = null;
        // A path like contacts/filter/ann matches display names starting with the last segment
        // (LIKE 'ann%'), on the table named by the first segment.
        if (path.size() == 3 && path.get(1).equals("filter")) {
            where = "display_name LIKE ?";
            arg = path.get(2) + "%";
        } else if (path.size() == 3) {
            // Any other three-segment path gets an empty cursor with the asked columns; it is not
            // added to cursors, so openCursors never counts it.
            return new MatrixCursor(projection);
        } else if (table.equals("data")) {
            where = "mimetype = ?";
            // data/emails selects e-mail rows; any other data path, such as data/phones, selects
            // phone rows.
            arg = path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
        } else if (table.equals("phone_lookup")) {
            where = "number = ?";
            // The segment is compared with the stored number as typed, so a lookup must match it
            // exactly, formatting included.
            arg = path.get(1);
        }
        if (where != null) {
            // The caller's selection is bracketed and ANDed with the URI's condition, and the
            // URI's argument is appended last because its ? comes last: 'starred = ?' with {1}
            // becomes '(starred = ?) AND display_name LIKE ?' with {1, ann%}.
            selection = selection == null ? where : "(" + selection + ") AND " + where;
            int n = selectionArgs == null ? 0 : selectionArgs.length;
            String[] args = new String[n + 1];
            if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
            args[n] = arg;
            selectionArgs = args;
        }
        // Paths with no condition, such as contacts or profile, query the table named by their
        // first segment as it stands, with the caller's selection only.
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursors.add(c);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Writes through the provider are not stored; tests add rows with addContact instead.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates go straight to the table named by the first path segment with the caller's own
        // selection, and return the rows changed.
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }
}
