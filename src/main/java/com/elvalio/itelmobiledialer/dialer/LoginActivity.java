/*
 * Collects a serial number and PIN, refuses empty input, saves both under "username" and
 * "password" in the "MobileDialer" preferences, then broadcasts a start_registration request and
 * shows a spinner. The result arrives as a local broadcast. If the display status matches the
 * registered string, the spinner closes, first_launch is cleared and the screen finishes. If it
 * matches the invalid-login string, one alert is shown and the saved credentials are blanked.
 * isActive tracks whether the screen is in the foreground, so the alert appears only when visible.
 * onPause blanks the credentials if no status broadcast has come in yet.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 *
 * This class is responsible for showing Login screen and authenticating user.
 */

public class LoginActivity extends Activity {

    /**
     * Holds the serial number, which is saved under the "username" key.
     */
    private EditText serialNumberField;
    /**
     * Holds the PIN, which is saved under the "password" key.
     */
    private EditText pinField;
    /**
     * Set to this in onCreate; onOk uses it to build its alerts.
     */
    Context context;

    private SharedPreferences preferences;
    private String logTag = "LoginActivity";
    /**
     * Replaced on each showProgressDialog call; the receiver dismisses whichever instance was
     * created last.
     */
    private ProgressDialog progressDialog;

    /**
     * Set true in onCreate and onResume, and false in onPause and onStop. The invalid-login alert
     * is shown only while it is true.
     */
    public boolean isActive = false;
    /**
     * Set by any broadcast that carries extras, even one without a display status. It never goes
     * back to false, so after the first such broadcast onPause stops clearing credentials.
     */
    public boolean hasReceivedStatus = false;

    /**
     * Allows at most one invalid-login alert at a time. It is reset by the alert's OK button, or
     * at once when the screen is not active and no alert is shown.
     */
    private boolean invalidLoginHandled = false;


    /**
     * The receiver is registered here and removed only in onDestroy, so statuses still arrive
     * while the screen is paused or stopped.
     */
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        context = this;

        preferences = this.getApplicationContext()
                .getSharedPreferences("MobileDialer",
                        Context.MODE_PRIVATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        serialNumberField = (EditText)findViewById(R.id.etSerialNumber);
        pinField = (EditText)findViewById(R.id.etPin);
        isActive = true;

    }

    /**
     * Checks run in order: both fields empty gives the combined message, otherwise each field is
     * checked alone. For example, serial "123" with an empty PIN reaches the third check. Only
     * input that passes all three is saved and sent.
     */
    public void onOk(View view) {
        String serialNumber = serialNumberField.getText().toString();
        String pin = pinField.getText().toString();
        Log.e(logTag, "on click "+serialNumber);

        if((serialNumber.equals("") || serialNumber == null) && (pin.equals("") || pin == null)) {
            String ok = context.getString(android.R.string.ok);
            Dialog alert = createDialog(context, "", getString(R.string.mobile_number_and_password_cant_be_empty),ok,"");
            alert.show();
            return;
        }

        if(serialNumber.equals("") || serialNumber == null){
            String ok = context.getString(android.R.string.ok);
            Dialog alert = createDialog(context,"", getString(R.string.mobile_number_cant_be_empty),ok,"");
            alert.show();
            return;
        }


        if(pin.equals("") || pin == null){
            String ok = context.getString(android.R.string.ok);
            Dialog alert = createDialog(context,"", getString(R.string.password_can_not_be_empty),ok,"");
            alert.show();
            return;
        }
        // commit() writes synchronously, so the credentials are stored before the registration
        // broadcast goes out.
        preferences.edit().putString("username", serialNumber).putString("password", pin).commit();
        sendRegistrationIntent();
        showProgressDialog();
    }


    /**
     * Only the presence of the "start_registration" extra carries meaning; its value is empty.
     */
    private synchronized void sendRegistrationIntent() {

        Intent intentRegister = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intentRegister.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentRegister);
    }

    /**
     * Back opens SignupMainActivity and finishes this screen. The method returns false for every
     * key, including back.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, SignupMainActivity.class);
            startActivity(intent);
            finish();

        }
        return false;
    }

    /**
     * onOk passes an empty title and an empty second label, which gives a message view with a
     * single button that dismisses the dialog.
     */
    public Dialog createDialog(Context c, String title, String message,
                               String btnOne, String btnTwo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View dialogView = inflater.inflate(R.layout.dialogue, null);

        builder.setView(dialogView);

        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        messageView.setText(message);
        if (title != "")
            builder.setTitle(title);
        builder.setPositiveButton(btnOne,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        if (btnTwo != "")
            builder.setNegativeButton(btnTwo,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        return builder.create();
    }


    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // Touching outside closes only the spinner; the registration already requested keeps
        // going, and a later status still reaches the receiver.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setMessage(getString(R.string.login_in_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * Statuses are compared case-insensitively with localized string resources, so the broadcast
     * text must equal the resource text in the current locale.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusMessage;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                hasReceivedStatus = true;
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    statusMessage = bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status");
                    if (statusMessage.equalsIgnoreCase(getResources().getString(R.string.registered))) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Sets the static default and persists the same value as "first_launch".
                        ITelMobileDialerGUI.defaultEnabled = false;
                        preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.defaultEnabled).commit();

                        closeScreen();
                    } else if (statusMessage.equalsIgnoreCase(getResources().getString(R.string.invalid_login))) {
                        // A repeated invalid-login status is ignored while the flag is set.
                        if (!invalidLoginHandled) {
                            invalidLoginHandled = true;
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                {
                                    // The alert is not cancelable, so once shown, the OK button is
                                    // the only path that resets invalidLoginHandled.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this).setMessage(getString(R.string.invalid_number_wrong_assword
                                    )).setCancelable(false).setNeutralButton(getString(R.string.ok_button)
                                            , new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    invalidLoginHandled = false;
                                                }
                                            });
                                    Log.e("casey", " is running");
                                    if (isActive)
                                        builder.show();
                                    else
                                        invalidLoginHandled = false;
                                    // Credentials are blanked whether or not the alert was shown,
                                    // so the next attempt starts from empty stored values.
                                    preferences.edit().putString("username", "").putString("password", "").commit();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        }

    };

    @Override
    public void onStop() {
        // Marks the screen inactive, so an invalid-login status that arrives now resets the flag
        // instead of showing an alert.
        this.isActive = false;
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
        // Lets an invalid-login alert be shown again once the screen is visible.
        this.isActive = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        this.isActive = false;
        // If the screen is left before any status broadcast arrived, the typed credentials are
        // wiped, so unconfirmed values do not stay in preferences.
        if(!hasReceivedStatus)
        preferences.edit().putString("username", "").putString("password", "").commit();
    }
}
