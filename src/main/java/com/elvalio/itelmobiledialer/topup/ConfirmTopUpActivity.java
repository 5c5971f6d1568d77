/*
 * Shows a summary of a pending mobile top-up and, when the user confirms, sends the request
 * through the shared TopUpClient session on a background thread. The number and the list indices
 * come from the launching Intent and index into lists the session already holds, so its countries,
 * operators, service types and amount must be loaded before this screen opens. A receiver that is
 * live only while the screen is resumed waits for the top-up broadcast, shows the result, stores a
 * record and finishes with RESULT_OK. A local receiver keeps the balance text and the registration
 * icon current for the activity's whole life.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.TopUpRecord;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.net.Socket;
import java.util.Date;

public class ConfirmTopUpActivity extends Activity {

	private TextView mobileNumberView = null, topUpAmountView = null,
			countryView = null, operatorView = null, serviceTypeView = null,
			costView = null;
	private Button backButton = null, confirmButton = null;

	private String mobileNumber = null;
	private int countryIndex = 0, operatorIndex = 0, serviceIndex = 0;
	/**
	 * Created on the main thread in onCreate; showInfo and setRegistrationStatus post through it,
	 * so they can be called from any thread but not before onCreate has run.
	 */
	private Handler handler = null;

	private TopUpClient session = null;

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// BillingState is paused each time this screen resumes and resumed here when the user
		// leaves it through Home.
		BillingState.resume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		setContentView(R.layout.mtu_confirm);

		mobileNumber = getIntent().getStringExtra("mobile");
		countryIndex = getIntent().getIntExtra("country_index", 0);
		// The extra is read under this exact key, so the sender must use the same spelling or the
		// index falls back to 0.
		operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
		serviceIndex = getIntent().getIntExtra("service_index", 0);

		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// These calls come before initViews, which works because the view updates are posted and
		// run only after onCreate has returned.
		showInfo(ITelMobileDialerGUI.balanceText);
		setRegistrationStatus(SIPProvider.registered);

		initViews();
		showDetails();
	}

	@Override
	protected void onResume() {
		BillingState.pause();

		IntentFilter intent = new IntentFilter();
		intent.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
		// This receiver is registered in onResume and unregistered in onPause, so a result
		// broadcast sent while the screen is paused is not handled here.
		registerReceiver(topUpReceiver, intent);

		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(topUpReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}

	private void initViews() {
		// showDetails reads this session, which is why initViews must run before showDetails in
		// onCreate.
		session = TopUpClient.getInstance(this);

		mobileNumberView = (TextView) findViewById(R.id.mobile_number);
		topUpAmountView = (TextView) findViewById(R.id.topup_amount);

		countryView = (TextView) findViewById(R.id.country);
		operatorView = (TextView) findViewById(R.id.operator);

		serviceTypeView = (TextView) findViewById(R.id.service_type);
		costView = (TextView) findViewById(R.id.cost);

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AsyncTask<String, String, String>() {

					@Override
					protected void onPreExecute() {

						// The shared dialog is replaced, not stacked. It stays up after
						// doInBackground returns and is closed by topUpReceiver when the response
						// broadcast arrives.
						TopUpClient.progressDialog.dismiss();
						TopUpClient.progressDialog = ProgressDialog.show(
								ConfirmTopUpActivity.this, "",
								getString(R.string.please_wait));
						TopUpClient.progressDialog.setCancelable(true);
					}

					@Override
					protected String doInBackground(String... params) {

						if (!session.isConnected())
							session.connect();

						// This checks the connection again because connect() may fail to connect.
						if (session.isConnected()) {

							Socket socket = session.getSocket();

							// sends the top-up request over the client's socket
							MessageSender.send(socket,
									session.operators.list.get(operatorIndex)
											.getId(), mobileNumber,
									session.amount.value, TopUpClient.separator,
									session.countries.code + TopUpClient.separator
											+ TopUpClient.suffix);
						}

						else {
							TopUpClient.progressDialog.dismiss();
							// doInBackground runs off the UI thread, so the toast is posted to the
							// main-thread handler.
							handler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											ConfirmTopUpActivity.this,
											R.string.not_connected_to_server,
											Toast.LENGTH_LONG).show();
								}
							});
						}

						return null;
					}

				}.execute("");
			}
		});
	}

	private void showDetails() {

		mobileNumberView.setText(mobileNumber);
		topUpAmountView.setText(session.amount.value + " " + session.operators.currency);

		countryView.setText(session.countries.list.get(countryIndex).getName());
		operatorView.setText(session.operators.list.get(operatorIndex).getName());
		// Service types are held per operator, so the operator index picks the list and the
		// service index picks the entry within it.
		serviceTypeView.setText(session.operators.serviceTypes.get(operatorIndex)
				.get(serviceIndex).getName());

		// For example, value 10, currency BDT, cost 0.15 and costCurrency USD give "Topup amount:
		// 10 BDT. It will cost you 0.15 USD from your account".
		costView.setText("Topup amount: " + session.amount.value + " "
				+ session.operators.currency + ". It will cost you "
				+ session.amount.cost + " " + session.amount.costCurrency
				+ " from your account");
	}

	public void showInfo(final String text) {

		handler.post(new Runnable() {
			public void run() {

				((TextView) findViewById(R.id.info)).setText(text);
			}
		});
	}

	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();

			if (bundle != null) {

				// Each broadcast is handled for one key only, and the balance key wins if both are
				// present.
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
					showInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));

				else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
					setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			}
		}
	};

	public void setRegistrationStatus(boolean registered) {

		final int resourceID = registered ? R.drawable.active
				: R.drawable.inactive;

		handler.post(new Runnable() {

			@Override
			public void run() {
				((ImageView) findViewById(R.id.registration_status))
						.setBackgroundResource(resourceID);
			}
		});
	}

	public void onCancel(View view) {

		// Any view without the cancel_button id is ignored.
		if (view.getId() == R.id.cancel_button)
			onBackPressed();
	}

	private BroadcastReceiver topUpReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			TopUpClient.progressDialog.dismiss();

			if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {

				Toast.makeText(ConfirmTopUpActivity.this,
						session.result.message, Toast.LENGTH_LONG)
						.show();

				TopUpRecord topUpRecord = new TopUpRecord();

				// Integer.parseInt throws if the id or status is not numeric, and then no record
				// is stored and the screen does not finish.
				topUpRecord.id = Integer.parseInt(session.result.id);
				topUpRecord.mobileNumber = mobileNumber;
				topUpRecord.amount = session.amount.value;
				topUpRecord.status = Integer.parseInt(session.result.status);
				topUpRecord.time = new Date().getTime();

				CallLogDatabase.getInstance(ConfirmTopUpActivity.this).addTopUpRecord(
						topUpRecord);
				
				// RESULT_OK tells the launching activity that a top-up response was received and
				// recorded.
				ConfirmTopUpActivity.this.setResult(RESULT_OK);
				finish();
			}
		}
	};
}
