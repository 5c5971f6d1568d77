/*
 * Runs phone-number signup on one screen with two views toggled by visibility: a signup view to
 * choose a country and number, and an activation view to enter the PIN. After the user confirms a
 * dialog, SignupRequestTask broadcasts signup requests on a timer until an acknowledgement
 * arrives. The PIN comes from an incoming SMS, a status broadcast or the keyboard, is stored under
 * TEMP_PIN in shared preferences, and PinVerificationTask then polls until a success or failure
 * broadcast arrives. One receiver takes both the system SMS broadcast and the local status
 * broadcast, sharing the flags smsAcknowledged, awaitingPin and signedUp with the timers.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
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
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.DeviceUtil;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class SignupActivity extends Activity {
    
    /**
     * Device numbers. After loadPhoneNumbers, entries that carried the SIM country's code have
     * that prefix removed; with more than one, an empty entry is put at index 0 before the list
     * goes to the picker.
     */
    ArrayList<String> phoneNumbers;
    /**
     * Set true when verification starts; the receiver clears it on a "failed" status, which makes
     * the next verification tick stop the timer.
     */
    boolean awaitingPin;
    private Button signupButton;
    private Button resendButton;
    private Button noSmsButton;
    private Button activateButton;
    private EditText numberField;
    private EditText usernameField;
    private EditText passwordField;
    private SharedPreferences preferences;
    /**
     * Full number built in onSignUp from the country code text plus the typed digits;
     * showSignupView resets it to empty, and SignupRequestTask stores its digits as username and
     * phone.
     */
    private String phoneNumber;
    private String simCountryIso;
    private ProgressDialog waitingDialog;
    private ProgressDialog inProgressDialog;
    private TextView titleText;
    private TextView infoText;
    /**
     * Both tasks assign this field, so it holds whichever timer was started last.
     */
    private CountDownTimer countDownTimer;
    private Button countryButton;
    private TextView countryCodeText;
    private Drawable arrowDrawable;
    private boolean countryDetected;
    /**
     * Set by the success broadcast; the verification timer reports an invalid password only while
     * it is false.
     */
    private boolean signedUp = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.signup_2);
        
        signupButton = (Button) findViewById(R.id.signup);
        activateButton = (Button) findViewById(R.id.signup2);
        resendButton = (Button) findViewById(R.id.resend);
        noSmsButton = (Button) findViewById(R.id.nosms);
        titleText = (TextView) findViewById(R.id.text1);
        infoText = (TextView) findViewById(R.id.text2);
        numberField = (EditText) findViewById(R.id.numberfield);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // The same receiver is registered twice, locally for signup status and with the system for
        // incoming SMS, so onReceive branches on the action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        countryButton = (Button) findViewById(R.id.button_select_country);
        countryCodeText = (TextView) findViewById(R.id.text_country_code);
        arrowDrawable = getResources().getDrawable(R.drawable.arrow_down);
        arrowDrawable.setBounds(0, 0, 30, 30);
        
        initCountry();
        
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, CountrySelectionActivity.class);
                startActivityForResult(intent, 100);
            }
        });
        
        // loadPhoneNumbers reassigns this field, so the empty list is replaced and the field may
        // end up null.
        phoneNumbers = new ArrayList<String>();
        
        loadPhoneNumbers();
        // One number is prefilled; several go to ConfirmDialogue under request code 0 and the
        // choice returns in onActivityResult; null or empty leaves the field blank.
        if (phoneNumbers != null && phoneNumbers.size() == 1) {
            numberField.setText(phoneNumbers.get(0));
        } else if (phoneNumbers != null && phoneNumbers.size() > 1) {
            Bundle bnd = new Bundle();
            phoneNumbers.add(0, "");
            bnd.putSerializable("PhoneList", phoneNumbers);
            Intent intent = new Intent(this, ConfirmDialogue.class);
            intent.putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers");
            intent.putExtra("ListOfNumbers", bnd);
            startActivityForResult(intent, 0);
        }
        
        hideInfoBarIfSmall();
        
        showSignupView();
    }
    
    /**
     * Reads the SIM country ISO and looks up its index in CountryCodes, using index 61 when the
     * lookup gives -1. Each number loses a leading "+", but that change is kept only if the number
     * then starts with the country code, which is also cut off. With code "44", "+447700900123"
     * becomes "7700900123", while "+15550100" is left as it was.
     */
    private void loadPhoneNumbers() {
        
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        simCountryIso = telephonyManager.getSimCountryIso();
        Log.v("GotCode", simCountryIso);
        
        int countryFallbackIndex = CountryCodes.indexOfIso(simCountryIso);
        if (countryFallbackIndex == -1) countryFallbackIndex = 61; //if simCountryIso not found, fall back to a default country
        
        String countryCode = CountryCodes.countryCodes[countryFallbackIndex];
        
        phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        
        Log.v("GotCode", simCountryIso + "and" + phoneNumbers);
        
        // With numbers present, initCountry updates the country UI only if the ISO is known, and
        // it also refetches phoneNumbers, so the loop runs on that fresh list. With no numbers,
        // the fallback country is shown instead.
        if (phoneNumbers != null) {
            initCountry();
            String phoneNumber;
            for (int i = 0; i < phoneNumbers.size(); i++) {
                phoneNumber = phoneNumbers.get(i);
                if (phoneNumber.startsWith("+"))
                    phoneNumber = phoneNumber.substring(1);
                if (phoneNumber.startsWith(countryCode)) {
                    phoneNumber = phoneNumber.substring(countryCode.length());
                    phoneNumbers.set(i, phoneNumber);
                }
            }
        } else {
            Drawable flag = getResources().getDrawable(CountryCodes.flagIds[countryFallbackIndex]);
            flag.setBounds(0, 0, 100, 65);
            countryButton.setCompoundDrawables(flag, null, null, null);
            countryButton.setText("  " + CountryCodes.countryNames[countryFallbackIndex] + "  ");
            
            countryCodeText.setText(CountryCodes.countryCodes[countryFallbackIndex]);
        }
    }

    /**
     * SMS branch: only a message from the sender in signup_sms_token, or one whose lowercased body
     * contains "sampledialer", is taken as a PIN. Local branch: the requesttype extra picks
     * success, sms_ack, pin_received or failed handling.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // Only the first PDU is decoded, so the body is the first segment of the
                    // message.
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);
                    String body = smsMessage.getMessageBody();
                    if (smsMessage.getOriginatingAddress().equalsIgnoreCase(getString(R.string.signup_sms_token))
                            || body.toLowerCase().contains("sampledialer")) {
                        // Every digit in the body is kept, so "Your PIN is 4821." gives "4821",
                        // but "code 12 is 34" gives "1234".
                        body = body.replaceAll("\\D", "");//getting pin from sms
                        // commit writes synchronously, so TEMP_PIN is stored before the
                        // verification task is posted.
                        preferences.edit().putString("TEMP_PIN", body).commit();
                        new Handler().post(new PinVerificationTask());
                        dismissWaitingDialog();
                    }
                }
            } else if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String status = bundle.getString("requesttype");
                    // Success closes both dialogs, marks signedUp so pending verification ticks
                    // stay silent, asks for a SIP provider restart, saves the shown country code
                    // under signup_country_code and closes the screen.
                    if (status.equalsIgnoreCase("success")) {
                        dismissWaitingDialog();
                        dismissInProgressDialog();
                        Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                        signedUp = true;
                        sendRestartSipProvider();

                        String countryCode = countryCodeText.getText().toString();
                        preferences.edit().putString("signup_country_code", countryCode).commit();

                        finish();
                    } else if (status.equalsIgnoreCase("sms_ack")) {
                        smsAcknowledged = true;
                    } else if (status.equalsIgnoreCase("pin_received")) {
                        new Handler().post(new PinVerificationTask());
                        dismissWaitingDialog();
                    } else if (status.equalsIgnoreCase("failed")) {
                        awaitingPin = false;
                        signedUp = false;
                    }
                }
            }
        }
    };
    /**
     * volatile because it is written by the receiver and onResend and read in timer ticks.
     */
    private volatile boolean smsAcknowledged = false;
    
    @SuppressLint("NewApi")
    private void hideInfoBarIfSmall() {
        int height;
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            currentDisplay.getSize(size);
            height = size.y;
        } else {
            height = currentDisplay.getHeight();
            
        }
        if (height < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }
    }
    
    /**
     * Unlike the two single-dialog helpers, this one does not skip when the activity is finishing,
     * so onDestroy can still close any open progress dialog.
     */
    private void dismissProgressDialogs() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        if (inProgressDialog != null && inProgressDialog.isShowing()) {
            inProgressDialog.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Both unregister calls match the two registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(receiver);
        dismissProgressDialogs();
        super.onDestroy();
    }
    
    /**
     * Clears phoneNumber, hides the activation controls and shows the country picker, code and
     * signup button; rlsignup stays hidden in both views.
     */
    private void showSignupView() {

        phoneNumber = "";
        
        findViewById(R.id.btnBack2).setVisibility(View.GONE);
        activateButton.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
        noSmsButton.setVisibility(View.GONE);
        
        findViewById(R.id.rlactivation).setVisibility(View.GONE);
        
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.rlsignup).setVisibility(View.GONE);
        findViewById(R.id.ivArabic).setVisibility(View.VISIBLE);

        signupButton.setVisibility(View.VISIBLE);
        countryButton.setVisibility(View.VISIBLE);
        countryCodeText.setVisibility(View.VISIBLE);
        
        titleText.setText(R.string.signup_text_1);
        infoText.setText(R.string.signup_info_1);
    }
    
    /**
     * The number field is reused for the PIN, so it is cleared and given a password hint.
     */
    private void showActivationView() {
        findViewById(R.id.btnBack).setVisibility(View.GONE);
        signupButton.setVisibility(View.GONE);
        countryButton.setVisibility(View.GONE);
        countryCodeText.setVisibility(View.GONE);
        findViewById(R.id.rlsignup).setVisibility(View.GONE);
        findViewById(R.id.ivArabic).setVisibility(View.GONE);
        
        findViewById(R.id.rlactivation).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack2).setVisibility(View.VISIBLE);
        activateButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.VISIBLE);
        noSmsButton.setVisibility(View.VISIBLE);
        
        numberField.setText("");
        numberField.setHint("Type Password");
        titleText.setText(R.string.signup_text_2);
        infoText.setText(R.string.signup_info_2);
    }
    
    //button onClick methods
    public void onSignUp(View view) {
        showSignupView();
        String numberString = numberField.getText().toString();
        if (numberString.startsWith("0")) {
            numberString = numberString.substring(1);
        }
        phoneNumber = countryCodeText.getText().toString() + numberString;
        if (numberField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
        } else {
            // SIPProvider.skipPhoneNumber picks dialog 5 (IMEI SMS) over dialog 4 (signup SMS).
            // removeDialog forces onCreateDialog to rebuild, so the message shows the current
            // phoneNumber.
            if (SIPProvider.skipPhoneNumber) {
                removeDialog(5);
                showDialog(5);
            } else {
                removeDialog(4);
                showDialog(4);
            }
        }
    }
    
    /**
     * Clearing smsAcknowledged lets a later SignupRequestTask send requests again.
     */
    public void onResend(View view) {
        smsAcknowledged = false;
        numberField.setText("");
        showSignupView();
    }
    
    /**
     * Rebuilds dialog 1 so its message carries the current phoneNumber; OK sends a voicecall
     * request.
     */
    public void onVoice(View view) {
        removeDialog(1);
        showDialog(1);
    }
    
    /**
     * A typed PIN takes the same path as one read from SMS: stored in TEMP_PIN, then verified.
     */
    public void onActivate(View view) {
        if (numberField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
        } else {
            preferences.edit().putString("TEMP_PIN", numberField.getText().toString()).commit();
            new Handler().post(new PinVerificationTask());
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 3:
                builder
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendExitSplash();
                            }
                        })
                        .setNegativeButton(R.string.no_button, null);
                dialog = builder.create();
                break;
            case 1:
                // The format takes phoneNumber first and the app name second, while dialog 4 takes
                // them in the reverse order, so each must match its string resource's
                // placeholders.
                builder.setIcon(R.drawable.icon)
                        .setTitle(R.string.continue_button)
                        .setMessage(
                                String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name)))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendDialerIntent("requesttype", "voicecall");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                numberField.setText("");
                            }
                        });
                dialog = builder.create();
                break;
            case 4:
                builder.setIcon(R.drawable.icon)
                        .setTitle(R.string.continue_button)
                        .setMessage(
                                String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Posting to a Handler made on the UI thread runs the task after
                                // this click callback returns, on the main thread.
                                new Handler().post(new SignupRequestTask());
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                numberField.setText("");
                                dismissDialog(4);
                            }
                        });
                dialog = builder.create();
                break;
            case 5: {
                builder.setIcon(R.drawable.icon).setTitle(R.string.continue_button)
                        .setMessage(R.string.signup_message_want_to_send_sms)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // sendImeiSms is posted in the same way, so the SMS is sent after
                                // the dialog callback returns.
                                new Handler().post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        sendImeiSms();
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                numberField.setText("");
                                dismissDialog(5);
                            }
                        });
                dialog = builder.create();
            }
                break;
            
        }
        return dialog;
        
    }

    /**
     * Sends "IMEI:" plus the device IMEI to a fixed number and starts SignupRequestTask only if
     * sending throws nothing; any exception shows a retry message and signup does not start.
     */
    private void sendImeiSms() {
        String sendingText = "IMEI:" + DeviceUtil.getImei(this);
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage("01700000000", null, sendingText, null, null);
            Toast.makeText(getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG).show();
            new Handler().post(new SignupRequestTask());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Every request to the dialer side goes out as a local broadcast on the dialerguiintent action
     * with one string extra.
     */
    private void sendDialerIntent(String type, String info) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(type, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Saves the digits of phoneNumber ("+44 7700" gives "447700") as username and phone, then
     * shows the waiting dialog. A 15 second timer ticking each second sends a signup request on
     * every tick until smsAcknowledged is set. When it ends, the activation view is shown whether
     * or not an acknowledgement came.
     */
    private class SignupRequestTask implements Runnable {
        
        @Override
        public void run() {
            preferences.edit().putString("username", phoneNumber.replaceAll("\\D", ""))
                    .putString("phone", phoneNumber.replaceAll("\\D", "")).commit();
            showWaitingDialog();
            countDownTimer = new CountDownTimer(15000, 1000) {
                
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!smsAcknowledged)
                        sendDialerIntent("requesttype", "signup");
                }
                
                @Override
                public void onFinish() {
                    showActivationView();
                    dismissWaitingDialog();
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Skipped once the activity is finishing; nulling the field makes repeat calls no-ops, and a
     * failing dismiss is only logged.
     */
    private void dismissWaitingDialog() {
        if (!isFinishing() && waitingDialog != null) {
            try {
                waitingDialog.dismiss();
                waitingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showWaitingDialog() {
        waitingDialog = ProgressDialog.show(this, "", getString(R.string.waiting_for_sms), true);
    }

    /**
     * Same guard and nulling as dismissWaitingDialog, for the in-progress dialog.
     */
    private void dismissInProgressDialog() {
        if (!isFinishing() && inProgressDialog != null) {
            try {
                inProgressDialog.dismiss();
                inProgressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showInProgressDialog() {
        inProgressDialog = ProgressDialog.show(this, "", getString(R.string.singup_in_progress), true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap charMap = KeyCharacterMap.load(event.getDeviceId());
        charMap.getNumber(keyCode);
        // Back goes to SignupMainActivity and closes this screen; the method returns false for
        // every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            startActivity(new Intent(this, SignupMainActivity.class));
            finish();
        }
        
        return false;
    }

    /**
     * Sets awaitingPin, shows the in-progress dialog and sends one pinverification request at
     * once, then one every 2 seconds for 20 seconds. After the receiver clears awaitingPin, the
     * next tick cancels the timer; if not signed up, it shows the invalid-password message and
     * returns to the activation view. onFinish does the same when time runs out without success.
     */
    private class PinVerificationTask implements Runnable {
        @Override
        public void run() {
            awaitingPin = true;
            Log.d("Signup", "OnActivateRunnable");
            showInProgressDialog();
            countDownTimer = new CountDownTimer(20000, 2000) {
                
                @Override
                public void onTick(long millisUntilFinished) {
                    if (awaitingPin) {
                        sendDialerIntent("requesttype", "pinverification");
                        Log.d("Signup", "Sending intent mesage to Service for pinverification");
                    } else {
                        countDownTimer.cancel();
                        if (!signedUp) {
                            Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                            showActivationView();
                            dismissWaitingDialog();
                            dismissInProgressDialog();
                            signedUp = false;
                        }
                    }
                }
                
                @Override
                public void onFinish() {
                    if (!signedUp) {
                        Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                        showActivationView();
                        dismissWaitingDialog();
                        dismissInProgressDialog();
                        signedUp = false;
                    }
                }
            };
            countDownTimer.start();
            sendDialerIntent("requesttype", "pinverification");
        }
    }
    
    /**
     * Broadcast on the dialerguiintent action with a restart_sip_provider extra holding an empty
     * value.
     */
    private synchronized void sendRestartSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Broadcasts the exit extra on splash_intent, then closes this screen.
     */
    private void sendExitSplash() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Refetches the SIM ISO and phoneNumbers. A null or empty ISO, or one CountryCodes cannot
     * find, returns early with the country UI untouched and countryDetected false. Otherwise the
     * flag is drawn at 100x65, the name padded with two spaces each side and the dialing code
     * shown.
     */
    private void initCountry() {
        countryDetected = false;
        simCountryIso = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
        phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        
        if (simCountryIso == null || simCountryIso.length() == 0) {
            return;
        } else {
            int countryIndex = CountryCodes.indexOfIso(simCountryIso);
            if (countryIndex == -1) {
                return;
            }
            Drawable flag = getResources().getDrawable(CountryCodes.flagIds[countryIndex]);
            flag.setBounds(0, 0, 100, 65);
            countryButton.setCompoundDrawables(flag, null, null, null);
            countryButton.setText("  " + CountryCodes.countryNames[countryIndex] + "  ");

            countryCodeText.setText(CountryCodes.countryCodes[countryIndex]);
            countryDetected = true;
        }
    }

    /**
     * Handler for the on-screen back buttons; it does the same as the back key.
     */
    public void onBackPressed(View view) {
        startActivity(new Intent(this, SignupMainActivity.class));
        finish();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) return;
        if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            // Only the field matters here: onSignUp rebuilds phoneNumber from the field and the
            // country code.
            phoneNumber = data.getStringExtra("NumberPicked");
            numberField.setText(phoneNumber);
            numberField.setSelection(phoneNumber.length());
        } else {
            int id = CountryCodes.indexOfCountryName(data.getStringExtra("CountryName"));
            
            // The flag is updated, at 120x80, before the result code is checked, while the name
            // and code change only for request 100 with RESULT_OK.
            Drawable flag = getResources().getDrawable(CountryCodes.flagIds[id]);
            flag.setBounds(0, 0, 120, 80);
            countryButton.setCompoundDrawables(flag, null, null, null);
            
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    countryButton.setText("  " + CountryCodes.countryNames[id] + "  ");
                    countryCodeText.setText(CountryCodes.countryCodes[id]);
                }
            }
        }
    }
}
