package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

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
 * The voucher recharge screen, opened from the More page (Recharge, then Voucher), against the
 * stand-in web services' vouchers and the switch's account.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeVoucherActivityTest {

    private static String recharge(RechargeVoucherActivity screen, String cardNo) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) screen.findViewById(R.id.card_number)).setText(cardNo);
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
    public void reportsTheServersAnswer() throws Exception {
        Switchboard switchboard = new Switchboard(0);
        WebServices web = new WebServices(switchboard).start();
        try {
            Switchboard.Account account = switchboard.addAccount("1001", "secret", "10.00", "USD");
            web.vouchers.put("7700123", new BigDecimal("5.00"));
            SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
            SIPProvider.registered = true;
            RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                    .putString("username", "1001").putString("password", "secret").commit();

            Activity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
            GridView grid = more.findViewById(R.id.more_menu_list);
            grid.getAdapter().getView(2, null, grid).findViewById(R.id.menu_icon).performClick();
            Activity options = Robolectric.buildActivity(RechargeOptionsActivity.class,
                    shadowOf(more).getNextStartedActivity()).setup().get();
            options.findViewById(R.id.btnVoucher).performClick();
            RechargeVoucherActivity screen = Robolectric.buildActivity(RechargeVoucherActivity.class,
                    shadowOf(options).getNextStartedActivity()).setup().get();

            assertEquals("Recharge Failed, Invalid Card Number", recharge(screen, "1111"));
            assertEquals("Recharge Successful", recharge(screen, "7700123"));
            assertEquals("15.00", account.balance.toPlainString());
        } finally {
            web.close();
            switchboard.close();
        }
    }
}
