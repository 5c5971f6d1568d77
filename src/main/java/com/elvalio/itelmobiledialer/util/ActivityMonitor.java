/*
 * Stateless static forwarders. Nothing here counts or pairs the calls, so each one reaches
 * BillingState exactly as made.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * Screen hooks for BillingState. As on the other screens, billing is paused while a screen is in
 * front (activityResume) and resumed when the user leaves it (activityPause).
 */
public class ActivityMonitor {

    public static void activityPause() {
        BillingState.resume();
    }

    public static void activityResume() {
        BillingState.pause();
    }
}
