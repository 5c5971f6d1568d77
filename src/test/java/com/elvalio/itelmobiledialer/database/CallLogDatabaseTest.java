/*
 * Exercises CallLogDatabase as one shared instance holding the call log, chat, subscriber
 * presence, SMS, top-up and purchase tables. Each test writes rows through the methods the app
 * uses, then reads them back through query cursors by column name and through the single-value
 * getters. setUp fetches the singleton for the Robolectric application, and call and chat build
 * the records. Every cursor passed through keep is closed after the test. Writes are also checked
 * through the content URIs they notify on the application's content resolver.
 */
package com.elvalio.itelmobiledialer.database;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job written as the service or signalling layer writes it and read as its screen reads it,
 * through the columns the screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogDatabaseTest {

    private Application app;
    private CallLogDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // getInstance hands out one shared object; the assertSame further down relies on a later
        // call with another context returning this same instance.
        db = CallLogDatabase.getInstance(app);
    }

    /**
     * Builds a call record from its four fields as given, so the expected values in the asserts
     * are these arguments.
     */
    private static CallInfo call(String number, long time, int type, long duration) {
        CallInfo c = new CallInfo();
        c.number = number;
        c.time = time;
        c.type = type;
        c.duration = duration;
        return c;
    }

    /**
     * Builds a chat message: type 1 also sets status 200 and read 0, and any other type sets
     * status -1 and read 1, which is why only type-1 messages count as unread below.
     */
    private static ChatMessage chat(String number, String groupId, String callId, String text, long time, int type) {
        ChatMessage m = new ChatMessage();
        m.number = number;
        m.groupId = groupId;
        m.callId = callId;
        m.content = text;
        m.timestamp = time;
        m.type = type;
        m.status = type == 1 ? 200 : -1;
        m.read = type == 1 ? 0 : 1;
        return m;
    }

    private final List<Cursor> open = new java.util.ArrayList<Cursor>();

    @After
    public void closeCursors() {
        for (Cursor c : open) c.close();
    }

    private Cursor keep(Cursor c) {
        open.add(c);
        return c;
    }

    /**
     * Counts rows and registers the cursor for closing in one step, so a query result can be
     * passed inline.
     */
    private int rows(Cursor c) {
        return keep(c).getCount();
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    /**
     * Maps Robolectric's notification records to their URIs so a test can check which content URI
     * a write announced.
     */
    private List<Uri> notified() {
        return shadowOf(app.getContentResolver()).getNotifiedUris().stream().map(n -> n.uri)
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void callLogPagesNewestFirstRecallsLastDialedAndDeletesByIds() {
        // With no calls stored the last dialed number is the empty string, not null.
        assertEquals("", db.getLastDialedNumber());
        db.addCallLog(call("111", 1000, 0, 65));
        db.addCallLog(call("222", 3000, 1, 10));
        db.addCallLog(call("333", 2000, 3, 0));
        // A write announces the call log URI, which is a child path of CONTENT_URI.
        assertTrue(notified().contains(CallLogDatabase.CALL_LOG_URI));
        assertTrue(CallLogDatabase.CALL_LOG_URI.toString().startsWith(CallLogDatabase.CONTENT_URI + "/"));

        // Times 1000, 3000 and 2000 were inserted out of order; a limit of 2 returns the 3000 and
        // 2000 rows newest first and leaves out the 1000 row.
        Cursor c = keep(db.getCallLogs(2));
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("222", text(c, "number"));
        assertEquals(10, Long.parseLong(text(c, "duration")));
        assertEquals(1, c.getInt(c.getColumnIndex("type")));
        c.moveToNext();
        assertEquals(2000, c.getLong(c.getColumnIndex("date")));
        // The id of the "333" row is kept for the delete below.
        long id = c.getLong(c.getColumnIndex("_id"));
        // "333" is returned although "222" is newer, so the type-1 row is passed over; once the
        // "333" row is deleted the answer falls back to "111".
        assertEquals("333", db.getLastDialedNumber());

        // An empty id list deletes nothing, and all three rows remain.
        db.deleteCallLogs("");
        assertEquals(3, rows(db.getCallLogs(50)));
        // The ids form a comma-separated list; 9999 matches no row and is ignored, so one row
        // goes.
        db.deleteCallLogs(id + ",9999");
        assertEquals("111", db.getLastDialedNumber());
        assertEquals(2, rows(db.getCallLogs(50)));

        // The service closes the store when SIP stops; later users go on through getInstance.
        db.close();
        // After close the same instance is still handed out, even for a different Context, and a
        // later write goes through on it.
        assertSame(db, CallLogDatabase.getInstance(new ContextWrapper(app)));
        db.deleteAllCallLogs();
        assertEquals(0, rows(db.getCallLogs(50)));
    }

    @Test
    public void chatOneToOneAndGroupListOneRowPerConversationWithUnreadCounts() {
        long t = System.currentTimeMillis();
        // "+880 1711" and "8801711" are stored under the same number, so all three messages form
        // one conversation; times are offsets from the current time.
        db.insertMessage(chat("+880 1711", "", "a1", "hi", t + 1000, 1));
        db.insertMessage(chat("8801711", "", "a2", "hello back", t + 2000, 0));
        db.insertMessage(chat("8801711", "", "a3", "how are you", t + 3000, 1));
        db.insertGroup("g0", "G1", "Friends", "8801711;8801922", 1);
        db.insertGroupNotice("g0", "G1", "Group has been created");
        db.insertGroupMessage(chat("8801922", "G1", "b1", "group hi", t + 4000, 1));
        assertTrue(notified().contains(CallLogDatabase.MESSAGE_URI));

        // One row per conversation, newest first: the group at t+4000, then the one-to-one chat
        // showing its latest message at t+3000.
        Cursor all = keep(db.getAllMessages());
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("G1", text(all, "groupid"));
        assertEquals("group hi", text(all, "messagecontent"));
        all.moveToNext();
        // A one-to-one row has a null group id, which tells the two kinds of row apart.
        assertNull(text(all, "groupid"));
        assertEquals("8801711", text(all, "number"));
        assertEquals("how are you", text(all, "messagecontent"));
        assertEquals(1, all.getInt(all.getColumnIndex("messagetype")));
        assertEquals(1, rows(db.searchMessages("back")));

        assertEquals("Friends", db.getGroupName("G1"));
        // The member string given to insertGroup is split at its semicolons; an unknown group
        // gives an empty array, not null.
        assertArrayEquals(new String[]{"8801711", "8801922"}, db.getGroupMembers("G1"));
        assertEquals(0, db.getGroupMembers("nope").length);
        assertTrue(db.groupExists("G1"));
        // Both permissions read back as the 1 passed last to insertGroup.
        assertEquals(1, db.getRemovePermission("G1"));
        assertEquals(1, db.getSendPermission("G1"));

        // Two type-1 messages (a1, a3) are unread for 8801711 and one (b1) for G1, three in all;
        // marking 8801711 read leaves only the group's one.
        assertEquals(2, db.getUnreadMessageCount("8801711"));
        assertEquals(1, db.getUnreadGroupMessageCount("G1"));
        assertEquals(3, db.getUnreadMessageCount());
        db.markMessagesAsRead("8801711");
        assertEquals(0, db.getUnreadMessageCount("8801711"));
        assertEquals(1, db.getUnreadMessageCount());

        // The chat screen pages the newest rows, shown oldest first; a group being created has no number.
        Cursor page = keep(db.getMessages(db.normalizeNumber("+8801711"), 2));
        // With a limit of 2 the newest two messages, t+2000 and t+3000, come back oldest first, so
        // the first row is "hello back"; normalizeNumber turns "+8801711" into the stored form.
        page.moveToFirst();
        assertEquals("hello back", text(page, "messagecontent"));
        page.moveToLast();
        assertEquals(t + 3000, page.getLong(page.getColumnIndex("date")));
        // A null number matches no messages instead of failing.
        assertEquals(0, rows(db.getMessages(null, 50)));
        // The group holds the notice and its one message.
        assertEquals(2, rows(db.getGroupMessages("G1", 50)));

        // Number plus time removes only the t+2000 message; a null time and an empty number remove
        // nothing, so two rows are left.
        db.deleteMessage("8801711", t + 2000);
        db.deleteMessage("8801711", null);
        db.deleteMessages("");
        assertEquals(2, rows(db.getMessages("8801711", 50)));
        db.deleteMessages("8801711");
        db.deleteGroupMessages("G1");
        assertEquals(0, rows(db.getAllMessages()));
    }

    @Test
    public void partsReplaceByCallIdAndStatusFollowsCallId() {
        db.insertMessage(chat("555", "", "c1", "part one", 1000, 1));
        // A second write with call id c1 replaces the first instead of adding a row, so only the
        // full text is kept.
        db.insertMessage(chat("555", "", "c1", "part one part two", 1000, 1));
        db.insertMessage(chat("555", "", "c2", "sent", 2000, 0));
        // The status is found by call id, not by row id.
        db.updateMessageStatus("c2", 200);

        Cursor c = keep(db.getMessages("555", 50));
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("part one part two", text(c, "messagecontent"));
        c.moveToNext();
        assertEquals(200, c.getInt(c.getColumnIndex("deliverystatus")));

        // A queued message left by an earlier run is marked failed at the next start.
        db.insertMessage(chat("555", "", "c3", "queued", 3000, 0));
        // Only c3 still has the status -1 that chat gives type 0; with a limit of 1 the newest
        // row, c3, is read back as 404.
        db.performStartupMaintenance();
        c = keep(db.getMessages("555", 1));
        c.moveToFirst();
        assertEquals(404, c.getInt(c.getColumnIndex("deliverystatus")));
    }

    /** The address book as far as addContact reads it: one contact with a number. */
    public static class FakeContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a row only when the last path segment is the digits-only number, so addContact
         * must look contacts up in that stripped form; any other number gets an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "lookup"});
            if (uri.getLastPathSegment().equals("447700900123")) c.addRow(new Object[]{7, "Alice", "lk7"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void subscribersCarryContactIdPresenceAndMatchAddressBookNumbers() {
        // Registers FakeContacts under the contacts authority so address-book lookups reach it.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        // Both spellings give the same subscriber, so the presence query below has one row.
        db.addContact("+44 7700 900123");
        db.addContact("447700900123");
        db.updatePresence("447700900123", 3, "at lunch");
        db.setPictureHash("447700900123", "h1");
        assertTrue(notified().contains(CallLogDatabase.PRESENCE_URI));
        assertTrue(notified().contains(CallLogDatabase.SUBSCRIBERS_CHANGED));

        Cursor p = keep(db.queryPresence());
        assertEquals(1, p.getCount());
        p.moveToFirst();
        // _id carries the address-book contact id 7, not a row id of this table.
        assertEquals(7, p.getInt(p.getColumnIndex("_id")));
        assertEquals("447700900123", text(p, "number"));
        assertEquals(3, p.getInt(p.getColumnIndex("presencestate")));
        assertEquals("at lunch", text(p, "presencenote"));
        Cursor s = keep(db.searchContacts("ali"));
        s.moveToFirst();
        assertEquals("Alice", text(s, "name"));
        assertEquals("h1", text(s, "subscriberimagehash"));
        assertEquals(1, rows(db.getSubscribedContacts()));
        assertEquals("h1", db.getPictureHash("447700900123"));

        assertEquals(3, db.getPresenceStatus("447700900123"));
        // Presence state 3 leaves the online flag at 0, and a null number gives state 0.
        assertEquals(0, db.getOnlineFlag("447700900123"));
        assertEquals(0, db.getPresenceStatus(null));
        // Matched by the lookup key that FakeContacts returned.
        assertTrue(db.isAaniUser("lk7"));
        // "07700900123" matches the stored "447700900123" and is dialed in that form; "0123"
        // matches no subscriber and is dialed as typed.
        assertTrue(db.isFreeCallNumber("07700900123"));
        assertEquals("447700900123", db.getDialNumber("07700900123"));
        assertFalse(db.isFreeCallNumber("0123"));
        assertEquals("0123", db.getDialNumber("0123"));

        assertTrue(db.containsContact("447700900123"));
        db.removeContact("447700900123");
        assertFalse(db.containsContact("447700900123"));
        // A number with no address-book row is still added, with contact id 0.
        db.addContact("15550100");
        p = keep(db.queryPresence());
        p.moveToFirst();
        assertEquals(0, p.getInt(p.getColumnIndex("_id")));
    }

    @Test
    public void smsHistoryHasOneRowPerNumberAndThreadsKeepStatus() {
        // insertSms returns the row id that later updates and deletes use; "+1 555 0100" and
        // "15550100" go into one thread.
        long first = db.insertSms("+1 555 0100", "one", 2);
        db.updateSmsStatus(first, 0);
        db.insertSms("15550100", "two", 2);
        long other = db.insertSms("15550199", "three", 1);
        assertTrue(notified().contains(CallLogDatabase.SMS_CONTENT));

        Cursor h = keep(db.getSmsHistory(50));
        // The history has one row per number, newest first; for 15550100 it shows the later
        // message, "two".
        assertEquals(2, h.getCount());
        h.moveToFirst();
        assertEquals("15550199", text(h, "number"));
        assertEquals(1, h.getLong(h.getColumnIndex("type")));
        h.moveToNext();
        assertEquals("two", text(h, "content"));

        // The thread lists its messages oldest first, and "one" has the type 0 set by
        // updateSmsStatus.
        Cursor t = keep(db.querySms(db.normalizeNumber("+15550100")));
        assertEquals(2, t.getCount());
        t.moveToFirst();
        assertEquals("one", text(t, "content"));
        assertEquals(0, t.getShort(t.getColumnIndex("type")));
        assertTrue(t.getLong(t.getColumnIndex("date")) > 0);

        // A send still pending when the app stopped is shown failed after the next start.
        db.performStartupCleanup();
        // "two" was still at type 2, and cleanup turned it to type 1; it is the last row of the
        // oldest-first thread.
        t = keep(db.querySms("15550100"));
        t.moveToLast();
        assertEquals(1, t.getShort(t.getColumnIndex("type")));

        // With one argument deleteMessage takes an SMS row id as text; deleteSms with an empty
        // string removes nothing.
        db.deleteMessage("" + other);
        db.deleteSms("");
        assertEquals(1, rows(db.getSmsHistory(50)));
        // deleteThread removes every row of the number.
        db.deleteThread("15550100");
        assertEquals(0, rows(db.getSmsHistory(50)));
    }

    @Test
    public void topUpLogKeepsPendingUntilTheServerAnswers() {
        TopUpRecord r = new TopUpRecord();
        r.id = 42;
        r.mobileNumber = "8801711";
        r.amount = "5.00";
        r.status = 2;
        r.time = 1000;
        // The same record object is added again with a new id, status and time; both rows keep
        // their own values, so addTopUpRecord stores the fields as they stand at the call.
        db.addTopUpRecord(r);
        r.id = 43;
        r.status = 1;
        r.time = 2000;
        db.addTopUpRecord(r);
        assertTrue(notified().contains(CallLogDatabase.TOP_UP_LOG_URI));

        // Only record 42, at status 2, counts as pending; 43 at status 1 does not, and once 42 is
        // updated to 0 none is left.
        assertArrayEquals(new String[]{"42"}, db.getPendingTopUps());
        db.updateTopUpStatus(42, 0);
        assertEquals(0, db.getPendingTopUps().length);

        Cursor c = keep(db.getTopUpLogs());
        assertEquals(2, c.getCount());
        // Rows come newest first, so the last row is record 42 at time 1000, with its updated
        // status.
        c.moveToLast();
        assertEquals("8801711", text(c, "number"));
        assertEquals("5.00", text(c, "amount"));
        assertEquals(0, c.getInt(c.getColumnIndex("status")));
        assertEquals(1000, c.getLong(c.getColumnIndex("date")));
        // Deletes take row ids as text, as with the call log.
        db.deleteTopUpLogs("" + c.getLong(c.getColumnIndex("_id")));
        assertEquals(1, rows(db.getTopUpLogs()));
    }

    @Test
    public void purchaseIsMarkedCreditedByItsToken() {
        PurchaseRecord p = new PurchaseRecord();
        p.amount = "10";
        p.purchaseToken = "tok";
        p.productId = "credit_10";
        db.insertPurchase(p);
        // A matching token and product mark the row completed, which is read here straight from
        // the purchases table.
        db.updateTransaction("tok", "credit_10");

        Cursor c = keep(db.getReadableDatabase().rawQuery("SELECT amount, productid, completed FROM purchases", null));
        c.moveToFirst();
        assertEquals("10", c.getString(0));
        assertEquals("credit_10", c.getString(1));
        assertEquals(1, c.getInt(2));
    }
}
