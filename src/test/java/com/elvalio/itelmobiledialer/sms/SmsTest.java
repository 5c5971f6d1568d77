/*
 * Sends one SMS to two recipients from start to finish and checks the result in the SMS history.
 * The test sets up a Switchboard with an operator, SMS rates and a funded account, and points the
 * app's preferences at it. It then starts DialerService and waits until SIPProvider reports
 * registration before driving the history and compose screens. SIPProvider's static fields are
 * shared with the service, so the test resets registered before it starts. Teardown destroys the
 * service first and then waits for udpSocket to clear before it closes the switchboard.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import stubs.switchboard.SmsSignupRates;
import stubs.switchboard.Switchboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An SMS to two numbers through DialerService and the stand-in switch, as SMS history shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Switchboard switchboard;
    private ServiceController<DialerService> service;

    @After
    public void tearDown() throws Exception {
        // service stays null if the test failed before building it, so the guard keeps teardown
        // from hiding the real failure behind a NullPointerException.
        if (service != null) service.destroy();
        waitFor(() -> SIPProvider.udpSocket == null);
        switchboard.close();
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s in all. After each sleep it idles the main
     * looper so that work posted to the UI thread can run. It returns the condition's last value
     * instead of throwing, so callers assert on it, and tearDown ignores it.
     */
    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.call();
    }

    /** True when each row of the list shows the sent icon. */
    private static boolean allSent(ListView list) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Compares the drawable resource the pcl_type background was created from, so a row
            // with any other icon counts as not yet sent.
            if (shadowOf(row.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId() != R.drawable.sms_successful) return false;
        }
        // An empty adapter yields false, so a list that has not loaded yet never counts as all
        // sent.
        return adapter.getCount() > 0;
    }

    @Test
    public void anSmsToTwoNumbersIsListedAsSentAndCharged() throws Exception {
        // registered is static and can still be true from an earlier test, so it is cleared here
        // to make the wait below track this run's registration.
        SIPProvider.registered = false;
        // Port 0 lets the switchboard take a free port, which getPort reads back for
        // config_server.
        switchboard = new Switchboard(0).start();
        switchboard.addOperator("55", "Test operator");
        SmsSignupRates services = new SmsSignupRates(switchboard);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        // commit writes synchronously, so the settings are in place before the service is created
        // below.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("config_server", "127.0.0.1:" + switchboard.getPort())
                .putString("op_code", "55").putString("username", "1001").putString("password", "secret").commit();
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> SIPProvider.registered));

        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        history.findViewById(R.id.new_sms).performClick();
        // The click only records the intent it starts, so the compose screen is built from that
        // recorded intent to get the same extras.
        NewSMSActivity sms = Robolectric.buildActivity(NewSMSActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
        ((TextView) sms.findViewById(R.id.recipient_number)).setText("5550101");
        // The first number is added before the field is reused for the second, which makes two
        // recipients.
        sms.findViewById(R.id.add_contact).performClick();
        ((TextView) sms.findViewById(R.id.recipient_number)).setText("5550102");
        ((TextView) sms.findViewById(R.id.message_body)).setText("Hello");
        sms.findViewById(R.id.send_sms).performClick();

        ListView list = (ListView) history.findViewById(R.id.sms_history);
        // Two rows are expected, one per recipient, and both must show the sent icon.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2 && allSent(list)));
        assertEquals(2, services.texts.size());
        // Each recorded text is an array whose index 1 holds the message body.
        assertEquals("Hello", services.texts.get(1)[1]);
        // Polled because the balance line updates after the rows do: 10.00 USD at the start reads
        // 9.90 USD once both texts are charged.
        assertTrue(waitFor(() -> ((TextView) history.findViewById(R.id.info)).getText().toString()
                .equals(app.getString(R.string.balance_colon) + "9.90 USD")));
    }
}
