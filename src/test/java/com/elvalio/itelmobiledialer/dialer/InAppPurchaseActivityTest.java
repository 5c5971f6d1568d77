/*
 * Walks from the More page through Recharge and Wallet to InAppPurchaseActivity, confirms the
 * first amount, then checks the purchases table and the Switchboard account. One Switchboard and
 * WebServices pair is made on the first setUp and shared by both tests. Each setUp adds account
 * 1001, points the billing URL at the server, marks SIP registered and stores the matching
 * credentials. Waits sleep 50 ms and then run the main looper, since the screen's answers come in
 * over time.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingHelper;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app purchase screen, opened from the More page (Recharge, then Wallet), against the
 * stand-in store, web services and switch account.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {
    // The screen fixes its crediting address when its class loads, so one server serves both tests.
    private static Switchboard switchboard;
    private static WebServices web;

    @Before
    public void setUp() throws Exception {
        // Created only on the first test, because the screen keeps the address it read when its
        // class first loaded.
        if (web == null) {
            switchboard = new Switchboard(0);
            web = new WebServices(switchboard).start();
            web.amounts.put("credit_10", "10");
            web.amounts.put("credit_5", "5");
        }
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
        SIPProvider.registered = true;
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "1001").putString("password", "secret").commit();
    }

    @AfterClass
    public static void tearDown() {
        web.close();
        switchboard.close();
    }

    /** More, Recharge, Wallet; then confirms the first amount once the screen shows it. */
    private InAppPurchaseActivity openAndConfirm() throws Exception {
        Activity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.more_menu_list);
        // Position 2 of the More grid is the Recharge entry; each started intent is replayed to
        // build the next screen.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.menu_icon).performClick();
        Activity options = Robolectric.buildActivity(RechargeOptionsActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        options.findViewById(R.id.btnWallet).performClick();
        InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        View confirm = screen.findViewById(R.id.button_confirm);
        // Polls up to 100 times, about five seconds, until the amounts have loaded and the confirm
        // button shows.
        for (int i = 0; i < 100 && confirm.getVisibility() != View.VISIBLE; i++) idle();
        TextView amount = screen.findViewById(R.id.spinnerAmounts);
        // The first amount is 5, shown after three leading spaces.
        assertEquals("   5", amount.getText().toString());
        // the white text stays readable on the box
        assertTrue(Color.luminance(amount.getCurrentTextColor()) - Color.luminance(((GradientDrawable) amount.getBackground()).getColor().getDefaultColor()) > 0.5);
        confirm.performClick();
        return screen;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String purchases() {
        Cursor c = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT amount, purchasetoken, productid, completed FROM purchases", null);
        StringBuilder rows = new StringBuilder();
        // Writes each row as amount, token, product and completed, ending in a semicolon, so an
        // empty string means no rows.
        while (c.moveToNext()) rows.append(c.getString(0)).append(',').append(c.getString(1)).append(',')
                .append(c.getString(2)).append(',').append(c.getInt(3)).append(';');
        c.close();
        return rows.toString();
    }

    @Test
    public void theUnpaidStoreRecordsAndCreditsNothing() throws Exception {
        InAppPurchaseActivity screen = openAndConfirm();
        // About half a second for the screen to act on the unpaid purchase.
        for (int i = 0; i < 10; i++) idle();
        assertEquals("Starting  purchase process for 5", ShadowToast.getTextOfLatestToast());
        // Without a paid purchase nothing is stored and the balance stays at 10.00.
        assertEquals("", purchases());
        assertEquals("10.00", switchboard.accounts.get("1001").balance.toPlainString());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPurchaseTheStoreReportsIsRecordedAndCredited() throws Exception {
        // The billing side reports token-1 as bought, and the server accepts it as paid for 5 USD.
        BillingHelper.pay("token-1");
        web.paid("token-1", "5", "USD");
        InAppPurchaseActivity screen = openAndConfirm();
        // Waits up to about five seconds for the balance toast.
        for (int i = 0; i < 100 && !"Balance updated".equals(ShadowToast.getTextOfLatestToast()); i++) idle();
        // The row is stored as completed, the balance grows by 5 from 10.00 to 15.00, and the
        // consume flag is stored as false.
        assertEquals("5,token-1,credit_5,1;", purchases());
        assertEquals("15.00", switchboard.accounts.get("1001").balance.toPlainString());
        assertFalse(screen.getSharedPreferences("MobileDialer", 0).getBoolean("isIapConsume", true));
    }
}
