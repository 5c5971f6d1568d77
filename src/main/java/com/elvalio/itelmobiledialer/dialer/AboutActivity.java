package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.SignupConfig;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.Calendar;

/**
 * Activity to show app related information.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    /**
     * For posting UI updates to the main thread
     */
    private Handler handler;

    /**
     * SharedPreferences for app settings
     */
    private SharedPreferences preferences;

    /**
     * To receive messages from application
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras may be null. The balance key is checked first, so an intent carrying both
            // keys only updates the info text.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    showInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        handler = new Handler();
        // The same "MobileDialer" preferences file is read by AutoStart; here only "reg_status" is
        // read from it.
        preferences = getApplicationContext().getSharedPreferences(
                "MobileDialer", MODE_PRIVATE);

        ((TextView) findViewById(R.id.aboutAppVersion))
                .setText(getString(R.string.version_number,
                        SignupConfig.VERSION_NAME));

        ((TextView) findViewById(R.id.copyrightText)).setText(getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR)));

        // The receiver matches only the dialpad filter action and stays registered until
        // onDestroy.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Seeds the screen from static state, so it is filled before any broadcast arrives.
        showInfo(ITelMobileDialerGUI.balanceText);
        updateRegistrationStatus(SIPProvider.registered);
        // Without VOIP the indicator is hidden with INVISIBLE, which keeps its layout space, and
        // later updates still set its background.
        if (!SIPProvider.getStunInfo().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate so the manager drops its reference to this
        // activity's receiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each link button opens its string resource as a URI with ACTION_VIEW; any other id is
        // ignored.
        switch (v.getId()) {

            case R.id.facebooklink_button:
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link)));
                startActivity(facebookIntent);
                break;

            case R.id.owvlink_button:
                Intent owvIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.owv_link)));
                startActivity(owvIntent);
                break;

            case R.id.youtubelink_button:
                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_link)));
                startActivity(youtubeIntent);
                break;

        }
    }

    /**
     * Show the given string in balance area.
     *
     * @param info Information to show in balance text
     */
    public void showInfo(final String info) {
        // The text is set when the runnable runs on the handler's thread, which is the one that
        // ran onCreate.
        handler.post(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(info);
            }
        });

    }

    /**
     * Updates registration status image based on the given state.
     *
     * @param registered If {@code true}, sets the image as "registered",
     *              otherwise sets as "Not registered"
     */
    public void updateRegistrationStatus(boolean registered) {
        ((TextView) findViewById(R.id.header)).setText(preferences.getString(
                "reg_status", ""));
        // The header text is set at once from the "reg_status" preference, defaulting to empty,
        // while the image is applied later through the handler.
        final int imageResId = registered ? R.drawable.active
                : R.drawable.inactive;

        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.registration_status)
                        .setBackgroundResource(imageResId);
            }
        });
    }

    /**
     * Sends the "splash_intent" update request when DurationFormatter.isUpdateAvailable() is true. Otherwise it
     * shows a "no update" toast.
     */
    public void onUpdate(View view) {
        // Only local receivers of the "splash_intent" action get this request, and its
        // "check_for_update" extra holds an empty string.
        if (DurationFormatter.isUpdateAvailable()) {
            Intent intent = new Intent("splash_intent");
            intent.putExtra("check_for_update",
                    "");
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else {
            Toast.makeText(this, R.string.no_update_available, Toast.LENGTH_LONG).show();
        }
    }
}
