/*
 * Runs the video screen of a call: it picks an encode size from a saved bitrate level, sends
 * camera frames into an H.264 or H.263+ encoder, and shows the far side's video through a
 * MediaCodec or FFmpeg player driven by a codec-specific MediaController. Two SurfaceHolder
 * callbacks drive this. The camera preview surface builds the camera and encoder, and the video
 * surface builds the player and its stream. Local broadcasts link the screen to the dialer: mute,
 * speaker and reject commands go out, and call end, crash and decoder-switch notices come in.
 * Touches on the screen show the control and duration bars, and a timer slides them away after
 * five seconds.
 */
package com.elvalio.itelmobiledialer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraHelper;
import com.elvalio.itelmobiledialer.customview.DragTouchListener;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Constants;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H263PlusEncoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.media.H263MediaController;
import com.elvalio.itelmobiledialer.video.media.H263PlusMediaController;
import com.elvalio.itelmobiledialer.video.media.H264MediaController;
import com.elvalio.itelmobiledialer.video.media.MediaController;
import com.elvalio.itelmobiledialer.video.player.FfmpegVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.MediaCodecVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoCallFrameActivity extends Activity implements
		SensorEventListener {

	/**
	 * Public and static, so it outlives the activity; the hold button only flips it and sends
	 * nothing to the dialer.
	 */
	public static boolean isOnHold = false;
	private SurfaceView videoView;
	private MediaController mediaController;
	private String phoneNumber;
	/**
	 * Set once in onCreate from the bitrate level: 640x480 for levels 0 and 1, 320x240 otherwise.
	 * The camera, encoder, player and layoutVideoView all use these values.
	 */
	private int encodeWidth;
	private int encodeHeight;
	public static SurfaceView cameraPreview;

	private ImageView muteButton;
	private ImageView speakerButton;
	private ImageView keypadButton;
	private ImageView holdButton;
	private ImageView dialpadHandle;
	private MultiDirectionSlidingDrawer dialpadDrawer;
	/**
	 * Stays at 1 until updateScreenSize runs in onCreate, so layoutVideoView never divides by zero
	 * even before that.
	 */
	public static double screenWidth = 1;
	public static double screenHeight = 1;
	/**
	 * Recomputed by layoutVideoView as the largest size of the encode aspect ratio that fits the
	 * screen.
	 */
	public static double videoDisplayWidth = 240;
	public static double videoDisplayHeight = 320;
	public static boolean isEncoding;
	private static String TAG = "VideoCallFrameActivity";
	private int savedVolumeStream;
	/**
	 * Set when the preview surface is created: 1 when CameraHelper.hasCamera(1) reports that
	 * camera, otherwise 0.
	 */
	public static int cameraId = 1;
	public static int orientation = 1;
	private WifiLock wifiLock;
	float density;
	Timer hideTimer;
	TimerTask hideTask;
	GestureDetectorCompat gestureDetector;
	Animation buttonsSlideDown;
	Animation buttonsSlideUp;
	Animation durationSlideUp;
	Animation durationSlideDown;
	long lastTouchTime;

	Callback decodingCallback, encodingCallback;

	CameraHelper cameraHelper;
	DragTouchListener touchListener;

	AnimationListener buttonsHideListener, buttonsShowListener;

	TextView nameView;
	TextView timerView;

	SharedPreferences preferences;
	/**
	 * Either "SMALL" or "MEDIUM"; togglePreviewSize switches between them and ignores any other
	 * value.
	 */
	public String previewSize = "MEDIUM";
	LinearLayout controlsLayout = null;
	LinearLayout durationLayout = null;

	/**
	 * Counts up, not down. Each tick shows the time elapsed since the timer object was built, in
	 * h:mm:ss form, or mm:ss when under an hour.
	 */
	class CallTimer extends CountDownTimer {

		long startTime = System.currentTimeMillis();
		StringBuilder timeBuilder = new StringBuilder();

		public CallTimer(long countDownInterval) {
			// A total of Integer.MAX_VALUE ms (about 596 hours) means onFinish is never reached in
			// a normal call, so ticks come every countDownInterval for the whole call.
			super(Integer.MAX_VALUE, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long arg0) {

			// The builder is reused and cleared on each tick. Example: 3,725,000 ms gives "1:",
			// then 125,000 ms left gives "02:", then 5 s gives "05", so the text is "1:02:05";
			// 45,000 ms gives "00:45".
			timeBuilder.setLength(0);
			long millis = System.currentTimeMillis() - startTime;

			if (millis > 3600000) {
				timeBuilder.append(millis / 3600000);
				timeBuilder.append(':');
				millis %= 3600000;
			}
			if (millis > 60000) {
				long minute = millis / 60000;
				if (minute < 10) {
					timeBuilder.append('0');
				}
				timeBuilder.append(minute);
				timeBuilder.append(':');
				millis %= 60000;
			} else {
				timeBuilder.append("00:");
			}
			long second = millis / 1000;
			if (second < 10) {
				timeBuilder.append('0');
			}
			timeBuilder.append(second);

			timerView.setText(timeBuilder.toString());
		}
	}

	/**
	 * Ticks once per second. Started in onCreate and cancelled in onDestroy.
	 */
	CallTimer callTimer = new CallTimer(1000);

	/**
	 * Only a default; onCreate replaces it with the entry for the saved level.
	 */
	String videoBitrate = Constants.VIDEO_BITRATES[2];

	private VideoPlayer videoPlayer = null;

	private H264ParameterSets h264ParameterSets = null;

	private Encoder encoder = null;

	/**
	 * Signal that we're finishing.
	 */
	private volatile boolean finishing = false;

	/**
	 * Replaced in onCreate by the "codec_type" extra. 264 selects H.264, 2631998 selects H.263+,
	 * and 263 selects H.263 (playback only).
	 */
	private int codecType = 264;

	/**
	 * The finishing flag makes finish run at most once when several end paths post this runnable.
	 * Because handler uses the main looper, the 200 ms sleep blocks the UI thread before finish.
	 */
	private class FinishRunnable implements Runnable {
		public void run() {
			if (!finishing) {
				finishing = true;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
		}
	}

	/**
	 * Built on the main looper in onCreate. scheduleFinish, scheduleHide and the decoder-restart
	 * receiver all post to it, so they must not run before onCreate.
	 */
	private Handler handler = null;

	/**
	 * Reacts only when the "video_crashed" extra is present, even if it is empty. It shows a toast
	 * and then ends the call through rejectCall.
	 */
	private BroadcastReceiver crashReceiver = new BroadcastReceiver() {

		public void onReceive(final Context context, final Intent intent) {
			String error = intent.getStringExtra("video_crashed");
			if (error != null) {
				String message;
				// An empty error gives "Video Not Available " alone; "codec" gives "Video Not
				// Available : codec".
				if (error.length() > 0) {
					message = "Video Not Available " + ": ";
				} else {
					message = "Video Not Available ";
				}
				Toast.makeText(getApplicationContext(), message + error, Toast.LENGTH_LONG).show();
				Log.e("VideoCallFrameActivity", "Killing Video Activity : "
						+ error);
				rejectCall();
			}
		}
	};

	/**
	 * Can be called from anywhere with a context. It reaches the activity only while crashReceiver
	 * is registered, which is from onCreate to onDestroy.
	 */
	public static void killVideoActivity(Context context, String error) {
		Intent intent = new Intent("kill_video_activity");
		intent.putExtra("video_crashed", error);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private BroadcastReceiver openDecoderReceiver = new BroadcastReceiver() {

		public void onReceive(final Context context, final Intent intent) {
			try {
				// Tears down only when both exist. The restart is posted 1000 ms later, outside
				// this try, with the flag true, so startPlaying picks FfmpegVideoPlayer.
				if (mediaController != null && videoPlayer != null) {
					mediaController.stopStream();
					videoPlayer.stop();
					videoPlayer.release();
				}
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						startPlaying(encodeWidth, encodeHeight,
								new RenderingSurface(videoView.getHolder()
										.getSurface(),
										VideoCallFrameActivity.this), true);
					}
				}, 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Triggers openDecoderReceiver, which stops the current player and restarts playback with
	 * FFmpeg one second later.
	 */
	public static void openFfmpegDecoder(Context context) {
		Intent intent = new Intent("open_ffmpeg_decoder");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Checks the extras in a fixed order and acts on the first one found. "display_duration" is
	 * accepted but does nothing. "display_status" closes the screen only for "Call End".
	 * "call_finish" closes the screen and also stops the incoming stream.
	 */
	private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String command = null;
			if (null != (command = intent.getStringExtra("display_duration"))) {

			} else if (null != (command = intent.getStringExtra("display_status"))) {

				if ("Call End".equals(command)) {

					scheduleFinish();

				}
			} else if (null != (command = intent.getStringExtra("call_finish"))) {
				scheduleFinish();
				// mediaController is set by startPlaying, so this assumes the video surface has
				// already been created.
				mediaController.stopStream();
			}
		}
	};

	private boolean isMuted = false;
	private boolean isSpeakerOn = false;

	/**
	 * The receivers are registered before any surface exists, so crash or decoder notices sent
	 * during setup are already caught. The surface callbacks added near the end do the real camera
	 * and player work once the views get surfaces.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i("VideoCallFrameActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_main);
		handler = new Handler(getMainLooper());
		setupWindowAndWifiLock();
		LocalBroadcastManager.getInstance(this).registerReceiver(crashReceiver,
				new IntentFilter("kill_video_activity"));
		LocalBroadcastManager.getInstance(this).registerReceiver(openDecoderReceiver,
				new IntentFilter("open_ffmpeg_decoder"));

		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Index into Constants.VIDEO_BITRATES, with 2 as the default. A stored value outside the
		// array's range would throw here.
		int videoBitrateLevel = preferences.getInt("video_bitrate", 2);

		videoBitrate = Constants.VIDEO_BITRATES[videoBitrateLevel];
		if (videoBitrate.equalsIgnoreCase(Constants.VIDEO_BITRATES[0])) {
			encodeWidth = 640;
			encodeHeight = 480;
		} else if (videoBitrate.equalsIgnoreCase(Constants.VIDEO_BITRATES[1])) {
			encodeWidth = 640;
			encodeHeight = 480;
		} else {
			encodeWidth = 320;
			encodeHeight = 240;
		}

		// Must run before layoutVideoView, which divides by these sizes.
		updateScreenSize();
		orientation = getResources().getConfiguration().orientation;

		density = getResources().getDisplayMetrics().density;

		videoView = (SurfaceView) findViewById(R.id.videoPlayer);

		cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);

		controlsLayout = (LinearLayout) findViewById(R.id.view);
		durationLayout = (LinearLayout) findViewById(R.id.durationView);

		nameView = (TextView) findViewById(R.id.nametview);
		timerView = (TextView) findViewById(R.id.timertview);

		speakerButton = (ImageView) findViewById(R.id.speaker_button);
		keypadButton = (ImageView) findViewById(R.id.keypad_button);
		muteButton = (ImageView) findViewById(R.id.mute_button);
		holdButton = (ImageView) findViewById(R.id.hold_button);

		dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
		dialpadHandle = (ImageView) findViewById(R.id.handle);

		dialpadDrawer
				.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

					public void onDrawerOpened() {
						dialpadHandle
								.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
						keypadButton
								.setBackgroundResource(R.drawable.btn_rec_pressed);
				}
				});

		dialpadDrawer
				.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

					public void onDrawerClosed() {
						dialpadHandle
								.setImageResource(android.R.color.transparent);
						keypadButton.setBackgroundColor(getResources()
								.getColor(android.R.color.transparent));
				}
				});

		layoutVideoView();
		// The codec type comes in as a string extra and is parsed to an int, so the extras bundle
		// and this key must be present.
		codecType = Integer.parseInt(getIntent().getExtras().getString(
				"codec_type"));
		phoneNumber = getIntent().getExtras().getString("number");
		nameView.setText(phoneNumber);
		String name = ContactLookup.getContactName(this, phoneNumber);
		// Shows the contact's name when one is found, otherwise the raw number set just above.
		if (name == null) {
			name = phoneNumber;
		}
		nameView.setText(name);
		callTimer.start();

		// Owns the sending side: the camera and encoder are created when the preview surface
		// appears and stopped when it goes away.
		encodingCallback = new Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.d("VideoCallFrameActivity",
						"encodingCallback surfaceChanged");
				// Puts the small preview surface above the full-size video surface so it stays
				// visible.
				cameraPreview.setZOrderOnTop(true);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.i("encodingCallback", "surfaceCreated");
				// An open CameraHelper is kept, so a recreated preview surface only builds a new
				// encoder and restarts the preview.
				if (cameraHelper == null || !cameraHelper.isOpen()) {
					cameraHelper = new CameraHelper(getApplicationContext());
					// Uses camera 1 when it exists. With only camera 0 there is nothing to switch
					// to, so the switch button is hidden.
					if (CameraHelper.hasCamera(1)) {
						cameraId = 1;
					} else {
						cameraId = 0;
						ImageView cameraSwitchButton = (ImageView) findViewById(R.id.cameraSwitchButton);
						cameraSwitchButton.setVisibility(View.GONE);
					}
					if (!cameraHelper.openCamera(cameraId, orientation)) {
						Log.e("Camera", "Failed to open camera");
						finish();
						return;
					}
					// Asks for YV12 frames at the encode size. If either this or the open fails,
					// the screen closes without starting an encoder.
					if (!VideoCallFrameActivity.this.cameraHelper
							.setPreviewParameters(encodeWidth,
									encodeHeight,
									ImageFormat.YV12)) {
						Log.e("Camera", "Failed to access camera");
						finish();
						return;
					}
				}
				// createEncoder already starts encoding; a null result means the codec type had no
				// encoder or building it threw.
				encoder = createEncoder();
				if (encoder == null) {
					Log.e("VideoCallFrameActivity",
							"Encoder is null! Exiting...");
					Toast.makeText(getApplicationContext(),
							"Video not available! Encoder is null.",
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					Log.d("VideoCallFrameActivity",
							"encodingCallback surfaceCreated");
					try {

						// The encoder is attached before the preview starts, so the first preview
						// frames already have somewhere to go.
						cameraHelper.setEncoder(encoder);
						cameraHelper.setPreviewDisplay(holder);
						cameraHelper.startPreview();

					} catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.w("VideoCallFrameActivity",
						"encodingCallback surfaceDestroyed");
				try {
					if (cameraHelper != null) {
						cameraHelper.stopCamera();
					}
					if (encoder != null) {
						encoder.stopEncoding();
						encoder.release();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An empty error string still counts as a crash for crashReceiver, because it
					// only checks for null.
					killVideoActivity(VideoCallFrameActivity.this, "");
				}
			}
		};

		// Owns the receiving side: playback starts with the video surface and is torn down with
		// it.
		decodingCallback = new Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.d("VideoCallFrameActivity",
						"decodingCallback surfaceChanged");
				// Keeps the camera preview as a media overlay above the video once the video
				// surface is sized.
				cameraPreview.setZOrderMediaOverlay(true);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.i("VideoCallFrameActivity", "decodingCallback surfaceCreated");

				// Above API 16 (JELLY_BEAN) the MediaCodec player is used; on 16 and below it is
				// FFmpeg. openFfmpegDecoder can still switch to FFmpeg later.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					startPlaying(
							encodeWidth,
							encodeHeight,
							new RenderingSurface(videoView.getHolder()
									.getSurface(), VideoCallFrameActivity.this),
							false);
				} else {
					startPlaying(
							encodeWidth,
							encodeHeight,
							new RenderingSurface(videoView.getHolder()
									.getSurface(), VideoCallFrameActivity.this),
							true);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				Log.w("VideoCallFrameActivity",
						"decodingCallback surfaceDestroyed");
				// The player and its stream run from the picture's surface on, whether or not the
				// encoding side has started.
				if (mediaController != null && videoPlayer != null) {
					mediaController.stopStream();
					videoPlayer.stop();
					videoPlayer.release();
				}
				// The keyguard and VideoPlayer.isRunning are reset here; the dialer receiver and the
				// wifi lock last until onDestroy, as the call goes on in the background.
				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock lock = keyguardManager
						.newKeyguardLock("MyApp");
				lock.reenableKeyguard();
				VideoPlayer.isRunning = false;
			}
		};

		// Registration order does not decide which surface comes first; each callback acts on its
		// own surface's events.
		cameraPreview.getHolder().addCallback(encodingCallback);
		videoView.getHolder().addCallback(decodingCallback);

		initAnimations();

		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(dialerReceiver,
						new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

		// Touches on the preview go to DragTouchListener, so the preview can be moved inside the
		// main layout. Other touches reach onTouchEvent.
		touchListener = new DragTouchListener(this, this, cameraPreview, rl);

		cameraPreview.setOnTouchListener(touchListener);

		gestureDetector = new GestureDetectorCompat(this, new TouchGestureListener());

		// Saved so onDestroy can give back the volume keys' stream after the call screen has set
		// it to voice call.
		savedVolumeStream = getVolumeControlStream();

		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Video calls start on speaker. This sends the dialer command and marks the speaker button
		// as pressed.
		setSpeaker(true);
	}

	/**
	 * Fills the static screen size in pixels, using Display.getSize from API 13 on and the older
	 * getWidth/getHeight before that.
	 */
	public void updateScreenSize() {
		WindowManager windowManager = this.getWindowManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			Display d = windowManager.getDefaultDisplay();
			d.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display d = windowManager.getDefaultDisplay();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}
	}

	class TouchGestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent arg0) {
			Log.w(TAG, "onDown");

			LayoutParams layoutParams = cameraPreview
					.getLayoutParams();
			// Setting the same params again asks the preview to lay itself out again.
			cameraPreview.setLayoutParams(layoutParams);

			onSingleTap();
			return true;
		}
	}

	/**
	 * The gesture detector sees every touch that reaches the activity; the result still comes from
	 * the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Billing is paused while this screen is in front and resumed in onPause. If the SIP layer
	 * already reports CallState.READY, the screen closes.
	 */
	@Override
	protected void onResume() {
		Log.i("VideoCallFrameActivity", "onResume");
		super.onResume();
		BillingState.pause();
		if (SIPProvider.callState == CallState.READY) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Passes the new display rotation to the camera helper, so this needs the camera to be set
		// up already.
		cameraHelper.updateRotation(getWindowManager()
				.getDefaultDisplay().getRotation(), encodeWidth, encodeHeight);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		Log.i("VideoCallFrameActivity", "onPause");
		BillingState.resume();
		super.onPause();
	}

	/**
	 * Undoes onCreate's setup in reverse: the receivers, the wifi lock, the speaker and the volume
	 * stream. The camera and player are released in the surface callbacks instead.
	 */
	@Override
	protected void onDestroy() {
		Log.i("VideoCallFrameActivity", "onDestroy");
		callTimer.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(crashReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(openDecoderReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		releaseWifiLock();
		setSpeaker(false);
		setVolumeControlStream(savedVolumeStream);
		super.onDestroy();
	}

	/**
	 * The same listeners serve both bars. A hide animation ends by making both bars invisible, and
	 * a show animation ends by scheduling another hide after 5000 ms.
	 */
	private void initAnimations() {

		buttonsHideListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				controlsLayout.setVisibility(View.INVISIBLE);
				durationLayout.setVisibility(View.INVISIBLE);
			}
		};

		buttonsShowListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				scheduleHide(hideTimer, hideTask, 5000);
			}
		};

		buttonsSlideDown = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.buttons_slide_down);
		buttonsSlideUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.buttons_slide_up);

		buttonsSlideDown.setAnimationListener(buttonsHideListener);
		buttonsSlideUp.setAnimationListener(buttonsShowListener);

		durationSlideUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.duration_slide_up);
		durationSlideDown = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.duration_slide_down);

		// Hiding slides the duration bar up and showing slides it down, the opposite of the
		// control bar. Each duration animation shares the listener of the control animation that
		// runs with it.
		durationSlideUp.setAnimationListener(buttonsHideListener);
		durationSlideDown.setAnimationListener(buttonsShowListener);

		lastTouchTime = 0;
		// A daemon timer hides the bars 5 s after the screen opens, whatever touches came first.
		hideTimer = new Timer(true);
		hideTask = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the animations are moved to the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						controlsLayout.startAnimation(buttonsSlideDown);
						durationLayout.startAnimation(durationSlideUp);
					}
				});
			}
		};
		hideTimer.schedule(hideTask, 5000);
	}

	/**
	 * Builds the encoder for the codec type, sets its start time in microseconds from
	 * System.nanoTime, and starts it. For any codec type other than 264 or 2631998 no encoder is
	 * built and null is returned. An exception finishes the activity and also returns null.
	 */
	protected Encoder createEncoder() {
		Encoder encoder = null;
		try {
			if (codecType == 264) {
				Log.i("VideoCallFrameActivity",
						"VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : "
								+ preferences
										.getString(
												"video_selected_codec_for_next_run_for_h264",
												"video_codec_library_undefined"));

				encoder = new H264Encoder(encodeWidth,
						encodeHeight, VideoCallFrameActivity.this);

				ColorFormatAndRotationHandler.setFrameSize(encodeHeight, encodeWidth);
				// nanoTime / 1000 converts nanoseconds to microseconds; for example 5,000,000,000
				// ns gives 5,000,000 µs.
				encoder.setStartTimeUs(System.nanoTime() / 1000);
				encoder.startEncoding();
			} else if (codecType == 2631998) {
				encoder = new H263PlusEncoder(encodeWidth, encodeHeight,
						VideoCallFrameActivity.this);
				ColorFormatAndRotationHandler.setFrameSize(encodeHeight, encodeWidth);
				encoder.setStartTimeUs(System.nanoTime() / 1000);
				encoder.startEncoding();
			}
			isEncoding = true;
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		return encoder;
	}

	/**
	 * Can be called again, by the decoder-switch receiver, so any earlier player is stopped and
	 * released first. Its errors are only printed, so a failed release does not stop the new
	 * player from starting.
	 */
	private void startPlaying(int width, int height,
			RenderingSurface renderingSurface, boolean useFfmpeg) {
		Log.d("VideoCallFrameActivity", "startPlaying() function called");

		try {
			try {
				if (videoPlayer != null) {
					videoPlayer.stop();
					videoPlayer.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The player is told the codec family (264 or 263) and the same second argument, 6, in
			// every branch. The resolution and surface are set before the controller is built
			// around the player.
			if (codecType == 264) {
				Log.d(TAG, "H.264");
				if (useFfmpeg) {
					videoPlayer = new FfmpegVideoPlayer(264, 6, VideoCallFrameActivity.this);
				} else {
					videoPlayer = new MediaCodecVideoPlayer(264, 6, VideoCallFrameActivity.this);
				}
				videoPlayer.setResolution(width, height);
				videoPlayer.setSurface(renderingSurface);

				mediaController = new H264MediaController(videoPlayer);
			} else {
				Log.d(TAG, "H.263");
				if (useFfmpeg) {
					videoPlayer = new FfmpegVideoPlayer(263, 6, VideoCallFrameActivity.this);
				} else {
					videoPlayer = new MediaCodecVideoPlayer(263, 6, VideoCallFrameActivity.this);
				}

				videoPlayer.setResolution(width, height);
				videoPlayer.setSurface(renderingSurface);

				// The H.263 family shares one player type; only the controller differs between
				// plain H.263 and H.263+.
				if (codecType == 263) {
					mediaController = new H263MediaController(videoPlayer);
				} else if (codecType == 2631998) {
					mediaController = new H263PlusMediaController(videoPlayer);
				}
			}
			// Only NumberFormatException and SocketException are caught here; any other exception
			// reaches the calling surface callback or receiver.
			mediaController.start();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialer does the real muting; this sends the command, records the state for the next
	 * toggle, and shows it on the button.
	 */
	private void setMute(boolean doMute) {
		if (doMute) {
			Toast.makeText(this, getString(R.string.mute_on), Toast.LENGTH_SHORT).show();
			sendDialerCommand("from_call", "start_mute");

			isMuted = true;
			muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
		}
		else {
			Toast.makeText(this, getString(R.string.mute_off), Toast.LENGTH_SHORT).show();
			sendDialerCommand("from_call", "stop_mute");

			isMuted = false;
			muteButton.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
		}
	}
	/**
	 * Sends the command under the same "from_call" key as mute. The flag drives the toggle in
	 * onClick, and the button background shows the state.
	 */
	private void setSpeaker(boolean doSpeaker) {
		if (doSpeaker) {
			sendDialerCommand("from_call", "start_speaker");
			isSpeakerOn = true;
			speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
		}
		else {
			sendDialerCommand("from_call", "stop_speaker");
			isSpeakerOn = false;
			speakerButton.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
		}
	}

	/**
	 * Posting, rather than finishing at once, lets the caller's next steps (such as stopping the
	 * stream) run first.
	 */
	private void scheduleFinish() {
		handler.post(new FinishRunnable());
	}

	/**
	 * Every command goes out as a local broadcast on a single action, with the command in the
	 * extra named by key.
	 */
	private void sendDialerCommand(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Dispatches on the clicked view's id. Ids not listed here are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.endcall_button:
				rejectCall();
				break;
			case R.id.mute_button:
				setMute(!isMuted);
				break;
			case R.id.speaker_button:
				setSpeaker(!isSpeakerOn);
				break;
			case R.id.keypad_button:
				if (!dialpadDrawer.isOpened()) {
					dialpadDrawer.open();
					keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
				}
				else {
					dialpadDrawer.close();
					keypadButton.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
				}
				break;
			case R.id.hold_button:
				// Flips only the shared static flag; no hold command goes to the dialer.
				isOnHold = !isOnHold;
				break;
			case R.id.cameraSwitchButton:
				Toast.makeText(getApplicationContext(), "Switching Camera", Toast.LENGTH_SHORT).show();
				// Reuses the encode size and the orientation saved in onCreate for the new camera.
				cameraHelper.switchCamera(encodeWidth, encodeHeight, orientation);
				break;
		}
	}

	public void togglePreviewSize() {
		if (previewSize.equals("SMALL")) {
			setPreviewMedium();
		} else if (previewSize.equals("MEDIUM")) {
			setPreviewSmall();
		}
	}

	/**
	 * Fits the video view to the screen at the encode aspect ratio, then moves the camera preview
	 * to the video view's x and to half of its y.
	 */
	public void layoutVideoView() {
		View v = (View) videoView.getParent();
		ViewGroup.LayoutParams params = videoView
				.getLayoutParams();

		// The right side is an int quotient, 1 for both encode sizes. Example: a 1080x1920 screen
		// gives 1.78 > 1, so the width is 1080 and the height is 1080 * 320 / 240 = 1440.
		if ((screenHeight) / (screenWidth) > (encodeWidth) / (encodeHeight)) {
			videoDisplayWidth = screenWidth;
			videoDisplayHeight = screenWidth * encodeWidth / encodeHeight;
		} else {
			videoDisplayWidth = screenHeight * encodeHeight / encodeWidth;
			videoDisplayHeight = screenHeight;
		}
		params.width = (int) videoDisplayWidth;
		params.height = (int) videoDisplayHeight;

		videoView.setLayoutParams(params);

		try {
			float videoViewX = videoView.getX();
			float videoViewY = videoView.getY();

			float y = videoViewY / 2;
			float x = videoViewX;

			cameraPreview.setY(y);
			cameraPreview.setX(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 120x160 dp, rounded to pixels: density 2.0 gives 240x320 px. If the preview sits at or
	 * before the parent's left or top edge, it is moved in by 45 or 60 dp.
	 */
	public void setPreviewMedium() {
		View v = (View) cameraPreview.getParent();
		LayoutParams params = cameraPreview.getLayoutParams();
		params.width = (int) (120 * density + 0.5f);
		params.height = (int) (160 * density + 0.5f);
		cameraPreview.setLayoutParams(params);

		try {
			float parentX = v.getX();
			float parentY = v.getY();
			float x = cameraPreview.getX();
			float y = cameraPreview.getY();

			if (x <= parentX) {
				cameraPreview.setX(parentX + (45 * density + 0.5f));
			}
			if (y <= parentY) {
				cameraPreview.setY(parentY + (60 * density + 0.5f));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		previewSize = "MEDIUM";
	}

	/**
	 * 75x100 dp, so density 2.0 gives 150x200 px. The position is left as it is.
	 */
	public void setPreviewSmall() {

		LayoutParams params = cameraPreview.getLayoutParams();
		params.width = (int) (75 * density + 0.5f);
		params.height = (int) (100 * density + 0.5f);
		cameraPreview.setLayoutParams(params);

		previewSize = "SMALL";
	}

	/**
	 * Dial-pad keys (digits, '#', '*') and delete are claimed and do nothing. Every other key
	 * returns false without going to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		char c = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

		if ((c >= '0' && c <= '9') || (c == '#') || (c == '*')
				|| (keyCode == KeyEvent.KEYCODE_DEL)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tells the dialer to reject the call, posts the finish, and then stops the incoming stream.
	 * This assumes playback has already set mediaController.
	 */
	private void rejectCall() {
		sendDialerCommand("from_call", "reject");
		scheduleFinish();
		mediaController.stopStream();
	}

	/**
	 * The window flags let the call show over the lock screen, wake the display and keep it on.
	 * The full wifi lock is held until onDestroy calls releaseWifiLock.
	 */
	public void setupWindowAndWifiLock() {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		} catch (Exception e) {
			Log.e("MobileDialer", "WifiLock: ", e);
		}
	}

	public void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Uses the first sensor value: above zero shows the content and leaves fullscreen; zero or
	 * below hides the content and sets fullscreen.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Window w = getWindow();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		View cur = ((ViewGroup) w.getDecorView().findViewById(
				android.R.id.content)).getChildAt(0);

		if (event.values[0] > 0.0) {
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			cur.setVisibility(View.VISIBLE);
		} else {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			cur.setVisibility(View.INVISIBLE);
		}

		w.setAttributes(lp);
	}

	/**
	 * Cancels the given timer and task and schedules a single new daemon task after delay ms. That
	 * task posts to the main handler, which hides the bars only if no tap came within the delay.
	 */
	public void scheduleHide(Timer timer, TimerTask task, long delay) {
		if (timer != null)
			timer.cancel();
		final long delayMillis = delay;
		timer = new Timer(true);
		if (task != null)
			task.cancel();

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Example: a hide scheduled at t=0 with 5000 ms fires at t=5000. A tap at
						// t=2000 leaves only 3000 ms since the last touch, so the bars stay up.
						if (System.currentTimeMillis() - lastTouchTime >= delayMillis) {
							controlsLayout.startAnimation(buttonsSlideDown);
							durationLayout.startAnimation(durationSlideUp);
						}
					}
				});
			}
		}, delay);
	}

	/**
	 * Records the time of the tap for scheduleHide's check, then shows hidden bars or pushes back
	 * the hiding of visible ones.
	 */
	public void onSingleTap() {
		lastTouchTime = System.currentTimeMillis();

		Log.w("SingleTap", "visilibility : " + controlsLayout.getVisibility());

		if (controlsLayout.getVisibility() == View.INVISIBLE) {
			controlsLayout.setVisibility(View.VISIBLE);
			// The bars are made visible before the animation starts so the slide-in can be seen.
			// buttonsShowListener then schedules the next hide.
			controlsLayout.startAnimation(buttonsSlideUp);

			durationLayout.setVisibility(View.VISIBLE);
			durationLayout.startAnimation(durationSlideDown);
		} else if (controlsLayout.getVisibility() == View.VISIBLE) {
			scheduleHide(hideTimer, hideTask, 5000);
		}
	}
}
