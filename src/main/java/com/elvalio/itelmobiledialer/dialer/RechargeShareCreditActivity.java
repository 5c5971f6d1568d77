/*
 * Lets the user send balance to another account by entering a PIN and an amount, then shows the
 * server's answer. onClick checks the two fields and passes them, with the stored credentials and
 * a billing URL, to RechargeService.transferBalance. The outcome is expected as a local broadcast
 * on the recharge filter. resultReceiver reads its result and paymentType and hands them to
 * showResult, which turns each code into a dialog or toast, and closing any dialog with Ok sends a
 * start_registration broadcast to the dialer GUI. A second receiver keeps the balance and
 * registration header current, and both receivers live from onCreate to onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeService;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class RechargeShareCreditActivity extends Activity {

    Context context;
    private SharedPreferences preferences;
    EditText pinField,amountField;
    /**
     * Built when the activity is constructed, so SIPProvider's STUN info and its billingUrl must
     * already be set then. Both are dereferenced here, and the API path and query mark are
     * appended.
     */
    String username,password, billingUrl=SIPProvider.getStunInfo().billingUrl.toString()+"api/addFundAPI.jsp?";
    private Handler handler;
    /**
     * Holds only the most recently built dialog; showDialog replaces it and dismissDialog closes
     * only that one.
     */
    private AlertDialog dialog;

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

    /**
     * Acts only on bundles holding "result". A missing paymentType reads as 0, so result 118 with
     * no paymentType shows nothing, and 120 takes the plain recharge wording.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Log.e("jordan"," result "+bundle.toString());
            if(bundle != null) {
                if(bundle.containsKey("result")) {
                    Log.e("jordan"," result "+bundle.getInt("result"));
                    int result = bundle.getInt("result");
                    int paymentType = bundle.getInt("paymentType");
                    showResult(result,paymentType);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_transfer);
        context=this;

        preferences=getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        handler=new Handler();
        username=preferences.getString("username", "");
        password=preferences.getString("password", "");
        pinField=(EditText)findViewById(R.id.pin);
        amountField=(EditText)findViewById(R.id.amount);

        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Status updates and results use separate filters; both receivers are unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("com.elvalio.dialer.recharge_intent_filter"));

        showInfo(ITelMobileDialerGUI.balanceText);

        setRegistrationStatus(SIPProvider.registered);

        TextView title=findViewById(R.id.header);

        title.setText(preferences.getString("reg_status","Registering"));
    }

    private void dismissDialog() {
        if (dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resultReceiver);
        // Closes an open dialog before the activity goes, so none stays attached to its window.
        dismissDialog();
        super.onDestroy();
    }

    public void showInfo(final String text)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView info = findViewById(R.id.info);
                info.setText(text);
            }
        });
    }

    public void setRegistrationStatus(boolean status){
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

    public void onClick(View view){
        switch (view.getId()){
            case R.id.confirm:
                String pin=pinField.getText().toString();
                String amount=amountField.getText().toString();
                // An empty PIN or amount stops here with a toast.
                if (pin.length()==0||amount.length()==0){
                    Toast.makeText(this, "Please fill out all the information needed", Toast.LENGTH_SHORT).show();
                }else{
                    // Only the exact text "0" is rejected; "00" or "0.0" go on to the service
                    // unchanged.
                    if (amount.equalsIgnoreCase("0")){
                        Toast.makeText(this, "Amount must be greater than 0", Toast.LENGTH_SHORT).show();
                    }else {
                        // Nothing here waits for the outcome; the user sees a result only when
                        // resultReceiver calls showResult.
                        new RechargeService(this).transferBalance(billingUrl, username, password, pin, amount);
                    }
                }
                break;
            case R.id.backBtn:
                onBackPressed();
                break;
        }
    }

    /**
     * Finishes the screen for whatever view is passed in.
     */
    public void onCancel(View view){
        finish();
    }

    // paymentType 1 is a recharge, 4 is a balance transfer
    public void showResult(int result,int paymentType) {
        // Codes are tested one by one in this chain. Most show an error dialog; 0 and 118 show
        // success, 121 and 122 show a toast, and 110 shows nothing. Only 120, 118 and the fallback
        // read paymentType: 120 with paymentType 4 gives "Balance transfer Failed, Payment
        // Failure", while 1 or any other value gives the recharge wording.
        if (result == 103 || result == 109) {
            showDialog("Error", "Recharge Failed, Invalid User");
        }
        else if (result == 108){
            showDialog("Error", "Recharge Failed, Invalid password");
        }
        else if (result == 114) {
            showDialog("Error", "Recharge Failed, Invalid parameter");
        }
        else if (result == 119) {
            showDialog("Error", "Recharge Failed, Invalid Card Number");

        }
        else if (result == 120) {
            if(paymentType == 4){
                showDialog("Error", "Balance transfer Failed, Payment Failure");
            }
            else if(paymentType == 1)
                showDialog("Error", "Recharge Failed, Payment Failure");
            else
                showDialog("Error", "Recharge Failed, Payment Failure");
        }
        else if(result == 130){
            showDialog("Error", "Recharge Failed, Incomplete Payment");
        }
        else if(result == 131){

            showDialog("Error", "Recharge Failed, Transaction was cancelled");
        }
        else if (result == 101) {
            showDialog("Error", "Recharge Failed, Internal server error");

        }
        else if (result == 125) {
            showDialog("Error", "Recharge Failed, Duplicate Request");
        }
        else if (result == 105) {
            showDialog("Error", "Recharge Failed, Insufficient Parameter");
        }
        else if (result == 123) {
            showDialog("Error", "Recharge Failed, Amount Mismatch");
        }
        else if (result == 0) {
            showDialog("Success", "Recharge Successful");
        }
        else if (result == 118) {
            // With a paymentType other than 1 or 4, this success code shows nothing.
            if(paymentType == 1)
                showDialog("Success", "Recharge Successful");
            else if(paymentType == 4)
                showDialog("Success", "Balance transfer Successful");
        }
        else if (result == 110) {
            // this code shows no message
        }
        else if (result == 132){
            showDialog("Error", "Recharge Failed, Payment refused by aquirer");
        }
        else if (result == 121){
            // Toasts use the context field, which onCreate set to this activity.
            android.widget.Toast.makeText(context, "Number of Recharge count not within valid range",
                    android.widget.Toast.LENGTH_SHORT).show();
        }else if(result == 122){
            android.widget.Toast.makeText(context, "Recharge History found",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
        else if (result == 133) {
            showDialog("Error", "Recharge Failed, Uncertain Payment");
        }
        else if (result == 124) {
            showDialog("Error", "Recharge Failed, Currency Mismatch");
        }
        else {
            // Any code not matched above lands here; only paymentType 4 changes the wording.
            if(paymentType == 4){
                showDialog("Error", "Balance transfer Failed");
            }
            else if(paymentType == 1)
                showDialog("Error", "Recharge Failed");
            else
                showDialog("Error", "Recharge Failed");
        }
    }

    private void showDialog(String title, String message)
    {
        // The dialog cannot be closed by back or outside taps, so Ok is its only exit. Every
        // dialog, success or error, ends in the same start_registration broadcast with an empty
        // value.
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        RechargeShareCreditActivity.this.dialog.dismiss();
                        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("start_registration", "");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .create();
        // While the activity is finishing, the dialog is built and stored but not shown, so its Ok
        // handler never runs.
        if(!isFinishing()) dialog.show();
    }
}
