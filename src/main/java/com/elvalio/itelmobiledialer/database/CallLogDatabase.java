/*
 * Wraps one SQLite file, calllog.db, with a method per action, grouped by table: call_log,
 * messages, chatgroups, subscribers, sms, topup_log and purchases. Reads go through the query,
 * firstString, firstInt and count helpers, and writes go through update, delete and deleteIn. All
 * of these turn a null argument into no rows instead of an error. After every write except the
 * purchase ones, changed() calls notifyChange on the matching URI, which makes an
 * AsyncCursorLoader registered on that URI reload. Comma-joined id or number lists arrive as one
 * string, and deleteIn expands them into bound placeholders.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's own store: call log, IM messages and groups, subscribers (address-book contacts that
 * use the app) with their presence, SMS, top-up log and in-app purchases. One instance per
 * process, safe to use from any thread. Every write notifies the URI that the screens' loaders
 * watch; all URIs are children of CONTENT_URI. Numbers are stored in normalizeNumber form.
 */
public class CallLogDatabase extends SQLiteOpenHelper {

    /**
     * All the other URIs are built under this one, so an observer registered on it for descendants
     * also sees their changes.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.elvalio.itelmobiledialer.database");
    public static final Uri CALL_LOG_URI = Uri.withAppendedPath(CONTENT_URI, "call_log");
    public static final Uri MESSAGE_URI = Uri.withAppendedPath(CONTENT_URI, "messages");
    public static final Uri SMS_CONTENT = Uri.withAppendedPath(CONTENT_URI, "sms");
    public static final Uri PRESENCE_URI = Uri.withAppendedPath(CONTENT_URI, "presence");
    public static final Uri SUBSCRIBERS_CHANGED = Uri.withAppendedPath(CONTENT_URI, "subscribers");
    public static final Uri TOP_UP_LOG_URI = Uri.withAppendedPath(CONTENT_URI, "topup_log");

    /** Subscriber rows carry the address-book contact id as _id, which ContactsFragment looks up. */
    private static final String SUBSCRIBERS = "SELECT contactid AS _id, number, name, lookup, presencestate, "
            + "presencenote, subscriberimagehash FROM subscribers";

    /**
     * The current instance, replaced by getInstance when it is called with a different application
     * context.
     */
    private static CallLogDatabase instance;
    private final Context context;

    private CallLogDatabase(Context context) {
        // The file is opened lazily: onCreate runs on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        super(context, "calllog.db", null, 1);
        this.context = context;
    }

