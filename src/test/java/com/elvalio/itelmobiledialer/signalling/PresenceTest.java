package com.elvalio.itelmobiledialer.signalling;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Presence between the app (1001) and its friend 1002 over the stand-in switch.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest extends TwoAccounts {

    @Test
    public void busyWithANoteInTheStatusScreenReachesTheSwitch() throws Exception {
        IMSFragmentActivity screen = open(IMSFragmentActivity.class, new Intent());
        screen.findViewById(R.id.status).performClick();
        waitUntil(() -> screen.findViewById(R.id.ims_status_busy_chek) != null);
        ((TextView) screen.findViewById(R.id.ims_status_textview)).setText("In a meeting");
        screen.findViewById(R.id.ims_status_busy_chek).performClick();
        waitUntil(() -> Arrays.equals(new String[] {"busy", "In a meeting"}, presence.published.get("1001")));
    }

    @Test
    public void theFriendGoingAwayShowsInTheFriendsListAndTheOpenChat() throws Exception {
        SendMessageActivity chat = open(SendMessageActivity.class, new Intent().putExtra("number", "1002"));
        peer.request("PUBLISH", "1002", "X-Presence: away\r\n", "At lunch");
        ImageView state = chat.findViewById(R.id.state);
        waitUntil(() -> db.getPresenceStatus("1002") == 3
                && shadowOf(state.getDrawable()).getCreatedFromResId() == android.R.drawable.presence_away);
        Cursor friends = db.getSubscribedContacts();
        friends.moveToFirst();
        assertEquals("At lunch", friends.getString(friends.getColumnIndex("presencenote")));
        friends.close();
    }

    @Test
    public void aContactRemovedFromTheAddressBookIsUnsubscribed() throws Exception {
        waitUntil(() -> presence.watching.get("1001").contains("1002"));
        addressBook.remove("1002");
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitUntil(() -> !presence.watching.get("1001").contains("1002") && !db.containsContact("1002"));
    }
}
