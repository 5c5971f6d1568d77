/*
 * Two static hooks: one forwards the user leaving to BillingState.resume(), the other reports
 * SIPProvider.initialized, a static flag set outside this class.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The dialer's readiness as screens outside the tabs see it.
 */
public class DialerState {

    /**
     * Leaving the splash is leaving the app, as for the screens that call BillingState.resume().
     */
    public static void onUserLeave() {
        BillingState.resume();
    }

    /**
     * Ready once the provider has the operator's configuration.
     */
    public static boolean isReady() {
        return SIPProvider.initialized;
    }
}
