/*
 * Drives DialerService under Robolectric from a fresh start through the log-in, sign-up and
 * dial-pad screens it opens, against a Switchboard on a local port and, for the rate test,
 * WebServices too. setUp starts the switch, adds operator "55" and points the app's preferences at
 * the switch's port, so every service a test starts takes its configuration from there. tearDown
 * destroys that service and waits for the SIP socket to be released before closing the switch.
 * start takes the first screen the service launched and next checks and builds each screen after
 * it, while waitFor interleaves real sleeps with main-looper time so the switch's threads and
 * posted UI work both advance. Static state such as SIPProvider.registered and
 * RootActivity.firstLaunch outlives a test, so each test resets what it relies on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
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
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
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
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.switchboard.SmsSignupRates;
import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user's sign-up and log-in, and the rate shown on the dial pad, through DialerService and
 * the screens it starts, against the stand-in switch (and web services for the rate).
 */
@RunWith(RobolectricTestRunner.class)
public class SignupLoginRateTest {
    /**
     * Robolectric's application for the test; the service and every screen built here run in it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "MobileDialer" store the app reads its server, operator, phone and credentials from; the
     * tests write to it and read it back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
    private Switchboard switchboard;
    /**
     * Records each text the switch sends as {recipient, body, sender}, holds the rate table and
     * can hand the switch an incoming text through receiveText.
     */
    private SmsSignupRates services;
    /**
     * Kept so tearDown can destroy whatever service a test started; it stays null in the tests
     * that only build screens.
     */
    private ServiceController<DialerService> service;
    /**
     * The live configuration of operator "55"; changes made before the service starts, such as
     * signupNumbers, are what the service receives.
     */
    private Map<String, String> config;
    /** The top bar's status and balance as the service sends them, and how many configurations it took. */
    private final String[] header = {"", ""};
    /**
     * Counts broadcasts that carry "operator_name", one for each configuration taken; a completed
     * sign-up needs at least two.
     */
    private int configured;

    @Before
    public void setUp() throws Exception {
        // The flag is static and keeps its value from earlier tests in the same run, so a wait on
        // it could otherwise pass at once.
        SIPProvider.registered = false;
        // Port 0 lets the switch take any free port, which getPort then reports for the
        // preferences.
        switchboard = new Switchboard(0).start();
        config = switchboard.addOperator("55", "Test operator");
        // Billing is pointed at the local host, so no billing request goes to another machine.
        config.put("billingUrl", "http://127.0.0.1:1/");
        services = new SmsSignupRates(switchboard);
        // commit rather than apply writes the values before the service is created and reads them.
        prefs.edit().putString("config_server", "127.0.0.1:" + switchboard.getPort()).putString("op_code", "55").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the service first lets it close its SIP socket; the wait below then gives it
        // up to 100 rounds of 50 ms, and its result is ignored.
        if (service != null) service.destroy();
        waitFor(() -> SIPProvider.udpSocket == null, Duration.ofMillis(50));
        switchboard.close();
    }

