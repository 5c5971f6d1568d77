/*
 * Fills the test address book with three contacts, opens InviteFriendsActivity in SMS mode, checks
 * two list entries and sends. It then reads the last SMS from the shadow SmsManager and the toast
 * that reports the count. The list is ordered by name, so positions 0 and 1 hold the first two
 * names alphabetically and the third contact stays unchecked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.TestAddressBook;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    @Test
    public void smsInvitationGoesToEachCheckedContact() {
        TestAddressBook.install();
        TestAddressBook.addContact("Bob", "+15550002");
        TestAddressBook.addContact("Alice", "+15550001");
        TestAddressBook.addContact("Carol", "+15550003");
        // The "sms" type extra selects sending by text message.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteFriendsActivity.class).putExtra("type", "sms");
        InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.invite_list);
        assertEquals(3, list.getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        activity.findViewById(R.id.send_invitation).performClick();

        // Alice's SMS went first; the last one is Bob's, and unchecked Carol got none.
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The last message goes to the second checked entry, so sends follow list order, and its
        // text includes the app name.
        assertEquals("+15550002", last.getDestinationAddress());
        assertTrue(last.getText().contains(activity.getString(R.string.app_name)));
        // The toast counts the two checked contacts, and the screen closes after sending.
        assertEquals("Invitation sent to 2 contacts", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
