package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * Details of one bundle package from PackageFragment's list. Buy returns RESULT_OK with the
 * package's id, price and name; Cancel and Back return RESULT_CANCELED.
 */
public class BundlePackageDetailsDialogue extends Activity {

	/**
	 * Header colours, picked by the "randomColor" index 0-9.
	 */
	private static final int[] HEADER_COLORS = { 0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00,
			0xFF00838F, 0xFF4E342E, 0xFFAD1457, 0xFF37474F, 0xFF558B2F };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogue_bundle_package_details);
		Intent intent = getIntent();

		TextView name = (TextView) findViewById(R.id.package_name);
		name.setText(intent.getStringExtra("packageName"));
		name.setBackgroundColor(HEADER_COLORS[Math.abs(intent.getIntExtra("randomColor", 0)) % HEADER_COLORS.length]);
		showDetail(R.id.package_minutes, "Minutes: ", intent.getStringExtra("minutesAvailable"));
		showDetail(R.id.package_rate, "Rate: ", intent.getStringExtra("ratePerMinute"));
		showDetail(R.id.package_price, "Price: $", intent.getStringExtra("packagePrice"));
		showDetail(R.id.package_expiry, "Expires: ", intent.getStringExtra("expiryDate"));
	}

	/**
	 * A detail that was not sent is hidden.
	 */
	private void showDetail(int viewId, String label, String value) {
		TextView view = (TextView) findViewById(viewId);
		if (value == null)
			view.setVisibility(View.GONE);
		else
			view.setText(label + value);
	}

	public void onBuy(View view) {
		Intent intent = getIntent();
		setResult(RESULT_OK, new Intent()
				.putExtra("package_id_to_activate", intent.getIntExtra("packageID", -1))
				.putExtra("package_value_to_activate", intent.getStringExtra("packagePrice"))
				.putExtra("package_name_to_activate", intent.getStringExtra("packageName")));
		finish();
	}

	public void onCancel(View view) {
		finish();
	}
}
