/*
 * Drives start-up from the boot broadcast under Robolectric: boot sends ACTION_BOOT_COMPLETED and
 * runs the main looper so the receiver acts, then the started activity and the queue of started
 * services are checked. Auto-start is switched off through the Options screen, and the
 * PushStickyService restart alarms are read from the shadow AlarmManager. The maker's auto-start
 * screen is found through the package manager under the brand set by the test.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.elvalio.itelmobiledialer.pushhelper.PushStickyService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up: the boot broadcast starts the app (and with it the service) only while auto-start is
 * on, the sticky helper service keeps coming back, and the maker's auto-start screen is offered
 * where the device has one.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> startedServices() {
        Set<String> names = new HashSet<>();
        // Drains the shadow's queue of started-service intents, so each call sees only services
        // started since the previous one, and repeats collapse in the set.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    @Test
    public void bootStartsTheAppOnlyWithAutoStartOn() throws Exception {
        boot();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(RootActivity.class, start).setup();
        // The set holds every service started since the boot: the helper and DialerService.
        assertEquals(Set.of(PushStickyService.class.getName(), DialerService.class.getName()), startedServices());

        // The helper service is sticky and sets an alarm to start itself again.
        Service sticky = Robolectric.buildService(PushStickyService.class).create().get();
        // A null intent with start id 1 is what the system passes when it restarts a sticky
        // service.
        assertEquals(Service.START_STICKY, sticky.onStartCommand(null, 0, 1));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(PushStickyService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        Options options = Robolectric.buildActivity(Options.class).setup().get();
        // Turning auto-start off on the Options screen stores the choice that the next boot reads.
        options.findViewById(R.id.auto_start_no).performClick();
        boot();
        // With auto-start off no activity starts, yet the boot still starts the helper service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Set.of(PushStickyService.class.getName()), startedServices());
    }

    @Test
    public void theStickyServicesRestartAlarmsGoOffAfterTheirDelay() {
        // Moves the clock on an hour so elapsedRealtime is well above zero before the alarm times
        // are compared.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        PushStickyService sticky = Robolectric.buildService(PushStickyService.class).create().get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        sticky.onStartCommand(null, 0, 1);
        // Starting sets the restart alarm 5000 ms ahead; removing the task replaces it with one
        // 30000 ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 5000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        sticky.onTaskRemoved(null);
        assertEquals(SystemClock.elapsedRealtime() + 30000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theMakersAutoStartScreenIsOfferedWhereTheDeviceHasOne() {
        ShadowBuild.setBrand("Xiaomi");
        // With this brand but no auto-start activity installed, the row for it stays hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(Options.class).setup().get().findViewById(R.id.ll_push).getVisibility());

        ComponentName screen = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        // Once the package manager knows that activity, a newly built Options screen shows the
        // row, and accepting the dialog opens exactly that component.
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        options.findViewById(R.id.ll_push).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen, shadowOf(app).getNextStartedActivity().getComponent());
        // The default true makes this check fail if the preference was never written, so the flow
        // must store false.
        assertTrue(!app.getSharedPreferences("MobileDialer", 0).getBoolean("key_is_first_run_protected", true));
    }
}
