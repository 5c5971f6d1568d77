/*
 * Runs phone-number signup by sending the device IMEI by SMS to the first signup number in
 * SIPProvider's STUN info. It then drives the background dialer through local broadcasts. After
 * the SMS, a delayed SignupRequestTask repeats a "signup" request every 3 s until an "sms_ack"
 * arrives. A "pin_received" reply starts PinWaitTask, which repeats "pinverification" every 2 s
 * until "success" or "failed" comes back. Replies reach signupReceiver, and the flags
 * smsAckReceived, signupInProgress and signupSucceeded carry state between the receiver and the
 * timers.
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryUtil;
import com.elvalio.itelmobiledialer.util.DeviceUtil;
import com.elvalio.itelmobiledialer.util.DialerState;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends Activity
{

	/**
	 * Numbers read from the SIM in loadPhoneNumbers, with any leading + and the SIM country's
	 * dialing code removed; it becomes null when TelephonyInfo returns null.
	 */
	ArrayList<String> phoneNumbers;

	private SharedPreferences prefs;

	private ProgressDialog progressDialog;
	/**
	 * Number shown in the confirmation dialogs and saved as username and phone. onSignUp and
	 * sendImeiSms reset it to an empty string, and onActivityResult sets it from a picker result.
	 */
	private String pickedNumber;
	private Button signupButton, resendButton;
	/**
	 * Holds whichever timer was started last, from SignupRequestTask or PinWaitTask; onDestroy and
	 * PinWaitTask cancel through this field.
	 */
	private CountDownTimer countDownTimer;

	private String countryCode;
	/**
	 * True while PinWaitTask should keep asking for PIN verification; a "failed" reply clears it
	 * so the next tick stops that timer.
	 */
	boolean signupInProgress;
	private boolean signupSucceeded = false;

	Handler handler = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_signup_with_sms);
		handler = new Handler();
		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);

		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver,
			new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));

		registerReceiver(signupReceiver, new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED"));

		phoneNumbers = new ArrayList<String>();
		loadPhoneNumbers();

		hideInfoBarOnSmallScreen();
		showSignupButton();
	}

	private void loadPhoneNumbers()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		countryCode = telephonyManager.getSimCountryIso();
		// An unknown or empty SIM country gives -1, and phoneNumbers then stays the empty list
		// created in onCreate.
		int index = CountryUtil.indexOfIso(countryCode);
		if (index == -1)
		{
			return;
		}
		String countryPhoneCode = CountryUtil.phoneCodes[index];
		phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();

		if (phoneNumbers != null)
		{
			for (int i = 0; i < phoneNumbers.size(); i++)
			{
				String number = phoneNumbers.get(i);

				// The + is stripped first so the code comparison below sees bare digits; with a
				// code entry of 44, "+441234567" becomes "441234567" and then "1234567".
				if (number.startsWith("+"))
				{
					number = number.substring(1);
				}

				if (number.startsWith(countryPhoneCode)) // if tagged with
															// country code,
															// remove that.
				{
					number = number.substring(countryPhoneCode.length());
				}
				// Writes back in place, so the list keeps the order TelephonyInfo returned.
				phoneNumbers.set(i, number);
			}
		}
	}

	/**
	 * Hides the info bar when the display height is under 480 pixels; Display.getSize needs API
	 * 13, so older devices use the deprecated getHeight.
	 */
	@SuppressLint("NewApi")
	private void hideInfoBarOnSmallScreen()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int height;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point p = new Point();
			display.getSize(p);
			height = p.y;
		}
		else
		{
			height = display.getHeight(); // deprecated
		}
		if (height < 480)
		{
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}
	}

	/**
	 * Must mirror both registrations made in onCreate, and stops the pending signup task and
	 * timers.
	 */
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
		unregisterReceiver(signupReceiver);
		// A null token removes every callback and message on this handler, including the 15 s
		// delayed post from sendImeiSms and any queued PinWaitTask.
		handler.removeCallbacksAndMessages(null);
		if (countDownTimer != null)
			countDownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * The two buttons toggle with INVISIBLE rather than GONE, so the layout keeps the space of the
	 * hidden one.
	 */
	private void showSignupButton()
	{
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	private void showResendButton()
	{
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Only SIM_STATE_READY counts; absent, locked or unknown SIM states all return false.
	 */
	public boolean isSimReady()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();

		return simState == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Checks run in order. A SIM that is not ready shows the SIM-missing dialog, which exits the
	 * app. Next, a non-empty STUN signup list turns signupEnabled on. Finally the dialer must be
	 * ready and the terms box checked before the IMEI SMS goes out. With signupEnabled false, the
	 * tap does nothing more.
	 */
	public void onSignUp(View v)
	{
		showSignupButton();
		pickedNumber = "";

		if (!isSimReady())
		{
			showSimMissingDialog();
			return;
		}

		// Only turns the flag on; an empty list leaves whatever value SIPProvider already holds.
		if (SIPProvider.getStunInfo().signupNumbers.size() > 0)
			SIPProvider.signupEnabled = true;

		if (!DialerState.isReady())
			Toast.makeText(SignupActivityWithSMS.this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
		else
		if (SIPProvider.signupEnabled)
		{
			CheckBox termsCheckbox = (CheckBox) findViewById(R.id.terms_checkbox);
			if (termsCheckbox.isChecked())
				sendImeiSms();
			else
				Toast.makeText(SignupActivityWithSMS.this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Clearing the ack lets the next SignupRequestTask send "signup" on every tick, and the signup
	 * button lets the user start again from onSignUp.
	 */
	public void onResend(View v)
	{
		smsAckReceived = false;
		showSignupButton();
	}

	public void onVoice(View v)
	{
		// Managed dialogs are cached after their first onCreateDialog, so removing it first
		// rebuilds the message with the current pickedNumber.
		removeDialog(1);
		showDialog(1);
	}

	/**
	 * Id 3 asks to exit and calls exitApp. Id 4 formats its message with the app name and then
	 * pickedNumber, and OK posts SignupRequestTask. Id 1 formats with pickedNumber and then the
	 * app name, and OK sends a "voicecall" request. Any other id yields null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog alertDialog = null;

		switch (id)
		{
			case 3:
				alertDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setMessage(R.string.exit_confirmation)
						.setTitle(R.string.exit_title)
						.setPositiveButton(R.string.yes_button,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										exitApp();
									}
								}).setNegativeButton(R.string.no_button, null)
						.create();

				break;
			case 4:
				alertDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.continue_button)
						.setMessage(
								String.format(
										getString(R.string.signup_message_send_pass_by_sms),
										getString(R.string.app_name),
										pickedNumber))
						.setPositiveButton(R.string.ok_button,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										handler.post(new SignupRequestTask());
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										dismissDialog(4);
									}
								}).create();
				break;

			case 1:
				alertDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.continue_button)
						.setMessage(
								String.format(
										getString(R.string.signup_message_send_pass_by_ivr),
										pickedNumber, getString(R.string.app_name)))
						.setPositiveButton(R.string.ok_button,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										sendDialerBroadcast("requesttype", "voicecall");
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
									}
								}).create();
				break;

		}
		return alertDialog;
	}

	/**
	 * Saves the digits of pickedNumber as both username and phone; for example, "+1 (555) 010"
	 * becomes "1555010". It then asks the dialer for signup every 3 s for 30 s, about ten times,
	 * skipping ticks once smsAckReceived is set. When the 30 s end, the resend button replaces the
	 * signup button and the progress dialog closes, whether or not an ack came.
	 */
	private class SignupRequestTask implements Runnable
	{
		public void run()
		{
			Log.d("Signup", "Sending signup request to server.. with number: " +
					pickedNumber);
			prefs.edit().putString("username", pickedNumber
					.replaceAll("\\D", "")).putString("phone",
				pickedNumber
				.replaceAll("\\D", "")).commit();

			showProgress("Sending Signup request");
			countDownTimer = new CountDownTimer(30000, 3000)
			{

				public void onTick(long millisUntilFinished)
				{
					if (!smsAckReceived)
					{
						sendDialerBroadcast("requesttype", "signup");
						Log.d("Signup", "Sending intent mesage to Service for signup");
					}
				}

				public void onFinish()
				{
					showResendButton();
					dismissProgress();
				}
			}.start();
		}
	}

	/**
	 * Sends "IMEI:" plus the device IMEI to the first signup number. An empty list throws inside
	 * the try and ends in the retry toast, with no task posted. On success it shows a waiting
	 * dialog and posts SignupRequestTask to run 15 s later.
	 */
	private void sendImeiSms()
	{
		String IMEIText = "IMEI:" + DeviceUtil.getImei(this);

		try
		{
			SmsManager sm = SmsManager.getDefault();
			sm.sendTextMessage(SIPProvider.getStunInfo().signupNumbers.get(0), null, IMEIText, null, null);
			Log.w("SignupBySMS", "Sending SMS to: " +
					SIPProvider.getStunInfo().signupNumbers.get(0) + " Text: " + IMEIText);
			showProgress("SMS Sent. Waiting for response from server.");
			pickedNumber = "";

			handler.postDelayed(new SignupRequestTask(), 15 * 1000);

		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again,
				Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Each request to the dialer goes out as a local broadcast on the dialer GUI action with one
	 * string extra, such as requesttype=signup.
	 */
	private void sendDialerBroadcast(String messagetype, String message)
	{
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(messagetype, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Nulls the field after dismissing, so showProgress sees that no dialog is open and a repeated
	 * call does nothing.
	 */
	private void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * At most one progress dialog is tracked: an open one is dismissed before the new
	 * indeterminate one, with an empty title, is shown.
	 */
	private void showProgress(String message)
	{
		if (progressDialog == null)
		{
			progressDialog = ProgressDialog.show(this, "", message, true);
		}
		else
		{
			dismissProgress();
			progressDialog = ProgressDialog.show(this, "", message, true);
		}
	}

	/**
	 * The back key opens exit confirmation dialog 3; every key, back included, returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		char keyVal = KeyCharacterMap.load(event.getDeviceId())
				.getNumber(keyCode);

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showDialog(3);
		}

		return false;
	}

	/**
	 * Handles only intents with the local signup action and branches on requesttype. "success"
	 * closes progress, restarts the SIP provider and finishes. "sms_ack" stops SignupRequestTask's
	 * resends, and "pin_received" starts PinWaitTask. "failed" clears the flags, so PinWaitTask
	 * reports failure on its next tick. An SMS_RECEIVED delivery carries a different action and is
	 * not handled here.
	 */
	private BroadcastReceiver signupReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent")
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					String type = bundle.getString("requesttype");
					if (type.equalsIgnoreCase("success"))
					{
						dismissProgress();

						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success,
							Toast.LENGTH_LONG).show();
						signupSucceeded = true;
						signupInProgress = false;

						restartSipProvider();

						finish();
					}
					else if (type.equalsIgnoreCase("sms_ack"))
					{
						smsAckReceived = true;
					}
					else if (type.equalsIgnoreCase("pin_received"))
					{
						// The posted task runs after this callback returns, so dismissProgress
						// below closes the old dialog first and PinWaitTask then opens its own.
						handler.post(new PinWaitTask());
						dismissProgress();
					}
					else if (type.equalsIgnoreCase("failed"))
					{
						signupInProgress = false;
						signupSucceeded = false;
					}
				}
			}
		}
	};

	/**
	 * Sends "pinverification" at once and on ticks every 2 s for 20 s while signupInProgress
	 * holds. After a "failed" reply clears that flag, the next tick cancels the timer. Without
	 * success, it then shows the failure toast and the resend button; the same happens if the 20 s
	 * run out first.
	 */
	private class PinWaitTask implements Runnable
	{
		public void run()
		{
			signupInProgress = true;

			Log.d("Signup", "OnActivateRunnable");

			showProgress(getString(R.string.singup_in_progress));
			countDownTimer = new CountDownTimer(20000, 2000)
			{
				public void onTick(long millisUntilFinished)
				{
					if (signupInProgress)
					{
						sendDialerBroadcast("requesttype", "pinverification");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					}
					else
					{
						countDownTimer.cancel();

						if (!signupSucceeded)
						{
							Toast.makeText(SignupActivityWithSMS.this,
								R.string.signup_failed, Toast.LENGTH_LONG).show();
							showResendButton();
							dismissProgress();
							signupSucceeded = false;
						}
					}
				}

				public void onFinish()
				{
					if (!signupSucceeded)
					{
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG)
								.show();
						showResendButton();
						dismissProgress();
						signupSucceeded = false;
					}
				}
			}.start();
			sendDialerBroadcast("requesttype", "pinverification");
		}
	}

	/**
	 * Set by the receiver on "sms_ack", read by SignupRequestTask's ticks, and cleared by
	 * onResend.
	 */
	private volatile boolean smsAckReceived = false;

	/**
	 * Asks the dialer through the GUI action to restart its SIP provider; only the key is
	 * meaningful here, and its value is an empty string.
	 */
	private synchronized void restartSipProvider()
	{
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void exitApp()
	{
		Intent i = new Intent("splash_intent");
		i.putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		finish();
	}

	/**
	 * A picker result tagged with the multiple-line-numbers return action sets pickedNumber. Any
	 * other result is read as a country choice, whose flag drawable is looked up and sized to 60
	 * by 40.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data == null)
		{
			return;
		}

		if (data.hasExtra("Return Action") &&
				data.getStringExtra("Return Action").equals(
					"PickFromMultipleContactsForMultipleLineNumbers"))
		{
			pickedNumber = data.getStringExtra("NumberPicked");
		}
		else
		{
			countryCode = data.getStringExtra("CountryCode");

			int index = CountryUtil.indexOfCode(countryCode);
			Drawable flag = getResources().getDrawable(CountryUtil.flags[index]);
			flag.setBounds(0, 0, 60, 40);
		}
	}

	/**
	 * Reuses the signup dialog layout, with the terms views hidden, to report a missing SIM; both
	 * its positive text and a cancel, such as back, exit through exitApp.
	 */
	private void showSimMissingDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_signup);

		TextView positiveTextView = (TextView) dialog
				.findViewById(R.id.dialog_positive_textview);
		positiveTextView.setEnabled(true);

		dialog.findViewById(R.id.terms).setVisibility(View.GONE);

		dialog.findViewById(R.id.terms_checkbox)
				.setVisibility(View.GONE);

		((TextView) dialog.findViewById(R.id.dialog_confirm_textview)).setText(
			R.string.signup_message_sim_card_not_present);

		positiveTextView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
				exitApp();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dg)
			{
				dg.dismiss();
				exitApp();
			}
		});

		dialog.show();
	}

}
