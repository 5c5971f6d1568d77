package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voucher recharge and balance transfer screens, opened from the More page (Recharge, then
 * Voucher or Transfer), against the stand-in web services on the switch's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeScreensTest {
    private Switchboard switchboard;
    private WebServices web;
    private Switchboard.Account account;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0);
        web = new WebServices(switchboard).start();
        account = switchboard.addAccount("1001", "secret", "10.00", "USD");
        SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
        SIPProvider.registered = true;
        password("secret");
    }

    @After
    public void tearDown() {
        web.close();
        switchboard.close();
    }

    private static void password(String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "1001").putString("password", password).commit();
    }

    /** More, Recharge, then the option's button. */
    private static <T extends Activity> T open(int button, Class<T> type) {
        Activity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.more_menu_list);
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.menu_icon).performClick();
        Activity options = Robolectric.buildActivity(RechargeOptionsActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        options.findViewById(button).performClick();
        return Robolectric.buildActivity(type, shadowOf(options).getNextStartedActivity()).setup().get();
    }

    /** Fills the fields (id, text, ...), confirms and returns the message the screen answers with. */
    private static String confirm(Activity screen, Object... fields) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < fields.length; i += 2) ((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        screen.findViewById(R.id.confirm).performClick();
        // The progress dialog shows first; the answer comes in the dialog after it.
        for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == before
                || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aVoucherRechargesOnceAndIsRefusedTheSecondTime() throws Exception {
        web.vouchers.put("7700123", new BigDecimal("5.00"));
        RechargeVoucherActivity screen = open(R.id.btnVoucher, RechargeVoucherActivity.class);
        assertEquals("Recharge Successful", confirm(screen, R.id.card_number, "7700123"));
        assertEquals("15.00", account.balance.toPlainString());
        assertEquals("Recharge Failed, Invalid Card Number", confirm(screen, R.id.card_number, "7700123"));
        assertEquals("15.00", account.balance.toPlainString());
    }

    @Test
    public void aTransferMovesBalanceToTheOtherAccountButNotMoreThanTheBalance() throws Exception {
        Switchboard.Account other = switchboard.addAccount("1002", "other", "1.00", "USD");
        RechargeShareCreditActivity screen = open(R.id.btnTransfer, RechargeShareCreditActivity.class);
        assertEquals("Balance transfer Successful", confirm(screen, R.id.pin, "1002", R.id.amount, "4"));
        assertEquals("6.00", account.balance.toPlainString());
        assertEquals("5.00", other.balance.toPlainString());
        assertEquals("Balance transfer Failed, Payment Failure", confirm(screen, R.id.amount, "7"));

        password("wrong");
        screen = open(R.id.btnTransfer, RechargeShareCreditActivity.class);
        assertEquals("Recharge Failed, Invalid password", confirm(screen, R.id.pin, "1002", R.id.amount, "1"));
        assertEquals("6.00", account.balance.toPlainString());
        assertEquals("5.00", other.balance.toPlainString());
    }
}
