/*
 * Collects a voucher card number and password and passes them, with the inherited billing
 * credentials, to RechargeService. Clicks other than confirm are delegated to the parent class,
 * and only an empty card number blocks the request.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeService;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * Recharge by voucher card. The server's answer (paymentType 1) is shown by the inherited result
 * receiver, as for a credit transfer.
 */
public class RechargeVoucherActivity extends RechargeShareCreditActivity {

    private EditText cardNumberField, cardPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_voucher);
        cardNumberField = (EditText) findViewById(R.id.card_number);
        cardPasswordField = (EditText) findViewById(R.id.card_password);
        // Passes SIPProvider's registration flag as it stands when the screen opens.
        setRegistrationStatus(SIPProvider.registered);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.confirm) {
            super.onClick(view);
        } else if (cardNumberField.getText().length() == 0) {
            Toast.makeText(this, "Please fill out all the information needed", Toast.LENGTH_SHORT).show();
        } else {
            // The password field may be empty, in which case it is sent as an empty string.
            new RechargeService(this).rechargeByCard(billingUrl, username, password,
                    cardNumberField.getText().toString(), cardPasswordField.getText().toString());
        }
    }
}
