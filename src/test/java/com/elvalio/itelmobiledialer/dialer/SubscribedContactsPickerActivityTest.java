/*
 * Stores two contacts in CallLogDatabase, opens the picker on them and checks that tapping a row
 * returns that contact's number with RESULT_OK and closes the picker.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscribedContactsPickerActivityTest {

    @Test
    public void returnsTheTappedAppUser() throws InterruptedException {
        // A shared instance; the contacts added here are what the picker lists.
        CallLogDatabase db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addContact("1001");
        db.addContact("1002");
        SubscribedContactsPickerActivity activity = Robolectric.buildActivity(SubscribedContactsPickerActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.friend_list);
        // The list fills later, so for up to 500 rounds of 10 ms the looper is idled and the list
        // laid out at 480 × 800 until both rows exist as children.
        for (int i = 0; i < 500 && list.getChildCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            list.layout(0, 0, 480, 800);
        }
        assertEquals(2, list.getChildCount());
        // Child 1 is the second row, which returns "1002".
        list.getChildAt(1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1002", shadowOf(activity).getResultIntent().getStringExtra("number"));
        assertTrue(activity.isFinishing());
    }
}
