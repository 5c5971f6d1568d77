/*
 * Records whether a push is what started the dialer, judged by whether SIPProvider has its
 * configuration yet when the push arrives, and logs the intent's extras.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Handles the push that wakes the dialer. No push service can be had here, so it works on the
 * start intent it is given (extra "got_push").
 */
public class GCMMessageReceiver {

    /**
     * Set when a push started the dialer; DialerService stops itself after the call it came for.
     */
    public static volatile boolean startedByPush;

    /**
     * A push that finds the provider not yet initialised is the one that started the dialer.
     */
    public static void handlePush(Intent intent) {
        // Once the configuration is in, later pushes leave the flag as it was.
        if (!SIPProvider.initialized) startedByPush = true;
        Log.i("GCMMessageReceiver", "push: " + intent.getExtras());
    }
}
