/*
 * Asks whether to place an outgoing call through the app or through the regular phone, for a
 * number passed in the "phonenumber" intent extra. Yes brings RootActivity to the front and sends
 * the digits-only number on a local broadcast under the "startcall" key. No, or the back key,
 * clears DialerService.allowOutgoingCall and hands the URL-encoded number to the system
 * ACTION_CALL. BillingState is paused while the dialogue comes to the front and resumed when
 * onUserLeaveHint reports the user leaving.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OutgoingCallDialogue extends Activity {

	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_outgoing);
        setTitle(R.string.app_name);

		TextView msg = (TextView) findViewById(R.id.msg);

		// Both handlers read this value, so the starting intent is expected to carry the extra.
		phoneNumber = getIntent().getStringExtra("phonenumber");
        msg.setText(String.format("%s%s", getString(R.string.do_you_want_to_call_using), getString(R.string.app_name)));

        // Make the title display the app icon
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This pairs with the resume in onUserLeaveHint, so billing stays paused while the user is
		// deciding.
		BillingState.pause();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		BillingState.resume();
	}

	public void onYes(View view)
	{
		Intent intent = new Intent(OutgoingCallDialogue.this, RootActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		// Every non-digit is stripped, the plus sign included, so "+1 (555) 010" is sent as
		// "1555010".
		String phone = phoneNumber.replaceAll("\\D", "");
		sendDialpadBroadcast("startcall", phone);
		finish();
	}

	public void onNo(View view)
	{
		// The static flag is cleared before the system call intent is started.
		DialerService.allowOutgoingCall = false;
		Intent callPhoneIntent = new Intent(Intent.ACTION_CALL);
		// The number is URL-encoded for the tel: URI. For example, "+1 555" becomes "%2B1%20555".
		String mobileString = "tel:"+urlEncode(phoneNumber);
		callPhoneIntent.setData(Uri.parse(mobileString));
		startActivity(callPhoneIntent);
		finish();
	}
	
	private static String urlEncode(CharSequence input) {
        try {
            // Form encoding makes a space a plus sign, which a tel: URI would keep as a plus.
            return URLEncoder.encode(input.toString(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
            return null;
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back counts as No, so the number still goes to the system call action instead of
			// being dropped. Keys other than back return false without reaching the superclass.
			onNo(null);
			return true;
		}
		return false;
	}
    
	private void sendDialpadBroadcast(String key, String phoneNumber) {
		// A local broadcast reaches only receivers registered with LocalBroadcastManager in this
		// process for this exact action string.
		Intent broadcastIntent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		broadcastIntent.putExtra(key, phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
