/*
 * Places and receives voice calls under Robolectric through a running DialerService registered on
 * a Switchboard account, and checks the call screen, the audio path, the call log and
 * notifications. setUp feeds ShadowAudioRecord a synthetic tone, starts the switch with a Calls
 * helper, stores the server and credentials in preferences, and waits until the service has
 * registered. Tests hold the call ringing with calls.hold, dial through the service's message
 * handler, build the call screen the service started, and poll with TwoAccounts.waitFor. tearDown
 * rejects any live call, waits for READY and destroys the service before closing the switch, so
 * each test starts from an idle state.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.media.AudioPlayer;
import com.elvalio.itelmobiledialer.media.MediaCodec;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.switchboard.Calls;
import stubs.switchboard.Switchboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elvalio.itelmobiledialer.signalling.TwoAccounts.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice calls through DialerService and the call screen as the app joins them, against the
 * stand-in switch, whose echo extension answers and sends the audio back. The microphone gives a
 * tone at its real pace, at micLevel; the speaker is PlayedAudio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Switchboard switchboard;
    private Calls calls;
    private ServiceController<DialerService> service;
    /**
     * Set by the broadcast receiver when a dial-pad broadcast carries the user-busy extra; it is
     * never reset, since JUnit builds a new test instance for each test.
     */
    private boolean busyShown;
    /**
     * Scales the synthetic microphone signal, with 0 giving silence; it is volatile because the
     * recording thread reads it while tests change it.
     */
    private volatile double micLevel = 1;

    @Before
    public void setUp() throws Exception {
        // The source answers every AudioRecord read; t carries over between reads so the waveform
        // continues across buffers.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/8 ms paces reads at 8000 samples a second, so a 160-sample
                    // buffer takes 20 ms. An interrupted read returns 0 samples.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Sums two sines. The first has amplitude 6000 and a fixed step of 0.2 radians per
                // sample. The second has amplitude 3000, and its step sweeps from 0.05 to about
                // 0.09999 as t % 4000 runs to 3999 (3999/80000), repeating every 4000 samples. At
                // micLevel 1 the sum stays within 9000, well inside the short range.
                for (int i = 0; i < size; i++, t++) pcm[offset + i] = (short) (micLevel * (6000 * Math.sin(t * 0.2) + 3000 * Math.sin(t * (0.05 + t % 4000 / 80000.0))));
                return size;
            }
        });
        switchboard = new Switchboard(0).start();
        calls = new Calls(switchboard);
        calls.answerDelayMs = 200;
        // Operator code 55 matches the op_code the app is given in the preferences below.
        switchboard.addOperator("55", "Test operator");
        switchboard.addAccount("1001", "secret", "5", "USD");
        // The app finds the switch through config_server at the loopback address and the switch's
        // actual port. These preferences must be committed before the service is built.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("config_server", "127.0.0.1:" + switchboard.getPort())
                .putString("op_code", "55").putString("username", "1001").putString("password", "secret").commit();
        // Registered before the service starts, so a busy notice sent during any call is seen.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                busyShown |= intent.hasExtra("com.elvalio.itelmobiledialer.message.user_busy");
            }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // create then startCommand runs the service as the system would. The assertion waits until
        // the switch holds a contact for 1001, meaning the app has registered, before any test
        // dials.
        service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> switchboard.accounts.get("1001").contact != null));
    }

    @After
    public void tearDown() throws Exception {
        // The dialer-GUI broadcast with rejectcall ends whatever call a test left ringing or
        // connected.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("rejectcall", ""));
        // These waits are not asserted, so teardown carries on and still closes the switch if a
        // state is never reached.
        waitFor(() -> SIPProvider.callState == CallState.READY);
        service.destroy();
        // SIPProvider's fields are static; waiting for udpSocket to clear after destroy keeps this
        // service's socket from outliving the test.
        waitFor(() -> SIPProvider.udpSocket == null);
        switchboard.close();
    }


    /** The call screen the service opened, started as the system would. */
    private Activity callScreen() throws Exception {
        // The service, not the test, starts the call screen. Its intent is read from the
        // application shadow and the activity built from it, so extras such as from_dialer are the
        // ones the service set.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(CallFrameGUIActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** What the dial pad does for the call button: the service's voice-call message. */
    private void dial(String number) {
        android.os.Message msg = service.get().obtainMessage();
        msg.what = 1;
        msg.obj = number;
        service.get().postMessage(msg, null);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The newest call-log row: number, type and duration. */
    private String lastCall() {
        // Asks for one row, and try-with-resources closes the cursor; an empty log gives "" so
        // tests can assert that nothing was written.
        try (Cursor c = CallLogDatabase.getInstance(app).getCallLogs(1)) {
            // In the tests below, type is 0 for a dialled call, 1 for an answered incoming one and
            // 2 for a missed one; duration is in whole seconds.
            return !c.moveToFirst() ? "" : c.getString(c.getColumnIndex("number")) + " " + c.getInt(c.getColumnIndex("type")) + " " + c.getLong(c.getColumnIndex("duration"));
        }
    }

    @Test
    public void aDialledCallConnectsTalksThroughTheEchoAndIsLoggedWithItsDuration() throws Exception {
        // hold keeps the call ringing so the call screen can be built before the switch answers;
        // clearing it lets the echo answer.
        calls.hold = true;
        dial("123");
        Activity screen = callScreen();
        calls.hold = false;
        assertTrue(waitFor(() -> text(screen, R.id.statustview).equals(app.getString(R.string.connected))));
        // The timer showing 00:01 proves the connected clock is running.
        assertTrue(waitFor(() -> text(screen, R.id.timertview).equals("00:01")));
        // Frames went out as G.729 and came back through the echo to be decoded and played.
        assertTrue(waitFor(() -> calls.speechFrames.get() > 20 && AudioPlayer.lastPlayedSequence >= 0 && SIPProvider.receivedAudioBytes > 0));

        // After muting and idling, 300 ms lets frames already in flight arrive; after that, the
        // switch's speech-frame count must not move for 500 ms.
        screen.findViewById(R.id.mute_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        int frames = calls.speechFrames.get();
        Thread.sleep(500);
        assertEquals(frames, calls.speechFrames.get());
        screen.findViewById(R.id.mute_button).performClick();
        // Unmuting must make the count grow again.
        assertTrue(waitFor(() -> calls.speechFrames.get() > frames));

        screen.findViewById(R.id.speaker_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        ((CallFrameGUIActivity) screen).onClick(screen.findViewById(R.id.cp_five));
        assertTrue(waitFor(() -> calls.digits.toString().equals("5")));

        ((CallFrameGUIActivity) screen).onClick(screen.findViewById(R.id.endcall_button));
        assertTrue(waitFor(screen::isFinishing));
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.READY));
        // The duration must be 1 or 2 seconds, since the timer passed 00:01 before hang-up, and
        // the type 0 marks a dialled call.
        assertTrue(lastCall(), lastCall().matches("123 0 [12]"));
    }

    @Test
    public void theCallerHearsTheRingBackToneOnlyWhileTheCallRings() throws Exception {
        // With a silent microphone, anything loud the speaker plays while ringing can only be the
        // ring-back tone, not the echo.
        micLevel = 0;
        PlayedAudio.peaks.clear();
        calls.hold = true;
        dial("124");
        Activity screen = callScreen();
        // While the call is held ringing, played buffers must reach a peak above 3000.
        assertTrue(waitFor(() -> PlayedAudio.loudest() > 3000));
        calls.hold = false;
        assertTrue(waitFor(() -> text(screen, R.id.statustview).equals(app.getString(R.string.connected))));
        // The decoder's tail of the tone fades over the first few echoed buffers, however late they come.
        PlayedAudio.peaks.clear();
        assertTrue(waitFor(() -> PlayedAudio.peaks.size() >= 10));
        // Those buffers are dropped, then half a second of the steady echo is sampled.
        PlayedAudio.peaks.clear();
        Thread.sleep(500);
        // Only the echo of the silent microphone plays once answered.
        assertTrue(PlayedAudio.peaks.toString(), PlayedAudio.loudest() < 1000);
        ((CallFrameGUIActivity) screen).onClick(screen.findViewById(R.id.endcall_button));
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.READY));

        // The second call is ended while still ringing, so the tone must start and then stop.
        PlayedAudio.peaks.clear();
        calls.hold = true;
        dial("125");
        Activity ringing = callScreen();
        assertTrue(waitFor(() -> PlayedAudio.loudest() > 3000));
        ((CallFrameGUIActivity) ringing).onClick(ringing.findViewById(R.id.endcall_button));
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.READY));
        PlayedAudio.peaks.clear();
        Thread.sleep(300);
        // Nothing at all may play in the 300 ms after the state returns to READY.
        assertTrue(PlayedAudio.peaks.isEmpty());
    }

    /** The mean peak of the buffers played over half a second. */
    private static double playedLevel() throws InterruptedException {
        // Clears the list, waits, then averages while holding the list's monitor so the player
        // thread cannot add during the stream; the result is 0 when nothing played.
        PlayedAudio.peaks.clear();
        Thread.sleep(500);
        synchronized (PlayedAudio.peaks) {
            return PlayedAudio.peaks.stream().mapToInt(Integer::intValue).average().orElse(0);
        }
    }

    @Test
    public void theGainPanelOpensOnAConnectedCallAndItsBarsRaiseTheLevels() throws Exception {
        // 0.3 scales the tone to a peak of at most 2700, leaving headroom for either gain bar to
        // raise the played level by more than half.
        micLevel = 0.3;
        calls.hold = true;
        dial("126");
        Activity screen = callScreen();
        calls.hold = false;
        assertTrue(waitFor(() -> text(screen, R.id.statustview).equals(app.getString(R.string.connected))));
        View button = screen.findViewById(R.id.sound_control_button), panel = screen.findViewById(R.id.sound_control_panel);
        assertTrue(button.isShown());
        button.performClick();
        assertTrue(panel.isShown());
        Thread.sleep(500);
        double level = playedLevel();
        SeekBar in = screen.findViewById(R.id.in_control), out = screen.findViewById(R.id.out_control);
        // out is the incoming (played) volume and in is the outgoing (microphone) volume, as the
        // labels checked below show. Each bar goes back to 0 before the other is raised, so only
        // one gain applies to each measurement.
        out.setProgress(1);
        double louder = playedLevel();
        out.setProgress(0);
        in.setProgress(1);
        // The extra wait lets the louder microphone audio make the round trip through the echo
        // before sampling.
        Thread.sleep(300);
        double louderMicrophone = playedLevel();
        in.setProgress(0);
        assertTrue(level + " " + louder, louder > 1.5 * level);
        assertTrue(level + " " + louderMicrophone, louderMicrophone > 1.5 * level);
        android.view.ViewGroup labels = (android.view.ViewGroup) panel;
        // Each label is the panel child placed just before its bar.
        assertEquals("Incoming volume", ((TextView) labels.getChildAt(labels.indexOfChild(out) - 1)).getText().toString());
        assertEquals("Outgoing volume", ((TextView) labels.getChildAt(labels.indexOfChild(in) - 1)).getText().toString());
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(!panel.isShown());
    }

    @Test
    public void aPlayerReleasedMidCallOutlivesTheLatePacketsAndTheNextCallGetsANewOne() throws Exception {
        calls.hold = true;
        dial("127");
        Activity screen = callScreen();
        calls.hold = false;
        assertTrue(waitFor(() -> text(screen, R.id.statustview).equals(app.getString(R.string.connected)) && AudioPlayer.lastPlayedSequence >= 0));
        // Reads the service's private sipProvider by reflection to reach the AudioPlayer instance
        // the call is using.
        SIPProvider provider = ReflectionHelpers.getField(service.get(), "sipProvider");
        AudioPlayer player = AudioPlayer.getInstance(provider);
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Exceptions on the player's thread are collected instead of escaping, so any error from
        // late packets after release shows in the list, which must stay empty over 300 ms.
        player.setUncaughtExceptionHandler((t, e) -> errors.add(e));
        player.releaseResources();
        Thread.sleep(300);
        assertEquals("[]", errors.toString());
        AudioPlayer next = AudioPlayer.getInstance(provider);
        // Once the old player is released, getInstance must hand out a different player whose
        // thread is running.
        assertTrue(next != player && next.isAlive());
    }

    @Test
    public void anIncomingCallRingsTheCallScreenAndIsAnswered() throws Exception {
        // ring reports whether the switch delivered a call from 777 to 1001.
        assertTrue(calls.ring("1001", "777"));
        Activity screen = callScreen();
        // from_dialer set to "incoming" marks the screen as answering, not dialling.
        assertEquals("incoming", screen.getIntent().getStringExtra("from_dialer"));
        ((CallFrameGUIActivity) screen).onClick(screen.findViewById(R.id.accept_button));
        // 200 is the SIP success status the switch must see from the app's answer.
        assertTrue(waitFor(() -> calls.answer == 200 && text(screen, R.id.statustview).equals(app.getString(R.string.connected))));
        ((CallFrameGUIActivity) screen).onClick(screen.findViewById(R.id.endcall_button));
        // Type 1 marks an answered incoming call; the duration is not checked.
        assertTrue(waitFor(() -> lastCall().startsWith("777 1 ")));
    }

    @Test
    public void aRejectedOrUnansweredCallIsLoggedAsMissed() throws Exception {
        calls.ring("1001", "778");
        Activity screen = callScreen();
        ((CallFrameGUIActivity) screen).onClick(screen.findViewById(R.id.decline_button));
        // Declining sends SIP 603, and the call is logged as missed (2) with 0 seconds.
        assertTrue(waitFor(() -> calls.answer == 603 && lastCall().equals("778 2 0")));

        // A 300 ms ring timeout makes the unanswered call end quickly.
        calls.ringTimeoutMs = 300;
        calls.ring("1001", "779");
        Activity unanswered = callScreen();
        assertTrue(waitFor(() -> unanswered.isFinishing() && lastCall().equals("779 2 0")));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The unanswered call also leaves a posted notification under that id.
        assertTrue(shadowOf(notifications).getNotification(10003) != null);
    }

    @Test
    public void aBusyNumberShowsTheBusyDialogAndClosesTheCallScreen() throws Exception {
        // refusals maps a dialled number to the status the switch answers with; here 486, SIP's
        // busy status, is returned for the number "486".
        calls.refusals.put("486", 486);
        dial("486");
        Activity screen = callScreen();
        // busyShown is set by the receiver registered in setUp.
        assertTrue(waitFor(() -> busyShown && screen.isFinishing()));
        // A refused call is still logged as dialled (0) with no duration.
        assertEquals("486 0 0", lastCall());
    }

    @Test
    public void anEmptyNumberPlacesNoCallAndTheCallScreenCloses() throws Exception {
        // An empty number still opens the call screen, which finishes at once, leaves the state
        // READY and writes no log row.
        dial("");
        Activity screen = callScreen();
        assertTrue(screen.isFinishing());
        assertEquals(CallState.READY, SIPProvider.callState);
        assertEquals("", lastCall());
    }
}
