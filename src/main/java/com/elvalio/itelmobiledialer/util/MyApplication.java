/*
 * Application subclass that sets up crash reporting through the ACRA annotation. It also publishes
 * the application context through AppContextHolder while the app runs.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Application;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * In SILENT mode ACRA sends reports without asking the user. The dialog, notification and toast
 * resources listed here apply to ACRA's other interaction modes.
 */
@ReportsCrashes
(
            mailTo = "crash.reports@mail.example",
            mode = ReportingInteractionMode.SILENT,
            resDialogText = R.string.crash_dialog_text,
            resDialogIcon = android.R.drawable.ic_dialog_info,
            resDialogTitle = R.string.crash_dialog_title,
            resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
            resDialogOkToast = R.string.crash_dialog_ok_toast,
            resNotifTickerText = R.string.crash_notif_ticker_text,
            resNotifIcon = android.R.drawable.stat_notify_error,
            resNotifTitle = R.string.crash_notif_title,
            resNotifText = R.string.crash_notif_text,
            resToastText = R.string.crash_toast_text
    )
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any activity starts, so other code can reach a Context through
        // AppContextHolder.
        AppContextHolder.setContext(this);
    }

    @Override
    public void onTerminate () {
        // The holder is cleared before the superclass call.
        AppContextHolder.clearContext();
        super.onTerminate();
    }
}
