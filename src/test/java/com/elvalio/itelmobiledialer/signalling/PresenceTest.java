/*
 * Checks presence between the two accounts that TwoAccounts sets up, driven through the app's
 * screens or by the peer. Each test acts either in the UI or as 1002. It then polls with
 * waitUntil, which keeps the main looper running, until the switch's Presence record, the local
 * database or the shown views reach the expected state. The picture test also goes through the web
 * services' upload URL.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.ImageUploader;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Presence between the app (1001) and its friend 1002 over the stand-in switch, with the pictures
 * it tells of from the stand-in web services.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest extends TwoAccounts {

    @Test
    public void busyWithANoteInTheStatusScreenReachesTheSwitch() throws Exception {
        IMSFragmentActivity screen = open(IMSFragmentActivity.class, new Intent());
        screen.findViewById(R.id.status).performClick();
        // The busy check box exists only after the status view has appeared, so the test waits for
        // it before typing the note and clicking.
        waitUntil(() -> screen.findViewById(R.id.ims_status_busy_chek) != null);
        ((TextView) screen.findViewById(R.id.ims_status_textview)).setText("In a meeting");
        screen.findViewById(R.id.ims_status_busy_chek).performClick();
        // The switch keeps each account's latest publish as a status and note pair, and the test
        // passes once 1001's entry matches both.
        waitUntil(() -> Arrays.equals(new String[] {"busy", "In a meeting"}, presence.published.get("1001")));
    }

    @Test
    public void theFriendGoingAwayShowsInTheFriendsListAndTheOpenChat() throws Exception {
        SendMessageActivity chat = open(SendMessageActivity.class, new Intent().putExtra("number", "1002"));
        // The peer publishes as 1002, so the switch notifies 1001, which setup has subscribed to
        // 1002.
        peer.request("PUBLISH", "1002", "X-Presence: away\r\n", "At lunch");
        ImageView state = chat.findViewById(R.id.state);
        // The stored status and the chat's state icon update separately, so the wait covers both.
        waitUntil(() -> db.getPresenceStatus("1002") == 3
                && shadowOf(state.getDrawable()).getCreatedFromResId() == android.R.drawable.presence_away);
        Cursor friends = db.getSubscribedContacts();
        friends.moveToFirst();
        // The note sent in the publish body ends up in the presencenote column of the subscribed
        // contacts.
        assertEquals("At lunch", friends.getString(friends.getColumnIndex("presencenote")));
        friends.close();
    }

    @Test
    public void theFriendsNewPictureDownloadsIntoTheOpenChat() throws Exception {
        // A message from 1002 is sent before the chat opens, so the chat has a row that carries
        // 1002's avatar.
        peer.request("MESSAGE", "1001", "Timestamp: 1000\r\n", "Hi from Bob");
        ListView messages = open(SendMessageActivity.class, new Intent().putExtra("number", "1002")).findViewById(R.id.message_list);
        // A Callable, so each call reads the current drawable, which the app replaces when the new
        // picture arrives.
        Callable<Bitmap> avatar = () -> ((BitmapDrawable) ((ImageView) messages.getChildAt(0).findViewById(R.id.contact_image_he)).getDrawable()).getBitmap();
        waitUntil(() -> messages.getChildCount() == 1);
        // Kept to compare by identity: any new bitmap object counts as the download having
        // happened.
        Bitmap placeholder = avatar.call();

        // Bob's phone uploads a new picture (the same uploader, as 1002); the switch tells the app its hash.
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "bob.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The upload uses the app's own ImageUploader but signs in as 1002, so the switch's record
        // for 1002 gets the new picture and 1001 has to fetch it.
        new ImageUploader(messages.getContext()).uploadImage(web.getPictureUrl(), null, "1002", "secret", file.getPath());
        waitUntil(() -> avatar.call() != placeholder);
        int shown = avatar.call().getPixel(5, 5);
        // JPEG compression shifts colours slightly, so the check allows a margin instead of
        // requiring exact blue.
        assertTrue(Color.blue(shown) > 0xf0 && Color.red(shown) < 0x10);
        // After the download, the app's stored hash for 1002 matches the one the switch holds.
        assertEquals(switchboard.accounts.get("1002").pictureHash, db.getPictureHash("1002"));
    }

    @Test
    public void aContactRemovedFromTheAddressBookIsUnsubscribed() throws Exception {
        // Setup only ensures 1002 is a contact, and the subscription can arrive later, so the test
        // waits for it first.
        waitUntil(() -> presence.watching.get("1001").contains("1002"));
        addressBook.remove("1002");
        // The provider sends no change notice of its own, so the test fires the contacts change by
        // hand.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitUntil(() -> !presence.watching.get("1001").contains("1002") && !db.containsContact("1002"));
    }
}
