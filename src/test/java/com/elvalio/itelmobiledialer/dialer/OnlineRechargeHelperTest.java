/*
 * Drives OnlineRechargeHelper.startOnlineRecharge against WebServices over a Switchboard that
 * holds account 1001 with 10.00 USD, and reads each outcome from the toasts. setUp builds a fresh
 * switchboard and web server for every test, and tearDown closes them in reverse order. The test
 * shows that a token is credited only after web.paid marks it as paid, and only once.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * An in-app purchase credited to the balance as the purchase screen sends it, against the stand-in
 * web services on the stand-in switch's account.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRechargeHelperTest {
    private Switchboard switchboard;
    private WebServices web;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        web = new WebServices(switchboard).start();
    }

    @After
    public void tearDown() {
        web.close();
        switchboard.close();
    }

    /**
     * Each call builds a new plain Activity as the helper's context and clears earlier toasts, so
     * the toast count below sees only this recharge's toasts.
     */
    private String recharge(String token) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowToast.reset();
        new OnlineRechargeHelper().startOnlineRecharge(web.getBillingUrl() + "api/rechargeByAPI.jsp?", "1001", "secret",
                "5", token, "credit_5", "USD", true, activity);
        // Waits for a second toast, polling up to 100 times at 50 ms (about five seconds). Each
        // round idles the main looper so the helper's posted callbacks run. The newest toast's
        // text is the outcome.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aPurchaseThePaymentProviderTookIsCreditedOnce() throws Exception {
        assertEquals("Balance wll be updated Soon ", recharge("token-1"));
        assertEquals("10.00", switchboard.accounts.get("1001").balance.toPlainString());

        // Marking token-1 as paid for 5 USD is what lets the next recharge go through: 10.00 plus
        // 5 gives 15.00.
        web.paid("token-1", "5", "USD");
        assertEquals("Balance updated", recharge("token-1"));
        assertEquals("15.00", switchboard.accounts.get("1001").balance.toPlainString());
        // Replaying a token that was already credited gets the pending answer again and leaves the
        // balance at 15.00, so one payment is never credited twice.
        assertEquals("Balance wll be updated Soon ", recharge("token-1"));
        assertEquals("15.00", switchboard.accounts.get("1001").balance.toPlainString());
    }
}
