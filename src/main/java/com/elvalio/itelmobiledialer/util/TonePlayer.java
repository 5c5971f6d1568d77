package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class TonePlayer {
    private ToneGenerator toneGenerator;

    private void createToneGenerator() {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
    }

    /**
     * Creates a generator for each tone and releases the previous tone's generator first, since
     * startTone returns while the tone is still playing.
     */
    public void playTone(int toneType) {
        if (toneGenerator != null)
            releaseToneGenerator();
        createToneGenerator();

        if(toneType > -1 || toneType < 12)
            toneGenerator.startTone(toneType, 150);
    }

    private void releaseToneGenerator() {
        toneGenerator.release();
    }

}
