package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Balance transfer and voucher recharge as the recharge screens send them, against the
 * stand-in web services on the stand-in switch's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeServiceTest {
    private final List<Integer> results = new ArrayList<>();
    private Switchboard switchboard;
    private WebServices web;
    private Activity activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        switchboard.addAccount("1002", "other", "1.00", "USD");
        web = new WebServices(switchboard).start();
        url = web.getBillingUrl() + "api/addFundAPI.jsp?";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("result", -2));
            }
        }, new IntentFilter("com.elvalio.dialer.recharge_intent_filter"));
    }

    @After
    public void tearDown() {
        web.close();
        switchboard.close();
    }

    private int result() throws Exception {
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(results.isEmpty());
        return results.remove(0);
    }

    private String balance(String user) {
        return switchboard.accounts.get(user).balance.toPlainString();
    }

    @Test
    public void transferMovesBalanceToTheOtherAccountAndNotMoreThanTheBalance() throws Exception {
        new RechargeService(activity).transferBalance(url, "1001", "secret", "1002", "4");
        assertEquals(118, result());
        assertEquals("6.00", balance("1001"));
        assertEquals("5.00", balance("1002"));

        new RechargeService(activity).transferBalance(url, "1001", "secret", "1002", "7");
        assertEquals(120, result());
        new RechargeService(activity).transferBalance(url, "1001", "wrong", "1002", "1");
        assertEquals(108, result());
        assertEquals("6.00", balance("1001"));
        assertEquals("5.00", balance("1002"));
    }

    @Test
    public void voucherRechargesOnceAndIsRefusedTheSecondTime() throws Exception {
        web.vouchers.put("5551234", new BigDecimal("3"));
        new RechargeService(activity).rechargeByCard(url, "1001", "secret", "5551234", "");
        assertEquals(118, result());
        assertEquals("13.00", balance("1001"));

        new RechargeService(activity).rechargeByCard(url, "1001", "secret", "5551234", "");
        assertEquals(119, result());
        assertEquals("13.00", balance("1001"));
    }
}
