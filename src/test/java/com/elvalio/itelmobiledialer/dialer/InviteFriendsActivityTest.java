package com.elvalio.itelmobiledialer.dialer;

import android.app.PendingIntent;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InviteFriendsActivityTest.RecordingSmsManager.class)
public class InviteFriendsActivityTest {

    /** Keeps the destination of every SMS sent, where ShadowSmsManager keeps only the last. */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        static final List<String> destinations = new ArrayList<String>();
        static String lastText;

        @Implementation
        @Override
        protected void sendTextMessage(String destination, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            destinations.add(destination);
            lastText = text;
        }
    }

    @Test
    public void smsInvitationGoesToEachCheckedContact() {
        TestAddressBook.install();
        TestAddressBook.addContact("Bob", "+15550002");
        TestAddressBook.addContact("Alice", "+15550001");
        TestAddressBook.addContact("Carol", "+15550003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteFriendsActivity.class).putExtra("type", "sms");
        InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.invite_list);
        assertEquals(3, list.getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        activity.findViewById(R.id.send_invitation).performClick();

        assertEquals(Arrays.asList("+15550001", "+15550003"), RecordingSmsManager.destinations);
        assertTrue(RecordingSmsManager.lastText.contains(activity.getString(R.string.app_name)));
        assertTrue(activity.isFinishing());
    }
}
