/*
 * Receives a billing-related broadcast and forwards it to one listener given at construction. A
 * null listener simply ignores it.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface BroadcastListener {
        /**
         * Called when we receive an in-app billing broadcast.
         */
        public void onBroadcast();
    }

    private final BroadcastListener mListener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        mListener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent content is not read; listeners only learn that a broadcast arrived.
        if (mListener != null) mListener.onBroadcast();
    }
}
