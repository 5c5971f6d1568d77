/*
 * Starts DialerService and then waits for local broadcasts on the splash action. A splash_stop
 * extra closes the screen. A get_operator extra shows a numeric operator-code dialog: OK saves the
 * code under op_code and asks the dialer to restart its SIP provider, and cancelling finishes the
 * activity. OpenRootTask opens RootActivity without a transition and then closes the splash.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.DialerState;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class SplashScreen extends Activity
{
	private SharedPreferences prefs;
	private ShowOperatorCodeTask showCodeTask;
	OpenRootTask openRootTask = new OpenRootTask();
	


	/**
	 * Bound to the main thread's looper, since activities are constructed on that thread.
	 */
	Handler handler = new Handler();

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startService(new Intent(this, DialerService.class));
		setContentView(R.layout.splash);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Registered here and removed in onDestroy, so broadcasts reach it only while the activity
		// exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver,
				new IntentFilter("splash_intent"));
		showCodeTask = new ShowOperatorCodeTask();
	}

	private class OpenRootTask implements Runnable
	{
		public void run() {
			Intent rootIntent = new Intent(SplashScreen.this, RootActivity.class);
			rootIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(rootIntent);
			closeSplash();
		}
	}

	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
		super.onDestroy();
	}

	private void closeSplash()
	{
		finish();
	}

	/**
	 * Reports to DialerState when the user leaves by a user action such as the home key.
	 */
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		DialerState.onUserLeave();
	}

	/**
	 * Posts rather than showing directly, so the dialog opens from the handler's queue after the
	 * current callback returns.
	 */
	public void showOperatorCodeDialog()
	{
		handler.post(showCodeTask);
	}

	private final class ShowOperatorCodeTask implements Runnable
	{
		public void run()
		{
			showDialog(100);
		}
	}

	/**
	 * Dialog 100 is managed: built once and then reused by later showDialog calls, so its EditText
	 * keeps any earlier entry.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{

		case 100:
			return createOperatorCodeDialog(R.string.operator_code, R.string.operator_code_hint);
		}
		return null;
	}

	/**
	 * The field accepts digits only. OK stores the text as op_code, even when empty, and asks for
	 * a SIP restart; a cancel finishes the splash.
	 */
	public Dialog createOperatorCodeDialog(int titleId, int hintId)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setIcon(R.drawable.icon).setTitle(titleId);

		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setHint(hintId);

		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String value = editText.getText().toString();
				prefs.edit().putString("op_code", value).commit();

				restartSipProvider();
			}
		});

		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				exitOnCancel();
			}
		});

		AlertDialog alertDialog = dialogBuilder.create();
		// Insets the field by 10 pixels on each side.
		alertDialog.setView(editText, 10, 10, 10, 10);

		return alertDialog;
	}

	private synchronized void restartSipProvider()
	{
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void exitOnCancel()
	{
		finish();
	}

	/**
	 * Keys are checked in order, so an intent carrying both splash_stop and get_operator only
	 * closes the splash; extras without either key are ignored.
	 */
	BroadcastReceiver splashReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{

				if (bundle.containsKey("splash_stop"))
				{
					closeSplash();
				}

				else if (bundle.containsKey("get_operator"))
				{
					showOperatorCodeDialog();
				}
			}
		}
	};

}
