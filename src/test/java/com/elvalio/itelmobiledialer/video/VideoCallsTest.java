/*
 * Runs whole video calls under Robolectric. setUp fakes a microphone and two cameras, starts a
 * Switchboard on a free port with a Calls handler, saves server and login in the MobileDialer
 * preferences and starts DialerService, waiting until account 1001 has registered. Each test then
 * places or receives a call, and next() builds each screen the app starts from the very intent it
 * started with. tearDown hangs up, destroys every screen, stops the service and waits for
 * SIPProvider's static socket to go before closing the switch, so the next test starts clean.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import stubs.switchboard.Calls;
import stubs.switchboard.Switchboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elvalio.itelmobiledialer.signalling.TwoAccounts.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video calls through DialerService and the video call screens as the app joins them, against
 * the stand-in switch, which answers like a voice call and echoes the video back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Switchboard switchboard;
	private Calls calls;
	private ServiceController<DialerService> service;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The fake microphone sleeps size/8 ms per read, as long as that many samples last at 8000
		// a second (160 samples, 20 ms), and reports the whole size read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// An interrupted read reports 0 samples.
					return 0;
				}
				return size;
			}
		});
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// A default CameraInfo faces back, so index 0 is the back camera and index 1 the front
		// one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		switchboard = new Switchboard(0).start();
		calls = new Calls(switchboard);
		// Calls are answered 200 ms after ringing instead of the default 1000.
		calls.answerDelayMs = 200;
		switchboard.addOperator("55", "Test operator");
		switchboard.addAccount("1001", "secret", "5", "USD");
		// getPort gives the switch's actual port, saved as config_server so the service reaches
		// it.
		app.getSharedPreferences("MobileDialer", 0).edit().putString("config_server", "127.0.0.1:" + switchboard.getPort())
				.putString("op_code", "55").putString("username", "1001").putString("password", "secret").commit();
		// startCommand(0, 1) delivers the start intent with flags 0 and start id 1.
		service = Robolectric.buildService(DialerService.class, new Intent(app, DialerService.class)).create().startCommand(0, 1);
		// The account's contact is set once the service has registered, so calls can be placed and
		// received from here on.
		assertTrue(waitFor(() -> switchboard.accounts.get("1001").contact != null));
	}

	@After
	public void tearDown() throws Exception {
		// Hangs up first, so the call state is READY before any screen is destroyed.
		hangUp();
		for (ActivityController<? extends Activity> screen : screens) {
			if (screen.get() instanceof VideoCallFrameActivity) {
				VideoCallFrameActivityTest.surfaces((VideoCallFrameActivity) screen.get(), false);
			}
			screen.pause().stop().destroy();
		}
		service.destroy();
		// SIPProvider.udpSocket is static; waiting for it to clear keeps this test's socket from
		// reaching the next test.
		waitFor(() -> SIPProvider.udpSocket == null);
		switchboard.close();
	}


	private void hangUp() throws Exception {
		// The same rejectcall broadcast ends a call whether ringing or answered; the wait asserts
		// the state returns to READY.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("rejectcall", ""));
		assertTrue(waitFor(() -> SIPProvider.callState == CallState.READY));
	}

	/**
	 * The next screen that from (or the service) started, started as the system would; a video
	 * call screen's surfaces appear.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// Screens started by the service are recorded on the application, those started by a
		// screen on that activity, so from null means the service.
		assertTrue(waitFor(() -> shadowOf(from == null ? app : from).peekNextStartedActivity() != null));
		Intent intent = from == null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
		// The intent must name the expected class; building the screen from that same intent keeps
		// its extras, such as codec_type.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		if (screen.get() instanceof VideoCallFrameActivity) {
			VideoCallFrameActivityTest.surfaces((VideoCallFrameActivity) screen.get(), true);
		}
		return screen.get();
	}

	/** What the contact screen's video button does: the service's video-call message. */
	private void videoCall(String number) {
		android.os.Message msg = service.get().obtainMessage();
		msg.what = 15;
		msg.obj = number;
		service.get().postMessage(msg, null);
	}

	@Test
	public void aVideoCallShowsCallingThenTheVideoScreenOnceAnsweredAndHangsUp() throws Exception {
		// hold keeps the switch from answering, so the calling screen can be checked while it
		// rings.
		calls.hold = true;
		videoCall("123");
		OutgoingVideoCallerAcitivity calling = next(null, OutgoingVideoCallerAcitivity.class);
		// An outgoing call shows no accept button.
		assertEquals(View.GONE, calling.findViewById(R.id.video_accept_button).getVisibility());
		// The answer check, rescheduled every answerDelayMs while held, sends 200 OK at most 200
		// ms later.
		calls.hold = false;

		VideoCallFrameActivity video = next(calling, VideoCallFrameActivity.class);
		// The calling screen closes itself once the video screen opens.
		assertTrue(calling.isFinishing());
		// The switch answers with the first video format of the app's offer, and the screen is
		// told 264.
		assertEquals("264", video.getIntent().getStringExtra("codec_type"));
		assertEquals(CallState._200_OK, SIPProvider.callState);

		video.findViewById(R.id.endcall_button).performClick();
		assertTrue(waitFor(() -> video.isFinishing() && SIPProvider.callState == CallState.READY));
	}

	@Test
	public void aVideoCallRefusedAtOnceLeavesNoCallingScreen() throws Exception {
		// A number in refusals gets its final status right after 100 Trying, with no ringing.
		calls.refusals.put("486", 486);
		videoCall("486");
		// Waits for a row in the call log, so the refusal has been handled before the calling
		// screen is checked.
		assertTrue(waitFor(() -> {
			try (Cursor c = CallLogDatabase.getInstance(app).getCallLogs(1)) {
				return c.getCount() > 0;
			}
		}));
		// The calling screen is still started, but must already be finishing once built.
		assertTrue(next(null, OutgoingVideoCallerAcitivity.class).isFinishing());
	}

	@Test
	public void anIncomingVideoCallShowsTheIncomingScreenToAcceptOrReject() throws Exception {
		// While video is set, ring's INVITE offers H.264, H.263-1998 and H.263 besides the audio.
		calls.video = true;
		// ring is false when 1001 has not registered.
		assertTrue(calls.ring("1001", "777"));
		IncomingVideoCallAcitivity ringing = next(null, IncomingVideoCallAcitivity.class);
		assertEquals(View.VISIBLE, ringing.findViewById(R.id.video_accept_button).getVisibility());
		ringing.findViewById(R.id.video_accept_button).performClick();
		VideoCallFrameActivity video = next(ringing, VideoCallFrameActivity.class);
		// answer holds the client's final status to the switch's INVITE; 200 is the acceptance.
		assertEquals(200, calls.answer);
		assertEquals("264", video.getIntent().getStringExtra("codec_type"));
		hangUp();

		// Each ring makes a new Call-ID, so this call is separate from the first one, which hangUp
		// ended.
		calls.ring("1001", "778");
		IncomingVideoCallAcitivity rejected = next(null, IncomingVideoCallAcitivity.class);
		rejected.findViewById(R.id.video_end_button).performClick();
		assertTrue(rejected.isFinishing());
		// 603 is SIP's Decline; it arrives asynchronously, hence the wait.
		assertTrue(waitFor(() -> calls.answer == 603));
	}
}
