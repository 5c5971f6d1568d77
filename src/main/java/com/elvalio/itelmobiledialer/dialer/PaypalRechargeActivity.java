/*
 * Validates the typed amount and runs a PayPal checkout for it in USD. Only when the checkout
 * returns a transaction reference does it ask RechargeService to credit the account, using the
 * inherited billingUrl, username and password. Clicks on anything but the confirm button go to the
 * parent's handler.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.PaypalCheckout;
import com.elvalio.itelmobiledialer.util.RechargeService;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * Recharge through PayPal: the amount is paid at PayPal's checkout, and only a paid checkout's
 * transaction is sent to the billing server, whose answer (paymentType 2) the inherited result
 * receiver shows.
 */
public class PaypalRechargeActivity extends RechargeShareCreditActivity {

    private static final String CURRENCY = "USD";
    private EditText amountInput;
    private TextView paymentStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_recharge);
        amountInput = (EditText) findViewById(R.id.paypal_amount);
        paymentStatus = (TextView) findViewById(R.id.payment_status);
        setRegistrationStatus(SIPProvider.registered);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.confirm) {
            super.onClick(view);
            return;
        }
        String amount = amountInput.getText().toString();
        // An unparsable entry leaves value at 0, so "abc" and "" both reach the error toast below,
        // as do "0" and "-5".
        double value = 0;
        try {
            value = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
        }
        if (value <= 0) {
            Toast.makeText(this, "Amount must be greater than 0", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null reference means the checkout was not completed. The status text says so and no
        // request reaches the billing server.
        String transactionRef = PaypalCheckout.checkout(amount, CURRENCY);
        if (transactionRef == null) {
            paymentStatus.setText("PayPal payment was not completed. Nothing was charged.");
        } else {
            // The status is cleared before recharging. The amount string as typed, not the parsed
            // value, is what gets sent.
            paymentStatus.setText("");
            new RechargeService(this).rechargeByPaypal(billingUrl, username, password, amount, transactionRef, CURRENCY);
        }
    }
}
