/*
 * Starts PushStickyService on every broadcast it receives, whatever the intent's action or extras.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, PushStickyService.class);
        context.startService(serviceIntent);
    }

}
