/*
 * Singleton wrapper over a native echo canceller loaded at class initialisation. The first
 * getInstance call sets it up for 8000 Hz, with a delay of 110 above API 21 or 220 otherwise and
 * the voice-call stream's maximum volume. Later calls ignore their AudioManager and return the
 * same instance.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;
import android.os.Build;

public class WebRTCEchoCanceller {

	private static WebRTCEchoCanceller instance = null;

	static {
		System.loadLibrary("webrtc_aec");
	}

	private WebRTCEchoCanceller() {
	}

	public static synchronized WebRTCEchoCanceller getInstance(AudioManager audioManager) {
		if (instance == null) {
			int delay = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? 110 : 220;
			instance = new WebRTCEchoCanceller();
			instance.initializeAECPJ(8000, delay, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		}
		return instance;
	}

	private native int initializeAECPJ(int sampFreq, int delay, int maxVolume);
	
	public native int feedPlayerDataPJ(short[] buffer, int bufLenInSamples);
	
	public native int cancelEchoDataPJ(short[] buffer, int bufLenInSamples);

	public native int cancelEchoPJ(short[] src, short[] inputFrame, int sampleRate);

	public native int resetEchoCancellerPJ();
}
