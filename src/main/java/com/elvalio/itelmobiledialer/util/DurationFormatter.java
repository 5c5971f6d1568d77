/*
 * Stateless static helpers for the dialer. Durations become clock text through DateUtils, and
 * network checks read the currently active connection. Phone numbers are reduced to international
 * digit strings using CountryCodes. The rest copies files, creates camera target files, converts
 * dp to pixels and reads SIPProvider's operator configuration for an update link.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers: call durations, network state, files and numbers.
 */
public class DurationFormatter {

    /**
     * A call duration in seconds as "MM:SS", or "H:MM:SS" from one hour on.
     */
    public static CharSequence formatDuration(long seconds) {
        // For example, 75 gives "01:15" and 3725 gives "1:02:05".
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * A call-through call is placed by the native dialer; its duration reads the same way.
     */
    public static CharSequence formatCallThroughDuration(long seconds) {
        return formatDuration(seconds);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // getActiveNetworkInfo returns null when no network is active, so that case reads as not
        // available instead of throwing.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The IM or SMS address of a number: digits only, in international form. "+" and "00" are
     * dropped; a national number (one leading 0) takes the country code of the user's own
     * account number when that is known.
     */
    public static String formatNumber(String number, String username) {
        // Strips every non-digit, so spaces, dashes and the '+' are gone before the prefix checks;
        // number must not be null.
        String digits = number.replaceAll("\\D", "");
        // The '+' is tested on the original string because digits has already lost it; trim lets a
        // leading space pass, so " +44 12" gives "4412".
        if (number.trim().startsWith("+")) {
            return digits;
        }
        // Must come before the single-zero check, which "00" would also satisfy: "0044 12" gives
        // "4412" here, not a dial code plus "044".
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        if (digits.startsWith("0") && username != null) {
            String code = "";
            // Keeps the longest dial code the username starts with, so an account "1684555" picks
            // "1684" over "1". Example: number "0123" with username "44987" gives code "44" and
            // result "44123".
            for (String c : CountryCodes.countryCodes) {
                if (username.startsWith(c) && c.length() > code.length()) {
                    code = c;
                }
            }
            if (code.length() > 0) {
                return code + digits.substring(1);
            }
        }
        return digits;
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * join(";", {"111", "222"}) gives "111;222".
     */
    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream. The nested finally blocks close the
                // output and then the input even when a write throws. They also close the input
                // when opening the output fails.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A new, empty JPEG file in the pictures folder, for the camera to write to.
     */
    public static File createImageFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // createTempFile inserts a generated part between prefix and suffix and creates the file
        // empty on disk, so two calls in the same millisecond still get different names.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }

    /**
     * Whether a newer version is available: the operator's configuration gives an autoUpdateUrl,
     * which the update dialogue opens.
     */
    public static boolean isUpdateAvailable() {
        return SIPProvider.getStunInfo().autoUpdateUrl.length() != 0;
    }
}
