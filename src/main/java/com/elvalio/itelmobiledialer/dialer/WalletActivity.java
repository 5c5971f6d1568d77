/*
 * Shows a spinner of fixed recharge amounts, from "05.00" to "100.00", each drawn with the
 * recharge-amount item layout.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WalletActivity extends Activity
{
	private Context context;
	private Spinner spinner;
	private Button confirmButton;
	/**
	 * The activity is its own Context, so storing this in the constructor is enough for the
	 * adapter built later in onCreate.
	 */
	public WalletActivity()
	{
		context = this;
	}
	protected void onCreate(Bundle savedInstanceState)
	{
		// Eight amounts kept as display strings with two decimals; the spinner lists them in this
		// order.
		List<String> list = new ArrayList<String>(Arrays.asList("05.00","10.00","15.00","20.00","30.00","40.00","50.00","100.00"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		spinner= (Spinner) findViewById(R.id.spinner);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(context, R.layout.spinner_item_recharge_amount,R.id.tvRechargeAmount, list);
		spinner.setAdapter(adapter);
		
	}
}
