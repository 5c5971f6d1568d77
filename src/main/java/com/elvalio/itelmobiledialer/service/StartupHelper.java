/*
 * A thread named "StartupHelper" whose run returns at once, so starting it does nothing beyond the
 * thread's own short life.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;

/**
 * Start-up work of DialerService that must not hold up onCreate, run on its own thread. Its one
 * job, registering for push messages (the "gcm_registration_id" pref), needs a push service this
 * host does not have, so there is nothing to do: the pref stays empty and the service keeps its
 * own connection to the server.
 */
public class StartupHelper extends Thread {

    public StartupHelper(Context context) {
        super("StartupHelper");
    }

    @Override
    public void run() {
    }
}
