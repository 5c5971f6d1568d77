/*
 * Holds billing flags as static fields shared across the process: whether billing is enabled, a
 * last check time, and whether it was initialized or paused.
 */
package com.elvalio.itelmobiledialer.util;

public class BillingState {
    public static boolean enabled = false;
    public static long lastCheckTime = -1;
    private static boolean initialized = false;
    private static boolean paused = false;

    public static void pause(){
        paused = true;
    }

    /**
     * Resuming also turns billing on, so after pause() and then resume() enabled is true even if
     * it was false before.
     */
    public static void resume(){
        paused = false;
        enabled = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void markInitialized(boolean b) {
        initialized = true;
    }
}
