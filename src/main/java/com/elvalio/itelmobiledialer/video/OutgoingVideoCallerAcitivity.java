/*
 * Shows the contact name and a status line, then follows the call through local broadcasts. The
 * receiver registered in onCreate listens on the service's dialer action, and the buttons send
 * accept or reject back on a second action. Registration lasts until onDestroy, so status and end
 * messages still arrive while the screen is paused. onResume reads SIPProvider.callState to close
 * a screen whose call is already back to READY.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * The screen of a video call not yet answered: while the far end rings ("from_dialer" is
 * "outgoing"), or while this phone rings ("incoming"), with accept and decline. Once the service
 * reports the video accepted, with the codec both ends took, the video call screen takes over.
 * The end of the call closes it, also one that ended before the screen showed.
 */
public class OutgoingVideoCallerAcitivity extends Activity {

	private String number;
	private TextView statusView;

	private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String command;
			// Extras are tried in the order video_accept, display_status, call_finish, so one
			// broadcast triggers at most one action. The value of video_accept is the agreed
			// codec.
			if (null != (command = intent.getStringExtra("video_accept"))) {
				Intent video = new Intent(OutgoingVideoCallerAcitivity.this, VideoCallFrameActivity.class);
				// The video screen gets the same direction, number and codec, and finish removes
				// this screen so Back does not return to it.
				video.putExtra("from_dialer", getIntent().getStringExtra("from_dialer"));
				video.putExtra("number", number);
				video.putExtra("codec_type", command);
				startActivity(video);
				finish();
			} else if (null != (command = intent.getStringExtra("display_status"))) {
				statusView.setText(command);
			} else if (intent.getStringExtra("call_finish") != null) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_calling);
		number = getIntent().getStringExtra("number");
		// Falls back to the raw number when no contact name is found.
		String name = ContactLookup.getContactName(this, number);
		((TextView) findViewById(R.id.video_call_name)).setText(name == null ? number : name);
		statusView = (TextView) findViewById(R.id.video_call_status);
		boolean incoming = "incoming".equals(getIntent().getStringExtra("from_dialer"));
		statusView.setText(incoming ? R.string.incoming_call : R.string.calling);
		// Only an incoming call can be accepted, so for outgoing calls the accept button is
		// removed from the layout.
		findViewById(R.id.video_accept_button).setVisibility(incoming ? View.VISIBLE : View.GONE);
		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A call already back to READY ended before the receiver was registered.
		if (SIPProvider.callState == CallState.READY) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.video_accept_button:
				sendDialerCommand("from_call", "accept");
				// Disabled after the first tap, so accept cannot be sent twice.
				v.setEnabled(false);
				break;
			case R.id.video_end_button:
				// The same reject command is sent for incoming and outgoing calls, and the screen
				// closes without waiting for call_finish.
				sendDialerCommand("from_call", "reject");
				finish();
				break;
		}
	}

	private void sendDialerCommand(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
