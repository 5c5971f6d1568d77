/*
 * Sends account recharge and balance-transfer requests as HTTP POSTs on an AsyncTask and reports
 * the outcome as a local broadcast. Each public entry point builds a RechargeTask with a numeric
 * payment type and passes the user's fields to execute. The task shows a progress dialog, runs
 * executeRecharge off the UI thread, then dismisses the dialog and broadcasts the integer status.
 * For types other than 2 the task first posts the user to get a nonce, hashes nonce, user and
 * secret with MD5, and sends that hash with the request; type 2 posts its fields directly. Server
 * replies are comma-separated key=value text, read by position in parseResponse.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RechargeService {

	private static final String LOG_TAG = "RechargeDebug";

	/**
	 * Shared by every task, both for its progress dialog and for the LocalBroadcastManager that
	 * delivers results.
	 */
	private Context context;

	public RechargeService(Context context) {
		this.context = context;

	}

	/**
	 * Payment type 1: the task receives params as [cardNo, cardPassword], and the outcome arrives
	 * later as a broadcast, not as a return value.
	 */
	public void rechargeByCard(String postUrl, String CustomerId, String secretKey, String cardNo, String cardPassword) {
		RechargeTask task = new RechargeTask(postUrl, CustomerId, secretKey, 1);
		task.execute(cardNo, cardPassword);
	}

	/**
	 * Payment type 4: params are [pinNoToRecharge, transferAmount], posted with
	 * type=balanceTransfer.
	 */
	public void transferBalance(String postUrl, String CustomerId, String secretKey, String pinNoToRecharge, String transferAmount) {
		RechargeTask task = new RechargeTask(postUrl, CustomerId, secretKey, 4);
		task.execute(pinNoToRecharge, transferAmount);
	}


	/**
	 * Payment type 2 skips the nonce step; params are packed as [Amount, TransId, currencyCode,
	 * "paypal"] and reordered by index in executeRecharge to match postPaypalRecharge's parameter
	 * order.
	 */
	public void rechargeByPaypal(String postUrl, String CustomerId, String secretKey, String Amount, String TransId, String currencyCode)
	{
		RechargeTask task = new RechargeTask(postUrl, CustomerId, secretKey, 2);
		task.execute( Amount, TransId, currencyCode, "paypal");
	}

	/**
	 * One instance per request, because an AsyncTask can be executed only once; every entry point
	 * above creates a new task.
	 */
	private class RechargeTask extends AsyncTask<String, Void, Integer>
	{
		private String url;
		private String user;
		private String password;
		/**
		 * Selects the request branch in executeRecharge and is echoed in the broadcast, so a
		 * receiver can tell which operation finished.
		 */
		private int paymentType;
		private ProgressDialog progressDialog;

		public RechargeTask(String url, String customerId, String secretKey, int paymentType) {
			super();
			this.url = url;
			this.user = customerId;
			this.password = secretKey;
			this.paymentType=paymentType;
			// The dialog is built here but shown in onPreExecute, which AsyncTask runs on the UI
			// thread before doInBackground.
			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle("Processing");
		}

		
	    protected void onPreExecute() {
	        progressDialog.setMessage("One Moment...");
	        progressDialog.show();
	    }

		@Override
		protected Integer doInBackground(String... params) {

			return executeRecharge(params);
		}

		@Override
		protected void onPostExecute(Integer result) {

			dispatchResult(result);
		}

		/**
		 * Called from onPostExecute on the UI thread; dismisses the dialog only if it is still
		 * showing, then broadcasts. result is -1 when anything failed locally, otherwise a server
		 * status code.
		 */
		protected void dispatchResult(Integer result) {
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			Log.e("RechargePost", " on post " +  this.paymentType);
			
			Intent intent = new Intent();
			// Receivers registered with LocalBroadcastManager for this exact action string get the
			// extras result (Integer) and paymentType (int).
			intent.setAction("com.elvalio.dialer.recharge_intent_filter");
			intent.putExtra("result", result);
			intent.putExtra("paymentType", this.paymentType);
			
			android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		}

		protected Integer executeRecharge( String... params) {
			// -1 is the local failure value: it is returned unchanged when url, user or password
			// is null, or when the nonce POST throws.
			Integer result = -1;
			try
			{
				// This guard covers password for every type, so type 2 also needs a non-null
				// secretKey even though its request never sends it.
				if(url!=null && user!=null && password!=null)
				{
					if(paymentType!= 2)
					{
						NonceResponse nonceResponse; 
						// requestNonce returns null only when the POST itself threw; an
						// unparseable reply gives a NonceResponse with statusCode -1 instead.
						nonceResponse = requestNonce(url, user);
						if(nonceResponse != null)
						{
							Log.d(LOG_TAG, "Status Code :"+nonceResponse.statusCode + " Nonce :"+ nonceResponse.nonce);
							// The nonce reply's status becomes the result, so when no nonce comes
							// back the caller sees that status code rather than the result of a
							// recharge request.
							result = nonceResponse.statusCode;
							Log.d(LOG_TAG, "Response code : "+ result+ " Description : "+ describeResponse(result));
							if(nonceResponse.nonce != null)
							{
								// Concatenation order is nonce + user + secret; changing it
								// changes the hex digest sent as the password field.
								String hashedData = md5Hash(nonceResponse.nonce, user, password );
								if(paymentType == 1)
								{
									result = rechargeCardRequest(params[0], params[1], hashedData, nonceResponse.nonce);
									Log.d(LOG_TAG, "Response code : "+ result+ " Description : "+ describeResponse(result));
								}
								else if(paymentType == 3)
								{
									result = rechargePinRequest(params[0], params[1], hashedData, nonceResponse.nonce);
									Log.d(LOG_TAG, "Response code : "+ result+ " Description : "+ describeResponse(result));
								}
								else if(paymentType == 4)
								{
									Log.i(LOG_TAG,"payment type balance transfer");
									result = balanceTransferRequest(params[0], params[1], hashedData, nonceResponse.nonce);
									Log.d(LOG_TAG, "Response code : "+ result+ " Description : "+ describeResponse(result));
								}
							}
						}
					}
					else
					{
						// Index mapping: params[0]=Amount, params[2]=currency, params[3]="paypal"
						// (sent as the paymentType field), params[1]=TransId.
						result =  postPaypalRecharge(user, params[0], params[2], 	params[3], 	params[1]);
						Log.d(LOG_TAG, "Response code : "+ result+ " Description : "+ describeResponse(result));
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Posts the card recharge and returns the integer in the first key=value pair of the
		 * reply, e.g. "s=118,m=x" gives 118; -1 if the POST throws, the reply has no body, or the
		 * body does not parse.
		 */
		private int rechargeCardRequest(String cardNo, String cardPassword, String passwordHash, String nonce)
		{
			Log.d(LOG_TAG, "*******Inside rechargeRequestByCardHttpPost*******");

			HttpResponse response = null;

			try
			{
				Log.d(LOG_TAG, "Provided Card serial and card no received");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("user",user));
				nameValuePairs.add(new BasicNameValuePair("nonce",nonce));
				nameValuePairs.add(new BasicNameValuePair("password",passwordHash));
				nameValuePairs.add(new BasicNameValuePair("type","recharge"));
				nameValuePairs.add(new BasicNameValuePair("paymentType",String.valueOf(1)));
				nameValuePairs.add(new BasicNameValuePair("cardNo",cardNo));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpClient.execute(httpPost);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
			}

			// response stays null when execute threw, so this check avoids dereferencing it.
			HttpEntity responseEntity = response == null ? null : response.getEntity();

			int rechargeStatus = -1;

			if (responseEntity == null) {
				Log.d(LOG_TAG, "responseEntity is null");

			} else {

				try {
					String responseContent = EntityUtils.toString(response.getEntity());

					Log.d(LOG_TAG, "Response before parsing "+ responseContent.trim());

					String [] parsedData = parseResponse(responseContent.trim());

					if(parsedData != null)
					{
						// Only the first value is read and keys are ignored, so the status must
						// come first in the reply.
						rechargeStatus = Integer.parseInt(parsedData[0]);
					}
				} catch (ParseException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			return rechargeStatus;
		}

		/**
		 * Same flow as rechargeCardRequest, with paymentType 3 and the pin fields in the body.
		 */
		private int rechargePinRequest(String pinNo, String pinPassword, String passwordHash, String nonce)
		{
			Log.d(LOG_TAG, "*******Inside rechargeRequestByPinHttpPost*******");

			HttpResponse response = null;

			try
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("user",user));
				nameValuePairs.add(new BasicNameValuePair("nonce",nonce));
				nameValuePairs.add(new BasicNameValuePair("password",passwordHash));
				nameValuePairs.add(new BasicNameValuePair("type","recharge"));
				nameValuePairs.add(new BasicNameValuePair("paymentType",String.valueOf(3)));
				nameValuePairs.add(new BasicNameValuePair("pinNo",pinNo));
				nameValuePairs.add(new BasicNameValuePair("pinPassword",pinPassword));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpClient.execute(httpPost);

			} catch (Exception e) {
				Log.e(LOG_TAG, "Exeption during httpExecute of rechargeRequestByPinHttpPost -" + e);
			}

			HttpEntity responseEntity = response == null ? null : response.getEntity();

			int rechargeStatus = -1;

			if (responseEntity == null) {
				Log.d(LOG_TAG, "responseEntity is null");

			} else {

				try {
					String responseContent = EntityUtils.toString(response.getEntity());

					Log.d(LOG_TAG, "Response before parsing "+ responseContent.trim());


					String [] parsedData = parseResponse(responseContent.trim());
					if(parsedData != null)
					{
						rechargeStatus = Integer.parseInt(parsedData[0]);
					}



				} catch (ParseException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			return rechargeStatus;

		}

		/**
		 * Same flow again, but the body uses type=balanceTransfer and carries no paymentType
		 * field.
		 */
		private int balanceTransferRequest(String pinNoToRecharge, String transferAmount, String passwordHash, String nonce)
		{
			Log.d(LOG_TAG, "*******Inside rechargeRequestByBalanceTransferHttpPost*******");

			HttpResponse response = null;

			try
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("user",user));
				nameValuePairs.add(new BasicNameValuePair("nonce",nonce));
				nameValuePairs.add(new BasicNameValuePair("password",passwordHash));
				nameValuePairs.add(new BasicNameValuePair("type","balanceTransfer"));
				nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge",pinNoToRecharge));
				nameValuePairs.add(new BasicNameValuePair("transferAmount",transferAmount));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpClient.execute(httpPost);

			} catch (Exception e) {
				Log.e(LOG_TAG, "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
			}

			HttpEntity responseEntity = response == null ? null : response.getEntity();

			int rechargeStatus = -1;

			if (responseEntity == null) {
				Log.d(LOG_TAG, "responseEntity is null");

			} else {

				try 
				{
					String responseContent = EntityUtils.toString(response.getEntity());
					Log.d(LOG_TAG, "Response before parsing "+ responseContent.trim());
					String [] parsedData = parseResponse(responseContent.trim());
					if(parsedData != null)
					{
						rechargeStatus = Integer.parseInt(parsedData[0]);
					}
				} catch (ParseException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			return rechargeStatus;

		}

		/**
		 * Unlike the nonce-based requests, posts CustomerID and the transaction fields without any
		 * hash, and accepts two reply formats.
		 */
		private int postPaypalRecharge(String customerId, String amount, String currency, String paymentType, String transID)
		{
			Log.d(LOG_TAG, "*******Inside rechargeRequestForPaypal*******");
			
			int rechargeStatus = -1;
			
			try
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs
						.add(new BasicNameValuePair("CustomerID", customerId));

				nameValuePairs.add(new BasicNameValuePair("paymentType",paymentType));
				nameValuePairs.add(new BasicNameValuePair("Transaction_Ref",transID));
				nameValuePairs.add(new BasicNameValuePair("Amount", amount));
				nameValuePairs.add(new BasicNameValuePair("Currency", currency));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity responseEntity = response.getEntity();

				if (responseEntity == null) {
					Log.d(LOG_TAG, "responseEntity is null");
				} else {

					try {
						String responseContent = EntityUtils.toString(response.getEntity());

						Log.d(LOG_TAG, "Response before parsing "+ responseContent.trim());

						// A body that splits on "<br/>" into exactly two parts is judged by the
						// first part alone: "0<br/>done" gives 0, while "5<br/>x" leaves -1.
						String []separatedList = responseContent.trim().split("<br/>"); 

						if(separatedList.length == 2)
						{
							if(separatedList[0].equals("0"))
							{
								rechargeStatus = 0;
							}
						}
						else
						{

							// Any other body, e.g. "code=0" with no "<br/>", goes through
							// parseResponse and yields its first value, here 0.
							String []responseData = parseResponse(responseContent.trim());

							if(responseData != null)
							{
								int statusCode =  Integer.parseInt(responseData[0]);
								rechargeStatus = statusCode;
							}

						}

					} catch (ParseException e) {

						e.printStackTrace();

					} catch (IOException e) {

						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			catch (Exception e) {
				// The outer catch covers the POST itself and the inner one covers reading and
				// parsing, so either way the -1 default is returned.
				Log.e(LOG_TAG, "Exeption during rechargeRequestForOnlinePayments -" + e);
			}
			
			return rechargeStatus;
		}

	}

	/**
	 * Returns the MD5 of the UTF-8 bytes of nonce+user+password as 32 lowercase hex characters.
	 */
	private String md5Hash(String nonce, String user, String password ) {

		String stringToBeMd5 = nonce+user+password;

		Log.d(LOG_TAG, "String to be md5 prepared");

		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(stringToBeMd5.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} 

		byte messageDigest[] = digest.digest();

		// Create Hex String
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++)
		{
			// (b & 0xFF) | 0x100 lies in 0x100..0x1FF, so its base-16 string always has three
			// digits, and dropping the leading '1' leaves a zero-padded pair; e.g. byte 0x0A gives
			// 0x10A, then "10a", then "0a". This relies on & binding tighter than |.
			hexString.append(Integer.toString(0xFF &  messageDigest[i] | 0x100,16).substring(1));
		}

		return hexString.toString();
	}

	/**
	 * Result of the nonce request: statusCode keeps -1 unless the reply parsed, and nonce stays
	 * null when the reply held only a status.
	 */
	private static class NonceResponse
	{
		public int statusCode = -1;
		public String nonce;

	}

	/**
	 * Splits the reply on ',' and each part on '=', returning only the values in reply order; e.g.
	 * "a=1,b=xyz" gives ["1","xyz"]. Returns null if any part does not split into exactly two
	 * pieces, including "a=", because split drops trailing empty strings. Values are not trimmed,
	 * so spaces around '=' reach Integer.parseInt and make it throw.
	 */
	private String[] parseResponse(String responseText)
	{
		Log.d(LOG_TAG, "Trying to parse server response");

		String []separatedList = responseText.split(",");

		String []responseData = new String[separatedList.length];

		for(int i=0; i<separatedList.length; i++)
		{
			String keyValue = separatedList[i];
			String [] parsedValues = keyValue.split("=");
			if(parsedValues.length != 2)
			{
				return null;
			}

			Log.d(LOG_TAG, separatedList[i].trim());


			responseData [i]= parsedValues[1];

		}

		return responseData;
	}

	/**
	 * Posts only the user field and reads the reply as a status alone or as status then nonce.
	 */
	private NonceResponse requestNonce(String url, String user) {

		Log.d(LOG_TAG, "**********Inside get nonce new************");

		HttpResponse response = null;
		NonceResponse nonceResponse = new NonceResponse();
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("user",user));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			response = httpClient.execute(httpPost);

		} catch (Exception e) {
			Log.e(LOG_TAG, "Exeption while http execute of get nonce - " + e);
			e.printStackTrace();
			// Returning null here rather than a NonceResponse tells executeRecharge that nothing
			// was received, so its result stays -1.
			return null;
		}

		HttpEntity responseEntity = response.getEntity();

		if (responseEntity == null) {
			Log.d(LOG_TAG, "responseEntity is null");

		} else {

			try 
			{
				String responseContent = EntityUtils.toString(
						response.getEntity());
				Log.d(LOG_TAG, "Response before parsing "+ responseContent.trim());

				String [] parsedData = parseResponse(responseContent.trim());
				if(parsedData != null)
				{	
					// One value means status only; two means status then nonce; any other count
					// leaves statusCode -1 and nonce null. A non-numeric status makes parseInt
					// throw, which is not caught here and ends executeRecharge with -1.
					if(parsedData.length ==1)
					{
						nonceResponse.statusCode = Integer.parseInt(parsedData[0]);
						nonceResponse.nonce = null;
					}
					else if(parsedData.length == 2)
					{
						nonceResponse.statusCode = Integer.parseInt(parsedData[0]);
						nonceResponse.nonce = parsedData[1];
					}
				}
				else
				{
					nonceResponse.statusCode = -1;
					nonceResponse.nonce = null;
					Log.d(LOG_TAG, "Response can not be parsed properly");
				}

			} catch (ParseException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return nonceResponse;
	}

	/**
	 * Maps server status codes to names for the log lines only; any unlisted code, including the
	 * local -1, gives null, which string concatenation prints as "null".
	 */
	private String describeResponse(int responseCode)
	{
		String description = null;

		switch (responseCode) {

		
		case 0:
			description = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
			break;
		case 101:
		description = "RESPONSE_INTERNAL_SERVER_ERROR";
		break;
		case 103:
			description = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
			break;
		case 106:
			description = "RESPONSE_INVALID_NONCE";
			break;
		case 109:
			description = "RESPONSE_INVALID_USER";
			break;
		case 108:
			description = "RESPONSE_INVALID_PASSWORD";
			break;
		case 110:
			description = "RESPONSE_NEW_NONCE_CREATED";
			break;
		case 119:
			description = "RESPONSE_INVALID_SERIAL_CARD_NO";
			break;
		case 118:
			description = "RESPONSE_PAYMENT_SUCCESSFUL";
			break;
		case 120:
			description = "RESPONSE_PAYMENT_FAILURE";
			break;
		case 121:
			description = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
			break;
		case 122:
			description = "RESPONSE_RECHARGE_HISTORY_FOUND";
			break;
		case 105:
			description = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
			break;
		case 114:
			description = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
			break;
		case 125:
			description = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
			break;
		case 124:
			description = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
			break;

		default:
			break;
		}

		return description;

	}

}
