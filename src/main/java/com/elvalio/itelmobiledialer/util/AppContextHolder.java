/*
 * Static holder for an application Context used to look up string resources.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

public class AppContextHolder {
    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void clearContext() {
        appContext = null;
    }

    public static String getString(int stringRes) {
        if (appContext != null) {
            return appContext.getString(stringRes);
        }

        // Before setContext or after clearContext, lookups return an empty string.
        return "";
    }
}
