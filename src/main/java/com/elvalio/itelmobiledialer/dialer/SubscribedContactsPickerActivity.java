/*
 * Hosts SubscribedContactListFragment as the whole content view, so the caller's onActivityResult
 * receives the number the fragment returns.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvalio.itelmobiledialer.ims.SubscribedContactListFragment;

/**
 * Lets the user pick one app user. SubscribedContactListFragment sets RESULT_OK with the tapped
 * row's "number" and finishes; Back leaves RESULT_CANCELED.
 */
public class SubscribedContactsPickerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // Adding into android.R.id.content means the activity needs no layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SubscribedContactListFragment()).commit();
        }
    }
}