    /** Runs the main looper (its clock by step) and the switch's real time until done. */
    private static boolean waitFor(Callable<Boolean> done, Duration step) throws Exception {
        // At most 100 rounds: about 5 s of real sleep, while looper time moves 100 × step, e.g.
        // 100 × 500 ms = 50 s in assertRegisteredWithNoBalance.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        // Checked once more after the loop, so a condition met on the last round still returns
        // true; false means time ran out.
        return done.call();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // With no activity, the intent comes from the application, which is where the service's
        // launch lands; getNextStartedActivity also removes it, so the following call sees the
        // next intent.
        Intent intent = from == null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the very intent that was started, so its extras reach the new screen, and
        // taken through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the service as the app does for a new user; it opens the choice of log-in or sign-up. */
    private SignupMainActivity start() throws Exception {
        // Flags 0 and start id 1, as the first start of the service.
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        // Only peeks, leaving the intent for next(null, ...) to take.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, Duration.ofMillis(100)));
        return next(null, SignupMainActivity.class);
    }

    private SignupActivity signupScreen() throws Exception {
        SignupMainActivity main = start();
        main.findViewById(R.id.btnSignup).performClick();
        return next(main, SignupActivity.class);
    }

    private void listenToTheHeader() {
        // The dial-pad action and "splash_intent" both carry status and balance, so the header
        // follows either.
        IntentFilter filter = new IntentFilter("com.elvalio.dialer.dialpad_intent_filter");
        filter.addAction("splash_intent");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_display_status");
                String balance = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_balance");
                if (status != null) header[0] = status;
                // An empty balance is ignored, so a later update without one does not wipe the
                // balance already shown.
                if (balance != null && balance.length() > 0) header[1] = balance;
                if (intent.hasExtra("operator_name")) configured++;
            }
        }, filter);
    }

    /** Signed up, the screen restarts SIP, which takes the configuration again and registers: the top bar says so. */
    private void assertRegisteredWithNoBalance() throws Exception {
        // Two configurations are needed because the one taken at start is followed by another when
        // the sign-up screen restarts SIP.
        assertTrue(waitFor(() -> configured >= 2 && header[0].equals(app.getString(R.string.registered)), Duration.ofMillis(500)));
        // A new account has no credit, so the balance reads "0.00 USD" after the label.
        assertEquals(app.getString(R.string.balance_colon) + "0.00 USD", header[1]);
    }

    /** Hands a text of the switch to the phone as the phone network does: SMS_RECEIVED with its PDU, from its sender. */
    private void deliver(String[] text) throws Exception {
        // Each packed array starts with its length in septets, which is why the sender is written
        // from index 1 and its first byte gives the address length.
        byte[] sender = GsmAlphabet.stringToGsm7BitPacked(text[2]), body = GsmAlphabet.stringToGsm7BitPacked(text[1]);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No service centre, SMS-DELIVER, the sender as a 7-bit alphanumeric address (its length in semi-octets).
        pdu.write(new byte[] {0, 4, (byte) ((sender[0] * 7 + 3) / 4), (byte) 0xD0});
        pdu.write(sender, 1, sender.length - 1);
        // Protocol, 7-bit coding and the time stamp 26-12-15 00:00:00, then the length in septets and the text.
        pdu.write(new byte[] {0, 0, 0x62, 0x21, 0x51, 0, 0, 0, 0});
        // The body is written whole, its leading septet count serving as the user-data length.
        pdu.write(body);
        // Sent as an ordinary broadcast, not a local one, as the system delivers SMS_RECEIVED,
        // with the PDU in the "pdus" array.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}));
    }

    private String toast() {
        // String.valueOf turns a missing toast into "null", so comparisons inside waitFor never
        // fail on null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingUpTextsAPinThatMakesTheAccountAfterAWrongOneFails() throws Exception {
        // Registered before the service starts, so no status or configuration broadcast is missed.
        listenToTheHeader();
        SignupActivity signup = signupScreen();
        ((TextView) signup.findViewById(R.id.numberfield)).setText("5550100");
        signup.findViewById(R.id.signup).performClick();
        // The sign-up asks for confirmation; only the positive button sends the request on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !services.texts.isEmpty(), Duration.ofSeconds(1)));
        String phone = prefs.getString("phone", "");
        // Stored with more in front of the typed digits, so only the ending is compared.
        assertTrue(phone.endsWith("5550100"));
        assertEquals(phone, services.texts.get(0)[0]);
        // The PIN is taken as every digit in the text's body.
        String pin = services.texts.get(0)[1].replaceAll("\\D", "");

        // Its result is not asserted; the toast wait that follows shows whether the second step
        // took the code.
        waitFor(() -> signup.findViewById(R.id.signup2).isShown(), Duration.ofSeconds(1));
        ((TextView) signup.findViewById(R.id.numberfield)).setText("0000");
        signup.findViewById(R.id.signup2).performClick();
        assertTrue(waitFor(() -> toast().equals(app.getString(R.string.invalid_password)), Duration.ofSeconds(1)));
        // A wrong code leaves the switch without an account for the number.
        assertFalse(switchboard.accounts.containsKey(phone));

        ((TextView) signup.findViewById(R.id.numberfield)).setText(pin);
        signup.findViewById(R.id.signup2).performClick();
        assertTrue(waitFor(() -> SIPProvider.registered, Duration.ofMillis(500)));
        assertEquals(app.getString(R.string.signup_success), toast());
        // The account's password, the saved password and the texted PIN must all be the same
        // value.
        assertEquals(pin, switchboard.accounts.get(phone).password);
        assertEquals(pin, prefs.getString("password", ""));
        assertRegisteredWithNoBalance();
    }

    @Test
    public void thePinTextDeliveredToThePhoneSignsUpWithoutTypingIt() throws Exception {
        SignupActivity signup = signupScreen();
        ((TextView) signup.findViewById(R.id.numberfield)).setText("5550101");
        signup.findViewById(R.id.signup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !services.texts.isEmpty(), Duration.ofSeconds(1)));
        // The text reaches the phone as a received SMS, so the screen takes the PIN from it with
        // nothing typed.
        deliver(services.texts.get(0));
        // Finishing the screen is the sign that sign-up went through.
        assertTrue(waitFor(signup::isFinishing, Duration.ofMillis(500)));
        assertEquals(services.texts.get(0)[1].replaceAll("\\D", ""), switchboard.accounts.get(prefs.getString("phone", "")).password);
    }

    /** An operator with sign-up numbers: the phone texts its id to one, and the switch knows it by that. */
    private ActivityController<SignupActivityWithSMS> smsSignupScreen() throws Exception {
        // With sign-up numbers in the operator's configuration, the service opens
        // SignupActivityWithSMS instead of the choice of log-in or sign-up.
        config.put("signupNumbers", "16505550000");
        // The permission lets the app read the device id set on the next line, which goes into the
        // text.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, Duration.ofMillis(100)));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SignupActivityWithSMS.class.getName(), intent.getComponent().getClassName());
        // The controller is returned so a test can drive the screen's lifecycle.
        return Robolectric.buildActivity(SignupActivityWithSMS.class, intent).setup();
    }

    @Test
    public void signingUpByThePhonesOwnTextMakesTheAccountOfItsNumber() throws Exception {
        listenToTheHeader();
        SignupActivityWithSMS signup = smsSignupScreen().get();
        ((CheckBox) signup.findViewById(R.id.terms_checkbox)).setChecked(true);
        signup.findViewById(R.id.signup).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The text goes to the first sign-up number and carries the device id after "IMEI:".
        assertEquals("16505550000 IMEI:356938035643809", sent.getDestinationAddress() + " " + sent.getText());
        // The text never reached the switch: only Resend is left, and no account.
        assertTrue(waitFor(() -> signup.findViewById(R.id.resend).isShown(), Duration.ofSeconds(1)));
        assertTrue(switchboard.accounts.isEmpty());

        // Resend then sign-up repeats the text; this time the switch receives it as coming from
        // 16505551234.
        signup.findViewById(R.id.resend).performClick();
        signup.findViewById(R.id.signup).performClick();
        services.receiveText("16505551234", sent.getDestinationAddress(), sent.getText());
        assertTrue(waitFor(signup::isFinishing, Duration.ofSeconds(1)));
        // The account is made under the number the text came from, with the password the app
        // saved.
        assertEquals(prefs.getString("password", ""), switchboard.accounts.get("16505551234").password);
        assertRegisteredWithNoBalance();
    }

    @Test
    public void leavingTheSmsSignUpRightAfterTheTextStopsItsRequests() throws Exception {
        ActivityController<SignupActivityWithSMS> signup = smsSignupScreen();
        ((CheckBox) signup.get().findViewById(R.id.terms_checkbox)).setChecked(true);
        signup.get().findViewById(R.id.signup).performClick();
        // The screen is destroyed straight after its text goes out, before any answer.
        signup.pause().stop().destroy();
        // A one-element array, so the receiver can change the count.
        int[] requests = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts only broadcasts whose requesttype is "signup".
                if ("signup".equals(intent.getStringExtra("requesttype"))) requests[0]++;
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // Twenty seconds of looper time run every delayed task queued up to then, so a request
        // scheduled after leaving would show up in the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, requests[0]);
    }

    @Test
    public void theCountryPickedIsTheOneSignUpUses() throws Exception {
        SignupActivity signup = signupScreen();
        signup.findViewById(R.id.button_select_country).performClick();
        CountrySelectionActivity countries = next(signup, CountrySelectionActivity.class);
        ((TextView) countries.findViewById(R.id.country_search_edittext)).setText("germ");
        ListView list = countries.findViewById(R.id.country_list);
        list.performItemClick(null, 0, 0);
        // Picking a country ends the country screen at once.
        assertTrue(countries.isFinishing());
        // The result is handed back by hand, as the system would, using the request the sign-up
        // screen made.
        shadowOf(signup).receiveResult(shadowOf(signup).getNextStartedActivityForResult().intent,
                shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Germany", ((TextView) signup.findViewById(R.id.button_select_country)).getText().toString().trim());
        // The country's code appears on its own, without a plus.
        assertEquals("49", ((TextView) signup.findViewById(R.id.text_country_code)).getText().toString());
    }

    /** Touches the country screen's side index (down, or move when moving) at y and returns the section it shows. */
    private static String index(CountrySelectionActivity countries, int action, float y) {
        // Down events take time 0 and others 50; x is 1 and y the point given.
        countries.findViewById(R.id.side_index).dispatchTouchEvent(MotionEvent.obtain(0, action == MotionEvent.ACTION_DOWN ? 0 : 50, action, 1, y, 0));
        return ((TextView) countries.findViewById(R.id.scroll_text)).getText().toString();
    }

    @Test
    public void aCallersCountriesAreTheOnesSearchedAndIndexed() {
        CountrySelectionActivity countries = Robolectric.buildActivity(CountrySelectionActivity.class, new Intent(app, CountrySelectionActivity.class)
                .putExtra("country_names", new String[] {"France", "Germany"}).putExtra("country_codes", new String[] {"33", "49"})).setup().get();
        TextView search = countries.findViewById(R.id.country_search_edittext);
        ListView list = countries.findViewById(R.id.country_list);
        search.setText("G");
        // "G" leaves only Germany of the two.
        assertEquals(1, list.getAdapter().getCount());
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());
        // The last pixel of the index falls on the last section, which for France and Germany is
        // "G".
        assertEquals("G", index(countries, MotionEvent.ACTION_DOWN, countries.findViewById(R.id.side_index).getHeight() - 1));
    }

    @Test
    public void draggingOnTheSideIndexShowsTheSectionUnderTheFinger() {
        // Built without extras, so the screen uses its own country list.
        CountrySelectionActivity countries = Robolectric.buildActivity(CountrySelectionActivity.class).setup().get();
        float middle = countries.findViewById(R.id.side_index).getHeight() / 2f;
        String tapped = index(countries, MotionEvent.ACTION_DOWN, middle);
        // The finger is lifted, then put down near the top, so the move starts from a different
        // place.
        index(countries, MotionEvent.ACTION_UP, middle);
        index(countries, MotionEvent.ACTION_DOWN, 1);
        // Moving to the middle must show what a tap there showed.
        assertEquals(tapped, index(countries, MotionEvent.ACTION_MOVE, middle));
    }

    @Test
    public void anEmptyNumberIsRefused() throws Exception {
        SignupActivity signup = signupScreen();
        // Pressed with the number field left empty.
        signup.findViewById(R.id.signup).performClick();
        assertEquals(app.getString(R.string.empty_number_alert), toast());
        // A refused number sends no text.
        assertTrue(services.texts.isEmpty());
    }

    @Test
    public void loggingInWithAnAccountRegisters() throws Exception {
        // An account of 1001 with password "secret" and 12.5 USD on the switch.
        switchboard.addAccount("1001", "secret", "12.5", "USD");
        SignupMainActivity main = start();
        main.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        ((TextView) login.findViewById(R.id.etSerialNumber)).setText("1001");
        ((TextView) login.findViewById(R.id.etPin)).setText("secret");
        // onOk is called directly; it is passed no view.
        login.onOk(null);
        assertTrue(waitFor(login::isFinishing, Duration.ofMillis(100)));
        assertTrue(SIPProvider.registered);
    }

    /** An invalid login while the screen was paused shows no alert; the next one, in front, does. */
    @Test
    public void anInvalidLoginAfterOneWhilePausedShowsItsAlert() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent invalid = new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra("com.elvalio.itelmobiledialer.message.update_display_status", app.getString(R.string.invalid_login));
        // The invalid-login broadcast arrives while the screen is paused.
        login.pause();
        LocalBroadcastManager.getInstance(app).sendBroadcast(invalid);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        login.resume();
        LocalBroadcastManager.getInstance(app).sendBroadcast(invalid);
        shadowOf(Looper.getMainLooper()).idle();
        // After resume, the same broadcast shows the alert.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        login.pause().stop().destroy();
    }

    /** Digits typed on the keypad tab show the number's rate and how long the balance lasts at it. */
    @Test
    public void typingANumberOnTheDialPadShowsItsRate() throws Exception {
        // Numbers starting with "4" cost 0.25.
        services.rates.put("4", "0.25");
        WebServices web = new WebServices(switchboard).start();
        web.rates = services.rates;
        // Sets the web service's entries in the operator's configuration before the service starts
        // and reads them.
        web.configure(config);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        // Saved credentials let the service log in without a sign-up screen.
        prefs.edit().putString("username", "1001").putString("password", "secret").commit();
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> SIPProvider.registered, Duration.ofMillis(100)));
        // The flag is static; it is restored in finally so later tests find it set.
        RootActivity.firstLaunch = false;
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        try {
            ITelMobileDialerGUI pad = (ITelMobileDialerGUI) root.get().getCurrentActivity();
            // The keys dial 442, which the "4" rate covers.
            for (int key : new int[] {R.id.button_4, R.id.button_4, R.id.button_2}) pad.findViewById(key).performClick();
            TextView rate = pad.findViewById(R.id.rate), duration = pad.findViewById(R.id.duration);
            assertTrue(waitFor(() -> rate.getText().length() > 0, Duration.ofMillis(100)));
            assertEquals("Rate: 0.25 USD/min", rate.getText().toString());
            // 10.00 at 0.25 a minute lasts 10.00 / 0.25 = 40 minutes, shown as "40:00".
            assertEquals("Duration: 40:00 min", duration.getText().toString());
        } finally {
            // The screen goes first, then the flag, then the web services, even when an assertion
            // fails.
            root.pause().stop().destroy();
            RootActivity.firstLaunch = true;
            web.close();
        }
    }
}
