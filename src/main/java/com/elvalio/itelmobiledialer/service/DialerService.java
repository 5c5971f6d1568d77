/*
 * Keeps a SIP provider running as a foreground service, routes call, SMS, chat, group and signup
 * requests from the app's screens to it, and reports status back to those screens through local
 * broadcasts. onCreate publishes the service in the static instance field, starts a background
 * HandlerThread whose ServiceHandler runs numbered Message codes, and registers receivers for
 * phone state, screen, connectivity, outgoing dials and contact changes. When the screen goes off,
 * an alarm is set that pauses registration after three minutes and stops the service; turning the
 * screen on or receiving a push cancels it and resumes or restarts the provider. Many static
 * fields are read and written by other classes, so their meaning spans more than this service.
 * Incoming and outgoing messages are stored in CallLogDatabase, and message notifications are
 * posted to the handler thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallInfo;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.dialer.SignupMainActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.ims.ImageUploader;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.AudioRouter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.TopUpClient;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallNotification;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.MultiValueMap;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DialerService extends Service {

    /**
     * Cleared in onDestroy; restartSipProvider treats a true value as enough to start the provider
     * even when no network is reported.
     */
    public static volatile boolean serviceRunning;
    public static volatile boolean registrationEnabled = true;
    public static volatile boolean contactsChanged;
    public static String appVersion;
    /**
     * Filled asynchronously by StartupLoadTask with the phone's contact map, so it is null until
     * that task finishes; contactObserver keeps its keys in step with the phone contacts and uses
     * them as the subscription list.
     */
    public static volatile MultiValueMap<String, String> subscriptions;
    public static Object contactsLock = new Object();
    /**
     * Reset on every onCreate; set by checkSignupNeeded so that the signup screen is launched at
     * most once per service life.
     */
    public static boolean signupStarted = false;
    /**
     * Maintained by CallStateListener: true while the phone is ringing or off hook, false once it
     * is idle.
     */
    public static boolean inCall = false;
    /**
     * Set in onCreate and cleared in onDestroy; the static ServiceHandler and LocalBinder reach
     * the service only through this field.
     */
    private static DialerService instance;
    /**
     * Set by outgoingCallReceiver when this app's own outgoingcall broadcast arrives, and consumed
     * once by newOutgoingCallReceiver so that the following native dial is let through.
     */
    private static boolean skipNextOutgoing = false;
    /**
     * True from startCallThrough until CallStateListener sees the phone go idle, at which point
     * the pending call-through is written to the call log.
     */
    public static boolean callThroughActive = false;
    /**
     * StartupLoadTask calls notify on this lock once contacts and last contacts are loaded, waking
     * a thread that waits for them.
     */
    public static Object loadLock = new Object();
    /**
     * Persisted to the private file LAST_CONTACT.txt by saveLastContacts and restored by
     * loadLastContacts; contactObserver adds and removes numbers as phone contacts change.
     */
    public static volatile List<String> lastContacts = new ArrayList<>();
    /**
     * Cleared by startCallThrough and restored by newOutgoingCallReceiver, which lets the next
     * native dial pass while it is false.
     */
    public static boolean allowOutgoingCall = true;
    private AudioRouter audioRouter;
    private String operatorName;
    private String operatorWebsite;
    private CallLogDatabase dbHelper;
    private SharedPreferences prefs;
    private ServiceHandler handler = null;
    private CallNotification notificationHelper;
    private final IBinder binder = new LocalBinder();
    private SIPProvider sipProvider;
    private CallStateListener phoneListener = new CallStateListener();
    private ProviderStarter providerStarter = new ProviderStarter();
    private ArrayList<String> pendingList = null;
    private AlarmManager alarmManager = null;
    /**
     * Fires onStartCommand with the stop_registration_and_unpublish extra; the same object is used
     * for both setting and cancelling the alarm, so cancel matches the pending alarm.
     */
    private PendingIntent pauseIntent = null;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock cpuWakeLock;
    /**
     * Null until checkSignupNeeded first copies SIPProvider.getStunInfo(); later readers such as
     * startCallThrough, startIm and placeOutgoingCall depend on that copy.
     */
    private StunInfo stunInfo;

    /**
     * Order matters here: instance is set before CallLogDatabase.getInstance receives it, and
     * handler and prefs are created before any receiver is registered, because several receivers
     * post to handler or read prefs as soon as a broadcast arrives.
     */
    @Override
    public void onCreate() {
        audioRouter = new AudioRouter(this);

        signupStarted = false;

        // The foreground notification starts first, so the service runs in the foreground for the
        // rest of onCreate.
        initNotifications();

        instance = this;

        initHelper();


        try {
            // Only the versionName is kept; if the package lookup fails, the trace is printed and
            // appVersion keeps its previous value.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        dbHelper = CallLogDatabase.getInstance(instance);

        // A single background looper serialises all work posted through handler, so
        // pauseRegistration's sleeps and the posted signup, presence and download runnables delay
        // each other.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());

        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        // Runs as an AsyncTask, so subscriptions and lastContacts may still be unset when
        // restartSipProvider runs a few lines later.
        loadContacts();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, DialerService.class);
        intent.putExtra("stop_registration_and_unpublish", "");
        // Request code 9478 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the
        // same code, so only one pause intent is live at a time.
        pauseIntent = PendingIntent.getService(this, 9478, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE feeds CallStateListener, which tracks inCall and completes
        // call-through log entries; onDestroy unregisters it with LISTEN_NONE.
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(dialerReceiver,
                        new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // NEW_OUTGOING_CALL is an ordered broadcast, which lets newOutgoingCallReceiver cancel the
        // native dial by setting null result data.
        registerReceiver(newOutgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        registerReceiver(outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));

        IntentFilter onOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        onOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, onOffFilter);
        // The true argument also reports changes to URIs below the contacts URI.
        this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);


        // Must run after prefs is assigned, because restartSipProvider reads the op code from it.
        restartSipProvider();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            // A partial wake lock keeps the CPU running for the whole service life and is released
            // only in onDestroy; if creating or acquiring it fails, the field may stay null, which
            // is why onDestroy checks it first.
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
            cpuWakeLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "CpuLock: ", e);
        }
        try {
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off; it is held
            // until onDestroy.
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }


        // Database maintenance and cleanup run on a separate plain thread, so they neither block
        // onCreate nor queue behind handler work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.performStartupMaintenance();
                dbHelper.performStartupCleanup();
            }
        }).start();

        // When video is not supported, VideoSupport.enabled is set false and the user is told once
        // with a long toast; when it is supported, video settings are loaded from prefs.
        if (VideoSupport.isSupported()) {
            VideoSupport.enabled = true;
            VideoSupport.loadSettings(prefs);
        } else {
            VideoSupport.enabled = false;
            Toast.makeText(this, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();

        }
    }

    private void initHelper() {
        new StartupHelper(this).start();
    }

    /**
     * Both extras are processed on the handler thread. At the end, if the screen is off, the
     * three-minute pause alarm is cancelled and set again, so every start command issued with the
     * screen off pushes the pause back by another full interval.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system may restart the service with a null intent; in that case
        // only the screen check below runs.
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {

                // Posted to the handler so pauseRegistration's sleeps never block the main thread;
                // the alarm is cancelled after the pause because this same start command sets it
                // again below when the screen is off.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");
                            pauseRegistration();
                            if (alarmManager != null) alarmManager.cancel(pauseIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // A push wakes the screen dimly while the registration is refreshed, then decides
            // between resuming the paused provider and restarting it, the same choice
            // screenReceiver makes when the screen turns on.
            if (intent.hasExtra("got_push")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                            android.os.PowerManager.WakeLock wl = pm.newWakeLock(
                                    android.os.PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM");
                            wl.acquire();

                            // The registration is sent with the value 60 only when the switch
                            // address is known; with no provider or an unknown address this step
                            // is skipped and the heartbeat check below decides what happens.
                            if (sipProvider != null && !SIPProvider.getStunInfo().isSwitchAddressUnknown()) {
                                Log.i("DialerService", "GOT_PUSH sending registration");
                                sipProvider.sendRegistration(60);
                            }

                            // A live and ready heartbeat means registration was paused, so
                            // stopping it resumes normal registration; otherwise the provider is
                            // restarted unless its heartbeat is paused, in which case nothing else
                            // is done.
                            if (sipProvider != null && sipProvider.isHeartbeatAlive() && sipProvider.isHeartbeatReady()) {
                                Log.i("DialerService", "GOT_PUSH resuming registration");
                                sipProvider.stopHeartbeat();
                            } else if (sipProvider == null || !sipProvider.isHeartbeatPaused()) {
                                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                                restartSipProvider();
                            }
                            wl.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Called on the calling thread right away, without waiting for the posted runnable
                // above to finish.
                GCMMessageReceiver.handlePush(intent);

            }
        }
        if (!isScreenOn()) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePauseRegistration();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the intent above can be null.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Undoes onCreate: the static instance is cleared, every receiver and the contact observer are
     * unregistered, held locks are released, and the SIP stack is stopped on its own thread, which
     * also flushes and closes the call-log database.
     */
    @Override
    public void onDestroy() {
        RootActivity.serviceStopped = true;
        serviceRunning = false;
        stopForeground(true);
        instance = null;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(dialerReceiver);

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(newOutgoingCallReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(screenReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);


        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }

        stopSip();

        super.onDestroy();
    }

    /**
     * Messages come from the service handler, so their what codes are dispatched by
     * ServiceHandler.handleMessage.
     */
    public Message obtainMessage() {
        return handler.obtainMessage();
    }

    /**
     * Either argument may be null; when both are given, the message is queued before the runnable
     * on the same looper, so it is handled first.
     */
    public void postMessage(Message msg, Runnable runnable) {
        if (msg != null) handler.sendMessage(msg);
        if (runnable != null) handler.post(runnable);

    }

    /**
     * Synchronized so that concurrent triggers such as a push and a screen-on run this check one
     * at a time; the provider itself is started on a new thread by ProviderStarter.
     */
    private synchronized void restartSipProvider() {
        if (serviceRunning || DurationFormatter.isNetworkAvailable(DialerService.this)) {
            // An op code shorter than two characters, including an empty one, means no operator is
            // configured yet, so the splash screen is asked for it and the provider is not
            // started.
            if (getOpCode().length() < 2) {
                requestOperator();
            } else {

                new Thread(providerStarter).start();


            }
        } else {
            sendSplashBroadcast("newtork_unavialble", "");
        }
    }

    /**
     * Returns true only when the username or password is empty and signup has not started yet;
     * signupStarted is then set even if no signup screen was launched, so every later call returns
     * false until the service is recreated.
     */
    public boolean checkSignupNeeded() {
        String username = getUsername();
        String password = getPassword();
        String access = getAccess();
        stunInfo = SIPProvider.getStunInfo();
        if ((username == null || username.length() == 0 || password == null || password.length() == 0) & !signupStarted) {
            // The SMS signup screen is chosen when the server lists at least one signup number,
            // otherwise the main signup screen; neither opens unless auto-provisioning and VoIP
            // are both enabled.
            if (stunInfo.AUTO_PROVISION && stunInfo.VOIP) {
                Intent intent;
                if (stunInfo.signupNumbers.size() > 0) {
                    intent = new Intent(this, SignupActivityWithSMS.class);
                } else {
                    intent = new Intent(this, SignupMainActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            signupStarted = true;
            return true;
        } else return false;
    }

    /**
     * Replaces any pending pause alarm with a new one 180000 ms, three minutes, from now on the
     * elapsed-realtime clock, waking the device if it is asleep.
     */
    public void schedulePauseRegistration() {
        if (alarmManager != null) {
            alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (alarmManager != null) {
            // From KitKat on, set() may be deferred by the system, so setExact is used to keep the
            // three-minute delay.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, pauseIntent);
            else alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, pauseIntent);
            Log.d("DialerService", "PauseRegistration scheduled");

        }
    }

    /**
     * Before KitKat Watch, PowerManager.isScreenOn is used; after that, the screen counts as on if
     * any display is in a state other than STATE_OFF, and a device reporting no displays counts as
     * off.
     */
    private boolean isScreenOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerMgr.isScreenOn()) return true;
            else return false;
        } else {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn |= true;
                }
            }
            return screenOn;
        }
    }

    /**
     * Does nothing while media is active, so a call in progress keeps the registration; the pause
     * is not retried until the alarm is set again.
     */
    private void pauseRegistration() {
        if (sipProvider != null && !SIPProvider.mediaActive) {
            Log.d("DialerService", "Pausing registration...");
            // The order is significant: the heartbeat is started before unregistering (expiry 0)
            // and publishing closed presence, then the screens are told registration is gone and
            // the balance is cleared.
            sipProvider.startHeartbeat();
            sipProvider.sendRegistration(0);
            sipProvider.publishClosedPresence();
            sendRegistrationImage(false);
            sendDisplayStatus(getStatusText(2));
            sendBalanceUpdate("");
            try {
                // The 500 ms wait gives the unregister and presence packets time to go out before
                // the flags are cleared and the screens are told to exit; the sleep blocks the
                // handler thread, not the main thread.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SIPProvider.registered = false;
            SIPProvider.hasEtag = false;
            sendExitBroadcasts();

            try {
                Thread.sleep(250);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The service stops itself after the exit broadcasts; onDestroy then stops the SIP
            // stack and releases the locks.
            stopSelf();
        }
    }

    /**
     * Both the splash screen and the message screen receive an exit extra, so open screens close
     * together with the service.
     */
    private void sendExitBroadcasts() {
        Intent i = new Intent("splash_intent");
        i.putExtra("exit", "exit");
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(i);
        Intent h = new Intent("com.elvalio.itelmobiledialer.messageintent");
        h.putExtra("exit", "exit");
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(h);
    }

    /**
     * Normalises the dialled string before calling. For example, "+4420..." and "004420..." both
     * become "4420..."; "0171234567" loses its 0 and becomes "171234567", then, if the signup
     * country code is "44", becomes "44171234567". An empty country code leaves the number as it
     * is, because every string starts with the empty string.
     */
    private void placeOutgoingCall(String n) {

        if (n.startsWith("+")) {
            n = n.substring(1);
        } else if (n.startsWith("00")) {
            n = n.substring(2);
        } else if (n.startsWith("0")) {
            // a single leading 0 is replaced by the signup country code
            n = n.substring(1);
            Log.i("jordan-test", "n = " + n);
            // The country code is prefixed only when the remaining number has at most ten
            // characters and is not the IVR extension with its non-digits removed; it is not
            // prefixed again if the number already starts with it.
            if (n.length() <= 10 && !n.equals(stunInfo.IVR_EXTENSION.toString().replaceAll("\\D", ""))) {
                String countryCode = prefs.getString("signup_country_code", "");
                if (!n.startsWith(countryCode)) {
                    n = countryCode + n;
                }
            }
        }
        Log.i("MobileDialer", n);
        final String number = n;
        new Thread() {
            @Override
            public void run() {
                // The provider is called on a new thread so the network work of starting the call
                // never runs on the handler thread that called this method.
                if (sipProvider != null) sipProvider.startCall(new ByteArray(number));
            }
        }.start();
        // The call screen opens right away, in parallel with the call thread above; callType 0
        // chooses the audio call frame, any other value the outgoing video screen, which is passed
        // the provider's video codec as text.
        if (sipProvider != null) {

            if (sipProvider.callType == 0) {
                startCallFrame("outgoing", n);
            } else {
                startVideoActivity("outgoing", n, sipProvider.getVideoCodec() + "");
            }
        }
    }

    /**
     * Only the incoming branch passes codec_type; the outgoing branch, like startCallFrame, sets
     * homekeyexit to false before the screen opens.
     */
    public void startVideoActivity(String from_where, String number, String codecType) {
        if (from_where == "incoming") {
            Intent myintent = new Intent(this, IncomingVideoCallAcitivity.class);
            myintent.putExtra("from_dialer", from_where);
            myintent.putExtra("number", number);
            myintent.putExtra("codec_type", codecType);
            myintent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myintent);
        } else {
            Intent myintent = new Intent(this, OutgoingVideoCallerAcitivity.class);
            myintent.putExtra("from_dialer", from_where);
            myintent.putExtra("number", number);
            myintent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prefs.edit().putBoolean("homekeyexit", false).commit();
            startActivity(myintent);
        }
    }

    /**
     * Records pendingCall with type 3 and the start time, so CallStateListener can log it with a
     * duration once the native call ends; nothing happens unless call-through is enabled.
     */
    private void startCallThrough(final String n) {
        if (!stunInfo.CALLTHROUGH) return;
        pendingCall.number = n;
        pendingCall.time = System.currentTimeMillis();
        pendingCall.type = 3;
        // Both flags are set before the native CALL intent is fired, so newOutgoingCallReceiver
        // lets this dial pass instead of turning it into the app's own dialogue.
        callThroughActive = true;
        allowOutgoingCall = false;
        final Intent callIntent = new Intent("android.intent.action.CALL");
        Uri number = Uri.parse("tel:" + NumberFormatter.formatNumber(n, prefs, true));
        // This broadcast reaches outgoingCallReceiver, which sets skipNextOutgoing as a second
        // guard for the same dial.
        sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
        callIntent.setData(number);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The 300 ms delay lets the outgoingcall broadcast be received before the CALL activity
        // starts and the system broadcasts NEW_OUTGOING_CALL.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(callIntent);
            }
        }, 300);
    }

    /**
     * Chooses VoIP or call-through. With a network, VoIP enabled and call-through disabled, the
     * call goes over VoIP. With call-through enabled, the Wi-Fi preference wifion and the mobile
     * preference gon (both defaulting to VoIP) decide. In any other case nothing is placed.
     */
    private void routeCall(String n) {
        if (DurationFormatter.isNetworkAvailable(this) && !SIPProvider.getStunInfo().CALLTHROUGH && SIPProvider.getStunInfo().VOIP) {
            placeOutgoingCall(n);    // voip call
        } else if (SIPProvider.getStunInfo().CALLTHROUGH) {
            // Because && binds tighter than ||, this is true when there is no network, or when a
            // provider exists and is not registered.
            if (sipProvider != null && !SIPProvider.registered || !DurationFormatter.isNetworkAvailable(this)) {
                startCallThrough(n); // call through if not registered or no internet
            } else if (DurationFormatter.isWifiConnected(this) && prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                placeOutgoingCall(n);    // voip call
            } else if (DurationFormatter.isWifiConnected(this) && prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                startCallThrough(n);    // call through if wifi
            } else if (DurationFormatter.isMobileConnected(this) && prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                placeOutgoingCall(n);    // voip if gsm
            } else if (DurationFormatter.isMobileConnected(this) && prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                startCallThrough(n);    //call through if gsm
            }
        }
    }

    /**
     * getCallSessionState decides the action. 0 means no session, so the number is routed as a
     * new call. 1 means a session already exists, so answerCall is run on its own thread; accept
     * requests arrive here with an empty number. Any other value is ignored. callType is stored
     * before routing so that placeOutgoingCall picks the right screen.
     */
    private void startCall(String n, int callType) {
        try {
            // Starts at 0, so with no provider the request is still treated as a new call and
            // routed.
            int type = 0;
            if (sipProvider != null) {
                type = sipProvider.getCallSessionState();
                sipProvider.callType = callType;
            }
            switch (type) {
                case 0:
                    // no call in progress
                    routeCall(n);                                // try voip call
                    break;
                case 1:
                    new Thread() {
                        public void run() {
                            try {
                                if (sipProvider != null) sipProvider.answerCall();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * endCall runs on a new thread so the caller, often the main thread in dialerReceiver, is not
     * blocked.
     */
    private void rejectIncomingCall() {
        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) sipProvider.endCall();
            }
        }.start();
    }

    /**
     * Shows a toast when not registered or when the proxy port is 0; opens the SMS composer
     * addressed to n only when a provider with a known proxy address exists. With no provider or
     * no proxy address, nothing happens.
     */
    private void startSms(String n) {
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else if (sipProvider != null && sipProvider.proxyAddress != null) {
            if (sipProvider.proxyAddress.getPort() == 0) {
                Toast.makeText(this, getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG)
                        .show();
            } else {
                Intent intent = new Intent(this, NewSMSActivity.class);
                intent.putExtra("to1", n);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Both toasts can appear, because the IM-disabled toast does not end the method; the chat
     * screen opens whenever the service is registered, with the number formatted against the
     * user's own username.
     */
    private void startIm(String n) {
        if (!stunInfo.IM) {
            Toast.makeText(this, R.string.im_not_available, Toast.LENGTH_LONG).show();
        }

        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SendMessageActivity.class);

            String number = DurationFormatter.formatNumber(n, getUsername());
            intent.putExtra("number", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Clears the balance shown on the dialpad before asking the provider to stop signup.
     */
    private void startRegistration() {
        sendBalanceUpdate("");
        if (sipProvider != null) sipProvider.stopSignup();
    }

    /**
     * Requires sipProvider, its topUpServerAddress and stunInfo to be set; the top-up client gets
     * the stored credentials, the server's host address and the configured top-up port.
     */
    public void requestTopUp() {
        TopUpClient.start(getUsername(), getPassword(), sipProvider.topUpServerAddress.getAddress()
                .getHostAddress(), stunInfo.mobileTopUpServerPort);
    }

    /**
     * Runs on a new thread. Only when a provider exists is it stopped, the call-log database
     * flushed and dbHelper closed, so the database stays open when no provider was ever created.
     */
    private void stopSip() {
        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.stop(false);
                    CallLogDatabase.getInstance(DialerService.this).flush();
                    dbHelper.close();
                }
            }
        }.start();
    }

    /**
     * Loading happens in StartupLoadTask.doInBackground, off the main thread; callers must not
     * expect subscriptions to be set when this returns.
     */
    private void loadContacts() {
        new StartupLoadTask().execute();
    }

    /////////////// CALL & SMS ACTIVITY START ///////////////// 
    public void startCallFrame(String from_where, String number) {
        // homekeyexit is written false with commit before the call screen opens, so the stored
        // value is already false when that screen starts.
        Intent myintent = new Intent(this, CallFrameGUIActivity.class);
        myintent.putExtra("from_dialer", from_where);
        myintent.putExtra("number", number);
        myintent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(myintent);
    }
    /////////////// CALL & SMS ACTIVITY STOP ///////////////// 

    public void storeIncomingMessage(String callId, com.elvalio.itelmobiledialer.newMessaging.Message message) {
        // A message for a group not yet in the database creates it locally with admin 0 and asks
        // the server for the group's details.
        if (message.getGroupId().length() != 0 && !dbHelper.groupExists(message.getGroupId())) {
            dbHelper.insertGroup(message.getCallID(), message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0);
            sipProvider.queryGroupInfo(message.getGroupId());
        }
        SendMessageActivity.messageArrived = true;
        ChatMessage m = new ChatMessage();
        m.content = message.getMsgContent().toString();
        m.number = message.getFromUser().toString();
        // Incoming messages are stored with status 200 and type 1; outgoing ones use type 0.
        m.status = 200;
        m.timestamp = message.getTimeStamp();
        m.type = 1;

        m.groupId = message.getGroupId();
        // Read only when the chat screen is visible and shows this conversation: a direct message
        // whose sender matches the open contact, ignoring case, or a group message whose group id
        // matches the open group. Example: a direct message from the open contact is stored read
        // 1; the same message with that screen hidden is stored read 0.
        if (SendMessageActivity.isVisible && (((m.groupId.length() == 0) && (m.number.equalsIgnoreCase(SendMessageActivity.contactNumber))) || m.groupId.equalsIgnoreCase(SendMessageActivity.groupId))) {
            m.read = 1;
        } else m.read = 0;
        m.callId = callId;
        // An empty group id stores the message as a direct message, any other as a group message.
        if (message.getGroupId().length() == 0) {
            dbHelper.insertMessage(m);
        } else dbHelper.insertGroupMessage(m);

        // The splash screen is asked to flag the message tab before the notification is queued.
        sendSplashBroadcast("show_tab_notification", "");
        // Each message gets its own updater, which carries the fields to showMessageNotification on
        // the handler thread.
        messageUpdater = new PendingMessageUpdate();
        messageUpdater.setMessage(m.number, m.content, m.groupId);
        handler.post(messageUpdater);
    }

    /**
     * Outgoing messages are stored with type 0, read 1 and status -1. fullText becomes the
     * content.
     */
    public void storeOutgoingMessage(com.elvalio.itelmobiledialer.newMessaging.Message message, String fullText) {
        ChatMessage m = new ChatMessage();
        m.content = fullText;
        m.number = message.getUser();
        m.timestamp = message.getTimeStamp();
        m.type = 0;
        m.read = 1;
        m.status = -1;
        m.callId = message.getCallID();
        m.groupId = message.getGroupId();
        // An empty group id means a direct message, the same split storeIncomingMessage uses.
        if (message.getGroupId().length() != 0) dbHelper.insertGroupMessage(m);
        else dbHelper.insertMessage(m);

    }

    /**
     * Replaced with a new object for each incoming message, so a runnable already queued keeps its
     * own fields.
     */
    PendingMessageUpdate messageUpdater = new PendingMessageUpdate();

    /**
     * Carries a sender, text and group id to showMessageNotification on the handler thread;
     * setMessage must be called before it is posted.
     */
    class PendingMessageUpdate implements Runnable {
        String from_user;
        String msg_content;
        String group_id;


        private void setMessage(String number, String msgContent, String id) {
            from_user = number;
            msg_content = msgContent;
            group_id = id;

        }


        @Override
        public void run() {
            showMessageNotification(from_user, msg_content, group_id);

        }

    }


    /**
     * Posted to the handler, so callers on any thread can request a toast; the text is shown from
     * the handler's own looper.
     */
    public void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    ///////////////DIALPAD BROADCAST CALLS START/////////////////

    public void sendUpdateInfo(String s) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_info", s);
    }

    public void sendDisplayStatus(String s) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_display_status", s);
    }

    public void sendRegistrationImage(boolean s) {
        sendDialpadFlag("com.elvalio.itelmobiledialer.message.update_registration_image", s);
    }

    public void sendNumberUpdate() {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public void resetAudio() {
        audioRouter.reset();
    }

    public void setAudioMode(boolean global) {
        audioRouter.setMode(global);
    }

    public void sendBalanceUpdate(String n) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_balance", n);
        Log.d("DialerService", "called update blance: " + n);

    }

    public void sendNumber(String n) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", n);
    }

    public void setOperatorName(String s) {
        this.operatorName = s;
    }

    public void sendOperatorWebsite() {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public void sendResetText() {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    /**
     * Called by restartSipProvider when the op code is missing; the splash screen is expected to
     * respond with an operator.
     */
    public void requestOperator() {
        sendSplashBroadcast("get_operator", "");
    }

    ///////////////DIALPAD BROADCAST CALLS STOP///////////////// 

    ///////////////DIALER BROADCAST CALLS START///////////////// 
    private void sendDialpadBroadcast(String message_key, String msg) {
        // Every dialpad update uses the same action, and the extra key tells which field the value
        // is for; LocalBroadcastManager delivers only inside this process.
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(message_key, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same action as sendDialpadBroadcast but with a boolean extra, used for the registration
     * image.
     */
    private void sendDialpadFlag(String message_key, boolean msg) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(message_key, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reaches the call screens and dialogues listening on the broadcastfromdialer action rather
     * than the dialpad.
     */
    private void sendDialerBroadcast(String message_key, String msg) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(message_key, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    ///////////////DIALER BROADCAST CALLS STOP/////////////////

    public void addContact(String number) {
        // Empty numbers and the user's own username are never added as contacts.
        if (number.length() > 0 && !number.equals(getUsername())) {
            dbHelper.addContact(number);
        }
    }


    /**
     * The chat screen is sent status_changed only when it shows this number; the generic
     * changestatus flag is sent every time so contact lists can refresh.
     */
    public void updateStatus(String number, int presence, String status) {
        dbHelper.updatePresence(number, presence, status);
        if (SendMessageActivity.contactNumber.equals(number))
            sendStatusChanged(presence);
        sendMessageFlag("changestatus", true);

    }

    private void sendStatusChanged(int status) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("status_changed", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendMessageFlag(String message_key, boolean msg) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(message_key, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendMessageBroadcast(String message_key, String msg) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(message_key, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    ///////////////SIGNUP BROADCAST CALLS START///////////////// 
    public void onSignupSuccess() {
        String pin = prefs.getString("TEMP_PIN", "");
        prefs.edit().putString("password", pin).commit();
        sendSignupBroadcast("requesttype", "success");
    }

    public void onSignupFailed() {
        sendSignupBroadcast("requesttype", "failed");
    }

    public void onSmsAck() {
        sendSignupBroadcast("requesttype", "sms_ack");
    }

    /**
     * All signup results share one action and one requesttype key; the value tells success,
     * failed, sms_ack or pin_received.
     */
    private void sendSignupBroadcast(String message_key, String msg) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(message_key, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    ///////////////SIGNUP BROADCAST CALLS STOP///////////////// 

    ///////////////Operator setting and getting START///////////////// 
    private void sendSplashBroadcast(String message_key, String msg) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(message_key, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends name and website in one intent; a field that was never set is sent as null.
     */
    private void sendOperatorInfo() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("operator_name", operatorName);
        intent.putExtra("operator_website", operatorWebsite);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    ///////////////Operator setting and getting END///////////////// 

    ///////////////CALL BACK BROADCAST CALLS START/////////////////
    public void sendStopDialogue() {
        sendDialerBroadcast("stop_dialogue", "");
    }

    /**
     * The call screens are told the call is finished; if the service was started by a push, that
     * flag is cleared and the service stops itself.
     */
    public void onCallEnded() {
        sendDialerBroadcast("call_finish", "Call End");
        if (GCMMessageReceiver.startedByPush) {
            GCMMessageReceiver.startedByPush = false;
            instance.stopSelf();
        }
    }

    public void sendDisplayDuration(String n) {
        sendDialerBroadcast("display_duration", n);
    }

    public void sendCallStatus(String s) {
        sendDialerBroadcast("display_status", s);
    }
    ///////////////CALL BACK BROADCAST CALLS END///////////////// 

    ///////////////PREFERENCES START///////////////// 
    public String getSwitchIp() {
        return prefs.getString("switch_ip", "0.0.0.0");
    }

    /**
     * Converts the stored IVR string with the platform default charset; an unset value gives an
     * empty array.
     */
    public byte[] getIvr() {
        return prefs.getString("ivr", "").getBytes();
    }

    /**
     * Parses the stored text; a value that is not a whole number makes Integer.parseInt throw
     * NumberFormatException, and an unset value gives 0.
     */
    public int getSwitchPort() {
        return Integer.parseInt(prefs.getString("switch_port", "0"));
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");

    }

    public String getPhone() {
        return prefs.getString("phone", "");
    }

    public String getAccess() {
        return prefs.getString("access", "");
    }

    public String getOpCode() {
        return prefs.getString("op_code", "");
    }

    /**
     * Read from string resources rather than prefs, so it is fixed for the build.
     */
    public String getPrimaryOpcode() {
        return getString(R.string.primary_opcode);
    }

    /**
     * When signup is needed, the heartbeat is started; in every case operator info and the
     * stun-processed signal are broadcast, and registrationRequested is set so a later
     * GET_REGISTRATION_STATUS request calls this again.
     */
    public void registerAccount() {
        if (checkSignupNeeded()) {
            sipProvider.startHeartbeat();
        }
        sendOperatorInfo();
        sendRegistrationInfoBroadcast();
        registrationRequested = true;
    }

    private void initNotifications() {
        // Also reused by showMessageNotification, which fetches the same helper again before
        // showing a message.
        notificationHelper = CallNotification.getInstance(this);
        notificationHelper.startForegroundNotification(this);
    }


    /**
     * Once true it is never cleared in this service, so each GET_REGISTRATION_STATUS request
     * repeats registerAccount.
     */
    boolean registrationRequested = false;


    /**
     * groupId is empty for a message from one number. No notification is shown while the
     * matching chat is open.
     */
    public void showMessageNotification(String number, String msgContent, String groupId) {
        if (SendMessageActivity.isVisible && (((groupId.length() == 0) && (number.equalsIgnoreCase(SendMessageActivity.contactNumber))) || groupId.equalsIgnoreCase(SendMessageActivity.groupId))) {
            return;
        }
        // The message sender and text are shown through showIncomingCall.
        notificationHelper = CallNotification.getInstance(this);
        notificationHelper.showIncomingCall(number, msgContent);
    }

    /**
     * Ignored until SIPProvider reports initialized; the dialled number is then sent on the
     * handler thread, and the rate reply comes back through sendRateDurationBroadcast.
     */
    public void requestRateDuration(final String n) {
        if (!SIPProvider.initialized) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                sipProvider.sendDialedNumber(n);
            }
        });
    }

    public void sendRateDurationBroadcast(String n) {
        sendDialpadBroadcast("rate_duration", n);

    }

    public String getGcmRegistrationId() {
        return prefs.getString("gcm_registration_id", "");
    }

    private void sendRegistrationInfoBroadcast() {
        sendDialerBroadcast("broadcast_message_stun_processed", "");
    }

    /**
     * Reads the same key as getUsername.
     */
    public String getSavedUsername() {
        return prefs.getString("username", "");
    }

    /**
     * The sms_auth string resource is compared with "true" ignoring case, so "TRUE" also enables
     * it.
     */
    public boolean isSmsAuthEnabled() {
        return getString(R.string.sms_auth).equalsIgnoreCase("true");
    }

    /**
     * A missing file, an I/O error or an unreadable object all leave lastContacts as a new empty
     * list; the read object is cast to List without checking its element type.
     */
    public void loadLastContacts() {
        try {
            ObjectInputStream ois = new ObjectInputStream(openFileInput("LAST_CONTACT.txt"));
            lastContacts = (List) ois.readObject();
            ois.close();
        } catch (IOException e) {
            lastContacts = new ArrayList<String>();
        } catch (Exception e) {
            lastContacts = new ArrayList<String>();
        }
    }

    /**
     * Each save overwrites the file.
     */
    public void saveLastContacts() {
        // Writes the whole list with Java serialization to the private file; a failure only prints
        // the trace and leaves the previous file contents uncertain.
        try {
            ObjectOutputStream oos = new ObjectOutputStream(openFileOutput("LAST_CONTACT.txt", MODE_PRIVATE));
            oos.writeObject(lastContacts);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only the first non-empty access value is stored; later calls leave it unchanged.
     */
    public void saveAccessIfEmpty(String access) {
        if (getAccess().length() == 0) {
            prefs.edit().putString("access", access)
                    .commit();
        }
    }

    public void downloadProfilePicIfChanged(String hash) {
        // The new hash is saved right away on the calling thread, before the posted download runs,
        // so a second call with the same hash does nothing whatever the download's outcome.
        if (!hash.equals(prefs.getString("mypichash", ""))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The media file is requested with a null number for the user's own picture,
                    // and the user's own username is the target of the download.
                    new ImageUploader(instance).downloadImage(ImageUploader.getMediaFile(instance, null),
                            null, SIPProvider.getStunInfo().profilePictureBaseUrl.toString(),
                            getUsername(),
                            getPassword(), getUsername());
                }
            });
            prefs.edit().putString("mypichash", hash).commit();
        }
    }

    public void downloadContactPic(final String number, final String hash) {
        // Unlike the own-picture case, the contact's hash is written only after downloadImage
        // returns on the handler thread, so a repeat call before then posts a second download.
        if (!hash.equals(dbHelper.getPictureHash(number))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new ImageUploader(instance).downloadImage(ImageUploader.getMediaFile(instance, number),
                            null, SIPProvider.getStunInfo().profilePictureBaseUrl.toString(),
                            getUsername(),
                            getPassword(), number);
                    CallLogDatabase.getInstance(instance).setPictureHash(number, hash);
                }
            });
        }
    }

    /**
     * The message screens are told first, then the group is stored; the notice reads "Group has
     * been created" when the user created it, or names the adder, using the contact name if known
     * and the raw number otherwise.
     */
    public void broadcastGroupCreated(String from_user, String callId, String group_id, String group_name, String group_members, int admin) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", group_id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        dbHelper.insertGroup(callId, group_id, group_name, group_members, admin);
        if (from_user.equals(getUsername())) dbHelper.insertGroupNotice(callId, group_id, "Group has been created");
        else {
            String callerName = ContactLookup.getContactName(this, from_user);
            if (callerName == null)
                callerName = from_user;
            dbHelper.insertGroupNotice(callId, group_id, callerName + " has added you to the group");
        }
    }

    /**
     * The broadcast goes out before the database update, so a listener that reads the group
     * immediately may still see the old values.
     */
    public void broadcastGroupUpdate(String callId, String groupID, String groupName, String group_members, int admin, int entryType) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_info", groupID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        dbHelper.updateGroup(callId, groupID, groupName, group_members, admin, entryType);
    }

    public void sendGroupMembersUpdate(String group_id) {
        sendMessageBroadcast("update_group_members", group_id);
    }

    public void sendGroupLeft(String group_id) {
        sendMessageBroadcast("group_left", group_id);
    }

    public void sendGroupJoined(String group_id) {
        sendMessageBroadcast("group_joined", group_id);

    }

    public void sendGroupNameUpdate(String group_id) {
        sendMessageBroadcast("update_group_name", group_id);
    }

    /**
     * Adds a system account named by the username, with the package name as account type and the
     * password stored with it; nothing is added if either value is empty.
     */
    public void registerAccountExplicitly() {
        if (!getUsername().equals("") && !getPassword().equals("")) {
            Account account = new Account(getUsername(), getPackageName());
            AccountManager am = AccountManager.get(this);
            am.addAccountExplicitly(account, getPassword(), null);
        }
    }

    /**
     * A null or empty username leaves the stored one unchanged; the PIN goes to TEMP_PIN, which
     * pinRunnable sends and onSignupSuccess promotes to the password.
     */
    public void savePin(String username, String pin) {
        if (username != null && username.length() != 0)
            prefs.edit().putString("username", username).commit();
        prefs.edit().putString("TEMP_PIN", pin)
                .commit();
        sendSignupBroadcast("requesttype", "pin_received");
    }

    public void sendVideoAccept(int accepted) {
        sendDialerBroadcast("video_accept", accepted + "");
    }

    /**
     * Maps the codes 1 to 27 to localised strings, for example 2 to the unregistered text that
     * pauseRegistration shows; any other code gives an empty string.
     */
    public String getStatusText(int msg) {
        switch (msg) {
            case 1:
                return getString(R.string.registering);
            case 2:
                return getString(R.string.unregistered);
            case 3:
                return getString(R.string.registered);
            case 4:
                return getString(R.string.connected);
            case 5:
                return getString(R.string.invalid_code);
            case 6:
                return getString(R.string.incoming_call);
            case 7:
                return getString(R.string.invalid_login);
            case 8:
                return getString(R.string.call_progressing);
            case 9:
                return getString(R.string.group_has_been_created);
            case 10:
                return getString(R.string.someone_has_added_you_to_this_group);
            case 11:
                return getString(R.string.you_have_left_the_group);
            case 12:
                return getString(R.string.someone_has_added_someone_to_group);
            case 13:
                return getString(R.string.you_have_changed_group_name);
            case 14:
                return getString(R.string.someone_has_changed_group_name);
            case 15:
                return getString(R.string.you_have_added_someone_to_this_group);
            case 16:
                return getString(R.string.someone_has_removed_you_from_the_group);
            case 17:
                return getString(R.string.you_left_the_group);
            case 18:
                return getString(R.string.someone_left_group);
            case 19:
                return getString(R.string.you_have_removed_someone_from_group);
            case 20:
                return getString(R.string.someone_has_removed_someone_from_the_group);
            case 21:
                return getString(R.string.balance_colon);
            case 22:
                return getString(R.string.opcode);
            case 23:
                return getString(R.string.someone_has_added_someone_to_group_notification);
            case 24:
                return getString(R.string.someone_has_removed_you_from_the_group_notification);
            case 25:
                return getString(R.string.someone_left_group_notification);
            case 26:
                return getString(R.string.someone_has_removed_someone_from_the_group_notification);
            case 27:
                return getString(R.string.initializing);
            default:
                return "";
        }
    }

    /**
     * Runs on the service's HandlerThread. Codes 1 and 15 start a voice or video call through
     * startCall, 13 places a VoIP call without routing, 14 forces call-through, 10 rejects, 11
     * starts registration, 2 and 3 open SMS or chat, and 7 stops the service. Only code 7 checks
     * instance for null before using it.
     */
    private final static class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    instance.startCall((String) msg.obj, 0);
                    break;
                case 10:
                    instance.rejectIncomingCall();
                    break;
                case 13:
                    instance.placeOutgoingCall((String) msg.obj);
                    break;
                case 14:
                    instance.startCallThrough((String) msg.obj);
                    break;
                // Code 12 is consumed with no action, so it never reaches the default handler.
                case 12:
                    break;
                case 11:
                    instance.startRegistration();
                    break;
                case 2:
                    instance.startSms((String) msg.obj);
                    break;
                case 3:
                    instance.startIm((String) msg.obj);
                    break;
                case 7:
                    if (instance != null) {
                        instance.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;
                case 15:
                    instance.startCall((String) msg.obj, 1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * getService returns the static instance, which is null after onDestroy, rather than the
     * enclosing object.
     */
    public class LocalBinder extends Binder {
        DialerService getService() {
            return instance;
        }
    }

    /**
     * Creates the provider on the first run only and reuses it afterwards; every run calls
     * restart, on the new thread restartSipProvider starts.
     */
    public class ProviderStarter implements Runnable {
        @Override
        public void run() {
            if (sipProvider == null) sipProvider = new SIPProvider(DialerService.this);
            sipProvider.restart();
        }
    }

    /**
     * inCall is true while the phone is ringing or off hook. phoneOffHook is changed only while a
     * SIP call is at 200 OK.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Ringing and off-hook both count as being in a call.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                inCall = false;
            } else {
                inCall = true;
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                    sipProvider.phoneOffHook = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (callThroughActive) {
                    // The call-through call the native dialer placed has ended: it goes to the log.
                    callThroughActive = false;
                    // Duration is whole seconds from the time startCallThrough recorded; for
                    // example, an idle event 65,400 ms later stores 65.
                    pendingCall.duration = (System.currentTimeMillis() - pendingCall.time) / 1000;
                    dbHelper.addCallLog(pendingCall);
                    // A fresh CallInfo ensures the next call-through does not reuse the logged
                    // object.
                    pendingCall = new CallInfo();
                }
                if (sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                    sipProvider.phoneOffHook = false;

                }
            }
        }
    }


    /**
     * Receives the app's own outgoingcall broadcast from startCallThrough and marks the next
     * native dial to be let through.
     */
    BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            skipNextOutgoing = true;
        }
    };

    /**
     * Each connectivity change refreshes the provider's local address in an AsyncTask, off the
     * main thread; before the provider exists, changes are ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (sipProvider != null) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... arg0) {
                            sipProvider.refreshLocalAddress();
                            return null;
                        }
                    }.execute();
                }
            }
        }
    };


    private BroadcastReceiver newOutgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // With native integration off, this receiver does nothing and the native dialer
            // handles every number itself; the preference defaults to integration on.
            if (prefs.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes) {
                // A dial placed by this app's call-through path passes through untouched. The
                // outgoingcall broadcast sets skipNextOutgoing and startCallThrough clears
                // allowOutgoingCall; both are consumed here once. Any other native dial is
                // cancelled by setResultData(null) and handed to OutgoingCallDialogue instead.
                if (skipNextOutgoing || !allowOutgoingCall) {
                    skipNextOutgoing = false;
                    allowOutgoingCall = true;
                    return;
                }
                String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Setting null result data on this ordered broadcast cancels the native call; the
                // number is then shown on the dialpad and offered through OutgoingCallDialogue.
                setResultData(null);
                Intent passDial = new Intent(context, OutgoingCallDialogue.class);
                passDial.putExtra("phonenumber", number);
                sendNumber(number);
                passDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(passDial);
            }
        }
    };

    /**
     * On device shutdown, the SIP stack is stopped and the call log flushed, the same as in
     * onDestroy.
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            stopSip();
        }
    };

    /**
     * Handles requests from the app's screens on the dialerguiintent action. Keys are tested in a
     * fixed order and only the first one present is handled. Call, SMS and chat requests run here
     * on the main thread; signup packets and presence go to the handler thread.
     */
    private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("requesttype")) {
                    String type = bundle.getString("requesttype");
                    if (type != null) {
                        // Each request type posts a runnable that sends one signup packet: 100 for
                        // signup, 102 for a voice call and 101 with the stored PIN.
                        if (type.equalsIgnoreCase("signup")) {
                            handler.post(signupRunnable);
                        } else if (type.equalsIgnoreCase("voicecall")) {
                            handler.post(voiceCallRunnable);
                        } else if (type.equalsIgnoreCase("pinverification")) {
                            handler.post(pinRunnable);
                        }
                    }
                } else if (bundle.containsKey("shownumber")) {
                    String n = bundle.getString("shownumber");
                    sendNumber(n);
                } else if (bundle.containsKey("startcall")) {
                    // Called directly, not through ServiceHandler; the VoIP path still starts the
                    // provider call on its own thread.
                    startCall(bundle.getString("startcall"), 0);
                } else if (bundle.containsKey("startvideocall")) {
                    startCall(bundle.getString("startvideocall"), 1);
                } else if (bundle.containsKey("callivr")) {
                    // The IVR, voicemail and support keys each dial a configured extension and are
                    // ignored when that extension is empty.
                    if (stunInfo.IVR_EXTENSION.length != 0) {
                        String ivr = stunInfo.IVR_EXTENSION.toString();
                        startCall(ivr, 0);
                    }
                } else if (bundle.containsKey("callvoicemail")) {
                    if (stunInfo.VOICE_MAIL_EXTENSION.length != 0) {
                        String ivr = stunInfo.VOICE_MAIL_EXTENSION.toString();
                        startCall(ivr, 0);
                    }
                } else if (bundle.containsKey("callsupport")) {
                    if (stunInfo.SUPPORT_EXTENSION.length != 0) {
                        String ivr = stunInfo.SUPPORT_EXTENSION.toString();
                        startCall(ivr, 0);
                    }
                } else if (bundle.containsKey("acceptcall")) {
                    // An empty number with the current callType goes through startCall. With a
                    // session present (getCallSessionState 1), that path accepts the call.
                    startCall("", sipProvider.callType);
                } else if (bundle.containsKey("rejectcall")) {
                    rejectIncomingCall();
                } else if (bundle.containsKey("sendsms")) {
                    // Each recipient is formatted against the user's own username and sent the
                    // same text; nothing is sent unless a provider exists and is registered.
                    String[] numbers = bundle.getStringArray("to1");
                    String composedMessage = bundle.getString("compose");
                    if (sipProvider != null && SIPProvider.registered && numbers != null) {
                        for (int j = 0; j < numbers.length; j++) {
                            sipProvider.startSmsSend(
                                    DurationFormatter.formatNumber(numbers[j], getUsername())
                                    , composedMessage);
                        }
                    }
                } else if (bundle.containsKey("startsms")) {
                    String number = bundle.getString("startsms");
                    startSms(number);
                } else if (bundle.containsKey("creategroup")) {
                    String[] list = bundle.getStringArray("creategroup");
                    // The array holds two values, passed as the first and second arguments to
                    // createGroup.
                    sipProvider.createGroup(list[0], list[1]);
                } else if (bundle.containsKey("startims")) {
                    String number = bundle.getString("startims");
                    startIm(number);
                } else if (bundle.containsKey("outgoingmessage")) {
                    String[] array = bundle.getStringArray("outgoingmessage");
                    // Nothing is sent when the array, its first element, or that element's text is
                    // missing or empty.
                    if (array != null && array[0] != null && array[0].length() != 0) {
                        sipProvider.sendInstantMessage(array[0], array[1], false);
                    }
                } else if (bundle.containsKey("outgoingfile")) {
                    String[] array = bundle.getStringArray("outgoingfile");
                    if (array != null && array[0] != null) {
                        // A file is sent as an ordinary instant message whose text is "[file]:"
                        // followed by the second array element.
                        sipProvider.sendInstantMessage(array[0], "[file]:" + array[1], false);
                    }
                } else if (bundle.containsKey("outgoinggroupmessage")) {
                    String[] array = bundle.getStringArray("outgoinggroupmessage");
                    if (array != null && array[0] != null && array[0].length() != 0) {
                        // The true argument marks the message as a group message; the first
                        // element is the group target.
                        sipProvider.sendInstantMessage(array[0], array[1], true);
                    }
                } else if (bundle.containsKey("changegroupname")) {
                    String[] array = bundle.getStringArray("changegroupname");
                    if (array != null && array[0] != null && array[0].length() != 0) {
                        sipProvider.updateGroupSubject(array[0], array[1]);
                    }
                } else if (bundle.containsKey("addgroupmember")) {
                    String[] array = bundle.getStringArray("addgroupmember");
                    if (array != null && array[0] != null && array[0].length() != 0) {
                        sipProvider.addGroupMember(array[0], array[1]);
                    }
                } else if (bundle.containsKey("removegroupmember")) {
                    String[] array = bundle.getStringArray("removegroupmember");
                    if (array != null && array[0] != null && array[0].length() != 0) {
                        sipProvider.removeGroupMember(array[0], array[1]);
                    }
                } else if (bundle.containsKey("leavegroup")) {
                    String num = bundle.getString("leavegroup");
                    // Leaving a group is done by removing the user's own username from it.
                    sipProvider.removeGroupMember(num, getUsername());
                } else if (bundle.containsKey("changestatus")) {
                    // Presence is sent only while registered; the presence runnable reads the
                    // stored status and note on the handler thread.
                    if (sipProvider != null && SIPProvider.registered) {
                        handler.post(presenceRunnable);
                    }
                } else if (bundle.containsKey("get_rate_duration")) {
                    String destination = bundle.getString("get_rate_duration");
                    if (destination != null) {
                        requestRateDuration(destination);
                    }
                } else if (bundle.containsKey("from_call")) {
                    String status = bundle.getString("from_call");
                    // Accept goes through startCall with an empty number, the same path the
                    // acceptcall key uses.
                    if (status == "accept") startCall("", sipProvider.callType);
                    else if (status == "reject") rejectIncomingCall();
                    else if (status == "start_bluetooth") sipProvider.mediaCodec.startBluetooth();
                    else if (status == "stop_bluetooth") sipProvider.mediaCodec.stopBluetooth();
                    else if (status == "start_speaker") sipProvider.mediaCodec.startSpeaker();
                    else if (status == "stop_speaker") sipProvider.mediaCodec.stopSpeaker();
                    else if (status == "start_mute") sipProvider.mediaSession.mute();
                    else if (status == "stop_mute") sipProvider.mediaSession.unmute();
                    else if (status == "start_sound") sipProvider.mediaCodec.startSound();
                    else if (status == "stop_sound") sipProvider.mediaCodec.stopSound();
                } else if (bundle.containsKey("send_dtmf")) {
                    String digit = bundle.getString("send_dtmf");
                    // Only the first character of the string is sent as a DTMF digit.
                    sipProvider.mediaSession.sendDtmf(digit.charAt(0));
                } else if (bundle.containsKey("restart_sip_provider")) {
                    // restart sip provider
                    restartSipProvider();
                } else if (bundle.containsKey("start_registration")) {
                    startRegistration();
                } else if (bundle.containsKey("GET_REGISTRATION_STATUS")) {
                    // While registered, the balance text is the balance label followed by the
                    // amount, a space and the currency, for example the label then "12.5 USD";
                    // otherwise it is empty. The registration image and status text follow the
                    // same flag.
                    sendBalanceUpdate(SIPProvider.registered ? (getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency) : "");
                    sendRegistrationImage(SIPProvider.registered);
                    sendDisplayStatus(getString(SIPProvider.registered ? R.string.registered : R.string.registering));
                    if (registrationRequested) {
                        registerAccount();
                    }
                }
            }
        }
    };

    /**
     * Posted by dialerReceiver for the signup request type and run on the handler thread.
     */
    Runnable signupRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendSignupPacket(100, null);
        }
    };
    /**
     * Filled by startCallThrough and written to the call log, then replaced, by CallStateListener
     * when the phone returns to idle.
     */
    private CallInfo pendingCall = new CallInfo();
    /**
     * Sends the PIN stored by savePin; an unset PIN is sent as an empty string.
     */
    Runnable pinRunnable = new Runnable() {

        @Override
        public void run() {
            sipProvider.sendSignupPacket(101, prefs.getString("TEMP_PIN", ""));

        }
    };
    Runnable voiceCallRunnable = new Runnable() {

        @Override
        public void run() {
            sipProvider.sendSignupPacket(102, null);

        }
    };
    /**
     * An empty note is replaced by the capitalised status for available, away and busy, so "away"
     * with no note sends "Away"; any other status with no note is sent with an empty note.
     */
    Runnable presenceRunnable = new Runnable() {

        @Override
        public void run() {
            String status = prefs.getString("presence_status", "available");
            String note = prefs.getString("presence_note", "");
            if (note.length() == 0) {
                switch (status) {
                    case "available":
                        note = "Available";
                        break;
                    case "away":
                        note = "Away";
                        break;
                    case "busy":
                        note = "Busy";
                        break;
                }
            }
            sipProvider.sendPresence(status, note);

        }
    };

    /**
     * Screen on cancels the pending pause and then resumes or restarts the provider by the same
     * test the push path uses; screen off arms the three-minute pause.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("DialerService", "Screen is ON: " + Intent.ACTION_SCREEN_ON);

                if (alarmManager != null) alarmManager.cancel(pauseIntent);
                if (sipProvider != null && sipProvider.isHeartbeatAlive() && sipProvider.isHeartbeatReady()) {
                    Log.i("DialerService", "screenOnOffReceiver resuming registration");
                    sipProvider.stopHeartbeat();
                } else if (sipProvider == null || !sipProvider.isHeartbeatPaused()) {
                    Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
                    restartSipProvider();
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("DialerService", "Screen is OFF: " + Intent.ACTION_SCREEN_OFF);
                schedulePauseRegistration();

            }
        }
    };

    /**
     * Time of the latest contact change handled while registered, in milliseconds.
     */
    long lastContactCheck = 0;
    long lastContactSync = 0;
    /**
     * Minimum gap, 2000 ms, between two contact reconciliations.
     */
    long contactSyncInterval = 2000;


    /**
     * With a null Handler, onChange runs on the thread that delivers the change; the
     * reconciliation itself is posted to the service handler.
     */
    private final ContentObserver contactObserver = new ContentObserver(
            null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Works only while a provider is registered, and when IM is enabled or no stun info
            // has been read yet.
            if (stunInfo == null || stunInfo.IM) {
                if (sipProvider != null && SIPProvider.registered) {
                    lastContactCheck = System.currentTimeMillis();
                    // Changes arriving within two seconds of the last sync are dropped. Example: a
                    // sync at 10,000 ms and a change at 11,500 ms gives 1,500, not more than
                    // 2,000, so the change is skipped; a change at 12,100 ms is handled.
                    if (lastContactCheck - lastContactSync > contactSyncInterval) {
                        handler.post(new Runnable() {
                            public void run() {
                                ArrayList<String> currentContacts = new ArrayList<String>(ContactLookup.getContactNumbers(instance));
                                // Reconciles the subscription keys with the phone's numbers. For
                                // example, with subscriptions A and B and contacts B and C, A is
                                // removed and unsubscribed with 1, C is added with its name and
                                // subscribed with 0, and B is untouched.
                                ArrayList<String> toBeRemoved = new ArrayList<String>(subscriptions.getKeys());

                                toBeRemoved.removeAll(currentContacts);

                                for (int i = 0; i < toBeRemoved.size(); i++) {
                                    subscriptions.remove(toBeRemoved.get(i));
                                    lastContacts.remove(toBeRemoved.get(i));
                                    sipProvider.updateSubscription(toBeRemoved.get(i), 1);
                                    if(dbHelper.containsContact(toBeRemoved.get(i)))
                                    {
                                        dbHelper.removeContact(toBeRemoved.get(i));
                                        Log.i("morgan","morgan testing sending unsubsribe"+toBeRemoved.get(i));
                                    }
                                }
                                currentContacts.removeAll(subscriptions.getKeys());
                                for (int i = 0; i < currentContacts.size(); i++) {
                                    subscriptions.put(currentContacts.get(i), ContactLookup.getContactName(DialerService.this, currentContacts.get(i)));
                                    lastContacts.add(currentContacts.get(i));
                                    sipProvider.updateSubscription(currentContacts.get(i), 0);
                                    Log.i("morgan","morgan testing sending subscribe"+currentContacts.get(i));
                                }
                                // Called once after both passes, whether or not anything changed.
                                dbHelper.notifyContactsChanged();
                            }
                        });
                        // The sync time is taken when the work is posted, not when it completes,
                        // so the two-second window starts before the reconciliation runs.
                        lastContactSync = System.currentTimeMillis();
                    }

                }
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true also reports changes that this app makes to the contacts.
            return true;
        }

    };

    /**
     * Loads the contact map into subscriptions and then lastContacts in the background, then wakes
     * one thread waiting on loadLock; notify wakes a single waiter, not all of them.
     */
    private class StartupLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            subscriptions = ContactLookup.loadContactMap(DialerService.this);
            loadLastContacts();
            try {
                synchronized (loadLock) {
                    loadLock.notify();
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
