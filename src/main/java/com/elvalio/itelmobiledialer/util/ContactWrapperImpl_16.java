/*
 * Contact access built on the older Contacts.Phones provider. The picker chooses a phone entry
 * directly, and getContacts reads only its NUMBER column from the first row.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactWrapperImpl_16 extends ContactHelper {
    @Override
    public void startPicker(Activity activity, int request_code) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                Contacts.Phones.CONTENT_URI), request_code);
    }

    @Override
    public List<String> getContacts(Context context, Uri uri) {
        List<String> arrayContacts=new ArrayList<String>();
        String[] projection = { Contacts.Phones.NUMBER };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();

        // An empty entry fills index 0, the slot where ContactWrapperImpl puts the display name.
        // This keeps the number at index 1 in both implementations.
        arrayContacts.add("");
        arrayContacts.add(cursor.getString(cursor.getColumnIndex(Contacts.Phones.NUMBER)));
        cursor.close();
        return arrayContacts;
    }
}
