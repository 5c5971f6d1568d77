/*
 * Presses the keypad of RootActivity under Robolectric. pad() builds the activity with the
 * first-launch path skipped, runs the main looper and returns the keypad GUI the activity hosts.
 * The tests cover typing and deleting, pasting over a selection, the busy dialog raised by a local
 * broadcast, the operator websites that rotate on the pad's handler, and rate lookups against two
 * local web-service servers that share one Switchboard. tearDown destroys any pad a test left
 * running and resets the static first-launch flag.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.LockSupport;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Keypad tab of RootActivity, as a user presses its keys. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    private ActivityController<RootActivity> root;

    @After
    public void tearDown() {
        // A test that already destroyed the pad is skipped here; firstLaunch is static, so it is
        // reset for the next test.
        if (!root.get().isDestroyed()) root.pause().stop().destroy();
        RootActivity.firstLaunch = true;
    }

    private ITelMobileDialerGUI pad() {
        RootActivity.firstLaunch = false;
        root = Robolectric.buildActivity(RootActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (ITelMobileDialerGUI) root.get().getCurrentActivity();
    }

    @Test
    public void digitsGoInDeleteTakesOneLongPressesGivePlusAndClear() {
        ITelMobileDialerGUI pad = pad();
        TextView number = pad.findViewById(R.id.number);
        View delete = pad.findViewById(R.id.delete);
        // The delete key is hidden while the number is empty.
        assertEquals(View.GONE, delete.getVisibility());

        for (int key : new int[] {R.id.button_4, R.id.button_4, R.id.button_2, R.id.button_star, R.id.button_hash}) {
            pad.findViewById(key).performClick();
        }
        // Five keys give five characters, and the two deletes take off the last two, "*#".
        assertEquals("442*#", number.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        delete.performClick();
        assertEquals("442", number.getText().toString());

        // A long press on 0 enters "+", so the 1 that follows gives "442+1".
        pad.findViewById(R.id.button_0).performLongClick();
        pad.findViewById(R.id.button_1).performClick();
        assertEquals("442+1", number.getText().toString());

        // A long press on delete clears the whole number and hides the key again.
        delete.performLongClick();
        assertEquals("", number.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void pastingOverASelectionToTheEndPutsTheCursorAfterThePastedText() {
        ITelMobileDialerGUI pad = pad();
        pad.setNumber("12345");
        // Selects "345" in "12345"; pasting "9" over it gives "129", and the cursor lands at 2 + 1
        // = 3, just after the pasted digit.
        pad.numberInput.setSelection(2, 5);
        pad.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "9"));
        pad.numberInput.performLongClick();
        pad.pasteButton.performClick();
        assertEquals("129", pad.getNumber());
        assertEquals(3, pad.numberInput.getSelectionStart());
    }

    @Test
    public void aBusyDialogClosedWithBackComesAgainForTheNextBusy() {
        ITelMobileDialerGUI pad = pad();
        // The action and extra key are the ones the keypad's local receiver listens for; an empty
        // value is enough.
        Intent busy = new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("com.elvalio.itelmobiledialer.message.user_busy", "");
        LocalBroadcastManager.getInstance(pad).sendBroadcast(busy);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        // Back dismisses the first dialog, and the next busy message must open a new dialog that
        // shows.
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(pad).sendBroadcast(busy);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theOperatorsWebsitesTakeTurnsUntilThePadIsDestroyed() {
        // The websites go into the static stun info before the pad is built and are cleared in
        // finally so other tests start without them.
        SIPProvider.getStunInfo().operatorWebsite.add("one.example");
        SIPProvider.getStunInfo().operatorWebsite.add("two.example");
        try {
            ITelMobileDialerGUI pad = pad();
            TextView website = pad.findViewById(R.id.website);
            assertEquals("one.example", website.getText().toString());
            // Three seconds on the main looper's clock move the text on to the next website.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("two.example", website.getText().toString());
            // The operator's websites sent again restart the turns instead of adding a second round.
            LocalBroadcastManager.getInstance(pad).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                    .putExtra("com.elvalio.itelmobiledialer.message.update_operator_website", ""));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("two.example", website.getText().toString());
            root.pause().stop().destroy();
            // Destroying the pad takes the rotator off the handler, so the turns stop with it.
            assertFalse(pad.handler.hasCallbacks(pad.websiteRotator));
        } finally {
            SIPProvider.getStunInfo().operatorWebsite.clear();
        }
    }

    /** A lookup of the prefix 4 that answers late does not replace the rate of the number typed since. */
    @Test
    public void theRateShownIsThatOfTheNumberInTheFieldNotOfAnEarlierSlowerLookup() throws Exception {
        Switchboard switchboard = new Switchboard(0);
        // The web services answer one request at a time, so the slow answer comes from a server of its own.
        WebServices slow = new WebServices(switchboard).start(), web = new WebServices(switchboard).start();
        try {
            switchboard.addAccount("1001", "secret", "10.00", "USD");
            // Every lookup in this map parks the thread for one second, so the slow server's
            // answer for prefix 4 arrives after the fast server's answer for 44.
            slow.rates = new LinkedHashMap<String, String>() {
                @Override
                public String get(Object prefix) {
                    LockSupport.parkNanos(1_000_000_000L);
                    return super.get(prefix);
                }
            };
            slow.rates.put("4", "0.50");
            web.rates.put("44", "0.25");
            SIPProvider.balance = "10.00";
            SIPProvider.currency = "USD";
            // The username matches the Switchboard account added above.
            RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").commit();
            ITelMobileDialerGUI pad = pad();
            // Without the operator's billing URL the built-in one is asked, over HTTPS.
            SIPProvider.getStunInfo().billingUrl = "";
            pad.findViewById(R.id.button_4).performClick();
            assertTrue(pad.rateUrl.startsWith("https://"));
            // Empties the field so the next key press starts again at "4".
            pad.clearNumber();

            SIPProvider.getStunInfo().billingUrl = slow.getBillingUrl();
            pad.findViewById(R.id.button_4).performClick();
            // Gives the first lookup time to reach the slow server before the billing URL is
            // switched.
            Thread.sleep(300);
            SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
            // The field now holds "44", which is looked up on the fast server.
            pad.findViewById(R.id.button_4).performClick();
            // Both lookups have answered within two seconds.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                // Forty rounds of 50 ms run the main looper over about two seconds so both answers
                // are delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // 0.25 is the rate for 44; the late 0.50 for 4 must not overwrite it.
            assertEquals("Rate: 0.25 USD/min", ((TextView) pad.findViewById(R.id.rate)).getText().toString());
        } finally {
            SIPProvider.getStunInfo().billingUrl = "";
            slow.close();
            web.close();
            switchboard.close();
        }
    }
}
