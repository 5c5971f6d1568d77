/*
 * Lets the user change the password stored in the "MobileDialer" preferences. onCreate reads the
 * saved password once and shows the username; on save, validateInputs checks the three fields
 * against it, and only if every check passes does the confirmation dialog appear, whose Yes writes
 * the new password and finishes with RESULT_OK. A failed check shows a toast and clears all three
 * fields.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class SettingsChangeActivity extends Activity {

	private String savedPassword;
	private SharedPreferences prefs;
	private EditText currentPassField = null;
	private EditText newPassField = null;
	private EditText retypePassField = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_change_layout);
		currentPassField = (EditText) findViewById(R.id.cur_pass);
		newPassField = (EditText) findViewById(R.id.new_pass);
		retypePassField = (EditText) findViewById(R.id.retype_pass);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Read once here, so validateInputs compares against this copy even if the stored value
		// changes while the screen is open.
		savedPassword = prefs.getString("password", "");
		TextView userNameView = (TextView) findViewById(R.id.registered_number);
		userNameView.setText(prefs.getString("username", ""));
		findViewById(R.id.cur_pass).clearFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
		// Billing is paused while this screen is in front and resumed when the user leaves it.
		BillingState.pause();
	}

	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		BillingState.resume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored; onClick shows id 0, and Yes writes whatever the new-password field
		// holds at that moment, which validation has already checked against the retyped value.
		return new android.app.AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setMessage(
						"Do you really want to Change your current password?")
				.setTitle("Continue?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								prefs.edit()
										.putString("password", newPassField
														.getText().toString())
										.commit();
								setResult(RESULT_OK);
								finish();
							}
						}).setNegativeButton("No", null).create();
	}

	/**
	 * Save runs the checks and then asks for confirmation; cancel finishes without setting a
	 * result.
	 */
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.save_button:

			if (validateInputs()) {
				showDialog(0);

			} else {
				currentPassField.setText("");
				newPassField.setText("");
				retypePassField.setText("");
			}

			break;

		case R.id.cancel_button:

			finish();

			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: current not empty, current
	 * equals the saved password, new not empty, retype not empty, retype equals new. Example:
	 * correct current password, new "abc", retype "abd" shows password_do_not_match and returns
	 * false.
	 */
	public boolean validateInputs() {
		boolean result = false;
		if (currentPassField.getText() == null
				|| (currentPassField.getText().toString().equals(""))) {
			Toast.makeText(this, R.string.current_password_can_not_be_empty,
					Toast.LENGTH_SHORT).show();
		} else if (currentPassField.getText() == null
				|| currentPassField.getText().toString().equals(savedPassword) == false) {
			Toast.makeText(this, R.string.current_password_does_not_match,
					Toast.LENGTH_SHORT).show();
		} else if (newPassField.getText() == null
				|| (newPassField.getText().toString().equals(""))) {
			Toast.makeText(this, R.string.new_password_can_not_be_empty,
					Toast.LENGTH_SHORT).show();
		} else if (retypePassField.getText() == null
				|| (retypePassField.getText().toString().equals(""))) {
			Toast.makeText(this, R.string.please_retype_new_password,
					Toast.LENGTH_SHORT).show();
		} else if (!retypePassField.getText().toString()
				.equals(newPassField.getText().toString())) {
			Toast.makeText(this, R.string.password_do_not_match,
					Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentPassField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(newPassField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(retypePassField.getWindowToken(), 0);
	}
}
