/*
 * Singleton bridge to a native codec library loaded at class initialisation. getInstance creates
 * the one instance and runs native init first; encode and decode then work on caller-supplied
 * sample and byte arrays.
 */
package com.elvalio.itelmobiledialer.media;

public class AudioInterface {

	private static AudioInterface instance;

	static {
		try {
			System.loadLibrary("audio-interface");
		} catch (Exception ex) {
		}
	}

	private AudioInterface() {}
	
	public static synchronized AudioInterface getInstance() {
		if (instance == null) {
			instance = new AudioInterface();
			instance.init();
		}

		return instance;
	}

	private native void init();

	public native int encode(short[] pcm, byte[] data, int offsetInSamples);

	public native void decode(byte[] data, int offsetInBytes, int lengthInBytes, short[] pcm,
							  int offsetInSamples);

}
