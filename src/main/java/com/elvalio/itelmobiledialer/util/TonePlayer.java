package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class TonePlayer {
    private ToneGenerator toneGenerator;

    private void createToneGenerator() {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
    }

    /**
     * Creates a generator for each tone and releases it after startTone returns.
     */
    public void playTone(int toneType) {
        createToneGenerator();

        if(toneType > -1 || toneType < 12)
            toneGenerator.startTone(toneType, 150);
        releaseToneGenerator();
    }

    private void releaseToneGenerator() {
        toneGenerator.release();
    }

}
