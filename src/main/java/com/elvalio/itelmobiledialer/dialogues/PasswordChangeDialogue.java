/*
 * Lets the user replace the password stored under "password" in the private "MobileDialer"
 * preferences. The change button checks both fields against the stored value. On success it writes
 * the new password with commit, broadcasts "start_registration" locally and closes. A failed check
 * shows a toast and clears both fields, and cancel just closes the dialogue.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class PasswordChangeDialogue extends Activity {

	private EditText newPassword;
	private EditText oldPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_password_change);
        setTitle(R.string.change_password_title);

        // Make the title display the app icon
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        oldPassword = (EditText) findViewById(R.id.old_password);
        newPassword = (EditText) findViewById(R.id.new_password);
	}

	public void onCancel(View view)
	{
		finish();
	}
	
	public void onChangePassword(View view)
	{
		changePassword(oldPassword.getText().toString(), newPassword.getText().toString());
	}
	 
	private boolean isPasswordValid() {
		// Both fields must be non-empty, and the old one must equal the stored password. If no
		// password is stored, the default is the new field's text, so the check passes only when
		// old and new are typed the same.
		return (oldPassword.getText().length() != 0) && (newPassword.getText().length() != 0) &&
				getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("password", newPassword.getText().toString())
				.equals(oldPassword.getText().toString());

	}
	
	private void changePassword(String oldPassword, String newPassword) {
		if (isPasswordValid()) {
			// commit writes synchronously, so the new password is already saved when the
			// registration broadcast goes out.
			getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
			.putString("password", newPassword)
			.commit();
			sendStartRegistration();
			finish();
		} else {
			// Both fields are cleared after any failed attempt.
			Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
			this.oldPassword.setText("");
			this.newPassword.setText("");
		}
	}
	
	private synchronized void sendStartRegistration() {
		Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// The extra's key names the request, and the value sent with it is empty.
		broadcastIntent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
