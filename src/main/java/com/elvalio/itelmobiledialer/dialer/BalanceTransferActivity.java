/*
 * Activity that only inflates the balance transfer layout and has no logic of its own.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class BalanceTransferActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_transfer);
	}
	
}
