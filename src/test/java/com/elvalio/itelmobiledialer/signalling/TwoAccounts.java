/*
 * A base class for tests that need both accounts live. setUp starts Switchboard with Presence,
 * Messaging and the web services and adds both accounts. It puts a Peer on 1002 and serves the
 * static addressBook as the contacts provider. It then stores the login, starts DialerService and
 * blocks until 1001 has published and 1002 is in the database. The helpers open screens for later
 * teardown, poll conditions while running the main looper, wait for peer packets and broadcast
 * chat requests. tearDown closes everything in reverse order.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import stubs.switchboard.Messaging;
import stubs.switchboard.Presence;
import stubs.switchboard.SipMessage;
import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two accounts on the stand-in switch with presence, messaging and the web services: the app
 * signed in as 1001, started through DialerService as the app starts it, with 1002 ("Bob") in its
 * address book; and 1002, a Peer. Set up once the app is registered, has published and has Bob
 * as a friend.
 */
public abstract class TwoAccounts {
    /** The address book's numbers and names. */
    static final Map<String, String> addressBook = new ConcurrentHashMap<>();
    final Application app = RuntimeEnvironment.getApplication();
    Switchboard switchboard;
    Presence presence;
    Messaging messaging;
    Peer peer;
    WebServices web;
    CallLogDatabase db;
    private ServiceController<DialerService> service;
    /**
     * Every activity opened through open, so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The address book's phone rows, and those of one number for a phone lookup. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection, the cursor has only the number and name columns.
            String[] columns = projection == null ? new String[] {"data1", "display_name"} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map.Entry<String, String> contact : addressBook.entrySet()) {
                // A phone lookup URI ends with the number, so only the matching entry is returned;
                // an unknown number gives an empty cursor.
                if (uri.getPath().contains("phone_lookup") && !uri.getLastPathSegment().equals(contact.getKey())) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) {
                    // data1 gets the number, display_name gets the name, and any other requested
                    // column gets null.
                    row[i] = columns[i].equals("data1") ? contact.getKey() : columns[i].equals("display_name") ? contact.getValue() : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only query matters: writes are ignored and report nothing changed.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0).start();
        presence = new Presence(switchboard);
        messaging = new Messaging(switchboard);
        web = new WebServices(switchboard).start();
        web.presence = presence;
        // The new operator's result is handed to the web services' configure.
        web.configure(switchboard.addOperator("55", "Test operator"));
        switchboard.addAccount("1001", "secret", "1", "USD");
        switchboard.addAccount("1002", "secret", "1", "USD");
        // Must follow addAccount for 1002, because Peer writes its socket into that account's
        // record.
        peer = new Peer(switchboard, "1002");
        // The map is static and outlives each test, so it is reset to drop changes such as a
        // removal.
        addressBook.clear();
        addressBook.put("1002", "Bob");
        // Registered before the service starts, so the app's first contact load already finds
        // 1002.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        app.getSharedPreferences("MobileDialer", 0).edit().putString("config_server", "127.0.0.1:" + switchboard.getPort())
                .putString("op_code", "55").putString("username", "1001").putString("password", "secret").commit();
        db = CallLogDatabase.getInstance(app);
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        // Both conditions come from the service's own start, so setup ends only once registration,
        // publish and contact sync have run.
        waitUntil(() -> presence.published.containsKey("1001") && db.containsContact("1002"));
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed first, while the service they talk to is still running.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        service.destroy();
        // The service stops its provider on a thread of its own; the next test's service must not
        // start before the flags it shares (registered, callState) are cleared.
        waitFor(() -> SIPProvider.udpSocket == null);
        // Peer, messaging and web services are closed before the switch they were built on.
        peer.close();
        messaging.close();
        web.close();
        switchboard.close();
    }

    /** Opens the screen as the app does, to be closed after the test. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and visible, as a launched screen
        // would.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    void waitUntil(Callable<Boolean> condition) throws Exception {
        assertTrue(waitFor(condition));
    }

    /** Runs the main looper until the condition holds, for up to 10 s; whether it holds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, each with 50 ms of real sleep and 50 ms of looper time, so about 10 s
        // of both before giving up.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a condition met in the last round still counts.
        return condition.call();
    }

    /** The next packet the peer gets whose first line starts so, running the main looper meanwhile. */
    SipMessage peerGets(String start) throws Exception {
        for (int i = 0; i < 200; i++) {
            // poll waits up to 50 ms; packets whose first line does not match are dropped, not put
            // back in the queue.
            SipMessage m = peer.received.poll(50, TimeUnit.MILLISECONDS);
            if (m != null && m.firstLine.startsWith(start)) return m;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Reached after 200 rounds of at least 50 ms each, about 10 s.
        throw new AssertionError("the peer got no " + start);
    }

    /** Sends the chat screen's request to the service. */
    void request(String key, String... values) {
        // The values travel as a String array under the key, on the action the chat screen
        // broadcasts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, values));
    }
}
