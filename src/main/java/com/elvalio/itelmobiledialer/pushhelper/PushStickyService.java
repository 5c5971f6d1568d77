/*
 * Keeps a background service running by rescheduling its own start through AlarmManager. Each
 * start and each destroy calls scheduleRestart, which sets a one-shot wakeup alarm five seconds
 * ahead and records the wall-clock time in the "MobileDialer" preferences. Removing the task sets
 * a 30-second alarm instead and stores a preference flag. onStartCommand returns START_STICKY, so
 * the system also recreates the service after killing it.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class PushStickyService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleRestart();
        return START_STICKY;
    }

    private void scheduleRestart() {

        long currentTime = System.currentTimeMillis();
        // The default equals currentTime, so the first call always schedules. Later calls compare
        // against the time stored by the previous scheduling, which is later than now only if the
        // wall clock was moved back.
        long alarmTime = getSharedPreferences("MobileDialer", MODE_PRIVATE).getLong("key_alarm_time", currentTime);

        if (currentTime >= alarmTime) {
            Intent pushIntent = new Intent(getApplicationContext(), PushStickyService.class);
            // Both restart paths use request code 1001 with the same service intent.
            PendingIntent restartIntent = PendingIntent.getService(getApplicationContext(), 1001, pushIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The delay counts from boot including sleep, so wall-clock changes do not shift it,
            // and the device wakes when it fires.
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000L, restartIntent);
            getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putLong("key_alarm_time", currentTime).commit();
        } else {
            Log.e("alarm", " time not expired yet");
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        Log.e("push", " on create  called");
    }

    @Override
    public void onDestroy() {
        Log.e("push", " on destroy command  called");

        // Scheduling before super.onDestroy puts the restart alarm in place even when the service
        // is stopped.
        scheduleRestart();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("push", " on task removed  called");
        // Records the flag with value 100 when the task is removed, then schedules a restart 30 s
        // later.
        getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putInt("key_protected_apps_flag", 100)
                .commit();
        Intent pushIntent = new Intent(getApplicationContext(), PushStickyService.class);
        PendingIntent restartIntent = PendingIntent.getService(getApplicationContext(), 1001, pushIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000L, restartIntent);


    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("push", " on trim memory  called");

    }

}
