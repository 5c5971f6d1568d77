package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class TelephonyInfo {
    private String line1Number;
    private String line2Number;

    /**
     * Returns null rather than an empty list when neither line has a number. For example, line1 ""
     * with line2 "555" gives a list holding only "555".
     */
    public ArrayList<String> getPhoneNumbers(){
        ArrayList<String> phoneNumbers = new ArrayList<>();
        if (line1Number != null && line1Number.length() != 0)
            phoneNumbers.add(line1Number);
        if (line2Number != null && line2Number.length() != 0)
            phoneNumbers.add(line2Number);
        if (phoneNumbers.size() == 0)
            return null;
        return phoneNumbers;
    }

    private static TelephonyInfo telephonyInfo;


    private TelephonyInfo() {
    }

    /**
     * Values are read once, on the first call. Later calls return the cached instance and ignore
     * their context, so numbers never refresh.
     */
    public static TelephonyInfo getInstance(Context context) {

        if (telephonyInfo == null) {

            telephonyInfo = new TelephonyInfo();

            TelephonyManager telephonyManager = ((TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE));


            telephonyInfo.line1Number = telephonyManager.getLine1Number();
            telephonyInfo.line2Number = null;

            try {
                // The per-slot lookup for slot 0 runs only when the standard getter gave nothing,
                // while slot 1 is always tried. If any Gemini call throws, the whole block falls
                // to the catch, which retries with "getLine1Number(int)" under the same
                // conditions.
                if (telephonyInfo.line1Number == null || telephonyInfo.line1Number.length() == 0)
                    telephonyInfo.line1Number = getLineNumber(context, "getLine1NumberGemini", 0);
                telephonyInfo.line2Number = getLineNumber(context, "getLine1NumberGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                e.printStackTrace();

                try {
                    if (telephonyInfo.line1Number == null || telephonyInfo.line1Number.length() == 0)
                        telephonyInfo.line1Number = getLineNumber(context, "getLine1Number", 0);
                    telephonyInfo.line2Number = getLineNumber(context, "getLine1Number", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return telephonyInfo;
    }

    /**
     * Looks up a public method with one int parameter on the manager's runtime class and calls it
     * with the slot index. Any failure, whether the method is missing, the call is refused or the
     * call fails inside, is rethrown as GeminiMethodNotFoundException naming the method.
     */
    private static String getLineNumber(Context context, String methodName, int slot) throws GeminiMethodNotFoundException{
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method lineNumberGetter = telephonyClass.getMethod(methodName, new Class[]{int.class});
            Object number = lineNumberGetter.invoke(telephonyManager, slot);
            // A null result stays null. Any other result is turned into a string.
            return number != null ? number.toString() : null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeminiMethodNotFoundException(methodName);
        }
    }

    private static class GeminiMethodNotFoundException extends Exception {

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }
}
