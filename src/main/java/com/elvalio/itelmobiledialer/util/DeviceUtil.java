/*
 * Returns one device identifier: the telephony device id when the system hands one over, else the
 * Settings.Secure ANDROID_ID.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identity.
 */
public class DeviceUtil {

    /**
     * The IMEI. Without READ_PHONE_STATE, and on API 29 and later, the system refuses it; the
     * ANDROID_ID is returned then.
     */
    public static String getImei(Context context) {
        String id = null;
        try {
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            id = null;
        }
        // An empty id counts as missing just like null, so a blank device id also falls back to
        // ANDROID_ID.
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }
}
