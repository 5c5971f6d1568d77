/*
 * Posts an in-app purchase recharge to a billing server in the background and reports the outcome
 * through toasts, shared preferences and the call log database. startOnlineRecharge first checks
 * connectivity, and only when some network is connected does it start a RechargeTask with mode 2
 * and a fixed payment type of "inAppPurchase". The task sets a preference flag and shows a toast
 * on the UI thread, then calls sendRechargeRequest up to twice off the main thread. That method
 * form-encodes the fields through buildQueryString, POSTs them and reduces the reply to an integer
 * code, which showResult maps to preference updates, a toast and, for code 0, a database update.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OnlineRechargeHelper {
	/**
	 * When isNetworkAvailable is false this does nothing at all: no task, no toast, no callback.
	 * The argument array order (amount, reference, payment currency, payment type, product id) is
	 * exactly the index order doInBackground reads.
	 */
	public void startOnlineRecharge(String rechargeUrl, String customerID, String customerCurrency, String amount, String transactionRef,String prodId, String paymentCurrency,boolean isIAP,Context context) {

		boolean status=isNetworkAvailable(context);
		if(status) {
			// Mode 2 is the only value doInBackground accepts; any other mode makes it return -1
			// without sending a request.
			RechargeTask task = new RechargeTask(rechargeUrl, customerID, customerCurrency, 2,isIAP,context);
			task.execute(new String[]{amount, transactionRef, paymentCurrency, "inAppPurchase", prodId});
		}

	}

	/**
	 * Takes the five strings passed to execute and yields the code from sendRechargeRequest, or
	 * -1; no progress is ever published.
	 */
	private class RechargeTask extends AsyncTask<String, Integer, Integer> {
		private String paymentType;
        private String productId;
        private String serverUrl;
		private String paymentCurrency;
		private String customerID;
		private String currency;
		private String amount = "0";
		private String transactionRef;
		private int mode;
        private boolean isIAP=true;
        private Context context;

		public RechargeTask(String rechargeUrl, String customerID, String customerCurrency, int mode,boolean isIAP, Context context) {
			serverUrl = rechargeUrl;
			this.customerID = customerID;
			currency = customerCurrency;
			this.mode = mode;
			this.isIAP=isIAP;
			this.context=context;
		}


        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, so the flag is committed synchronously
            // before any request starts.
            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putBoolean("isBackEnabledIap",true).commit();
            Toast.makeText(context,"Updating Balance", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(String... amountInfo) {
			// Stays -1 when an input is null, when mode is not 2, or when the request throws
			// before returning.
			int responseCode = -1;

			// Exceptions here, for example from fewer than five arguments, are printed and leave
			// responseCode at -1, which lets the second block run.
			try {
				if (serverUrl != null && customerID != null && currency != null && mode == 2 ) {
					amount = amountInfo[0];
					transactionRef = amountInfo[1];
					paymentCurrency = amountInfo[2];
					paymentType = amountInfo[3];
                    productId=amountInfo[4];
					responseCode = sendRechargeRequest(serverUrl, customerID, amount, paymentCurrency, paymentType, transactionRef,productId,context);
					Log.d("MobileDialer", "INBackgroudResponse code : " + responseCode + " Description : ");

				} else {
					responseCode = -1;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// One retry with identical arguments, including the same transaction reference.
				// sendRechargeRequest returns -1 for a non-200 status, for network errors and for
				// unrecognised bodies, so each of these triggers the retry; a second failure
				// leaves -1.
				if (responseCode == -1 ) {
					if (serverUrl != null && customerID != null && currency != null && mode == 2) {
						amount = amountInfo[0];
						transactionRef = amountInfo[1];
						paymentCurrency = amountInfo[2];
						paymentType = amountInfo[3];
                        productId=amountInfo[4];
                        responseCode = sendRechargeRequest(serverUrl, customerID, amount, paymentCurrency, paymentType, transactionRef,productId,context);
						Log.d("MobileDialer", "INBackgroudResponse code : " + responseCode + " Description : ");
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return responseCode;
		}


		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, which is why showResult can show toasts directly.
			showResult(result);
		}

		/**
		 * Codes 118 and 0 both clear "isIapConsume" and show "Balance updated". Only code 0 also
		 * updates the transaction in CallLogDatabase, using the transactionRef and productId
		 * fields set in doInBackground. Any other value, -1 included, only logs the preferences
		 * and shows the deferred-update toast, leaving "isIapConsume" untouched.
		 */
		protected void showResult(int resultStatus) {
			if (resultStatus == 118) {
                context.getSharedPreferences("MobileDialer", context.MODE_PRIVATE).edit().putBoolean("isIapConsume",  false).commit();
                 Log.d("MobileDialer", "Payment successfull");
                Toast.makeText(context, "Balance updated", Toast.LENGTH_SHORT).show();
            } else if (resultStatus == 0) {
                context.getSharedPreferences("MobileDialer", context.MODE_PRIVATE).edit().putBoolean("isIapConsume",  false).commit();
                Log.d("MobileDialer", "Payment successfull");
                Toast.makeText(context, "Balance updated", Toast.LENGTH_SHORT).show();
				CallLogDatabase.getInstance(context).updateTransaction(transactionRef,productId);
			} else {
				Log.d("MobileDialer",context.getSharedPreferences("MobileDialer",  context.MODE_PRIVATE).getAll().toString());
                Log.d("MobileDialer", "Balance Update  Failed");
                Toast.makeText(context, "Balance wll be updated Soon ", Toast.LENGTH_SHORT).show();
			}
			  }


	}


    /**
     * Returns -1 unless the server answers HTTP 200 with a recognised body. The body lines are
     * joined, trimmed and split on "<br/>". Exactly two parts give 0 when the first part is "0",
     * and -1 otherwise. Any other part count goes through parseServerResponse, whose first value
     * is parsed as the code. Example: "0<br/>ok" yields 0, and "code=118,msg=done" yields 118.
     */
    private int sendRechargeRequest(String serverUrl, String customerID, String amount, String paymentCurrency, String paymentType, String transactionRef,String productId, Context context) {

        HttpURLConnection urlConnection = null;
		PrintWriter out;
		int resultCode=-1;
		Log.d("MobileDialer", "*******Inside rechargeRequestForOnlinePayments*******");
        try {
            URL url = new URL(serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Allows 15 s to connect and 20 s per read; a timeout surfaces as
            // SocketTimeoutException and leaves -1.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(20000);

			Log.d("MobileDialer", "Trasaction_refr" + transactionRef);
			Map<String, String> rechargeParameters = new HashMap<String, String>();
			rechargeParameters.put("CustomerID", customerID);
            rechargeParameters.put("paymentType", paymentType);
            rechargeParameters.put("Transaction_Ref", transactionRef);
			rechargeParameters.put("Amount", amount);
            rechargeParameters.put("Currency", paymentCurrency);
            rechargeParameters.put("applicationName", context.getPackageName());
            // prod_id is sent only for the "inAppPurchase" type with a non-null product id.
            // paymentType must be non-null here, or the call throws and the result stays -1.
            if (productId != null && paymentType.equals("inAppPurchase")) {
                rechargeParameters.put("prod_id", productId);
            }
			String parameterParaString = buildQueryString(rechargeParameters);
			urlConnection.setDoOutput(true);
			// The declared length must match the bytes PrintWriter writes. The URL-encoded string
			// is ASCII, so its byte count equals its character count.
			urlConnection.setFixedLengthStreamingMode(parameterParaString.getBytes().length);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			out = new PrintWriter(urlConnection.getOutputStream());
			out.print(parameterParaString);
			out.close();
			// Called after the output stream is closed, so the whole form body has been sent
			// before the status is read.
			int responseCode = urlConnection.getResponseCode();
			Log.d("MobileDialer", "HTTP status code " + responseCode);
			String[] responseValue = null;
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				in.close();
				Log.d("MobileDialer", "Response before parsing " + sb);
				String serverResponse = sb.toString().trim();
				String[] response = serverResponse.split("<br/>");
				Log.d("MobileDialer", "possible success response:  " + sb.toString().trim());
				// Example: "1<br/>x" splits into two parts, but its first part is not "0", so the
				// result stays -1.
				if (response.length == 2) {
					if (response[0].equals("0")) {
						resultCode = 0;
					}

				} else {
					responseValue = parseServerResponse(sb.toString().trim());
					if (responseValue != null) {
						// A non-numeric first value throws NumberFormatException, which the
						// generic catch below turns into -1.
						resultCode = Integer.parseInt(responseValue[0]);
					}
				}

			} else {

                Log.e("MobileDialer", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }

        } catch (MalformedURLException e) {
            Log.e("MobileDialer", "MalformedURLException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();

        } catch (SocketTimeoutException e) {
            Log.e("MobileDialer", "SocketTimeoutException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("MobileDialer", "IOException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("MobileDialer", "Exception in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including after exceptions, so the connection is always
            // released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
		return resultCode;
    }


	/**
	 * This method converts a Map to a URL-encoded query string<br/>
	 * For example, the map [key1:value1, key2:value2,]   is converted to key1=value1&key2=value2
	 * @param params The map of parameters
	 * @return The query string
	 */
	public static String buildQueryString(Map<String, String> params) throws UnsupportedEncodingException {
		// Only values are URL-encoded with UTF-8; keys are appended as they are. Pair order
		// follows HashMap iteration, which is unspecified. A null map yields an empty string,
		// while a null value makes URLEncoder.encode throw.
		StringBuilder queryStrBuilder = new StringBuilder();
		boolean first = true;
		if (params != null) {

			Iterator<String> i = params.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				Log.d("MobileDialer", "key :" + key + " value : " + params.get(key));
				if (!first) {
					queryStrBuilder.append('&');
				}
				queryStrBuilder.append(key);
				queryStrBuilder.append('=');
				queryStrBuilder.append(URLEncoder.encode(params.get(key), "UTF-8"));
				first = false;
			}
		}
		return queryStrBuilder.toString();
	}

	/**
	 * Splits "k1=v1,k2=v2" into its values in order, so "a=1,b=2" gives ["1","2"]. Any part
	 * without exactly one '=', such as "a" or "a=b=c", makes the whole result null, which the
	 * caller leaves as -1.
	 */
	private String[] parseServerResponse(String serverResponse) {

		Log.d("MobileDialer", "Trying to parse server response");
		Log.d("MobileDialer", serverResponse);

		String[] responseParts = serverResponse.split(",");
		String[] responseValue = new String[responseParts.length];

		for (int x = 0; x < responseParts.length; x++) {
			String[] values = responseParts[x].split("=");
			if (values.length == 2) {
				Log.d("MobileDialer", responseParts[x].trim());
				responseValue[x] = values[1];
			} else {
				return null;
			}
		}
		return responseValue;
	}

	/**
	 * Checks Wi-Fi, then mobile, then the active network, returning true on the first one that
	 * reports connected. getNetworkInfo may return null for an absent type, and that case is
	 * skipped. tryToSend is always true, so the last line returns false.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean tryToSend = true;

		if ((mobile != null) && mobile.isConnected()) {
			return tryToSend;
		}

		mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if ((mobile != null) && mobile.isConnected()) {
			return tryToSend;
		}

		mobile = manager.getActiveNetworkInfo();
		if ((mobile != null) && mobile.isConnected()) {
			return tryToSend;
		}
		return !tryToSend;
	}

}
