package com.elvalio.itelmobiledialer.util;

/**
 * Shared constants.
 */
public class Constants {
    /**
     * Video bitrates in kbit/s, indexed by the "video_bitrate" level (default 2). Levels 0 and 1
     * encode at 640x480, the rest at 320x240.
     */
    public static final String[] VIDEO_BITRATES = { "768", "512", "256", "128" };
}
