/*
 * Drives the voucher recharge and balance transfer screens the way a user reaches them: the More
 * page's recharge entry, then a button on the options screen. They run against WebServices on a
 * Switchboard where account 1001 holds 10.00 USD. The screens read their credentials from the
 * MobileDialer preferences, so password() rewrites them between cases. confirm() fills the fields,
 * presses confirm and returns the answer dialog's message. billing() replaces the server with a
 * raw socket that answers once, to show how network failures are reported.
 */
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;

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
    /**
     * The raw server opened by billing(). It stays null until a test needs it, and tearDown closes
     * it before the others.
     */
    private ServerSocket billing;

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
    public void tearDown() throws IOException {
        if (billing != null) billing.close();
        web.close();
        switchboard.close();
    }

    /**
     * Saves username 1001 with the given password. commit() writes synchronously, so a screen
     * opened right after reads the new value.
     */
    private static void password(String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "1001").putString("password", password).commit();
    }

    /** Points the billing URL at a server that answers its first request with this raw reply and drops every later one. */
    private void billing(String reply) throws IOException {
        // Closing the previous socket makes its thread's accept() throw. The IOException is
        // swallowed, and the loop then sees the socket closed and ends.
        if (billing != null) billing.close();
        ServerSocket server = billing = new ServerSocket(0);
        new Thread(() -> {
            // answer holds the reply only on the first pass and is null after that. The first
            // connection gets the raw reply; every later one is accepted and closed without
            // reading or writing.
            for (String answer = reply; !server.isClosed(); answer = null) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    int length = 0;
                    // Reads header lines up to the blank line and keeps Content-Length. The header
                    // name is 15 characters long, so substring(15) is the value. The next loop
                    // drains that many body bytes before the reply is written.
                    for (String line; answer != null && !(line = in.readLine()).isEmpty(); )
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    for (int i = 0; i < length; i++) in.read();
                    if (answer != null) s.getOutputStream().write(answer.getBytes());
                } catch (IOException closed) {
                }
            }
        }).start();
        // The URL uses the loopback address and the free port that new ServerSocket(0) picked.
        SIPProvider.getStunInfo().billingUrl = "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** More, Recharge, then the option's button. */
    private static <T extends Activity> T open(int button, Class<T> type) {
        Activity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.more_menu_list);
        // Index 2 of the More grid is the Recharge entry. Each following screen is built from the
        // intent the previous click started.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.menu_icon).performClick();
        Activity options = Robolectric.buildActivity(RechargeOptionsActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        options.findViewById(button).performClick();
        return Robolectric.buildActivity(type, shadowOf(options).getNextStartedActivity()).setup().get();
    }

    /** Fills the fields (id, text, ...), confirms and returns the message the screen answers with. */
    private static String confirm(Activity screen, Object... fields) throws InterruptedException {
        // The dialog showing before the click is remembered, so the wait below can tell a new
        // dialog from an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // fields alternates view ids and texts, for example R.id.pin, "1002", R.id.amount, "4". A
        // later call may fill only some fields, and the others keep what was typed before.
        for (int i = 0; i < fields.length; i += 2) ((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        screen.findViewById(R.id.confirm).performClick();
        // The progress dialog shows first; the answer comes in the dialog after it.
        for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == before
                || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the message of the latest dialog, whether or not the wait ended with a new one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aVoucherRechargesOnceAndIsRefusedTheSecondTime() throws Exception {
        web.vouchers.put("7700123", new BigDecimal("5.00"));
        RechargeVoucherActivity screen = open(R.id.btnVoucher, RechargeVoucherActivity.class);
        // The 5.00 voucher on the 10.00 balance gives 15.00. Its second use is refused and the
        // balance stays at 15.00.
        assertEquals("Recharge Successful", confirm(screen, R.id.card_number, "7700123"));
        assertEquals("15.00", account.balance.toPlainString());
        assertEquals("Recharge Failed, Invalid Card Number", confirm(screen, R.id.card_number, "7700123"));
        assertEquals("15.00", account.balance.toPlainString());
    }

    @Test
    public void aTransferMovesBalanceToTheOtherAccountButNotMoreThanTheBalance() throws Exception {
        Switchboard.Account other = switchboard.addAccount("1002", "other", "1.00", "USD");
        RechargeShareCreditActivity screen = open(R.id.btnTransfer, RechargeShareCreditActivity.class);
        // Moving 4 from 1001 to 1002 turns 10.00 into 6.00 and 1.00 into 5.00.
        assertEquals("Balance transfer Successful", confirm(screen, R.id.pin, "1002", R.id.amount, "4"));
        assertEquals("6.00", account.balance.toPlainString());
        assertEquals("5.00", other.balance.toPlainString());
        // 7 is more than the remaining 6.00, so it is refused. The pin field still holds 1002 from
        // the previous call, so only the amount is refilled.
        assertEquals("Balance transfer Failed, Payment Failure", confirm(screen, R.id.amount, "7"));

        // After the saved password changes the screen is reopened. The transfer of 1 is refused,
        // and neither balance moves.
        password("wrong");
        screen = open(R.id.btnTransfer, RechargeShareCreditActivity.class);
        assertEquals("Recharge Failed, Invalid password", confirm(screen, R.id.pin, "1002", R.id.amount, "1"));
        assertEquals("6.00", account.balance.toPlainString());
        assertEquals("5.00", other.balance.toPlainString());
    }

    @Test
    public void aRequestThatFailsOnTheNetworkIsShownAsAFailure() throws Exception {
        // The body "status=110,nonce=abcd" is 21 bytes, which matches its Content-Length. The
        // server answers the first request with that nonce and then drops the follow-up request,
        // and the screen must report this as a plain failure.
        String nonce = "HTTP/1.1 200 OK\r\nContent-Length: 21\r\n\r\nstatus=110,nonce=abcd";
        billing(nonce); // the recharge itself is dropped
        assertEquals("Recharge Failed", confirm(open(R.id.btnVoucher, RechargeVoucherActivity.class), R.id.card_number, "7700123"));
        billing(nonce); // the transfer itself is dropped
        assertEquals("Balance transfer Failed", confirm(open(R.id.btnTransfer, RechargeShareCreditActivity.class), R.id.pin, "1002", R.id.amount, "4"));
        // A chunk size line of "zz" is not hexadecimal, so the first reply itself cannot be read,
        // and the recharge is reported as failed.
        billing("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n"); // the nonce's body cannot be read
        assertEquals("Recharge Failed", confirm(open(R.id.btnVoucher, RechargeVoucherActivity.class), R.id.card_number, "7700123"));
    }
}
