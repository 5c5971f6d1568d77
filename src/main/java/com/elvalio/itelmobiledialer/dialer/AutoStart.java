/*
 * Launches RootActivity as a new task when a broadcast arrives, unless the "autostart" preference
 * holds a value other than the auto_start_yes id. A missing value counts as yes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int autostart = R.id.auto_start_yes;
        try {
            // A value stored under another type throws ClassCastException, which falls back to
            // yes.
            autostart = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("autostart", R.id.auto_start_yes);
        } catch (ClassCastException e) {
            autostart = R.id.auto_start_yes;
        }

        if (R.id.auto_start_yes == autostart) {
            Intent startmyapp = new Intent(context, RootActivity.class);
            startmyapp.setAction(Intent.ACTION_MAIN);
            startmyapp.addCategory(Intent.CATEGORY_LAUNCHER);
            // Needed because a receiver's context is not an activity and cannot start one in an
            // existing task.
            startmyapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startmyapp);
        }
    }
}
