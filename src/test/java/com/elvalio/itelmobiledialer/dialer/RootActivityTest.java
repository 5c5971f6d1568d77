/*
 * Runs the whole app against a started Switchboard with operator 55, which is set for call-through
 * with access number 5550000, and with account 1001, whose saved PIN is 1234. setUp starts
 * DialerService, binds it, waits for registration and then builds RootActivity. tearDown rejects
 * any call, waits for READY, destroys the screen and the service, and waits for the UDP socket to
 * close before closing the switchboard, so every test starts quiet. The helpers wait for started
 * activities, replay the native dialer's outgoing-call broadcast and read the newest call log row.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.database.CallInfo;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.CallNotification;
import com.elvalio.itelmobiledialer.util.CallState;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Map;

import stubs.switchboard.Calls;
import stubs.switchboard.Switchboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elvalio.itelmobiledialer.signalling.TwoAccounts.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a signed-up user runs it, against the stand-in switch (call-through by an access
 * number with a PIN): Options and how they route the next call, the password change, and the
 * tabs' More page, call log, notifications and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app reads its credentials, PIN and config server from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
    private Switchboard switchboard;
    private ServiceController<DialerService> service;
    private ActivityController<RootActivity> screen;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0).start();
        new Calls(switchboard);
        // addOperator returns the operator's config map. The puts below are what the service later
        // fetches.
        Map<String, String> config = switchboard.addOperator("55", "Test operator");
        config.put("CALLTHROUGH", "true");
        config.put("TOPUP", "true");
        config.put("DID_AUTHENTICATION_TYPE", "1");
        config.put("accessNumbers", "5550000");
        config.put("defaultAccessNumber", "5550000");
        switchboard.addAccount("1001", "secret", "5", "USD");
        // config_server points the app at the switchboard's port. The PIN 1234 is what
        // call-through dials after the access number.
        prefs.edit().putString("config_server", "127.0.0.1:" + switchboard.getPort()).putString("op_code", "55")
                .putString("username", "1001").putString("password", "secret").putString("PIN", "1234").commit();
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        // Bind requests for DialerService receive this service's own binder, so screens that bind
        // reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class), service.get().onBind(null));
        // The switchboard must hold a contact for 1001 and SIPProvider.registered must be set
        // before any screen is built, otherwise setUp fails.
        assertTrue(waitFor(() -> switchboard.accounts.get("1001").contact != null && SIPProvider.registered));
        RootActivity.firstLaunch = false;
        screen = Robolectric.buildActivity(RootActivity.class).setup();
        root = screen.get();
        // Activities started during setup are discarded, so started() sees only the ones each test
        // causes.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        // Rejecting through the GUI broadcast ends any call a test left open, so the service can
        // return to READY before it shuts down.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("rejectcall", ""));
        waitFor(() -> SIPProvider.callState == CallState.READY);
        // A test may already have destroyed the root, as the exit test does, so it is torn down
        // only while it is alive.
        if (!root.isDestroyed()) screen.pause().stop().destroy();
        service.destroy();
        // The switchboard is closed only after the service has let go of its UDP socket.
        waitFor(() -> SIPProvider.udpSocket == null);
        switchboard.close();
    }


    /** The next activity started anywhere in the app, waited for. */
    private Intent started() throws Exception {
        // Idling first runs posted work that may start the activity. waitFor then polls
        // peekNextStartedActivity, which does not consume the intent, and getNextStartedActivity
        // removes it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        return shadowOf(app).getNextStartedActivity();
    }

    private String startedName() throws Exception {
        Intent intent = started();
        // An explicit intent gives its class name. An implicit one gives its data string, for
        // example "tel:5550123" or a web URL.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private Options options() {
        return Robolectric.buildActivity(Options.class).setup().get();
    }

    /** The phone's own dialer placing a call: the number it goes on to dial, null when cancelled. */
    private String nativeDial(String number) {
        // The value stays "not delivered" if the final receiver never runs.
        final String[] result = {"not delivered"};
        // The ordered broadcast starts with the number as its result data. The app's receiver may
        // rewrite or clear it, and the final receiver records what remains: null means the call
        // was cancelled.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, 0, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private String lastCall() {
        try (Cursor c = CallLogDatabase.getInstance(app).getCallLogs(1)) {
            // Returns the newest row as "number type", or an empty string when the log is empty.
            return !c.moveToFirst() ? "" : c.getString(c.getColumnIndex("number")) + " " + c.getInt(c.getColumnIndex("type"));
        }
    }

    @Test
    public void theNetworkChoicesPersistAndRouteTheNextCall() throws Exception {
        Options options = options();
        options.findViewById(R.id.g_on_call_through).performClick();
        // onOk saves the chosen network option and finishes Options.
        options.onOk(null);
        assertTrue(options.isFinishing());

        // On mobile data the phone's dialer calls the access number, then the PIN and the number.
        root.dialNumber("442079460000", 1);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number dialed is the access number, the PIN and the number joined by commas, which
        // are pauses in a dial string.
        assertEquals("5550000,1234,442079460000", call.getData().getSchemeSpecificPart());
        // Replaying that string through the outgoing-call broadcast shows the app lets its own
        // call-through dial pass unchanged.
        assertEquals("5550000,1234,442079460000", nativeDial("5550000,1234,442079460000"));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going off-hook and then idle ends the native call. It is logged under the dialed number,
        // not the access string, with type 3.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("442079460000 3", lastCall());
        // The dialer's next call of its own is intercepted again.
        assertNull(nativeDial("5550123"));
        assertEquals(OutgoingCallDialogue.class.getName(), startedName());

        // The choice is kept; on Wi-Fi, left at VoIP, the call goes over VoIP.
        assertEquals(R.id.g_on_call_through, ((RadioGroup) options().findViewById(R.id.g_on)).getCheckedRadioButtonId());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        root.dialNumber("442079460000", 1);
        // On Wi-Fi the same dial starts the in-app call screen instead of a phone call.
        assertEquals(CallFrameGUIActivity.class.getName(), startedName());
    }

    @Test
    public void aNativeCallIsInterceptedOrLetThroughAsTheSettingsSay() throws Exception {
        // With default settings the native dial is cancelled, and OutgoingCallDialogue is started
        // with the number under "phonenumber".
        assertNull(nativeDial("5550123"));
        Intent ask = started();
        assertEquals("5550123", ask.getStringExtra("phonenumber"));
        Robolectric.buildActivity(OutgoingCallDialogue.class, ask).setup().get().onNo(null);
        // No hands the number to the phone's dialer as a tel: URI.
        assertEquals("tel:5550123", startedName());
        // That next native dial of the same number passes through instead of being intercepted
        // again.
        assertEquals("5550123", nativeDial("5550123"));

        // Yes: the keypad places it over VoIP.
        assertNull(nativeDial("+1 555-0124"));
        Robolectric.buildActivity(OutgoingCallDialogue.class, started()).setup().get().onYes(null);
        Intent call;
        // Other activities may start first, so intents are taken until the call screen appears.
        // started() fails the test if none comes.
        do call = started(); while (!call.getComponent().getClassName().equals(CallFrameGUIActivity.class.getName()));
        // The call screen gets the number as digits only: "+1 555-0124" becomes "15550124".
        assertEquals("15550124", call.getStringExtra("number"));

        options().findViewById(R.id.integrate_native_no).performClick();
        // With native integration off, any number passes unchanged and nothing is started.
        assertEquals("5550125", nativeDial("5550125"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNumberWithSpacesDeclinedInTheAppReachesThePhonesDialerIntact() throws Exception {
        Robolectric.buildActivity(OutgoingCallDialogue.class, new Intent().putExtra("phonenumber", "+1 555 0126")).setup().get().onNo(null);
        // The declined number keeps its plus and spaces in the tel: URI's scheme-specific part.
        assertEquals("+1 555 0126", started().getData().getSchemeSpecificPart());
    }

    @Test
    public void alwaysAskLetsTheKeypadCallChooseCallThrough() throws Exception {
        // always_ask makes the keypad ask how to route each call. Its negative button picks
        // call-through, which gives the access number, the PIN and the keyed digits 447.
        options().findViewById(R.id.always_ask_yes).performClick();
        ITelMobileDialerGUI keypad = (ITelMobileDialerGUI) root.getCurrentActivity();
        for (int id : new int[] {R.id.button_4, R.id.button_4, R.id.button_7}) keypad.findViewById(id).performClick();
        // Each key press plays one tone, so three presses give three.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        keypad.findViewById(R.id.call).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("5550000,1234,447", call.getData().getSchemeSpecificPart());
        assertEquals("5550000,1234,447", nativeDial("5550000,1234,447"));
    }

    @Test
    public void thePasswordIsChangedOnlyWithTheRightOldOne() throws Exception {
        options().findViewById(R.id.change_pass_text).performClick();
        // The change dialogue is built from the intent Options started.
        PasswordChangeDialogue change = Robolectric.buildActivity(PasswordChangeDialogue.class, started()).setup().get();
        ((TextView) change.findViewById(R.id.old_password)).setText("wrong");
        ((TextView) change.findViewById(R.id.new_password)).setText("better");
        change.onChangePassword(null);
        // A wrong old password shows the invalid-password toast and leaves the saved password as
        // it was.
        assertEquals(app.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
        assertEquals("secret", prefs.getString("password", ""));

        ((TextView) change.findViewById(R.id.old_password)).setText("secret");
        ((TextView) change.findViewById(R.id.new_password)).setText("better");
        // The account takes the new password on the switchboard and drops its registration first.
        // Registering again, which sets contact, can then succeed only with the new password.
        switchboard.accounts.get("1001").password = "better";
        switchboard.accounts.get("1001").contact = null;
        change.onChangePassword(null);
        assertTrue(change.isFinishing());
        assertEquals("better", prefs.getString("password", ""));
        // The service registers again, with the new password.
        assertTrue(waitFor(() -> switchboard.accounts.get("1001").contact != null));
    }

    @Test
    public void eachMorePageEntryOpensItsScreen() throws Exception {
        root.showMoreTab();
        GridView grid = root.getCurrentActivity().findViewById(R.id.more_menu_list);
        Class<?>[] screens = {Options.class, RateActivity.class, RechargeOptionsActivity.class, null, InviteOptionsActivity.class,
                TopUpLogReportActivity.class, FragPack.class, AboutActivity.class, SMSHistoryFragmentActivity.class};
        // The grid's order is fixed: position i opens screens[i], and entry 3 is not clicked.
        assertEquals(screens.length, grid.getAdapter().getCount());
        // Its three columns of square cells fit the screen's width.
        assertTrue(3 * grid.getRequestedColumnWidth() <= app.getResources().getDisplayMetrics().widthPixels);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.menu_icon).performClick();
            assertEquals(screens[i].getName(), startedName());
        }

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The About screen's version label must read "Version 1.0".
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
        about.findViewById(R.id.facebooklink_button).performClick();
        assertEquals(app.getString(R.string.facebook_page_link), startedName());

        // Check for update: none while the operator gives no update URL; with one, its dialogue opens it.
        about.onUpdate(null);
        assertEquals(app.getString(R.string.no_update_available), ShadowToast.getTextOfLatestToast());
        switchboard.operators.get("55").put("autoUpdateUrl", "http://127.0.0.1/dialer.apk");
        // Restarting the SIP provider makes the service fetch the operator config again, which now
        // carries the update URL. The wait ends when SIPProvider's copy is no longer empty.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", ""));
        assertTrue(waitFor(() -> SIPProvider.getStunInfo().autoUpdateUrl.length() > 0));
        about.onUpdate(null);
        // Idling lets the update dialogue show before its button is clicked, and the button opens
        // the URL itself.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_button).performClick();
        assertEquals("http://127.0.0.1/dialer.apk", startedName());
    }

    @Test
    public void theCallLogCallsBackAndDeletesTheSelectedCalls() throws Exception {
        // Two calls are logged, with 5550102 added last. Row 0 of the list must be 5550102.
        for (String number : new String[] {"5550101", "5550102"}) {
            CallInfo call = new CallInfo();
            call.number = number;
            call.time = System.currentTimeMillis();
            CallLogDatabase.getInstance(app).addCallLog(call);
        }
        root.showRecentsTab();
        CallLogActivity log = (CallLogActivity) root.getCurrentActivity();
        ListView[] list = {null};
        // The list view is looked up inside the wait because the tab may not have inflated it yet.
        // The one-element array lets the lambda assign it.
        assertTrue(waitFor(() -> (list[0] = log.findViewById(R.id.list_call_logs)) != null && list[0].getChildCount() == 2));
        // Clicking a row puts its number on the keypad and switches to the keypad.
        list[0].getChildAt(0).findViewById(R.id.log_item).performClick();
        assertEquals("5550102", ((ITelMobileDialerGUI) root.getCurrentActivity()).getNumber());

        root.showRecentsTab();
        // In delete mode, row 0 (5550102) is selected and the action taken. One row remains, and
        // the last dialed number falls back to 5550101.
        log.findViewById(R.id.delete_call_log).performClick();
        list[0].getChildAt(0).findViewById(R.id.item_select).performClick();
        log.findViewById(R.id.take_action).performClick();
        assertTrue(waitFor(() -> list[0].getChildCount() == 1));
        assertEquals("5550101", CallLogDatabase.getInstance(app).getLastDialedNumber());
    }

    @Test
    public void theNotificationsOpenTheAppOnTheirTab() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 10001 must carry the ongoing flag and open RootActivity.
        Notification ongoing = shadowOf(manager).getNotification(10001);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(RootActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        service.get().showMessageNotification("1002", "hello", "");
        CallNotification.getInstance(app).showMissedCall("779");
        // Delivering a notification's saved intent to the running root switches its tab. Id 10003
        // leads to the call log and id 10002 to messages.
        screen.newIntent(shadowOf(shadowOf(manager).getNotification(10003).contentIntent).getSavedIntent());
        assertTrue(root.getCurrentActivity() instanceof CallLogActivity);
        screen.newIntent(shadowOf(shadowOf(manager).getNotification(10002).contentIntent).getSavedIntent());
        assertTrue(root.getCurrentActivity() instanceof IMSFragmentActivity);
    }

    @Test
    public void exitFromTheKeypadStopsTheService() {
        ITelMobileDialerGUI keypad = (ITelMobileDialerGUI) root.getCurrentActivity();
        // Back on the keypad asks whether to exit, and OK finishes the root. Destroying the root
        // must then stop DialerService.
        keypad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(root.isFinishing());
        screen.pause().stop().destroy();
        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
