/*
 * Small HTTP helpers: one turns off connection keep-alive on Android versions before 2.2, and one
 * joins a map into an application/x-www-form-urlencoded query string.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    public static void disableKeepAliveOnOldDevices(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Keys are appended as given and only values are URL-encoded as UTF-8, in the map's iteration
     * order. For {a="x y", b="1"} in that order the result is "a=x+y&b=1", and a null map gives an
     * empty string.
     */
    public static String buildQueryString(Map<String, String> params, String tag) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();

        if (params != null) {
            boolean firstParam = true;
            for (String key : params.keySet()) {
                // Each pair is logged under tag, or under "URLParameters" when tag is null.
                Log.d(tag != null ? tag : "URLParameters", "key: " + key + " value: " + params.get(key));
                if (!firstParam){
                    encodedParams.append('&');
                }
                encodedParams.append(key).append('=').append(URLEncoder.encode(params.get(key), "UTF-8"));
                firstParam = false;
            }
        }

        return encodedParams.toString();
    }
}
