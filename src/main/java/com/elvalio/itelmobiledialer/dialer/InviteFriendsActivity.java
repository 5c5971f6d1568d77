/*
 * Builds a multi-choice list from the contacts provider and, on send, turns the checked rows into
 * recipients. onCreate picks the data kind from the "type" extra or the static fallback. It fills
 * the addresses list and the shown rows in the same order, so one list position indexes both.
 * onSend, wired from the layout, reads the checked positions. It then either hands all addresses
 * to one mail intent or sends one SMS per number, and finishes the activity in both cases.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

/**
 * Lists the address book's phone numbers (type "sms") or e-mail addresses (type "email") and sends
 * the invitation to the checked ones: one SMS per number, or one e-mail to all addresses.
 */
public class InviteFriendsActivity extends Activity {

	/**
	 * Set by InviteOptionsActivity together with the "type" extra; used when the extra is missing.
	 */
	public static String inviteType = "sms";

	/**
	 * Holds the recipient for each list row, in the same order as the adapter's rows. onSend maps
	 * checked positions back through it.
	 */
	private final ArrayList<String> addresses = new ArrayList<String>();
	private ListView contactList;
	private boolean byEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		String type = getIntent().getStringExtra("type");
		// The extra wins over the static field. Any value other than "email", including null from
		// both, means SMS.
		byEmail = "email".equals(type == null ? inviteType : type);

		Uri uri = byEmail ? ContactsContract.CommonDataKinds.Email.CONTENT_URI : ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String addressColumn = byEmail ? ContactsContract.CommonDataKinds.Email.ADDRESS : ContactsContract.CommonDataKinds.Phone.NUMBER;
		ArrayList<String> rows = new ArrayList<String>();
		// Rows are sorted by display name. Column 0 is the name and column 1 the number or
		// address, which the loop below relies on.
		Cursor cursor = getContentResolver().query(uri,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME, addressColumn }, null, null,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		// A null cursor leaves both lists empty, so the screen shows no rows and onSend always
		// reports no selection.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				addresses.add(cursor.getString(1));
				rows.add(cursor.getString(0) + "\n" + cursor.getString(1));
			}
			cursor.close();
		}

		contactList = (ListView) findViewById(R.id.invite_list);
		// Multiple choice mode is what makes getCheckedItemPositions in onSend return every
		// checked row.
		contactList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		contactList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
	}

	public void onSend(View view) {
		ArrayList<String> chosen = new ArrayList<String>();
		SparseBooleanArray checked = contactList.getCheckedItemPositions();
		// Iterating up to addresses.size() covers every row, and positions never checked read as
		// false.
		for (int i = 0; i < addresses.size(); i++) {
			if (checked.get(i))
				chosen.add(addresses.get(i));
		}
		if (chosen.isEmpty()) {
			Toast.makeText(this, "No contacts selected.", Toast.LENGTH_SHORT).show();
			return;
		}
		String message = "Call and chat with me for free on " + getString(R.string.app_name)
				+ ". Install it and sign up with your number.";
		if (byEmail) {
			// A mailto: SENDTO intent limits the chooser to e-mail apps. All addresses go into one
			// message as EXTRA_EMAIL.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, chosen.toArray(new String[chosen.size()]));
			intent.putExtra(Intent.EXTRA_SUBJECT, "Join me on " + getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
		} else {
			SmsManager smsManager = SmsManager.getDefault();
			// Each number gets its own SMS with no sent or delivery callbacks, so the toast counts
			// send requests, not deliveries.
			for (String number : chosen)
				smsManager.sendTextMessage(number, null, message, null, null);
			Toast.makeText(this, "Invitation sent to " + chosen.size() + " contacts", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
