/*
 * Sells prepaid call credit through in-app billing and then credits the purchase to the user's
 * account on the billing server. On start it POSTs to the server for the list of offered products,
 * parses each "sku,amount" record and sorts them by amount. It fills the amount spinner, then sets
 * up BillingHelper and checks the inventory so that any purchase still owned is consumed. Confirm
 * launches a purchase flow tagged with a random payload. After a matching purchase is consumed,
 * its token is saved to the "MobileDialer" preferences and the call log database, and
 * OnlineRechargeHelper is started. A shared "isBackEnabledIap" flag blocks the back key while a
 * purchase is being consumed and credited.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.DropdownSpinner;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.PurchaseRecord;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingHelper;
import com.elvalio.itelmobiledialer.util.BillingResult;
import com.elvalio.itelmobiledialer.util.IabBroadcastReceiver;
import com.elvalio.itelmobiledialer.util.Inventory;
import com.elvalio.itelmobiledialer.util.Purchase;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements IabBroadcastReceiver.BroadcastListener so that a purchases-updated broadcast leads to
 * a new inventory query through onBroadcast.
 */
public class InAppPurchaseActivity extends Activity implements IabBroadcastReceiver.BroadcastListener {

    /**
     * Filled by the static block with 36 lowercase alphanumeric characters, which
     * RandomStringGenerator picks from.
     */
    private static final char[] ALPHABET = new char[36];
    /**
     * Computed once when the class is initialised, from SIPProvider.getStunInfo(). It is the same
     * endpoint that fetchAmounts posts to, and it is passed to startOnlineRecharge after
     * consumption.
     */
    static final String rechargeUrl = SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeByAPI.jsp?";
    static boolean autoRefresh = true;
    Context context;
    /**
     * Generated once in onCreate, attached to every purchase flow, and compared with the returned
     * purchase in verifyPayload.
     */
    String payload = "";
    String rechargeResponse = "";
    /**
     * Set from the selected option when confirm is clicked, before the purchase flow starts.
     */
    String currentSku = "", currentAmount = "";
    /**
     * Stays -1 until handleAmounts loads the options and sets it to 0. The confirm button is
     * hidden until then, so it is never used as -1 from a click.
     */
    int selectedIndex = -1;
    HashMap<String, Object> currentOption;
    /**
     * Each map holds the String keys "sku" and "amount". After handleAmounts the list is sorted
     * ascending by amount, and spinner positions map one to one onto its indexes.
     */
    ArrayList<HashMap<String, Object>> rechargeOptions;
    SharedPreferences prefs;
    IabBroadcastReceiver broadcastReceiver;
    ProgressDialog progressDialog;
    LayoutInflater inflater;
    private Handler mainHandler;
    private DropdownSpinner amountSpinner;
    private TextView amountText;
    private Button confirmButton;
    private SharedPreferences mobileDialerPrefs;
    /**
     * Receives local broadcasts registered in onCreate. A balance update takes precedence: when an
     * intent carries both keys, only the balance is shown.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    showInfo(extras
                            .getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras
                        .containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    boolean isRegistered = extras
                            .getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                    updateRegistrationStatus(isRegistered);
                }
            }
        }

    };

    ;
    private String username, password;

    // Google play API variables ------------------------------------------------------------
    BillingHelper billingHelper;
    /**
     * Runs after every inventory query: at setup and after each purchases-updated broadcast.
     */
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            Log.d("OWVInAppPurchase", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d("OWVInAppPurchase", "Query inventory was successful.");
            // Checks each offered sku in list order for a purchase that is still owned.
            Purchase alreadyPurchased[] = new Purchase[rechargeOptions.size()];
            for (int i = 0, n = rechargeOptions.size(); i < n; i++) {
                alreadyPurchased[i] = inv.getPurchase(rechargeOptions.get(i).get("sku").toString());
                if (alreadyPurchased[i] != null) {
                    Log.d("OWVInAppPurchase", "We have " + rechargeOptions.get(i).get("amount") + " credit. Consuming it.");
                    billingHelper.consumeAsync(inv.getPurchase(rechargeOptions.get(i).get("sku").toString()), consumeListener);
                    // Only the first owned purchase is consumed per query; any others stay owned
                    // until the next inventory query finds them.
                    return;
                }
            }
            Log.d("OWVInAppPurchase", "Initial inventory query finished; enabling main UI.");
        }
    };
    // Callback for when a purchase is finished
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("OWVInAppPurchase", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                return;
            }
            // On a payload mismatch the purchase is left unconsumed. A later inventory query can
            // still consume it, because inventoryListener does not check payloads.
            if (!verifyPayload(purchase)) {
                return;
            }

            SharedPreferences prefs = getSharedPreferences("MobileDialer", 0);
            // Blocks the back key from here until the consume listener has started the recharge.
            prefs.edit().putBoolean("isBackEnabledIap", false).commit();

            Log.d("OWVInAppPurchase", "Purchase successful.");
            Log.d("OWVInAppPurchase", "Purchase is " + currentAmount + " credit. Starting  consumption.");
            billingHelper.consumeAsync(purchase, consumeListener);
        }
    };
    /**
     * Finishes the flow for both new purchases and leftover owned ones: it saves the purchase
     * details, stores a PurchaseRecord and asks the billing server to credit the amount.
     */
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            Log.d("OWVInAppPurchase", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            SharedPreferences prefs = getSharedPreferences("MobileDialer", 0);
            prefs.edit().putBoolean("isBackEnabledIap", false).commit();
            String amount = "";
            String purchaseToken = purchase.getToken();
            String productID = purchase.getSku();

            // Looks up the credit amount by sku in rechargeOptions. If the sku is not offered,
            // amount stays "" and is passed on empty.
            String sku = purchase.getSku();
            for (int i = 0; i < rechargeOptions.size(); i++)
                if (rechargeOptions.get(i).get("sku").toString().equals(sku)) {
                    amount = rechargeOptions.get(i).get("amount").toString();
                    break;
                }

            // The token, product id, amount and the isIapConsume marker go to the shared
            // "MobileDialer" preferences, each with its own synchronous commit.
            prefs.edit().putString("PurchaseToken", purchaseToken).commit();
            prefs.edit().putString("ProductID", productID).commit();
            prefs.edit().putBoolean("isIapConsume", true).commit();
            prefs.edit().putString("billingRechargeAmount", amount).commit();



            Log.d("OWVInAppPurchase", "Billing starts for amount: " + amount);
            Log.d("OWVInAppPurchase", "purchaseToken:" + purchaseToken);

            OnlineRechargeHelper onlineCredit = new OnlineRechargeHelper();

            PurchaseRecord pRecord = new PurchaseRecord();
            pRecord.amount = amount;
            pRecord.purchaseToken = purchaseToken;
            pRecord.productId = productID;

            // The purchase is recorded in the local database before the server recharge is
            // requested.
            CallLogDatabase cDb = CallLogDatabase.getInstance(context);
            cDb.insertPurchase(pRecord);

            onlineCredit.startOnlineRecharge(InAppPurchaseActivity.rechargeUrl, username, password, amount, purchaseToken, productID, "USD", true, InAppPurchaseActivity.this);

            // Back is enabled again once startOnlineRecharge has returned.
            prefs.edit().putBoolean("isBackEnabledIap", true).commit();

            if (billingHelper == null) return;
            Log.d("OWVInAppPurchase", "End consumption flow.");
        }
    };

    static {
        // Indexes 0-9 get '0'-'9'. Indexes 10-35 get 'a' + (i - 10), so index 10 is 'a' and index
        // 35 is 'z'.
        for (int i = 0; i < 10; i++) {
            ALPHABET[i] = (char) ('0' + i);
        }
        for (int i = 10, n = i + 26; i < n; i++) {
            ALPHABET[i] = (char) ('a' + i - 10);
        }
    }

    /**
     * The order matters: preferences and views are set up before FetchAmountsTask starts, and
     * handleAmounts later uses all of them on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
        context = InAppPurchaseActivity.this;
        // username and password are read once here and used for every recharge request from this
        // screen.
        mobileDialerPrefs = getApplicationContext().getSharedPreferences("MobileDialer", 0);

        mainHandler = new Handler();

        username = mobileDialerPrefs.getString("username", "");
        password = mobileDialerPrefs.getString("password", "");

        prefs = getSharedPreferences("MobileDialer", 0);
        // Back is always enabled on entry. Without this, a false value left in the shared
        // preferences file from an interrupted flow would block back.
        prefs.edit().putBoolean("isBackEnabledIap", true).commit();

        progressDialog = new ProgressDialog(this);
        inflater = getLayoutInflater();
        amountSpinner = (DropdownSpinner) findViewById(R.id.spinnerAmounts);
        amountText = (TextView) findViewById(R.id.textView_amount);
        confirmButton = (Button) findViewById(R.id.button_confirm);


        // The purchase controls stay hidden until handleAmounts has filled the spinner, so confirm
        // cannot index an empty option list.
        amountSpinner.setVisibility(View.GONE);
        amountText.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);

        rechargeOptions = new ArrayList<HashMap<String, Object>>();

        // confirm recharge button pressed
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Uses the spinner's selected position, which matches the sorted rechargeOptions
                // index.
                currentSku = rechargeOptions.get(selectedIndex).get("sku")
                        .toString().trim();
                currentAmount = rechargeOptions.get(selectedIndex)
                        .get("amount").toString().trim();

                Log.d("TAG", "CurrentSKU: " + currentSku + " currentAmount: " + currentAmount);
                Toast.makeText(InAppPurchaseActivity.this, "Starting  purchase process for " + currentAmount, Toast.LENGTH_LONG).show();
                Log.d("OWVInAppPurchase", "Launching purchase flow for credit " + currentAmount + " currentsku " + currentSku);

                // Request code 10001. The result comes back through onActivityResult, which hands
                // it to billingHelper.
                billingHelper.launchPurchaseFlow(InAppPurchaseActivity.this, currentSku,
                        10001, purchaseListener, payload);
            }
        });

        // Generate Random String for Payload
        RandomStringGenerator randStringGenerator = new RandomStringGenerator(36);
        System.out.println("RandomString>>>>" + randStringGenerator.nextString());
        payload = randStringGenerator.nextString();
        Log.e("OWVInAppPurchase", "Payload:" + payload);

        // fetch data from backend
        new FetchAmountsTask().execute();

        TextView regStatusHeader = (TextView) findViewById(R.id.header);
        regStatusHeader.setText(mobileDialerPrefs.getString(
                "reg_status", ""));
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Shows the last known balance and registration state before any broadcast arrives.
        showInfo(ITelMobileDialerGUI.balanceText);
        updateRegistrationStatus(SIPProvider.registered);
    }

    /**
     * The Handler is created on the UI thread in onCreate, so the text update runs there even when
     * this is called from another thread.
     */
    public void showInfo(final String text) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TextView info = (TextView) InAppPurchaseActivity.this
                        .findViewById(R.id.info);
                info.setText(text);
            }
        });
    }

    /**
     * The header text is set directly on the calling thread, while the status image update is
     * posted to the main handler.
     */
    public void updateRegistrationStatus(boolean isRegistered) {

        TextView regStatusHeader = (TextView) findViewById(R.id.header);
        regStatusHeader.setText(mobileDialerPrefs.getString(
                "reg_status", ""));

        // Picks the active drawable when registered and the inactive one otherwise.
        final int imageRes = (isRegistered ? R.drawable.active
                : R.drawable.inactive);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageView regStatusImage = (ImageView) findViewById(R.id.registration_status);
                regStatusImage.setBackgroundResource(imageRes);
            }
        });
    }

    /**
     * Ignores back while the shared "isBackEnabledIap" flag is false. The flag defaults to true
     * when absent.
     */
    @Override
    public void onBackPressed() {

        if (prefs.getBoolean("isBackEnabledIap", true)) {
            super.onBackPressed();
        }
    }

    /**
     * Called by IabBroadcastReceiver after the purchases-updated broadcast registered in setup, so
     * owned items are looked up and consumed again.
     */
    @Override
    public void onBroadcast() {
        Log.d("OWVInAppPurchase", "Received broadcast notification. Querying inventory.");
        billingHelper.queryInventoryAsync(inventoryListener);
    }

    /**
     * Returns early when the helper is gone, such as after onDestroy.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("OWVInAppPurchase", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("OWVInAppPurchase", "onActivityResult handled by IABUtil.");
        }


    }

    /**
     * Compares without regard to case with the payload generated in onCreate, which is lowercase
     * alphanumeric.
     */
    boolean verifyPayload(Purchase purchase) {
        if (purchase.getDeveloperPayload().equalsIgnoreCase(payload)) {
            Log.e("OWVInAppPurchase", "Payload matched");
            return true;
        } else {
            Log.e("OWVInAppPurchase", "Payload did not match");
            return false;
        }
    }

    /**
     * Disposing the helper and setting it to null makes the pending billing callbacks stop at
     * their null checks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        Log.d("OWVInAppPurchase", "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Reacts only to the view with id cancel_button, and goes through onBackPressed so the
     * back-enabled flag still applies.
     */
    public void onCancel(View view) {
        if (view.getId() == R.id.cancel_button) {
            this.onBackPressed();
        }
    }



    /**
     * Draws each character uniformly from ALPHABET with SecureRandom.
     */
    public class RandomStringGenerator {
        private final Random random = new SecureRandom();

        private final char[] buffer;

        public RandomStringGenerator(int length) {
            // A length below 1 is rejected at construction, so nextString always returns at least
            // one character.
            if (length < 1) {
                throw new IllegalArgumentException("length < 1: " + length);
            }
            // The buffer is reused by every call. new String(char[]) copies it, so earlier results
            // stay unchanged.
            buffer = new char[length];
        }

        public String nextString() {
            for (int idx = 0; idx < buffer.length; ++idx) {
                buffer[idx] = ALPHABET[random.nextInt(ALPHABET.length)];
            }
            return new String(buffer);
        }
    }

    /**
     * doInBackground calls fetchAmounts, which calls postRequest, off the UI thread. onPostExecute
     * then passes the response body to handleAmounts on the UI thread.
     */
    private class FetchAmountsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Style 0 is the spinner style of ProgressDialog.
            progressDialog.setProgressStyle(0);
            progressDialog.setMessage("Loading Recharge data..");
            progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed by tapping outside it. handleAmounts dismisses it
            // first, on every path.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        // this is the method to proxy the call to the webservice(s)
        protected String fetchAmounts(String... params) {
            // Any exception leaves the result as "", which handleAmounts treats as a failed fetch.
            String result = "";
            try {
                String url = SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeByAPI.jsp?";
                Log.e("OWVInAppPurchase", url);
                // The form body sent to rechargeByAPI.jsp to request the list of offered amounts.
                String amountsLoad = "paymentType=getPossibleAmount";
                result = postRequest(url, amountsLoad);
                Log.i("OWVInAppPurchase", "Response: " + result);
            } catch (Exception e) {

            }
            return result;
        }

        // invoked on the UI thread from onPostExecute
        protected void handleAmounts(String serviceResult) {
            progressDialog.dismiss();
            String[] arr;
            String[] tokens;
            ArrayList<String> amounts = new ArrayList<String>();
            // An empty response shows a toast and leaves the controls hidden and billingHelper
            // null.
            if ("".equals(serviceResult)) {
                Toast.makeText(getApplicationContext(),
                        "Could not Fetch recharge data", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            rechargeResponse = serviceResult;
            Log.d("OWVInAppPurchase", rechargeResponse);
            try {
                // Records are separated by "<br/>" and hold "sku,amount". For example,
                // "a,5<br/>b,10" yields the options a→5 and b→10. A record whose second field
                // contains "amount" is skipped as a header.
                arr = rechargeResponse.split("<br/>");
                for (String a : arr) {
                    // A blank record shows the failure toast and stops parsing, but options read
                    // before it are kept.
                    if (a.trim().equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(),
                                "Could not Fetch recharge data", Toast.LENGTH_LONG)
                                .show();
                        break;
                    }
                    tokens = a.trim().split(",");
                    Log.d("OWVInAppPurchase", tokens[1]);
                    if (!tokens[1].contains("amount")) {
                        currentOption = new HashMap<>();
                        currentOption.put("sku", tokens[0]);
                        currentOption.put("amount", tokens[1]);
                        amounts.add(tokens[1]);
                        rechargeOptions.add(currentOption);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "In App Purchase is temporarily not available" + prefs.getBoolean("isBackEnabledIap", true), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Sorts by the numeric value of the amount, so "5" comes before "10" even though "10"
            // sorts first as a string.
            Collections.sort(rechargeOptions, new Comparator<Object>() {

                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareAmounts((HashMap<String, Object>) obj1, (HashMap<String, Object>) obj2);
                }


                public int compareAmounts(HashMap<String, Object> ho1, HashMap<String, Object> ho2) {
                    if (Double.valueOf((String) ho1.get("amount")) < Double.valueOf((String) ho2.get("amount")))
                        return -1;
                    return 1;
                }
            });

            //Print the sorted list
            for (int i = 0; i < rechargeOptions.size(); i++) {
                currentOption = rechargeOptions.get(i);
                Log.e("OWVInAppPurchase", " amount " + currentOption.get("amount")
                        + " sku " + currentOption.get("sku"));
            }
            //Populate Spinner
            final String[] amountsArr = new String[amounts.size()];

            // Built from the sorted list, so spinner position i is rechargeOptions index i.
            for (int i = 0; i < rechargeOptions.size(); i++)
                amountsArr[i] = rechargeOptions.get(i).get("amount")
                        .toString();

            amountSpinner.setItems(amountsArr);
            amountSpinner.setVisibleItemNo(4);

            // Set styles code
            amountSpinner.setBackgroundResource(R.drawable.dropdownbox);
            amountSpinner.setItemTextColor(Color.WHITE);
            amountSpinner.setItemTextSize(18);
            amountSpinner.setTextColor(Color.WHITE);
            amountSpinner.setItemBackgroundColor(Color.rgb(183, 136, 171));
            // The first, lowest option is shown and preselected. The three leading spaces pad the
            // text inside the dropdown box.
            amountSpinner.setText("   " + amountsArr[0]);
            selectedIndex = 0;
            amountSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    amountSpinner.setText("   " + amountsArr[position]);
                    // Stores the position that the confirm click reads.
                    selectedIndex = position;
                    Log.d("OWVInAppPurchase", "Item selected: " + rechargeOptions.get(position).get("amount"));
                }
            });


            // The controls become visible only after the spinner and its listener are in place.
            amountSpinner.setVisibility(View.VISIBLE);
            amountText.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);

            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            // Sanity checks on the public key and the package name
            if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
                throw new RuntimeException("Please put your app's public key in InAppPurchaseActivity.java. See README.");
            }
            // Setup stops with an exception when the package name starts with "com.example".
            if (getPackageName().startsWith("com.example")) {
                throw new RuntimeException("Please change the sample's package name! See README.");
            }

            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d("OWVInAppPurchase", "Creating IAB helper.");
            // billingHelper first exists here, after the options are loaded. The confirm button
            // became visible earlier in this same UI-thread method, so no click can run before
            // this line.
            billingHelper = new BillingHelper(InAppPurchaseActivity.this, base64EncodedPublicKey);

            // enable debug logging
            billingHelper.enableDebugLogging(true);

            // Start setup; the listener is called once setup finishes.
            Log.d("OWVInAppPurchase", "Starting setup.");
            // Once setup succeeds, it registers for purchases-updated broadcasts and then queries
            // the inventory, so any purchase still owned from an earlier session is consumed.
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    Log.d("OWVInAppPurchase", "Setup finished.");

                    if (!result.isSuccess()) {
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper == null) return;

                    // Register for broadcast messages about updated purchases.
                    broadcastReceiver = new IabBroadcastReceiver(InAppPurchaseActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(broadcastReceiver, broadcastFilter);

                    // Query the inventory of owned items.
                    Log.d("OWVInAppPurchase", "Setup successful. Querying inventory.");
                    billingHelper.queryInventoryAsync(inventoryListener);
                }
            });

        } // close handleAmounts


        @Override
        protected void onPostExecute(String result) {
            handleAmounts(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchAmounts(params);
        }

        /**
         * Writes params unencoded as the POST body and joins the response lines with no separator.
         * Line breaks therefore disappear, and records are delimited only by "<br/>".
         */
        private String postRequest(String url, String params) throws Exception {
            URL newUrl;
            String response = "";
            HttpURLConnection conn = null;
            StringBuffer newdata;
            try {
                newUrl = new URL(url);
                conn = (HttpURLConnection) newUrl.openConnection();
                // A connection that is not made within 15 seconds fails. The exception is rethrown
                // and fetchAmounts returns "".
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "ANDROID");
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(params);
                wr.flush();
                wr.close();

                // Reading the response code sends the request. For an error status, getInputStream
                // throws, which ends the fetch as a failure.
                Log.i("Response", "Response: " + conn.getResponseCode());
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                newdata = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    newdata.append(line);
                }

                in.close();
                response = newdata.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown after logging so that fetchAmounts turns it into an empty result.
                throw e;
            }
            return response;
        }

    }

}
