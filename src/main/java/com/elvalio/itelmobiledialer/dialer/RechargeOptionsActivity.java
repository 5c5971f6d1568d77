/*
 * Shows a menu of five recharge options, each button opening its own screen, above a header that
 * shows the account balance and registration state. onCreate wires the buttons, registers
 * statusReceiver for local broadcasts on the dialpad filter and fills the header from static
 * values; onDestroy unregisters the receiver. Later balance and registration broadcasts update the
 * header through the same two methods used to fill it, and both post their view changes to a
 * Handler created in onCreate.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class RechargeOptionsActivity extends Activity implements View.OnClickListener{
    public static final String TAG="com.elvalio.itelmobiledialer.dialer.RechargeOptionsActivity";
    private Handler handler;
    private SharedPreferences preferences;
    private ImageButton walletButton,transferButton,voucherButton,reportButton,paypalButton;

    /**
     * Reads only the broadcast's extras. An update_balance string wins over an
     * update_registration_image flag, so a bundle carrying both updates only the balance, and a
     * broadcast with no extras is ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras(); //balance updated here
            if(bundle != null) {
                if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    showInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                }else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")){
                    setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_options);
        // The other recharge screens read the same "MobileDialer" preferences file; here only
        // "reg_status" is used, for the header text.
        preferences=getSharedPreferences("MobileDialer",MODE_PRIVATE);
        // Created on the main thread, so every posted runnable runs there; showInfo does nothing
        // until this is set.
        handler=new Handler();
        walletButton = findViewById(R.id.btnWallet);
        transferButton = findViewById(R.id.btnTransfer);
        voucherButton = findViewById(R.id.btnVoucher);
        reportButton = findViewById(R.id.btnReport);
        paypalButton = findViewById(R.id.btnPaypal);
        walletButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);
        voucherButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        paypalButton.setOnClickListener(this);

        TextView title=findViewById(R.id.header);

        title.setText(preferences.getString("reg_status",""));

        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Fills the header from static state so it is not blank before the first broadcast
        // arrives.
        showInfo(ITelMobileDialerGUI.balanceText);

        setRegistrationStatus(SIPProvider.registered);
    }

    @Override
    public void onClick(View view) {
        Intent intent=null;
        // Each of the five button ids maps to one activity; any other id leaves intent null and
        // nothing is started.
        switch (view.getId()){
            case R.id.btnWallet:
                intent = new Intent(this, InAppPurchaseActivity.class);
                break;
            case R.id.btnTransfer:
                intent = new Intent(this,RechargeShareCreditActivity.class);
                break;
            case R.id.btnVoucher:
                intent = new Intent(this,RechargeVoucherActivity.class);
                break;
            case R.id.btnReport:
                intent = new Intent(this,RechargeReportActivity.class);
                break;
            case R.id.btnPaypal:
                intent=new Intent(this,PaypalRechargeActivity.class);
        }

        if(intent != null)startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
        super.onDestroy();
    }

    public void showInfo(final String text)
    {
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TextView info = findViewById(R.id.info);
                    info.setText(text);
                }
            });
    }

    public void setRegistrationStatus(boolean status){
        // The header text is refreshed at once, while the icon change is posted and applied on a
        // later pass of the main looper.
        TextView title=findViewById(R.id.header);
        title.setText(preferences.getString("reg_status",""));
        final int drawable_id;
        if(status == true)// active
        {
            drawable_id = R.drawable.active;
        }else{
            drawable_id = R.drawable.inactive;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView imv = findViewById(R.id.registration_status);
                imv.setBackgroundResource(drawable_id);
            }
        });
    }

    /**
     * Acts only for the view with id cancel_button; any other view passed in is ignored.
     */
    public void onCancel(View view){
        if(view.getId() == R.id.cancel_button)
            onBackPressed();
    }
}
