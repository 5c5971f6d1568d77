/*
 * Sets up the AudioManager for a call and restores normal audio afterwards; setMode is skipped
 * while the static skip flag is set, but reset always runs.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * Owns the device's audio routing for a call. setMode puts it in call mode; reset brings back
 * normal mode with speaker and Bluetooth SCO off.
 */
public class AudioRouter {

	/**
	 * When set, the player copies frames but neither switches the mode nor decodes or plays them.
	 */
	public static volatile boolean skipAudioRouting = false;

	private AudioManager audioManager;

	public AudioRouter(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Switches to call mode. With global, the call also takes the audio focus of the voice-call
	 * stream from other apps.
	 */
	public void setMode(boolean global) {
		// With the flag set, neither the mode nor the audio focus is changed.
		if (skipAudioRouting) return;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (global) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}

	public void reset() {
		// The focus request used a null listener, so it is abandoned with null too.
		audioManager.abandonAudioFocus(null);
		audioManager.setSpeakerphoneOn(false);
		// SCO is turned off only when it is on, so reset does nothing to Bluetooth otherwise.
		if (audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
}
