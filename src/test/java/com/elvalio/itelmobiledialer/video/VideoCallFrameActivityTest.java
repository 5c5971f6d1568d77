/*
 * Drives VideoCallFrameActivity under Robolectric with two faked cameras, a fake H.264 encoder and
 * decoder from ShadowMediaCodec, and a loopback UDP echo as the far end. setUp prepares cameras,
 * encoder and echo and sets MediaController's static addresses before any test builds the activity
 * through startCall, which also makes both surfaces appear. Tests then push camera frames or
 * dialer broadcasts and watch the sent and decoded queues, which carry access units from the codec
 * threads to the test thread. tearDown must destroy the surfaces before the activity, close the
 * echo so its thread ends, and put the static call state back to READY.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.media.MediaController;
import com.elvalio.itelmobiledialer.video.player.FfmpegVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCallFrameActivityTest {

	/**
	 * Bound on a free loopback port; its thread sends every datagram back to where it came from.
	 */
	private DatagramSocket echo;
	private ActivityController<VideoCallFrameActivity> screen;
	/**
	 * Filled on the codec threads and polled with a timeout on the test thread, hence blocking
	 * queues.
	 */
	private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<byte[]> decoded = new LinkedBlockingQueue<byte[]>();

	/**
	 * A phone with a back and a front camera, an H.264 encoder that makes each I420 frame an IDR
	 * slice of every 16th of its bytes behind SPS and PPS, and an echo for the call's video.
	 */
	@Before
	public void setUp() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		// Input and output buffers of 200000 bytes hold the 115200-byte frame and its 7221-byte
		// unit.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(200000, 200000,
				(in, out) -> {
					ByteArrayOutputStream unit = new ByteArrayOutputStream();
					// 21 fixed bytes: a start code and SPS, a start code and PPS, then a start
					// code and the IDR slice's NAL header 0x65.
					unit.write(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 0x65}, 0, 21);
					// Every 16th byte of the 115200-byte frame gives 7200 payload bytes, far more
					// than one packet carries, so sending must split the picture.
					for (int i = 0; i < 320 * 240 * 3 / 2; i += 16) {
						unit.write(in.get(i));
					}
					// The copy in sent lets the test compare what was encoded with what the
					// decoder receives.
					sent.add(unit.toByteArray());
					out.put(unit.toByteArray());
				}));
		// Port 0 lets the system choose a free port.
		echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			byte[] b = new byte[2048];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					echo.receive(p);
					// Replies with only the received length, to the packet's own source, so the
					// app's socket gets its RTP back.
					echo.send(new DatagramPacket(b, p.getLength(), p.getSocketAddress()));
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
		// These statics are set before startCall builds the activity; the remote address is the
		// echo, so the call's video returns to the app.
		MediaController.localPort = 0;
		MediaController.remoteAddress = (InetSocketAddress) echo.getLocalSocketAddress();
		// The call state is static and outlives the test, so tearDown puts it back to READY.
		SIPProvider.callState = CallState._200_OK;
	}

	@After
	public void tearDown() {
		// Surfaces are destroyed before pause, stop and destroy, in the order a window would.
		surfaces(screen.get(), false);
		screen.pause().stop().destroy();
		// Closing the echo makes its blocking receive throw, which ends its thread.
		echo.close();
		SIPProvider.callState = CallState.READY;
	}

	/**
	 * A camera frame is encoded, sent as RTP to the echo and what comes back reaches the decoder
	 * as the same access unit, its picture far larger than one packet (FU-A).
	 */
	@Test
	public void cameraFrameGoesOutAndComesBackDecoded() throws Exception {
		// Each input buffer is recorded whole, so the test sees the access unit as rebuilt from
		// the echoed packets.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(200000, 200000,
				(in, out) -> {
					byte[] unit = new byte[in.remaining()];
					in.get(unit);
					decoded.add(unit);
				}));
		VideoCallFrameActivity activity = startCall();
		sendFrame(activity);

		byte[] unit = sent.poll(5, TimeUnit.SECONDS);
		assertNotNull(unit);
		// I420: the U plane comes before the V plane.
		assertEquals(0x50, unit[21 + 76800 / 16]);
		// The frame was sent as YV12, V before U, so these prove the planes were swapped: input
		// byte 76800, now U, holds 0x50 and byte 96000, now V, holds 0x60, each at index/16 after
		// the 21-byte prefix (4821 and 6021).
		assertEquals(0x60, unit[21 + 96000 / 16]);
		// What the decoder got must equal the encoder's output byte for byte, header bytes
		// included.
		assertArrayEquals(unit, decoded.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * When the platform's decoder fails, the call screen decodes with FFmpeg from then on.
	 */
	@Test
	public void failingDecoderFallsBackToFfmpeg() throws Exception {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(200000, 200000,
				(in, out) -> {
					// Every decode throws, so the first echoed unit fails on the platform's
					// decoder.
					throw new IllegalStateException("decoder died");
				}));
		VideoCallFrameActivity activity = startCall();
		sendFrame(activity);
		assertNotNull(sent.poll(5, TimeUnit.SECONDS));
		// Polls up to 50 times, sleeping 100 ms and advancing the main looper 200 ms each round so
		// work queued there can run; about 5 s of real time at most.
		for (int i = 0; i < 50 && !(ReflectionHelpers.getField(activity, "videoPlayer") instanceof FfmpegVideoPlayer); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(ReflectionHelpers.getField(activity, "videoPlayer") instanceof FfmpegVideoPlayer);
		// isRunning is static and is read after the swap, showing the new player was started.
		assertTrue(VideoPlayer.isRunning);
	}

	@Test
	public void aCallEndStatusFinishesTheCallScreen() {
		VideoCallFrameActivity activity = startCall();
		// new String gives a distinct object, so the screen must compare the status text by value,
		// not by reference.
		fromDialer("display_status", new String("Call End"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theCallScreenStillEndsWithTheCallAfterComingBackFromTheBackground() {
		VideoCallFrameActivity activity = startCall();
		// The surfaces go and come back as when the app leaves for the background and returns;
		// call_finish must still end the screen afterwards.
		surfaces(activity, false);
		surfaces(activity, true);
		fromDialer("call_finish", "Call End");
		assertTrue(activity.isFinishing());
	}

	/**
	 * The picture's surface comes and goes before the camera preview's (the camera never opened).
	 */
	@Test
	public void thePicturesStreamStopsWithItsSurfaceWithoutTheCamera() {
		// With isEncoding cleared and only the picture's surface created below, the camera
		// preview's surface never appears.
		VideoCallFrameActivity.isEncoding = false;
		screen = Robolectric.buildActivity(VideoCallFrameActivity.class, new Intent().putExtra("codec_type", "264").putExtra("number", "5551234")).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.get().findViewById(R.id.videoPlayer)).getFakeSurfaceHolder();
		holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
		// The socket is read after creation and before destruction, so it is the one that
		// destroying the surface must close.
		DatagramSocket stream = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "mediaController"), "receiveSocket");
		holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
		assertTrue(stream.isClosed());
	}

	private void fromDialer(String key, String value) {
		// The action must match what the screen registers with LocalBroadcastManager, which
		// delivers through the main looper; idle runs that delivery before the test checks.
		LocalBroadcastManager.getInstance(screen.get()).sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private VideoCallFrameActivity startCall() {
		Intent intent = new Intent().putExtra("codec_type", "264").putExtra("number", "5551234");
		// setup takes the activity through create, start and resume before the surfaces appear.
		screen = Robolectric.buildActivity(VideoCallFrameActivity.class, intent).setup();
		surfaces(screen.get(), true);
		return screen.get();
	}

	/**
	 * Hands the encoder a 320x240 YV12 frame: Y, then V, then U.
	 */
	private void sendFrame(VideoCallFrameActivity activity) {
		// 115200 bytes: 76800 of Y (320x240), then two quarter-size chroma planes of 19200 bytes
		// each, ending at 96000 and 115200.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 76800, (byte) 0x40);
		Arrays.fill(frame, 76800, 96000, (byte) 0x60);
		Arrays.fill(frame, 96000, frame.length, (byte) 0x50);
		// Takes the camera the activity opened through its cameraHelper and pushes the frame into
		// its preview callback as a real camera would.
		Camera camera = ReflectionHelpers.getField(activity.cameraHelper, "camera");
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/**
	 * The camera preview's and the picture's surfaces appear or go, as the window would make them.
	 */
	static void surfaces(VideoCallFrameActivity activity, boolean created) {
		// Every registered callback of each surface is called, the camera preview's before the
		// picture's.
		for (int id : new int[] {R.id.cameraPreview, R.id.videoPlayer}) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(id)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				if (created) {
					callback.surfaceCreated(holder);
				} else {
					callback.surfaceDestroyed(holder);
				}
			}
		}
	}
}
