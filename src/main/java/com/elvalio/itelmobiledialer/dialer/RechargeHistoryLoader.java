/*
 * Fetches recharge history on a worker thread through a two-step nonce handshake and fills a
 * caller-supplied list. The constructor posts creation of a wait dialog and run posts its show;
 * both go to the same handler, so they execute in that order. run sends a first GET with the plain
 * password and an empty nonce. If the reply carries code 110, it hashes nonce, username and
 * password with computeMd5Hash and sends a second GET, whose body RechargeRecord.storeRecords
 * parses into records. Every exit dismisses the dialog and reports one code: 1 or 2 for a failed
 * first or second request, 3 for an unexpected reply, 4 for success.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RechargeHistoryLoader implements Runnable{
	Context context;
	int listType;
	String username;
	String password;
	ArrayList<RechargeRecord> records;
	ResultCallback listener;
	Handler handler;
	MessageProgressDialog waitDialog;
	/**
	 * records is filled in place by storeRecords, and listener is called on the thread executing
	 * run, not through the handler.
	 */
	public RechargeHistoryLoader(Context context,Handler handler,int listType,String username,
						String password,
						ArrayList<RechargeRecord> records,
						ResultCallback listener)
	{
		this.records = records;
		this.listener = listener;
		this.username = username;
		this.password = password;
		this.handler = handler;
		this.context = context;
		this.listType = listType;

		handler.post(new Runnable() {
			public void run() {
				waitDialog=new MessageProgressDialog(context, "Please Wait...");
			}
		});
	}

	@Override
	public void run() {

		/* First Request */

		handler.post(new Runnable() {
			public void run() {
				waitDialog.show();
			}
		});

		// Both requests share these 10-second connect and socket timeouts through the single
		// DefaultHttpClient.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		String firstUrl = SIPProvider.getStunInfo().billingUrl.toString()+"api/addFundAPI.jsp?type=rechargeHistory&historyCount=5&user="+username+"&password="+password+"&nonce=";
		Log.e("Thread :71", "first Url = " + firstUrl.substring(0, firstUrl.indexOf("&password=")));
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet1 = new HttpGet(firstUrl);
		HttpResponse httpResponse1;
		String firstResponse = "";
		try {
			httpResponse1 = httpClient.execute(httpGet1);
			InputStream is1 = httpResponse1.getEntity()
					.getContent();
			BufferedReader reader1 = new BufferedReader(
					new InputStreamReader(is1));
			String line = "";

			while ((line = reader1.readLine()) != null) {
				firstResponse += line;
			}

		} catch (Exception e) {
			e.printStackTrace();
			dismissWaitDialog();
			listener.onResult(1);
			return;
		}

		String[] split = firstResponse.split(",");
		/* Second Request */
		if (split[0].replaceAll("[^0-9]", "").equals("110")) {

			// The nonce is whatever follows the first '=' in the second comma field; with no '=',
			// indexOf gives -1, so the whole field is used.
			if (split[1] != null) {
				// successfully got nonce in split[1]
				String nonce = split[1].substring(split[1].indexOf("=") + 1);
				Log.e("Thread :101 ", "Nonce= " + nonce);

				String md5 = computeMd5Hash(nonce, username,
						password);
				Log.e("Thread :104", "md5= " + md5);

				// Asks for 50 entries and sends the hex digest in place of the password, together
				// with the nonce from the first reply.
				String secondUrl = SIPProvider.getStunInfo().billingUrl.toString()+"api/addFundAPI.jsp?type=rechargeHistory&historyCount=50&user="+username+"&password="+md5+"&nonce="+nonce;
				Log.e("Thread :109", "second url is " + secondUrl);
				HttpGet httpGet2 = new HttpGet(secondUrl);
				HttpResponse httpResponse2;
				String secondResponse = "";
				try {
					httpResponse2 = httpClient.execute(httpGet2);
					InputStream is2 = httpResponse2.getEntity().getContent();
					BufferedReader reader2 = new BufferedReader(
							new InputStreamReader(is2));
					String line = "";
					while ((line = reader2.readLine()) != null)
						secondResponse += line;
				} catch (Exception e) {
					e.printStackTrace();
					dismissWaitDialog();
					listener.onResult(2);
					return;
				}
				Log.e("Thread :", "second response is" + secondResponse);

				// storeRecords returns false when the reply code is not 122, which is reported as
				// 3.
				if (RechargeRecord.storeRecords(listType,secondResponse,records)){

					dismissWaitDialog();
					listener.onResult(4);
					return;
				}
				else{
					dismissWaitDialog();
					listener.onResult(3);
					return;
				}
			}
			
			else {
				listener.onResult(3);
				dismissWaitDialog();
				return;
			}
		}
		

		else {
			listener.onResult(3);
			dismissWaitDialog();
			return;
		}
	}

	/**
	 * Hashes nonce + username + password as UTF-8 and writes each byte as two lowercase hex
	 * digits. Adding 0x100 makes 0x0a print as "10a", and substring(1) keeps "0a", so the result
	 * is always 32 characters.
	 */
	private String computeMd5Hash(String nonce, String username,
			String sipPassword) {

		String md5String = nonce + username + sipPassword;

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(md5String.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] digest = md.digest();

		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			hexString.append(Integer
					.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}

		return hexString.toString();
	}

	/**
	 * Posted to the handler so the dialog is dismissed on the thread that created it.
	 */
	public void dismissWaitDialog() {
		handler.post(new Runnable() {
			public void run() {
				waitDialog.dismiss();
			}
		});
	}
}
