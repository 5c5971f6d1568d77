/*
 * Offers a choice between login and signup: a tap on either button starts LoginActivity or
 * SignupActivity and then finishes this screen. The back key instead asks for exit confirmation,
 * and a yes broadcasts an exit extra on the splash action before finishing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class SignupMainActivity extends Activity
{
	private Button loginButton;
	private Button signupButton;
	public boolean loginClicked = false;
	public boolean signupClicked= false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_provision);
		loginButton= (Button) findViewById(R.id.btnLogin);
		signupButton = (Button) findViewById(R.id.btnSignup);

	}
	/**
	 * Shared click handler for both buttons, matched by view id; because finish follows, the
	 * started activity replaces this one.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btnLogin:
			startActivity(new Intent(this, LoginActivity.class));
			loginClicked= true;
			finish();
			break;
		case R.id.btnSignup:
			startActivity(new Intent(this, SignupActivity.class));
			signupClicked= true;
			finish();
			break;
		}
	}

	/**
	 * Back opens dialog 1; the method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		char keyVal = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showDialog(1);
		}

		return false;
	}

	/**
	 * Only id 1, the exit confirmation, is built; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog alertDialog = null;

		switch (id)
		{
		case 1:
			alertDialog = new        
					AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation)

					.setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							exitApp();

						}
					}).setNegativeButton(R.string.no_button, null).create();

		break;
		}

		return alertDialog;
	}

	/**
	 * Sends an "exit" extra on the splash_intent local action, then finishes this activity.
	 */
	private void exitApp()
	{
		Intent i = new Intent("splash_intent");
		i.putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.e("jdoe"," on resume called in signupMainActivity"+" login "+loginClicked+" signup "+signupClicked);
		
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.e("jdoe"," on new intent called in signupMainActivity");
	}


}
