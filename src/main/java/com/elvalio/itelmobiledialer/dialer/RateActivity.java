/*
 * Looks up the per-minute rate of a typed number over HTTP and shows it. onCheckRate, wired from
 * the layout, builds the request from the saved username and the billing URL held by SIPProvider.
 * It fetches the response on a pool thread and hands the body back on the UI thread to showRate.
 * showRate then chooses between showing the rate, a no-rate message and a fetch error.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Rate lookup: a number in, its rate per minute shown. Request and parse are those of the keypad's
 * rate lookup in ITelMobileDialerGUI.
 */
public class RateActivity extends Activity {

	private static final String LOG_TAG = "RateActivity";
	/**
	 * Used only when SIPProvider's billing URL is empty after trimming.
	 */
	private String rateCheckUrl = "http://api.billing.example/Rates/api/checkRate.jsp?username=";
	private EditText numberInput;
	private TextView rateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		numberInput = (EditText) findViewById(R.id.rate_number);
		rateText = (TextView) findViewById(R.id.rate_result);
	}

	public void onCheckRate(View view) {
		final String number = numberInput.getText().toString().trim();
		if (number.length() == 0)
			return;
		// A missing saved username becomes an empty parameter rather than stopping the lookup.
		String username = getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", "");
		String billingUrl = SIPProvider.getStunInfo().billingUrl.toString().trim();
		// Both username and number are query-encoded. A configured billing URL gets
		// api/checkRate.jsp appended directly, so the code expects it to end with a slash.
		final String rateUrl = (billingUrl.isEmpty() ? rateCheckUrl : billingUrl + "api/checkRate.jsp?username=")
				+ ITelMobileDialerGUI.encodeQueryParam(username) + "&dialedNumber=" + ITelMobileDialerGUI.encodeQueryParam(number);
		// Clearing first keeps an old rate from showing while the new request runs.
		rateText.setText("");

		// The thread pool executor lets lookups run in parallel instead of queuing behind other
		// AsyncTasks.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(rateUrl).openConnection();
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						StringBuilder str = new StringBuilder();
						String line;
						// readLine drops line breaks, so a multi-line body is joined into one
						// string before it is split on <br/>.
						while ((line = in.readLine()) != null) {
							str.append(line);
						}
						in.close();
						return str.toString();
					} finally {
						urlConnection.disconnect();
					}
				} catch (Exception e) {
					// Any network or read failure falls through to null, which showRate reports as
					// a fetch error.
					Log.v(LOG_TAG, "rate lookup failed", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String response) {
				showRate(number, response);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * "not found" (any case), "invalid Rate Plan ID" and the "undefined" rate mean the number has
	 * no rate. Otherwise the rate is the first of at least two "<br/>" parts.
	 */
	private void showRate(String number, String response) {
		if (response == null || response.length() == 0) {
			rateText.setText("Could not fetch the rate");
			return;
		}
		// For example, "0.02<br/>Mexico" splits into two parts and shows 0.02 followed by
		// SIPProvider.currency per minute. A body without <br/> yields one part and counts as no
		// rate.
		String[] ratesplit = response.split("<br/>");
		if (response.toLowerCase().equals("not found") || response.equals("invalid Rate Plan ID")
				|| ratesplit.length < 2 || ratesplit[0].equalsIgnoreCase(getString(R.string.undefined))) {
			rateText.setText("No rate found for " + number);
		} else {
			rateText.setText(getString(R.string.rate) + ratesplit[0] + " " + SIPProvider.currency + "/min");
		}
	}
}