    /**
     * Returns the process-wide instance, bound to the application context. A new application (as a
     * test host starts for each run) gets a new instance.
     */
    public static synchronized CallLogDatabase getInstance(Context context) {
        // Keeping only the application context means the helper does not hold on to an Activity.
        Context app = context.getApplicationContext();
        // Compared by identity, so a fresh Application object gets its own helper.
        if (instance == null || instance.context != app) {
            instance = new CallLogDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // call_log, messages, sms and topup_log have an _id key, which Android cursor adapters
        // need. subscribers has id instead, so SUBSCRIBERS aliases contactid as _id.
        db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
                + "duration INTEGER NOT NULL DEFAULT 0, type INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT, "
                + "messagetype INTEGER, date INTEGER, deliverystatus INTEGER, groupid TEXT, isread INTEGER, callid TEXT)");
        // groupid is the key, so insertGroup's CONFLICT_REPLACE overwrites a group stored under
        // the same id. cansend defaults to 1, the same value getSendPermission returns for an
        // unknown group.
        db.execSQL("CREATE TABLE chatgroups (groupid TEXT PRIMARY KEY, groupname TEXT, members TEXT, callid TEXT, "
                + "admin INTEGER, cansend INTEGER DEFAULT 1, entrytype INTEGER)");
        // number is UNIQUE, and addContact checks containsContact first so a stored number is not
        // inserted again.
        db.execSQL("CREATE TABLE subscribers (id INTEGER PRIMARY KEY AUTOINCREMENT, contactid INTEGER DEFAULT 0, "
                + "number TEXT UNIQUE, name TEXT, lookup TEXT, presencestate INTEGER DEFAULT 0, presencenote TEXT, "
                + "subscriberimagehash TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, content TEXT, date INTEGER, "
                + "type INTEGER)");
        db.execSQL("CREATE TABLE topup_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, topupid INTEGER, number TEXT, "
                + "amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE purchases (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount TEXT, purchasetoken TEXT, "
                + "productid TEXT, completed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The key form of a number: digits only, without a leading "00". "+44 20" and "004420" both
     * give "4420". Null stays null.
     */
    public String normalizeNumber(String number) {
        if (number == null) return null;
        // Only one leading "00" is removed, so "0044" gives "44" and "000" gives "0". A number
        // with no digits gives "".
        number = number.replaceAll("\\D", "");
        return number.startsWith("00") ? number.substring(2) : number;
    }

    // ---------------------------------------------------------------- call log

    /** Stores a finished call as the signalling layer reports it; duration is in seconds. */
    public void addCallLog(CallInfo call) {
        ContentValues v = new ContentValues();
        // The number is stored as given, not passed through normalizeNumber.
        v.put("number", call.number);
        v.put("date", call.time);
        v.put("duration", call.duration);
        v.put("type", call.type);
        getWritableDatabase().insert("call_log", null, v);
        changed(CALL_LOG_URI);
    }

    /** The newest limit calls, newest first. */
    public Cursor getCallLogs(int limit) {
        // Equal dates fall back to _id, so calls logged in the same millisecond keep insertion
        // order. A negative limit returns every row, since SQLite treats it as no limit.
        return query("SELECT * FROM call_log ORDER BY date DESC, _id DESC LIMIT ?", String.valueOf(limit));
    }

    /** ids is a comma-joined list of _ids; "" deletes nothing. */
    public void deleteCallLogs(String ids) {
        deleteIn("call_log", "_id", ids, "");
        changed(CALL_LOG_URI);
    }

    public void deleteAllCallLogs() {
        getWritableDatabase().delete("call_log", null, null);
        changed(CALL_LOG_URI);
    }

    /** The number of the newest outgoing (0) or call-through (3) call, or "" when there is none. */
    public String getLastDialedNumber() {
        String number = firstString("SELECT number FROM call_log WHERE type IN (0, 3) ORDER BY date DESC, _id DESC LIMIT 1");
        return number == null ? "" : number;
    }

    // ---------------------------------------------------------------- IM messages

    /** Stores a one-to-one message (groupid NULL), replacing an earlier row with its call id. */
    public void insertMessage(ChatMessage m) {
        putMessage(m, null);
    }

    /** Stores a group message, replacing an earlier row with its call id. */
    public void insertGroupMessage(ChatMessage m) {
        putMessage(m, m.groupId);
    }

    /**
     * A multi-part message arrives once per part, each time with the text joined so far, so a
     * message with a call id already stored updates that row.
     */
    private synchronized void putMessage(ChatMessage m, String groupId) {
        ContentValues v = messageValues(m, groupId);
        SQLiteDatabase db = getWritableDatabase();
        // An empty or null call id always inserts. Otherwise the update runs first, and an insert
        // follows only when it touched no row, so parts "Hel" then "Hello" under call id X leave
        // one row reading "Hello". The method is synchronized so two parts arriving on different
        // threads cannot both miss the update and insert twice.
        if (TextUtils.isEmpty(m.callId) || db.update("messages", v, "callid = ?", new String[]{m.callId}) == 0) {
            db.insert("messages", null, v);
        }
        changed(MESSAGE_URI);
    }

    private ContentValues messageValues(ChatMessage m, String groupId) {
        ContentValues v = new ContentValues();
        v.put("number", normalizeNumber(m.number));
        v.put("messagecontent", m.content);
        v.put("messagetype", m.type);
        v.put("date", m.timestamp);
        v.put("deliverystatus", m.status);
        v.put("groupid", groupId);
        v.put("isread", m.read);
        v.put("callid", m.callId);
        return v;
    }

    /** A system line in a group chat (messagetype 2), stored as read. */
    public void insertGroupNotice(String callId, String groupId, String text) {
        ChatMessage m = new ChatMessage();
        m.number = "";
        m.content = text;
        m.type = 2;
        m.status = 200;
        m.read = 1;
        m.timestamp = System.currentTimeMillis();
        m.callId = callId;
        // Inserted directly rather than through putMessage, so a notice is added even when its
        // call id is already stored.
        getWritableDatabase().insert("messages", null, messageValues(m, groupId));
        changed(MESSAGE_URI);
    }

    /** Sets the delivery status of the message sent or received under callId. */
    public void updateMessageStatus(String callId, int status) {
        ContentValues v = new ContentValues();
        v.put("deliverystatus", status);
        // A null callId changes no row, but the change is still notified.
        update("messages", v, "callid = ?", callId);
        changed(MESSAGE_URI);
    }

    /** The newest limit messages with number, oldest first; empty for a null number. */
    public Cursor getMessages(String number, int limit) {
        return lastMessages("number = ? AND groupid IS NULL", number, limit);
    }

    /** The newest limit messages and notices of a group, oldest first. */
    public Cursor getGroupMessages(String groupId, int limit) {
        return lastMessages("groupid = ?", groupId, limit);
    }

    private Cursor lastMessages(String where, String key, int limit) {
        // The inner query keeps the newest limit rows and the outer one puts them oldest first:
        // dates 1, 2, 3 with limit 2 give 2, 3.
        return query("SELECT * FROM (SELECT * FROM messages WHERE " + where
                + " ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id", key, String.valueOf(limit));
    }

    /** One row per conversation (per number, and per group), its latest message, newest first. */
    public Cursor getAllMessages() {
        // The condition "1" selects every message.
        return conversations("1");
    }

    /** Like getAllMessages, over the messages whose text or number contains q. */
    public Cursor searchMessages(String q) {
        // q is bound as a parameter, but any % or _ in it still acts as a LIKE wildcard.
        String like = "%" + q + "%";
        // Matching happens before grouping, so each conversation shows its newest matching
        // message, not its newest message overall.
        return conversations("messagecontent LIKE ? OR number LIKE ?", like, like);
    }

    private Cursor conversations(String where, String... args) {
        // GROUP BY groupid plus a CASE that is NULL for group rows puts each group in one bucket
        // and splits one-to-one rows (groupid NULL) by number. With a single MAX() aggregate,
        // SQLite takes the other columns from the row holding the maximum date, which makes each
        // row the latest message.
        return query("SELECT _id, number, messagecontent, messagetype, MAX(date) AS date, deliverystatus, groupid "
                + "FROM messages WHERE " + where + " GROUP BY groupid, CASE WHEN groupid IS NULL THEN number END "
                + "ORDER BY date DESC, _id DESC", args);
    }

    /** Unread messages in the one-to-one conversation with number. */
    public int getUnreadMessageCount(String number) {
        // number is compared as given, so callers pass the normalized form that putMessage stores.
        return count("messages", "number = ? AND groupid IS NULL AND isread = 0", number);
    }

    /** Unread messages in all conversations, one-to-one and group. */
    public int getUnreadMessageCount() {
        return count("messages", "isread = 0");
    }

    public int getUnreadGroupMessageCount(String groupId) {
        return count("messages", "groupid = ? AND isread = 0", groupId);
    }

    public void markMessagesAsRead(String number) {
        markRead("number = ? AND groupid IS NULL", number);
    }

    public void markGroupMessagesAsRead(String groupId) {
        markRead("groupid = ?", groupId);
    }

    private void markRead(String where, String key) {
        ContentValues v = new ContentValues();
        v.put("isread", 1);
        // The isread = 0 condition limits the write to rows that change; the URI is notified
        // either way.
        update("messages", v, where + " AND isread = 0", key);
        changed(MESSAGE_URI);
    }

    /** Deletes the one-to-one conversations with the comma-joined numbers; "" deletes nothing. */
    public void deleteMessages(String numbers) {
        // Each number is compared with the stored normalized form, and the suffix keeps group
        // messages from the same number.
        deleteIn("messages", "number", numbers, " AND groupid IS NULL");
        changed(MESSAGE_URI);
    }

    /** Deletes the conversations of the comma-joined group ids; "" deletes nothing. */
    public void deleteGroupMessages(String groupIds) {
        deleteIn("messages", "groupid", groupIds, "");
        changed(MESSAGE_URI);
    }

    public void deleteAllMessages() {
        // Group rows, including notices, are kept, and chatgroups is not touched.
        getWritableDatabase().delete("messages", "groupid IS NULL", null);
        changed(MESSAGE_URI);
    }

    public void deleteAllGroupMessages() {
        getWritableDatabase().delete("messages", "groupid IS NOT NULL", null);
        changed(MESSAGE_URI);
    }

    /** Deletes the one-to-one message with number sent or received at date; a null date does nothing. */
    public void deleteMessage(String number, Long date) {
        deleteAt("number = ? AND groupid IS NULL", number, date);
    }

    public void deleteGroupMessage(String groupId, Long date) {
        deleteAt("groupid = ?", groupId, date);
    }

    private void deleteAt(String where, String key, Long date) {
        if (date == null) return;
        // Every matching row at that millisecond is removed, not just one.
        delete("messages", where + " AND date = ?", key, String.valueOf(date));
        changed(MESSAGE_URI);
    }

    // ---------------------------------------------------------------- groups

    public boolean groupExists(String groupId) {
        return count("chatgroups", "groupid = ?", groupId) > 0;
    }

    /** Stores a group; admin is 1 when this user may remove members. */
    public void insertGroup(String callId, String groupId, String name, String members, int admin) {
        ContentValues v = groupValues(callId, name, members, admin);
        v.put("groupid", groupId);
        // CONFLICT_REPLACE removes an existing row with this groupid and inserts a new one, so
        // cansend returns to 1 and entrytype to NULL.
        getWritableDatabase().insertWithOnConflict("chatgroups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        changed(MESSAGE_URI);
    }

    public void updateGroup(String callId, String groupId, String name, String members, int admin, int entryType) {
        ContentValues v = groupValues(callId, name, members, admin);
        v.put("entrytype", entryType);
        // Unlike insertGroup, this keeps cansend; an unknown or null groupId updates nothing.
        update("chatgroups", v, "groupid = ?", groupId);
        changed(MESSAGE_URI);
    }

    private ContentValues groupValues(String callId, String name, String members, int admin) {
        ContentValues v = new ContentValues();
        v.put("callid", callId);
        v.put("groupname", name);
        v.put("members", members);
        v.put("admin", admin);
        return v;
    }

    public String getGroupName(String groupId) {
        return firstString("SELECT groupname FROM chatgroups WHERE groupid = ?", groupId);
    }

    /** The ";"-separated members of a group; empty for an unknown group. */
    public String[] getGroupMembers(String groupId) {
        String members = firstString("SELECT members FROM chatgroups WHERE groupid = ?", groupId);
        // split drops trailing empty strings, so "a;b;" gives two members, the same as "a;b".
        return TextUtils.isEmpty(members) ? new String[0] : members.split(";");
    }

    /** 1 when this user may remove members. */
    public int getRemovePermission(String groupId) {
        // An unknown group and a NULL admin value both give the default 0, because firstString
        // returns null for either.
        return firstInt(0, "SELECT admin FROM chatgroups WHERE groupid = ?", groupId);
    }

    /** 1 when this user may send to the group. */
    public int getSendPermission(String groupId) {
        return firstInt(1, "SELECT cansend FROM chatgroups WHERE groupid = ?", groupId);
    }

    // ---------------------------------------------------------------- subscribers and presence

    /** Adds a subscriber unless it is stored, with contact id, name and lookup key from the address book. */
    public void addContact(String number) {
        // Normalizing first makes the stored key, the duplicate check and the address-book lookup
        // all use the same digits.
        number = normalizeNumber(number);
        if (containsContact(number)) return;
        ContentValues v = new ContentValues();
        v.put("number", number);
        // PhoneLookup matches the digits against address-book numbers. With no match or a null
        // cursor, contactid keeps its default 0 and name and lookup stay NULL.
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)), new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY},
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                v.put("contactid", c.getLong(0));
                v.put("name", c.getString(1));
                v.put("lookup", c.getString(2));
            }
            c.close();
        }
        getWritableDatabase().insert("subscribers", null, v);
        // Subscriber rows back both the subscriber and the presence queries, so both URIs are
        // notified.
        changed(SUBSCRIBERS_CHANGED, PRESENCE_URI);
    }

    public boolean containsContact(String number) {
        return count("subscribers", "number = ?", normalizeNumber(number)) > 0;
    }

    public void removeContact(String number) {
        delete("subscribers", "number = ?", normalizeNumber(number));
        changed(SUBSCRIBERS_CHANGED, PRESENCE_URI);
    }

    /** Called after an address-book sync; CONTENT_URI also reaches the favourites list. */
    public void notifyContactsChanged() {
        changed(SUBSCRIBERS_CHANGED, PRESENCE_URI, CONTENT_URI);
    }

    /** presence: 1 online, 2 busy, 3 away, 4 offline. */
    public void updatePresence(String number, int presence, String note) {
        ContentValues v = new ContentValues();
        v.put("presencestate", presence);
        v.put("presencenote", note);
        // The number is normalized in updateSubscriber, and an unknown number updates no row.
        updateSubscriber(number, v);
    }

    public String getPictureHash(String number) {
        return firstString("SELECT subscriberimagehash FROM subscribers WHERE number = ?", normalizeNumber(number));
    }

    public void setPictureHash(String number, String hash) {
        ContentValues v = new ContentValues();
        v.put("subscriberimagehash", hash);
        updateSubscriber(number, v);
    }

    private void updateSubscriber(String number, ContentValues v) {
        update("subscribers", v, "number = ?", normalizeNumber(number));
        changed(SUBSCRIBERS_CHANGED, PRESENCE_URI);
    }

    public Cursor getSubscribedContacts() {
        return query(SUBSCRIBERS + " ORDER BY name");
    }

    /** Subscribers whose name or number contains text; "" gives all. */
    public Cursor searchContacts(String text) {
        String like = "%" + text + "%";
        return query(SUBSCRIBERS + " WHERE name LIKE ? OR number LIKE ? ORDER BY name", like, like);
    }

    /** Presence rows, with the address-book contact id as _id. */
    public Cursor queryPresence() {
        return query(SUBSCRIBERS);
    }

    /** 1 when the subscriber is online; 0 otherwise and for null. */
    public int getOnlineFlag(String number) {
        return getPresenceStatus(number) == 1 ? 1 : 0;
    }

    /** 1 online, 2 busy, 3 away, 4 offline; 0 when unknown or for null. */
    public int getPresenceStatus(String number) {
        // Unlike the writers, this does not normalize, so the number must already be in stored
        // form.
        return firstInt(0, "SELECT presencestate FROM subscribers WHERE number = ?", number);
    }

    /** True when the address-book digits, maybe in national form, belong to a subscriber. */
    public boolean isFreeCallNumber(String digits) {
        return matchSubscriber(digits) != null;
    }

    /** The stored number of the subscriber the digits belong to, else the digits as given. */
    public String getDialNumber(String digits) {
        String number = matchSubscriber(digits);
        return number == null ? digits : number;
    }

    /**
     * A national number drops its leading zeros and matches the stored number that is a country
     * code (up to 3 digits) followed by it: "07700900123" matches "447700900123".
     */
    private String matchSubscriber(String digits) {
        // "+44 7700 900123" gives "447700900123", which matches itself with a length difference of
        // 0. "7700" would match any stored number ending in 7700 that is at most 7 digits long.
        String n = normalizeNumber(digits).replaceFirst("^0+", "");
        if (n.length() == 0) return null;
        // n holds only digits, so no LIKE wildcard can come from the caller. When several numbers
        // match, whichever row SQLite returns first is used.
        return firstString("SELECT number FROM subscribers WHERE number LIKE ? AND length(number) - ? <= 3",
                "%" + n, String.valueOf(n.length()));
    }

    /** True when a subscriber belongs to the contact with this lookup key. */
    public boolean isAaniUser(String lookupKey) {
        // Compared with the lookup key that addContact copied from PhoneLookup.
        return count("subscribers", "lookup = ?", lookupKey) > 0;
    }

    // ---------------------------------------------------------------- SMS

    /** Stores an SMS to number; type 0 sent, 1 failed, 2 pending. Returns its row id. */
    public long insertSms(String number, String content, int type) {
        ContentValues v = new ContentValues();
        v.put("number", normalizeNumber(number));
        v.put("content", content);
        v.put("date", System.currentTimeMillis());
        v.put("type", type);
        // SQLiteDatabase.insert returns -1 when the row could not be added; the id returned is
        // what updateSmsStatus takes.
        long id = getWritableDatabase().insert("sms", null, v);
        changed(SMS_CONTENT);
        return id;
    }

    public void updateSmsStatus(long id, int type) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        update("sms", v, "_id = ?", String.valueOf(id));
        changed(SMS_CONTENT);
    }

    /** One row per number, its latest SMS, newest first. */
    public Cursor getSmsHistory(int limit) {
        // MAX(_id) per number picks the most recently inserted SMS of each conversation, and the
        // outer order then sorts those by date.
        return query("SELECT * FROM sms WHERE _id IN (SELECT MAX(_id) FROM sms GROUP BY number) "
                + "ORDER BY date DESC, _id DESC LIMIT ?", String.valueOf(limit));
    }

    /** Every SMS to number, oldest first. */
    public Cursor querySms(String number) {
        return query("SELECT * FROM sms WHERE number = ? ORDER BY date, _id", number);
    }

    /** Deletes the conversations with the comma-joined numbers; "" deletes nothing. */
    public void deleteSms(String numbers) {
        deleteIn("sms", "number", numbers, "");
        changed(SMS_CONTENT);
    }

    public void deleteAllSms() {
        getWritableDatabase().delete("sms", null, null);
        changed(SMS_CONTENT);
    }

    public void deleteThread(String number) {
        // Passes one number through deleteSms, so it is compared with the normalized stored form.
        deleteSms(number);
    }

    /** Deletes one SMS by its _id. */
    public void deleteMessage(String id) {
        // This overload works on the sms table and is told apart from the IM deleteMessage by its
        // single String argument.
        deleteIn("sms", "_id", id, "");
        changed(SMS_CONTENT);
    }

    // ---------------------------------------------------------------- top-up log

    public void addTopUpRecord(TopUpRecord r) {
        ContentValues v = new ContentValues();
        v.put("topupid", r.id);
        // Number and amount are stored as given.
        v.put("number", r.mobileNumber);
        v.put("amount", r.amount);
        v.put("status", r.status);
        v.put("date", r.time);
        getWritableDatabase().insert("topup_log", null, v);
        changed(TOP_UP_LOG_URI);
    }

    public Cursor getTopUpLogs() {
        return query("SELECT * FROM topup_log ORDER BY date DESC, _id DESC");
    }

    /** The top-up ids whose status is neither success (1) nor failure (0). */
    public String[] getPendingTopUps() {
        ArrayList<String> ids = new ArrayList<String>();
        // A NULL status is not counted as pending, because NOT IN yields NULL for it.
        Cursor c = query("SELECT topupid FROM topup_log WHERE status NOT IN (0, 1)");
        while (c.moveToNext()) ids.add(c.getString(0));
        c.close();
        return ids.toArray(new String[ids.size()]);
    }

    /** Sets the status of the top-up with the id the server echoes back. */
    public void updateTopUpStatus(int topUpId, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        update("topup_log", v, "topupid = ?", String.valueOf(topUpId));
        changed(TOP_UP_LOG_URI);
    }

    /** ids is a comma-joined list of _ids; "" deletes nothing. */
    public void deleteTopUpLogs(String ids) {
        deleteIn("topup_log", "_id", ids, "");
        changed(TOP_UP_LOG_URI);
    }

    public void deleteAllTopUpLogs() {
        getWritableDatabase().delete("topup_log", null, null);
        changed(TOP_UP_LOG_URI);
    }

    // ---------------------------------------------------------------- purchases

    public void insertPurchase(PurchaseRecord p) {
        ContentValues v = new ContentValues();
        v.put("amount", p.amount);
        v.put("purchasetoken", p.purchaseToken);
        v.put("productid", p.productId);
        // No URI is notified for purchases, and completed starts at its default 0.
        getWritableDatabase().insert("purchases", null, v);
    }

    /** Marks the purchase with this token as credited to the account. */
    public void updateTransaction(String purchaseToken, String productId) {
        ContentValues v = new ContentValues();
        v.put("completed", 1);
        update("purchases", v, "purchasetoken = ?", purchaseToken);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Messages left queued, pending or mid-transfer by an earlier run can no longer finish: mark them failed. */
    public void performStartupMaintenance() {
        ContentValues v = new ContentValues();
        v.put("deliverystatus", 404);
        // Call this before the first message of a run is sent; a message queued afterwards with
        // one of these statuses would be marked 404 as well.
        getWritableDatabase().update("messages", v, "deliverystatus IN (-1, 100, 1000)", null);
        changed(MESSAGE_URI);
    }

    /** SMS left pending by an earlier run got no answer: mark them failed. */
    public void performStartupCleanup() {
        ContentValues v = new ContentValues();
        v.put("type", 1);
        // Call this before any SMS of this run is stored as pending (type 2), or that SMS would be
        // marked failed too.
        getWritableDatabase().update("sms", v, "type = 2", null);
        changed(SMS_CONTENT);
    }

    /** Writes go straight to the database, so nothing is buffered. */
    public void flush() {
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A null key (group chats pass a null number) matches no row: Android refuses to bind null, so
     * queries with one give an empty cursor and writes with one change nothing.
     */
    private static boolean hasNull(String... args) {
        for (String a : args) {
            if (a == null) return true;
        }
        return false;
    }

    private Cursor query(String sql, String... args) {
        // The wrapped query keeps the columns of sql but returns no rows, so code reading columns
        // by name still works. No args are bound, so any ? placeholders stay NULL.
        if (hasNull(args)) return getReadableDatabase().rawQuery("SELECT * FROM (" + sql + ") WHERE 0", null);
        return getReadableDatabase().rawQuery(sql, args);
    }

    private void update(String table, ContentValues v, String where, String... args) {
        if (!hasNull(args)) getWritableDatabase().update(table, v, where, args);
    }

    private void delete(String table, String where, String... args) {
        if (!hasNull(args)) getWritableDatabase().delete(table, where, args);
    }

    private String firstString(String sql, String... args) {
        Cursor c = query(sql, args);
        try {
            // The cursor is closed in finally even when reading fails. A missing row and a NULL
            // value both give null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private int firstInt(int none, String sql, String... args) {
        String value = firstString(sql, args);
        // The text from firstString is parsed as an int; no row and NULL both give none.
        return value == null ? none : Integer.parseInt(value);
    }

    private int count(String table, String where, String... args) {
        // A null argument gives 0 without touching the database.
        return hasNull(args) ? 0 : (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table, where, args);
    }

    /** Deletes the rows whose column is in the comma-joined list; null or "" deletes nothing. */
    private void deleteIn(String table, String column, String csv, String and) {
        // For example, "3,7,9" gives the values "3", "7" and "9" and the clause "_id IN (?,?,?)",
        // followed by the caller's AND suffix. Values are not trimmed, so lists must be joined
        // without spaces.
        if (TextUtils.isEmpty(csv)) return;
        String[] values = csv.split(",");
        String marks = TextUtils.join(",", Collections.nCopies(values.length, "?"));
        delete(table, column + " IN (" + marks + ")" + and, values);
    }

    private void changed(Uri... uris) {
        for (Uri uri : uris) {
            // A null observer means no observer is left out as the sender. Observers registered on
            // a parent URI for descendants are reached as well.
            context.getContentResolver().notifyChange(uri, null);
        }
    }
}
