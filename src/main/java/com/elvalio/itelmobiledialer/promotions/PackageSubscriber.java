/*
 * Fetches, subscribes to and renews promotion packages from a package API, using a two-step nonce
 * exchange for each operation. A public method starts a SubscriptionTask with an operation code,
 * and its doInBackground runs the matching private request method on a worker thread. Most request
 * methods first send an empty nonce, take the nonce from the reply, then repeat the call with an
 * MD5 over nonce, user and pin, and report the result as a numeric code to the PromotionCallback.
 * The static nonce saved by requestAvailablePackages is what requestSubscriptionDetails later
 * reuses, so that call depends on an earlier package load.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.MessageProgressDialog;
import com.elvalio.itelmobiledialer.util.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PackageSubscriber {
    /**
     * Receives every outcome as a numeric code; all calls on it are made from the worker thread
     * inside doInBackground, not from the UI thread.
     */
    PromotionCallback listener;
    String user, pin;
    /**
     * List handed to PromotionPackage's parse methods, which fill it from the server's reply; the
     * caller keeps the same reference and reads the results.
     */
    ArrayList<PromotionPackage> packages;

    /**
     * Static, so it is shared by every PackageSubscriber; only requestAvailablePackages writes it
     * and only requestSubscriptionDetails reads it. It is null until a first successful package
     * load.
     */
    public static String nonce;
    /**
     * Cleared by loadSubscribedPackages before its task starts and set true by
     * requestSubscribedPackages once the server hands back a nonce.
     */
    public static boolean nonceReceived;
    /**
     * Read in onPreExecute when each task starts, so changing it affects only tasks started
     * afterwards.
     */
    boolean showProgress;
    Handler handler;
    private Activity activity = null;
    Context context;

    /**
     * The context must be an Activity, since the cast below throws ClassCastException otherwise;
     * the Activity is later checked with isFinishing before the progress dialog is dismissed.
     */
    public PackageSubscriber(Context context, Handler handler, String user, String pin, ArrayList<PromotionPackage> packages, PromotionCallback listener, boolean showProgress) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.packages = packages;
        this.handler = handler;
        this.context = context;
        activity = (Activity) context;
        this.showProgress = showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Operation code 1 selects requestAvailablePackages in doInBackground; on success that call
     * also refreshes the shared static nonce.
     */
    public void loadAvailablePackages() {
        new SubscriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
    }

    /**
     * Resets nonceReceived first so that a stale true from an earlier run cannot be seen while
     * code 3 (requestSubscribedPackages) is in progress.
     */
    public void loadSubscribedPackages() {
        nonceReceived = false;
        new SubscriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
    }

    /**
     * Code 5 skips the nonce handshake and reuses the static nonce, so loadAvailablePackages
     * should have completed first.
     */
    public void loadSubscriptionDetails() {
        new SubscriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 5);
    }

    /**
     * Code 2 passes the package id as the second task argument, read as integers[1] in
     * doInBackground.
     */
    public void subscribePackage(int id) {
        new SubscriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, id);
    }

    /**
     * Uses execute rather than the thread pool, so it runs on AsyncTask's default serial executor
     * and waits behind other tasks started that way.
     */
    public void updateAutoRenew(int autoRenew) {
        new SubscriptionTask().execute(4, autoRenew);
    }

    /**
     * Single-request variant: it sends getSubscribedPackage once with the nonce left by
     * requestAvailablePackages instead of fetching a fresh one, then parses the reply like the
     * second step of requestSubscribedPackages.
     */
    private void requestSubscriptionDetails() {
        HttpUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection conn = null;
        // Copied to a local once so the hash and the nonce parameter agree even if another task
        // rewrites the static field while this request runs.
        String strNonce = nonce;
        try {
            URL url = new URL(PackageApiUrls.packageApiUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Both the connect and read limits are 30 000 ms; exceeding either raises
            // SocketTimeoutException, which is mapped to code 35 below.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            String encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "getSubscribedPackage");

            HttpUtils.buildQueryString(parameters, "BundleManager");
            String query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            // Fixed-length streaming needs the exact byte count ahead of time; getBytes and
            // PrintWriter both use the platform default charset, so the declared length matches
            // the bytes written.
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            int HttpResult = conn.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + HttpResult);

            // Stays empty when the status is not 200, which then falls through to the non-zero
            // branch below and reports code 33.
            String response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }

            Log.i("BundleManager", "Subscription Detail Response" + response);
            System.out.println("SubscriptionDetailResponse " + response);
            // The reply is treated as segments split on "<br/>". Only digits of the first segment
            // are compared, so "status=0" reduces to "0" and counts as success, while an empty
            // reply reduces to "" and does not.
            String[] res = response.split("<br/>");
            Log.i("BundleManager", "res[0]" + res[0]);
            if (res[0].replaceAll("[^0-9]", "").equals("0")) {
                // On a zero status the whole reply, not just the first segment, is handed to the
                // parser, and code 41 is then delivered through onFailure.
                PromotionPackage.parseSecondResponse(response, packages);
                listener.onFailure(41);
            } else {
                listener.onFailure(33);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            listener.onFailure(35);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(5);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }


    /**
     * Runs one operation per instance; the first Integer argument picks the request and the
     * optional second one carries its parameter, such as a package id or auto-renew flag.
     */
    private class SubscriptionTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Stays null when showProgress was false at start, which dismissProgress checks before
         * touching it.
         */
        MessageProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set as not cancelable, so the dialog stays up until onPostExecute dismisses it after
            // the request method returns.
            if (showProgress) {
                progressDialog = new MessageProgressDialog(context, "Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Integer... integers) {
            // Codes 2 and 4 read integers[1], so they need two arguments; an unknown code performs
            // no request and no callback is made.
            switch (integers[0]) {
                case 1:
                    requestAvailablePackages();
                    break;

                case 2:
                    requestSubscribePackage(integers[1]);
                    break;
                case 3:
                    requestSubscribedPackages();
                    break;
                case 4:
                    requestAutoRenew(integers[1]);
                    break;
                case 5:
                    requestSubscriptionDetails();

            }
            // The result string is ignored by the caller side; outcomes are delivered only through
            // the listener from inside the request methods.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            dismissProgress(s);
        }

        protected void dismissProgress(String s) {
            super.onPostExecute(s);
            // When the Activity is finishing, the dialog is left alone to avoid touching a window
            // that is being torn down.
            if (activity.isFinishing()) {
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }
    }

    /**
     * Two-step flow: the first getSubscribedPackage call with an empty nonce should return a
     * nonce, and the second call repeats the request with a hash built from that nonce. Codes
     * reported: 3 when no nonce arrives, 41 after a zero status is parsed, 33 for any other
     * status, 35 on timeout, and 5 for other exceptions.
     */
    private void requestSubscribedPackages() {
        HttpUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection conn = null, conn2 = null;
        try {
            URL url = new URL(PackageApiUrls.packageApiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);


            // An empty nonce on the first call asks the server for a fresh one; the hash is still
            // computed from it so that the request has the same shape as the second call.
            String strNonce = "";
            String encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "getSubscribedPackage");
            Log.v("PakcageUrl", "Package url: " + PackageApiUrls.packageApiUrl +
                    "?" + "user=" + user + "&password=" + encodedMD5 + "&nonce=" + strNonce + "&type=getSubscribedPackage");

            String query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            int HttpResult = conn.getResponseCode();
            Log.d("BundleManager", "HTTP status code " + HttpResult);

            String response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            Log.i("BundleManager", "getSubscribedPackageDetails Response" + response);
            // The first reply is split on commas. For example, "code=110,nonce=ab12" gives res[0]
            // "code=110", whose digits "110" match, and res[1] "nonce=ab12".
            String[] res = response.split(",");
            if (res[0].replaceAll("[^0-9]", "").equals("110") && res[1] != null) {
                // Everything after the first "=" becomes the nonce, so "nonce=ab12" yields "ab12";
                // if there is no "=", indexOf gives -1 and the whole field is used.
                int firstIndexOfEqual = res[1].indexOf("=");
                strNonce = res[1].substring(firstIndexOfEqual + 1);
                Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=" + strNonce);
                nonceReceived = true;
            } else {
                listener.onFailure(3);
                return;
            }

            // A new connection is opened for the second step because the first one has already
            // been read through.
            URL url2 = new URL(PackageApiUrls.packageApiUrl);
            conn2 = (HttpURLConnection) url2.openConnection();
            conn2.setConnectTimeout(30 * 1000);
            conn2.setReadTimeout(30 * 1000);
            encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);

            // The same map is cleared and refilled so that only the new hash and nonce are sent,
            // with nothing left over from the first call.
            parameters.clear();

            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "getSubscribedPackage");
            Log.v("PakcageUrl", "Package url: " + PackageApiUrls.packageApiUrl +
                    "?" + "user=" + user + "&password=" + encodedMD5 + "&nonce=" + strNonce + "&type=getSubscribedPackage");

            query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn2.setDoOutput(true);
            conn2.setRequestMethod("GET");
            conn2.setFixedLengthStreamingMode(query.getBytes().length);
            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out1 = new PrintWriter(conn2.getOutputStream());
            out1.print(query);
            out1.close();

            HttpResult = conn2.getResponseCode();
            Log.d("BundleManager", "HTTP status code " + HttpResult);

            response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            Log.i("BundleManager", "Subscription Detail Response" + response);
            System.out.println("SubscriptionDetailResponse " + response);
            String[] res1 = response.split("<br/>");
            Log.i("BundleManager", "res[0]" + res1[0]);
            // Same status check as requestSubscriptionDetails: the digits of the text before the
            // first "<br/>" must be exactly "0".
            if (res1[0].replaceAll("[^0-9]", "").equals("0")) {
                PromotionPackage.parseSecondResponse(response, packages);
                listener.onFailure(41);
            } else {
                listener.onFailure(33);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            listener.onFailure(35);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(5);
        } finally {
            // Both connections are disconnected here so that the early return on a missing nonce
            // and any exception still release them.
            if (conn != null)
                conn.disconnect();

            if (conn2 != null)
                conn2.disconnect();
        }
    }

    /**
     * Subscribes to the package with the given id using the nonce handshake. Codes reported: 3
     * when no nonce arrives, 31 for a zero status, and otherwise onResponse with code 32 and the
     * second "<br/>" segment; 35 on timeout and 5 on other errors.
     */
    private void requestSubscribePackage(int id) {

        HttpUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection conn = null, conn2 = null;
        try {
            URL url = new URL(PackageApiUrls.packageApiUrl);
            Log.d("BundleManager", "RequestURI: " + url.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            String strNonce = "";
            String encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "subscribePackageID");
            // The id is sent as its decimal string, for example 42 becomes "42", and it is
            // repeated in the second call along with the new hash.
            parameters.put("packageID", id + "");

            String query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            int HttpResult = conn.getResponseCode();
            Log.d("BundleManager", "HTTP status code " + HttpResult);

            String response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            // Disconnected right after reading so the first socket is released before the second
            // request; the finally block disconnects it again on every path.
            conn.disconnect();

            Log.i("BundleManager", "Subscription Response" + response);
            String[] res = response.split(",");
            // Unlike requestAvailablePackages, the nonce obtained here stays local and is not
            // saved to the static field.
            if (res[0].replaceAll("[^0-9]", "").equals("110") && res[1] != null) {
                int firstIndexOfEqual = res[1].indexOf("=");
                strNonce = res[1].substring(firstIndexOfEqual + 1);
                Log.i("BundleManager", "Subscription ->Nonce Received=" + strNonce);
            } else {
                listener.onFailure(3);
                return;
            }

            URL url2 = new URL(PackageApiUrls.packageApiUrl);
            conn2 = (HttpURLConnection) url2.openConnection();
            conn2.setConnectTimeout(30 * 1000);
            conn2.setReadTimeout(30 * 1000);
            // The hash is recomputed because it depends on the nonce, and a hash built from the
            // empty nonce would not match the server's new one.
            encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);

            parameters.clear();

            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "subscribePackageID");
            parameters.put("packageID", id + "");

            query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn2.setDoOutput(true);
            conn2.setRequestMethod("GET");
            conn2.setFixedLengthStreamingMode(query.getBytes().length);
            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out1 = new PrintWriter(conn2.getOutputStream());
            out1.print(query);
            out1.close();

            HttpResult = conn2.getResponseCode();
            Log.d("BundleManager", "HTTP status code " + HttpResult);

            response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            conn2.disconnect();

            Log.i("BundleManager", "Subscription Second response -> " + response);
            String[] res1 = response.split("<br/>");
            // A status of "0" is reported as code 31 with no text; any other status sends the
            // second segment of the reply.
            if (res1[0].replaceAll("[^0-9]", "").equals("0")) {
                listener.onFailure(31);
            } else {
                // Reads the segment after the first "<br/>"; a reply with no "<br/>" makes this
                // index fail, and the exception ends in the catch below as code 5.
                listener.onResponse(32, res1[1]);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            listener.onFailure(35);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(5);
        } finally {
            if (conn != null)
                conn.disconnect();

            if (conn2 != null)
                conn2.disconnect();
        }
    }

    /**
     * Loads the packages on offer through the nonce handshake and fills packages from the second
     * reply. This is the only method that writes the static nonce. Codes reported: 3 when no nonce
     * arrives, 6 when parsing fails, 21 when it succeeds, 34 on timeout and 5 on other errors.
     */
    private void requestAvailablePackages() {
        HttpUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection conn = null, conn2 = null;
        try {
            URL url = new URL(PackageApiUrls.packageApiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            // As in the other handshakes, the empty nonce on the first call is meant to get a
            // fresh nonce back.
            String strNonce = "";
            String encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "getAvailablePackage");

            String query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            int HttpResult = conn.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + HttpResult);

            String response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
                System.out.println();

            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            conn.disconnect();
            // A non-200 reply leaves response empty; split then gives [""], whose digits are not
            // "110", so the method reports code 3 and returns before the second call.
            String[] res = response.split(",");
            if (res[0].replaceAll("[^0-9]", "").equals("110") && res[1] != null) {
                int firstIndexOfEqual = res[1].indexOf("=");
                strNonce = res[1].substring(firstIndexOfEqual + 1);
                // Saved to the shared static field so that a later requestSubscriptionDetails call
                // can sign its single request with this nonce.
                nonce = strNonce;
                Log.i("BundleManager", "First Request ->Nonce Received=" + strNonce);
            } else {
                listener.onFailure(3);
                return;
            }

            URL url2 = new URL(PackageApiUrls.packageApiUrl);
            conn2 = (HttpURLConnection) url2.openConnection();
            conn2.setConnectTimeout(30 * 1000);
            conn2.setReadTimeout(30 * 1000);

            // The parameters are rebuilt for the second call with the fresh nonce and the matching
            // hash; the type stays getAvailablePackage.
            encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);
            parameters.clear();

            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "getAvailablePackage");
            Log.v("PakcageUrl", "Package url: " + PackageApiUrls.packageApiUrl +
                    "?" + "user=" + user + "&password=" + encodedMD5 + "&nonce=" + strNonce + "&type=getAvailablePackage");

            query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn2.setDoOutput(true);
            conn2.setRequestMethod("GET");
            conn2.setFixedLengthStreamingMode(query.getBytes().length);
            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out1 = new PrintWriter(conn2.getOutputStream());
            out1.print(query);
            out1.close();

            HttpResult = conn2.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + HttpResult);

            response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
                System.out.println("chk2 " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            conn2.disconnect();
            // The parser's boolean decides between code 6 and code 21; the list is whatever the
            // parser left in packages.
            boolean parsed = PromotionPackage.parseFirstResponse(response, packages);
            if (!parsed) {
                listener.onFailure(6);
            } else {
                listener.onFailure(21);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            listener.onFailure(34);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(5);
        } finally {
            if (conn != null)
                conn.disconnect();

            if (conn2 != null)
                conn2.disconnect();
        }
    }

    /**
     * Sends the auto-renew flag through the nonce handshake. Codes reported: 51 when the second
     * reply's status is "0", 3 for a missing nonce or any other status, 4 on timeout and 5 on
     * other errors.
     */
    private void requestAutoRenew(int autoRenew) {
        HttpUtils.disableKeepAliveOnOldDevices();
        HttpURLConnection conn = null, conn2 = null;
        try {
            URL url = new URL(PackageApiUrls.packageApiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            String strNonce = "";
            String encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "updateAutoRenewStatus");
            // The flag is sent as its decimal string, for example 1 becomes "1", in both calls.
            parameters.put("autorenew", autoRenew + "");

            String query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            int HttpResult = conn.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + HttpResult);

            String response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            conn.disconnect();
            // The status variable is filled only from the second reply; the first reply is used
            // only to extract the nonce.
            String[] res = response.split(",");
            String status = "";
            if (res[0].replaceAll("[^0-9]", "").equals("110") && res[1] != null) {
                int firstIndexOfEqual = res[1].indexOf("=");
                strNonce = res[1].substring(firstIndexOfEqual + 1);
                Log.i("BundleManager", "First Request ->Nonce Received=" + strNonce);
            } else {
                listener.onFailure(3);
                return;
            }

            URL url2 = new URL(PackageApiUrls.packageApiUrl);
            conn2 = (HttpURLConnection) url2.openConnection();
            conn2.setConnectTimeout(30 * 1000);
            conn2.setReadTimeout(30 * 1000);

            encodedMD5 = PromotionPackage.computeMd5(strNonce, user, pin);
            parameters.clear();

            parameters.put("user", user);
            parameters.put("password", encodedMD5);
            parameters.put("nonce", strNonce);
            parameters.put("type", "updateAutoRenewStatus");
            parameters.put("autorenew", autoRenew + "");

            query = HttpUtils.buildQueryString(parameters, "BundleManager");

            conn2.setDoOutput(true);
            conn2.setRequestMethod("GET");
            conn2.setFixedLengthStreamingMode(query.getBytes().length);
            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out1 = new PrintWriter(conn2.getOutputStream());
            out1.print(query);
            out1.close();

            HttpResult = conn2.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + HttpResult);

            response = "";

            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                response = sb.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + HttpResult);
            }
            conn2.disconnect();
            // The second reply is split on "<br/>" and only its first segment is examined below.
            String[] responseArray = response.split("<br/>");
            if (responseArray.length < 1) {
                Log.e("Package", "response Length: " + responseArray.length);
                listener.onFailure(3);
                return;
            }
            // Takes the text after the first "=", so "status=0" gives "0". If that segment has no
            // "=", index 1 does not exist and the exception is reported as code 5.
            status = responseArray[0].split("=")[1];
            // Only an exact "0" counts as success; the value is not reduced to digits first, so "
            // 0" or "0;" fall through to code 3.
            if (status.equals("0")) {
                listener.onFailure(51);
            } else {
                Log.e("Package", "status: " + status);
                listener.onFailure(3);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            listener.onFailure(4);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(5);
        } finally {
            if (conn != null)
                conn.disconnect();

            if (conn2 != null)
                conn2.disconnect();
        }
    }
}
