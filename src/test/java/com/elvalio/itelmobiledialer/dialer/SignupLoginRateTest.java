package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.switchboard.SmsSignupRates;
import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user's sign-up and log-in, and the rate shown on the dial pad, through DialerService and
 * the screens it starts, against the stand-in switch (and web services for the rate).
 */
@RunWith(RobolectricTestRunner.class)
public class SignupLoginRateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
    private Switchboard switchboard;
    private SmsSignupRates services;
    private ServiceController<DialerService> service;
    private Map<String, String> config;

    @Before
    public void setUp() throws Exception {
        SIPProvider.registered = false;
        switchboard = new Switchboard(0).start();
        config = switchboard.addOperator("55", "Test operator");
        config.put("billingUrl", "http://127.0.0.1:1/");
        services = new SmsSignupRates(switchboard);
        prefs.edit().putString("config_server", "127.0.0.1:" + switchboard.getPort()).putString("op_code", "55").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        Thread.sleep(200);
        switchboard.close();
    }

    /** Runs the main looper (its clock by step) and the switch's real time until done. */
    private static boolean waitFor(Callable<Boolean> done, Duration step) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        return done.call();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = from == null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the service as the app does for a new user; it opens the choice of log-in or sign-up. */
    private SignupMainActivity start() throws Exception {
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, Duration.ofMillis(100)));
        return next(null, SignupMainActivity.class);
    }

    private SignupActivity signupScreen() throws Exception {
        SignupMainActivity main = start();
        main.findViewById(R.id.btnSignup).performClick();
        return next(main, SignupActivity.class);
    }

    private String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingUpTextsAPinThatMakesTheAccountAfterAWrongOneFails() throws Exception {
        // The top bar's status and balance as the service sends them, and each configuration taken.
        String[] header = {"", ""};
        int[] configured = {0};
        IntentFilter filter = new IntentFilter("com.elvalio.dialer.dialpad_intent_filter");
        filter.addAction("splash_intent");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_display_status");
                String balance = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_balance");
                if (status != null) header[0] = status;
                if (balance != null && balance.length() > 0) header[1] = balance;
                if (intent.hasExtra("operator_name")) configured[0]++;
            }
        }, filter);
        SignupActivity signup = signupScreen();
        ((TextView) signup.findViewById(R.id.numberfield)).setText("5550100");
        signup.findViewById(R.id.signup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !services.texts.isEmpty(), Duration.ofSeconds(1)));
        String phone = prefs.getString("phone", "");
        assertTrue(phone.endsWith("5550100"));
        assertEquals(phone, services.texts.get(0)[0]);
        String pin = services.texts.get(0)[1].replaceAll("\\D", "");

        waitFor(() -> signup.findViewById(R.id.signup2).isShown(), Duration.ofSeconds(1));
        ((TextView) signup.findViewById(R.id.numberfield)).setText("0000");
        signup.findViewById(R.id.signup2).performClick();
        assertTrue(waitFor(() -> toast().equals(app.getString(R.string.invalid_password)), Duration.ofSeconds(1)));
        assertFalse(switchboard.accounts.containsKey(phone));

        ((TextView) signup.findViewById(R.id.numberfield)).setText(pin);
        signup.findViewById(R.id.signup2).performClick();
        assertTrue(waitFor(() -> SIPProvider.registered, Duration.ofMillis(500)));
        assertEquals(app.getString(R.string.signup_success), toast());
        assertEquals(pin, switchboard.accounts.get(phone).password);
        assertEquals(pin, prefs.getString("password", ""));
        // Signed up, the screen restarts SIP, which takes the configuration again and registers:
        // the top bar still says registered.
        assertTrue(waitFor(() -> configured[0] >= 2 && header[0].equals(app.getString(R.string.registered)), Duration.ofMillis(500)));
        assertEquals(app.getString(R.string.balance_colon) + "0.00 USD", header[1]);
    }

    @Test
    public void theCountryPickedIsTheOneSignUpUses() throws Exception {
        SignupActivity signup = signupScreen();
        signup.findViewById(R.id.button_select_country).performClick();
        CountrySelectionActivity countries = next(signup, CountrySelectionActivity.class);
        ((TextView) countries.findViewById(R.id.country_search_edittext)).setText("germ");
        ListView list = countries.findViewById(R.id.country_list);
        list.performItemClick(null, 0, 0);
        assertTrue(countries.isFinishing());
        shadowOf(signup).receiveResult(shadowOf(signup).getNextStartedActivityForResult().intent,
                shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Germany", ((TextView) signup.findViewById(R.id.button_select_country)).getText().toString().trim());
        assertEquals("49", ((TextView) signup.findViewById(R.id.text_country_code)).getText().toString());
    }

    @Test
    public void anEmptyNumberIsRefused() throws Exception {
        SignupActivity signup = signupScreen();
        signup.findViewById(R.id.signup).performClick();
        assertEquals(app.getString(R.string.empty_number_alert), toast());
        assertTrue(services.texts.isEmpty());
    }

    @Test
    public void loggingInWithAnAccountRegisters() throws Exception {
        switchboard.addAccount("1001", "secret", "12.5", "USD");
        SignupMainActivity main = start();
        main.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        ((TextView) login.findViewById(R.id.etSerialNumber)).setText("1001");
        ((TextView) login.findViewById(R.id.etPin)).setText("secret");
        login.onOk(null);
        assertTrue(waitFor(login::isFinishing, Duration.ofMillis(100)));
        assertTrue(SIPProvider.registered);
    }

    /** Digits typed on the keypad tab show the number's rate and how long the balance lasts at it. */
    @Test
    public void typingANumberOnTheDialPadShowsItsRate() throws Exception {
        services.rates.put("4", "0.25");
        WebServices web = new WebServices(switchboard).start();
        web.rates = services.rates;
        web.configure(config);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        prefs.edit().putString("username", "1001").putString("password", "secret").commit();
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> SIPProvider.registered, Duration.ofMillis(100)));
        RootActivity.firstLaunch = false;
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        try {
            ITelMobileDialerGUI pad = (ITelMobileDialerGUI) root.get().getCurrentActivity();
            for (int key : new int[] {R.id.button_4, R.id.button_4, R.id.button_2}) pad.findViewById(key).performClick();
            TextView rate = pad.findViewById(R.id.rate), duration = pad.findViewById(R.id.duration);
            assertTrue(waitFor(() -> rate.getText().length() > 0, Duration.ofMillis(100)));
            assertEquals("Rate: 0.25 USD/min", rate.getText().toString());
            assertEquals("Duration: 40:00 min", duration.getText().toString());
        } finally {
            root.pause().stop().destroy();
            RootActivity.firstLaunch = true;
            web.close();
        }
    }
}
