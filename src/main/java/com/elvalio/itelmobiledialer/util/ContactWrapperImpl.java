/*
 * Contact access built on the ContactsContract provider. startPicker opens the system contact
 * picker, and the picked contact's Uri is then passed to getContacts. getContacts returns a flat
 * list: the display name first, then every phone number stored for that contact.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactWrapperImpl extends ContactHelper {

    @Override
    public void startPicker(Activity activity, int request_code) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI), request_code);
    }

    @Override
    public List<String> getContacts(Context context, Uri uri) {
        List<String> arrayContacts=new ArrayList<String>();

        // Only the first row of the picked Uri is read. When the query returns no rows, the list
        // comes back empty.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if(cursor.moveToFirst()) {
            String mobileContacts = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // HAS_PHONE_NUMBER is read as a string, and "1" means the contact has at least one
            // number. Contacts without a number give an empty list with no name.
            if (mobileContacts.equals("1")) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                arrayContacts.add(name);

                // A second query reads the Phone data rows whose CONTACT_ID equals this contact's
                // _ID. For example, id 42 gives the selection "contact_id = 42", and each matching
                // row adds one number after the name.
                Cursor phones = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                        null, null);
                int number_column_index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (phones.moveToNext()) {
                    String phNumber = phones.getString(number_column_index);
                    arrayContacts.add(phNumber);
                }
                phones.close();
            }
        }
        // Both cursors are closed before returning, so only the plain string list leaves this
        // method.
        cursor.close();
        return arrayContacts;
    }
}
