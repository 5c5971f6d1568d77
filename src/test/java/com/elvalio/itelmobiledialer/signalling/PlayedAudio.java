/*
 * A Robolectric shadow for AudioTrack that records, for each short-array write, the largest
 * absolute sample in a shared static list, so call tests can tell silence from sound through
 * loudest.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The speaker in the call tests: keeps the peak level of each buffer of 16-bit samples that the
 * app writes to an AudioTrack, in order.
 */
@Implements(AudioTrack.class)
public class PlayedAudio extends ShadowAudioTrack {
    /**
     * Static and synchronized, because the app's audio thread adds to it while tests read it;
     * nothing here clears it.
     */
    public static final List<Integer> peaks = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int peak = 0;
        // Each short is widened to int before Math.abs, so a sample of -32768 counts as 32768
        // instead of overflowing.
        for (int i = offset; i < offset + size; i++) peak = Math.max(peak, Math.abs(data[i]));
        peaks.add(peak);
        // Reports the whole buffer as written.
        return size;
    }

    /** The loudest buffer written since the last clear; 0 when none was. */
    public static int loudest() {
        synchronized (peaks) {
            // Collections.max iterates the list, so holding its lock keeps a concurrent add from
            // breaking the scan.
            return peaks.isEmpty() ? 0 : Collections.max(peaks);
        }
    }
}
