/*
 * Creates one implementation on first use, chosen by the running SDK level, and caches it for the
 * process. Callers see only the two abstract methods.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.List;

/**
 * Picks a contact and reads its numbers. getInstance chooses ContactWrapperImpl where the
 * ContactsContract provider exists (SDK 5 and later) and ContactWrapperImpl_16 before that.
 */
public abstract class ContactHelper {
    private static ContactHelper instance;

    /**
     * Synchronized so that two first calls cannot build two instances.
     */
    public static synchronized ContactHelper getInstance() {
        if (instance == null) {
            // ECLAIR is API level 5. The check runs once because the result is cached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                instance = new ContactWrapperImpl();
            } else {
                instance = new ContactWrapperImpl_16();
            }
        }
        return instance;
    }

    /**
     * Opens the system contact picker; the result comes back to the activity with requestCode.
     */
    public abstract void startPicker(Activity activity, int requestCode);

    /**
     * Reads the picked uri: index 0 is the name ("" when unknown), the rest are its numbers.
     */
    public abstract List<String> getContacts(Context context, Uri uri);
}
