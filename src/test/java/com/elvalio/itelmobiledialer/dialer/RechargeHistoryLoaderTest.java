/*
 * Exercises RechargeHistoryLoader and RechargeRecord against WebServices over two switchboard
 * accounts: 1001 with 10.00 and 1002 with 1.00 USD. A card recharge and a transfer are made
 * through RechargeService. The loader then runs on its own thread for each history type, and the
 * resulting records are flattened to strings for comparison. The file also checks three more
 * things: RechargeReportActivity lists the same voucher history, it opens without blocking on a
 * server that never answers, and RechargeRecord keeps an empty last field and sorts newest first.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeService;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recharge report's history, loaded as the report screen loads it, of recharges and transfers
 * made through the stand-in web services on the stand-in switch's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeHistoryLoaderTest {
    private Switchboard switchboard;
    private WebServices web;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        switchboard.addAccount("1002", "other", "1.00", "USD");
        web = new WebServices(switchboard).start();
        // The billing URL is static SIPProvider state read by the loader and the report screen, so
        // it is pointed at this test's server before anything runs.
        SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        web.close();
        switchboard.close();
    }

    /**
     * Polls up to 100 times at 50 ms until account 1001's balance prints as the given string.
     * RechargeService works asynchronously, so without this wait the history could still be
     * missing an entry. On timeout it returns silently and leaves the later assertions to fail.
     */
    private void awaitBalance(String balance) throws Exception {
        for (int i = 0; i < 100 && !switchboard.accounts.get("1001").balance.toPlainString().equals(balance); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> report(String user, String password, int historyType) throws Exception {
        ArrayList<RechargeRecord> records = new ArrayList<>();
        int[] result = new int[1];
        // The loader runs on a separate thread and is joined. The main looper is then idled so
        // anything it posted to the Handler, which was created on the main thread, gets delivered.
        // The callback stores its code in a one-element array because a lambda can only capture
        // effectively final locals.
        Thread loader = new Thread(new RechargeHistoryLoader(activity, new Handler(), historyType, user, password, records,
                code -> result[0] = code));
        loader.start();
        loader.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Every report here must end with result code 4, including the empty one for type 3.
        assertEquals(4, result[0]);
        List<String> shown = new ArrayList<>();
        // Each record becomes "type amount rechargeBy", for example "Account Recharge 3 Card
        // 5551234" for the voucher.
        for (RechargeRecord record : records) shown.add(record.getType() + " " + record.getAmount() + " " + record.getRechargeBy());
        return shown;
    }

    @Test
    public void listsTheRechargesAndTransfersMadeByType() throws Exception {
        String url = web.getBillingUrl() + "api/addFundAPI.jsp?";
        web.vouchers.put("5551234", new BigDecimal("3"));
        // The voucher adds 3 to 1001's 10.00, so the wait below is for 13.00.
        new RechargeService(activity).rechargeByCard(url, "1001", "secret", "5551234", "");
        awaitBalance("13.00");
        // The transfer of 2 to 1002 brings 1001 from 13.00 to 11.00.
        new RechargeService(activity).transferBalance(url, "1001", "secret", "1002", "2");
        awaitBalance("11.00");

        // Type 0 lists both entries with the transfer first. Type 1 lists only transfers, type 2
        // only recharges, and type 3 nothing. For 1002, type 1 shows the receiving side of the
        // same transfer.
        assertEquals(List.of("Balance Transferred to 1002 2 1001", "Account Recharge 3 Card 5551234"), report("1001", "secret", 0));
        assertEquals(List.of("Balance Transferred to 1002 2 1001"), report("1001", "secret", 1));
        assertEquals(List.of("Account Recharge 3 Card 5551234"), report("1001", "secret", 2));
        assertEquals(List.of(), report("1001", "secret", 3));
        assertEquals(List.of("Balance Received from 1001 2 1001"), report("1002", "other", 1));

        // The voucher report screen of the signed-in user lists the same.
        activity.getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").putString("password", "secret").commit();
        RechargeReportActivity screen = Robolectric.buildActivity(RechargeReportActivity.class,
                new Intent().putExtra("historyType", 2)).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // The screen loads its history in the background, so the list is polled until its adapter
        // has a row.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        // The row's description joins the type and the amount with a colon and three spaces.
        assertEquals("Account Recharge:   3", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.description)).getText().toString());
    }

    /** A billing server that takes the connection and never answers: the report opens at once all the same. */
    @Test
    public void theReportOpensWithoutWaitingForASlowServer() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            SIPProvider.getStunInfo().billingUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            long start = System.currentTimeMillis();
            Robolectric.buildActivity(RechargeReportActivity.class).setup();
            // setup() must finish within five seconds even though the server accepts the
            // connection and never replies. It can pass only if the history request does not block
            // activity creation.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void aRecordWithAnEmptyLastFieldIsKept() {
        ArrayList<RechargeRecord> records = new ArrayList<>();
        // The response holds a status line, a header row and one record, separated by <br>. The
        // record's trailing comma leaves an empty rechargeBy, and storeRecords must still keep
        // that record and return true.
        assertTrue(RechargeRecord.storeRecords(0, "status=122<br>date,type,amount,status,rechargeBy<br>02-01-2025 10:00:00,PAY,1,Success,", records));
        assertEquals("", records.get(0).getRechargeBy());
    }

    @Test
    public void recordsSortNewestFirstAcrossMonths() {
        ArrayList<RechargeRecord> records = new ArrayList<>();
        // Read as day-month-year, the second record (amount 2) is the later one. Sorting with a
        // RechargeRecord as comparator must put it first, which comparing only the leading day
        // digits would get wrong.
        RechargeRecord.storeRecords(0, "status=122<br>header<br>02-01-2025 10:00:00,PAY,1,Success,x<br>01-03-2025 10:00:00,PAY,2,Success,x", records);
        Collections.sort(records, new RechargeRecord());
        assertEquals("2", records.get(0).getAmount());
    }
}
