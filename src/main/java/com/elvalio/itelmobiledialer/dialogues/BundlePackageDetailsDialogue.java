/*
 * Renders the package extras from the calling intent as a title and a text block, and turns OK
 * into a result for the caller. Optional extras are skipped when absent, while the price line is
 * always written. Both buttons finish the activity, but only OK sets RESULT_OK.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * A package's details, opened from the packages list: name, free minutes, rate, price and expiry.
 * OK returns the package's id, price and name for the list to subscribe to; Cancel returns
 * nothing.
 */
public class BundlePackageDetailsDialogue extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bundle_selection_dialog);
		final Intent in = getIntent();
		((TextView) findViewById(R.id.dialog_title)).setText(in.getStringExtra("packageName"));
		StringBuilder details = new StringBuilder();
		// Example: minutesAvailable "100", ratePerMinute "0.05" and packagePrice "9.99" give "100
		// min", "Rate: 0.05/min" and "Price: $9.99" on separate lines.
		if (in.hasExtra("minutesAvailable")) details.append(in.getStringExtra("minutesAvailable")).append(" min\n");
		if (in.hasExtra("ratePerMinute")) details.append("Rate: ").append(in.getStringExtra("ratePerMinute")).append("/min\n");
		details.append("Price: $").append(in.getStringExtra("packagePrice"));
		// expiryDate is checked for null rather than with hasExtra, so an extra explicitly set to
		// null is also skipped.
		if (in.getStringExtra("expiryDate") != null) details.append("\nValid until: ").append(in.getStringExtra("expiryDate"));
		((TextView) findViewById(R.id.dialog_content)).setText(details);

		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A missing packageID is returned as -1.
				setResult(RESULT_OK, new Intent().putExtra("package_id_to_activate", in.getIntExtra("packageID", -1))
						.putExtra("package_value_to_activate", in.getStringExtra("packagePrice"))
						.putExtra("package_name_to_activate", in.getStringExtra("packageName")));
				finish();
			}
		});
	}
}
