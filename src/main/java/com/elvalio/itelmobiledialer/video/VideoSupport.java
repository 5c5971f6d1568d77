/*
 * Caches a camera-plus-H.264-encoder check and keeps the encoder bitrate as static state, which
 * loadSettings replaces from preferences.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.elvalio.itelmobiledialer.util.Constants;

/**
 * Whether this device can make video calls, and the video settings the encoders use.
 */
public class VideoSupport {

	/** Set by the service from isSupported. */
	public static boolean enabled;

	/** The encoders' bitrate in bit/s. */
	public static int bitrate = 256000;

	/**
	 * Null means not worked out yet; after the first isSupported call it holds the answer for the
	 * rest of the process.
	 */
	private static Boolean supported;

	/**
	 * True when the device has a camera and an H.264 encoder. Worked out once, as list rows ask
	 * for each contact.
	 */
	public static boolean isSupported() {
		if (supported == null) {
			supported = Camera.getNumberOfCameras() > 0 && hasEncoder("video/avc");
		}
		return supported;
	}

	private static boolean hasEncoder(String mimeType) {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			// Only encoders count, and MIME types compare case-insensitively.
			if (info.isEncoder()) {
				for (String type : info.getSupportedTypes()) {
					if (type.equalsIgnoreCase(mimeType)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Takes the bitrate level "video_bitrate" (default 2), an index into Constants.VIDEO_BITRATES
	 * (kbit/s).
	 */
	public static void loadSettings(SharedPreferences prefs) {
		// Example: an entry of "512" gives 512000. A level outside the array throws
		// ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
		bitrate = Integer.parseInt(Constants.VIDEO_BITRATES[prefs.getInt("video_bitrate", 2)]) * 1000;
	}
}
