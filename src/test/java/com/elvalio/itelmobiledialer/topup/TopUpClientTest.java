/*
 * Drives the TopUpClient session against a TopUpServer that shares a Switchboard's accounts, with
 * the same message steps the screens send. The client answers each request by broadcasting an
 * action under TOP_UP_CLIENT's ACTION_PREFIX. A receiver records these actions, and await consumes
 * them one at a time. The steps must run in order: log in for the country list, pick a country for
 * its operators, quote an amount, top up, then query status. Each step reuses fields filled by the
 * step before, such as appKey, urlPrefix, the operator ids and the country code.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.switchboard.Switchboard;
import stubs.topup.TopUpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The top-up session against the stand-in server, used as the top-up screens use it. */
@RunWith(RobolectricTestRunner.class)
public class TopUpClientTest {
    /**
     * Every action the tests wait for must be listed here, or its broadcast is never recorded.
     */
    private static final String[] ACTIONS = {"LOGIN_FAILED", "TOP_UP_COUNTRY_LIST", "TOP_UP_OPERATOR_LIST",
            "TOP_UP_AMOUNT", "TOP_UP", "TOP_UP_CHECK_STATUS"};
    /**
     * Filled on the main looper by the receiver and read by await, which idles that looper itself.
     */
    private final List<String> received = new ArrayList<>();
    private Switchboard switchboard;
    private TopUpServer server;
    private TopUpClient client;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0);
        switchboard.addAccount("5551234", "secret", "10.00", "USD");
        // The server is given the switchboard's account map, so the charges made by top-ups show
        // in that map's balances.
        server = new TopUpServer(0, switchboard.accounts).start();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(TopUpClient.ACTION_PREFIX + action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the suffix after the prefix is stored, and that is the form await looks
                // for.
                received.add(intent.getAction().substring(TopUpClient.ACTION_PREFIX.length()));
            }
        }, filter);
        // Sets up the client's static session before getInstance returns it.
        TopUpClient.start("5551234", "secret", "127.0.0.1", server.getPort());
        client = TopUpClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        server.close();
        switchboard.close();
    }

    /**
     * Waits up to 500 rounds of 10 ms, idling the main looper each round. remove both checks for
     * the action and consumes one copy, so a later step waiting for the same action needs a new
     * broadcast.
     */
    private void await(String action) throws InterruptedException {
        for (int i = 0; i < 500 && !received.contains(action); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(action + " not received", received.remove(action));
    }

    private void loadCountries() throws InterruptedException {
        client.connect();
        // loadData must succeed before the login message is sent, since it fills appKey.
        assertTrue(client.loadData());
        MessageSender.send(client.getSocket(), client.appKey);
        await("TOP_UP_COUNTRY_LIST");
    }

    private TopUpEntry country(String name) {
        for (TopUpEntry entry : client.countries.list) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        throw new AssertionError(name);
    }

    private void quote(String amount) throws InterruptedException {
        loadCountries();
        // This URL is built from the country list's urlPrefix plus appKey and appSuffix, so
        // loadCountries has to run first.
        String url = client.countries.urlPrefix + client.appKey + client.appSuffix;
        MessageSender.send(client.getSocket(), url, country("Bangladesh").getId(), client.appKey);
        await("TOP_UP_OPERATOR_LIST");
        // The quote uses the first operator and the second service type of that operator.
        MessageSender.send(client.getSocket(), amount, client.operators.list.get(0).getId(),
                client.operators.serviceTypes.get(0).get(1).getId(), client.appKey, url);
        await("TOP_UP_AMOUNT");
    }

    @Test
    public void logInBringsTheCountryList() throws Exception {
        loadCountries();
        assertEquals(4, client.countries.list.size());
        assertEquals("Bangladesh", country("Bangladesh").getName());
    }

    @Test
    public void operatorsOfACountryComeWithTheirServiceTypes() throws Exception {
        loadCountries();
        MessageSender.send(client.getSocket(), client.countries.urlPrefix + client.appKey + client.appSuffix,
                country("India").getId(), client.appKey);
        await("TOP_UP_OPERATOR_LIST");
        assertEquals("91", client.countries.code);
        assertEquals("INR", client.operators.currency);
        assertEquals("India Telecom", client.operators.list.get(0).getName());
        // There is one service-type list per operator, in the same order as the operator list.
        assertEquals(client.operators.list.size(), client.operators.serviceTypes.size());
        assertEquals("Postpaid", client.operators.serviceTypes.get(0).get(1).getName());
        assertEquals(1, client.operators.serviceTypes.get(1).size());
    }

    @Test
    public void amountIsQuotedOrRefused() throws Exception {
        quote("100");
        assertEquals("0", client.result.code);
        // A quote of 100 local units comes back as 100.00 with a cost of 0.95 in the account
        // currency.
        assertEquals("100.00", client.amount.value);
        assertEquals("0.95", client.amount.cost);
        assertEquals("USD", client.amount.costCurrency);

        // A non-numeric amount is not rejected by the client; the server refuses it with code 1.
        quote("ten");
        assertEquals("1", client.result.code);
        assertEquals("Invalid amount", client.result.message);
    }

    @Test
    public void topUpIsPendingUntilItsStatusIsQueried() throws Exception {
        quote("50");
        MessageSender.send(client.getSocket(), client.operators.list.get(0).getId(), "1712345678",
                client.amount.value, TopUpClient.separator,
                client.countries.code + TopUpClient.separator + TopUpClient.suffix);
        await("TOP_UP");
        assertEquals("0", client.result.code);
        assertEquals(TopUpServer.PENDING, client.result.status);
        String id = client.result.id;
        // parseInt throws if the returned id is not a whole number.
        Integer.parseInt(id);

        MessageSender.sendStatusQuery(client.getSocket(), new String[] {id}, TopUpClient.userName);
        await("TOP_UP_CHECK_STATUS");
        assertEquals(1, client.statusList.size());
        assertEquals(id, client.statusList.get(0).code);
        // The status changes from pending to 1 only after the query.
        assertEquals("1", client.statusList.get(0).status);
        // Starting from 10.00, the completed top-up leaves 9.52.
        assertEquals("9.52", switchboard.accounts.get("5551234").balance.toPlainString());

        quote("2000"); // costs 19.09, beyond the balance
        MessageSender.send(client.getSocket(), client.operators.list.get(0).getId(), "1712345678", client.amount.value,
                TopUpClient.separator, client.countries.code + TopUpClient.separator + TopUpClient.suffix);
        await("TOP_UP");
        MessageSender.sendStatusQuery(client.getSocket(), new String[] {client.result.id}, TopUpClient.userName);
        await("TOP_UP_CHECK_STATUS");
        // The top-up beyond the balance reports status 0, and the balance stays unchanged.
        assertEquals("0", client.statusList.get(0).status);
        assertEquals("9.52", switchboard.accounts.get("5551234").balance.toPlainString());
    }
}
