/*
 * Drives DialerService's start against a fresh Switchboard that has one operator and one account.
 * Every extra of the local broadcasts sent to the dialpad and splash filters is captured as a
 * key=value string. Each service test writes the login into shared preferences, starts the service
 * and polls for one expected string. tearDown destroys the service, then waits for SIPProvider to
 * drop its socket before closing the switch. The last tests call SubscriptionThread and
 * SIPProvider.digest directly, without the service.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.MultiValueMap;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.switchboard.Switchboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and registration through DialerService as the app starts it, against the stand-in switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper delivers broadcasts, and read by waitFor on the
     * test thread.
     */
    private final List<String> shown = new ArrayList<>();
    private Switchboard switchboard;
    private ServiceController<DialerService> service;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which start reads back through getPort.
        switchboard = new Switchboard(0).start();
        switchboard.addOperator("55", "Test operator");
        // The balance 12.5 USD is what the first test expects to see as 12.50 USD.
        switchboard.addAccount("1001", "secret", "12.5", "USD");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each extra becomes one entry, so a test can wait for one exact key and value
                // instead of a whole intent.
                for (String key : intent.getExtras().keySet()) shown.add(key + "=" + intent.getExtras().get(key));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // One receiver serves both filters, so status and operator messages land in the same list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("splash_intent"));
    }

    @After
    public void tearDown() throws Exception {
        // service stays null when a test never called start.
        if (service != null) service.destroy();
        // SIPProvider keeps static state, so the next test must not begin until the old socket has
        // been released.
        TwoAccounts.waitFor(() -> SIPProvider.udpSocket == null);
        switchboard.close();
    }

    private void start(String opCode, String password) throws Exception {
        // commit writes synchronously, so the login is in place before the service reads it during
        // create.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("config_server", "127.0.0.1:" + switchboard.getPort())
                .putString("op_code", opCode).putString("username", "1001").putString("password", password).commit();
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
    }

    private boolean waitFor(String entry) throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so queued
        // broadcasts reach the receiver.
        for (int i = 0; i < 100 && !shown.contains(entry); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown.contains(entry);
    }

    @Test
    public void registersAndShowsTheSwitchsBalance() throws Exception {
        start("55", "secret");
        assertTrue(waitFor("operator_name=Test operator"));
        // The balance is shown with two decimals after the balance label, then the currency: 12.5
        // becomes 12.50 USD.
        assertTrue(waitFor("com.elvalio.itelmobiledialer.message.update_balance=" + app.getString(R.string.balance_colon) + "12.50 USD"));
        assertTrue(waitFor("com.elvalio.itelmobiledialer.message.update_display_status=" + app.getString(R.string.registered)));
        assertTrue(SIPProvider.registered);
    }

    @Test
    public void aWrongPasswordIsAnInvalidLogin() throws Exception {
        start("55", "wrong");
        assertTrue(waitFor("com.elvalio.itelmobiledialer.message.update_display_status=" + app.getString(R.string.invalid_login)));
        assertFalse(SIPProvider.registered);
    }

    @Test
    public void anUnknownOperatorCodeAsksForAnother() throws Exception {
        start("99", "secret");
        // The value is empty, so the entry is just the key with nothing after the equals sign.
        assertTrue(waitFor("get_operator="));
    }

    @Test
    public void theSubscriptionSenderStopsWhileTheContactsAreStillLoading() throws Exception {
        // With subscriptions null, the sender has no contacts to work from when it starts.
        DialerService.subscriptions = null;
        SubscriptionThread sender = new SubscriptionThread(null);
        sender.start();
        // Gives the thread time to start running before the stop is requested.
        Thread.sleep(200);
        Thread stop = new Thread(sender::stopSending);
        stop.start();
        // stopSending runs on its own thread, so if it hangs, the test fails after 2 s instead of
        // blocking.
        stop.join(2000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void aSubscriptionAddedAfterTheContactsWereQueuedLeavesThemQueued() {
        DialerService.subscriptions = new MultiValueMap<>();
        DialerService.subscriptions.put("1002", "5550102");
        DialerService.lastContacts = new ArrayList<>();
        SubscriptionThread sender = new SubscriptionThread(null);
        // One subscription comes from syncing the static map, and one is added afterwards; both
        // must stay in the private pending map, which is read by reflection.
        sender.syncSubscriptions();
        sender.addSubscription(0, "\"5550103\"<1003>");
        assertEquals(2, ReflectionHelpers.<Map<?, ?>>getField(sender, "pending").size());
        // Resets the shared static, so later tests start without subscriptions.
        DialerService.subscriptions = null;
    }

    @Test
    public void digestFollowsRfc2617() {
        // Checks against a fixed expected digest for fixed inputs, which include a nonce count and
        // a client nonce.
        assertEquals("6629fae49393a05397450978507c4ef1", SIPProvider.digest("Mufasa", "testrealm@host.com", "Circle Of Life",
                "GET", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b"));
    }
}
