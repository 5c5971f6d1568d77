/*
 * Exercises instant messages and group chats between the app's account and a second account over
 * the Switchboard. It builds on TwoAccounts, which supplies the running service, the peer
 * connection, the database handle db and helpers such as open, request, peerGets and waitUntil.
 * Outgoing traffic is checked at the peer as parsed SipMessage packets and in the message tables.
 * Incoming traffic is sent by the peer and checked in the tables, the chat and history lists, and
 * notifications. Some tests reach inside the service by reflection to pause its handler thread, or
 * feed a MessageProcessor directly.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.asyncloading.RecyclableDrawable;

import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import stubs.switchboard.SipMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages and groups between the app (1001) and 1002 over the stand-in switch.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends TwoAccounts {

    /** A column of the newest message stored under the number or group, or null. */
    private String newest(String column, boolean group, String key) {
        // Reads at most 50 rows and takes the last as the newest, returning null for no rows; the
        // cursor is closed by hand after the read.
        Cursor c = group ? db.getGroupMessages(key, 50) : db.getMessages(key, 50);
        String value = c.moveToLast() ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        return value;
    }

    private void send(SendMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_out)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void aMessageSentShowsSentThenDelivered() throws Exception {
        send(open(SendMessageActivity.class, new Intent().putExtra("number", "1002")), "Hello");
        SipMessage message = peerGets("MESSAGE");
        assertEquals("Hello", message.body);
        // deliverystatus reads 100 once the MESSAGE has gone out, and 200 only after the peer's
        // 200 OK comes back through the switch.
        waitUntil(() -> "100".equals(newest("deliverystatus", false, "1002")));
        peer.send(message.response(200, "OK", "", ""));
        waitUntil(() -> "200".equals(newest("deliverystatus", false, "1002")));
    }

    @Test
    public void theOpenChatShowsTheBalance() throws Exception {
        TextView info = open(SendMessageActivity.class, new Intent().putExtra("number", "1002")).findViewById(R.id.info);
        // The registration-status request makes the service fetch the balance, which the open chat
        // shows after the balance_colon label with amount and currency.
        request("GET_REGISTRATION_STATUS");
        waitUntil(() -> info.getText().toString().equals(app.getString(R.string.balance_colon) + "1.00 USD"));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        SendMessageActivity chat = open(SendMessageActivity.class, new Intent().putExtra("number", "1002"));
        send(chat, "");
        send(chat, "Next");
        // The empty send produces neither a packet nor a row: the first MESSAGE the peer gets is
        // "Next", and the table holds one row.
        assertEquals("Next", peerGets("MESSAGE").body);
        assertEquals(1, db.getMessages("1002", 50).getCount());
    }

    @Test
    public void aReplyShowsInTheHistoryWithABadgeAndInTheChat() throws Exception {
        IMSFragmentActivity screen = open(IMSFragmentActivity.class, new Intent());
        // The peer's MESSAGE carries a Timestamp header; it must land in the open history list
        // with an unread badge of 1.
        peer.request("MESSAGE", "1001", "Timestamp: 1000\r\n", "Hi from Bob");
        ListView history = screen.findViewById(R.id.ims_history);
        waitUntil(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        assertEquals("1", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.notification)).getText().toString());
        // In the chat, the reply shows in the other side's bubble, message_he.
        ListView chat = open(SendMessageActivity.class, new Intent().putExtra("number", "1002")).findViewById(R.id.message_list);
        waitUntil(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1);
        assertEquals("Hi from Bob", ((TextView) chat.getAdapter().getView(0, null, chat).findViewById(R.id.message_he)).getText().toString());
    }

    @Test
    public void twoMessagesStoredBeforeTheServiceThreadRunsEachShowTheirOwnNotification() throws Exception {
        // The service's handler looper is paused so both messages are stored before any
        // notification runs, then its tasks are run one at a time until the first notification
        // under that id appears.
        DialerService dialer = ReflectionHelpers.<ServiceController<DialerService>>getField(this, "service").get();
        ShadowPausedLooper serviceThread = (ShadowPausedLooper) shadowOf(ReflectionHelpers.<Handler>getField(dialer, "handler").getLooper());
        serviceThread.pause();
        peer.request("MESSAGE", "1001", "Timestamp: 1000\r\n", "First");
        peer.request("MESSAGE", "1001", "Timestamp: 2000\r\n", "Second");
        waitUntil(() -> "Second".equals(newest("messagecontent", false, "1002")));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        while (shadowOf(notifications).getNotification(10002) == null && !serviceThread.isIdle()) serviceThread.runOneTask();
        // Read before the thread runs on, as the second message's updater then replaces the text.
        CharSequence shown = shadowOf(notifications).getNotification(10002).extras.getCharSequence(Notification.EXTRA_TEXT);
        serviceThread.unPause();
        // The notification captured first must carry the first message's text.
        assertEquals("First", shown.toString());
    }

    @Test
    public void aLongMessageGoesInPartsAndArrivesWhole() throws Exception {
        // Builds at least 1000 characters: 44 repeats of the 23-character phrase give 1012.
        StringBuilder text = new StringBuilder();
        while (text.length() < 1000) text.append("part of a long message ");
        request("outgoingmessage", "1002", text.toString());
        // A TreeMap keyed by the part header sorts "1/3", "2/3" and "3/3" by string order, which
        // matches number order for single digits, so the parts may arrive in any order.
        TreeMap<String, SipMessage> parts = new TreeMap<>();
        while (parts.size() < 3) {
            SipMessage part = peerGets("MESSAGE");
            parts.put(part.header("X-iTelMultiPartIM"), part);
        }
        StringBuilder joined = new StringBuilder();
        for (SipMessage part : parts.values()) {
            // Each body holds at most 425 characters, so 1012 characters need three parts, and all
            // parts share the first part's Timestamp.
            assertTrue(part.body.length() <= 425);
            assertEquals(parts.firstEntry().getValue().header("Timestamp"), part.header("Timestamp"));
            joined.append(part.body);
        }
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), new ArrayList<>(parts.keySet()));
        assertEquals(text.toString(), joined.toString());

        // The peer sends the same text back split at 425 (0-425, 425-850, 850-1012) under one
        // timestamp a second ahead, so it is newer than the sent copy.
        long later = System.currentTimeMillis() + 1000;
        for (int i = 1; i <= 3; i++) {
            peer.request("MESSAGE", "1001", "Timestamp: " + later + "\r\nX-iTelMultiPartIM: " + i + "/3\r\n", text.substring((i - 1) * 425, Math.min(text.length(), i * 425)));
        }
        // The parts must be reassembled into one row of type 1, so the table holds the sent
        // message and the received one: 2 rows.
        waitUntil(() -> "1".equals(newest("messagetype", false, "1002")) && text.toString().equals(newest("messagecontent", false, "1002")));
        assertEquals(2, db.getMessages("1002", 50).getCount());
    }

    @Test
    public void aPictureSentArrivesAsAFileMessageWithItsPathOnBothSides() throws Exception {
        File picture = new File(app.getFilesDir(), "photo.png");
        byte[] pixels = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The bytes only have to round-trip unchanged.
        Files.write(picture.toPath(), pixels);
        // outgoingfile sends the path in a "[file]:" body, and the switch's messaging side ends up
        // holding the bytes under the MESSAGE's Call-ID.
        request("outgoingfile", "1002", picture.getPath());
        SipMessage message = peerGets("MESSAGE");
        assertEquals("[file]:" + picture.getPath(), message.body);
        assertEquals("[file]:" + picture.getPath(), newest("messagecontent", false, "1002"));
        waitUntil(() -> Arrays.equals(pixels, messaging.files.get(message.header("Call-ID"))));

        // For the incoming case, the bytes are registered under the packet's Call-ID before it is
        // sent, so the app's download finds them; the sender's path names no file on this device.
        String packet = SipMessage.request("MESSAGE", "1002", "1001", "127.0.0.1:" + switchboard.getPort(), "Timestamp: " + (System.currentTimeMillis() + 1000) + "\r\n", "[file]:/sdcard/DCIM/beach.png");
        messaging.files.put(new SipMessage(packet, null).header("Call-ID"), pixels);
        peer.send(packet);
        // The app stores a path of its own for the downloaded copy, so the wait covers that file
        // reaching full length before the bytes are compared.
        waitUntil(() -> newest("messagecontent", false, "1002").endsWith("beach.png") && "200".equals(newest("deliverystatus", false, "1002"))
                && new File(newest("messagecontent", false, "1002").substring("[file]:".length())).length() == pixels.length);
        File received = new File(newest("messagecontent", false, "1002").substring("[file]:".length()));
        assertArrayEquals(pixels, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void aPicturePickedFromTheGalleryIsSentAndShownScaledInTheChat() throws Exception {
        File picture = new File(app.getFilesDir(), "picked.png");
        // An 800x600 picture, with a 4:3 ratio, larger than the thumbnail.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", picture);
        SendMessageActivity chat = open(SendMessageActivity.class, new Intent().putExtra("number", "1002"));
        chat.findViewById(R.id.button_filetransfer).performClick();
        waitUntil(() -> chat.findViewById(R.id.multimedia_share_grid_view) != null);
        GridView options = chat.findViewById(R.id.multimedia_share_grid_view);
        // Entry 2 of the share grid is the gallery pick, which must start an ACTION_PICK activity
        // for a result.
        options.getAdapter().getView(2, null, options).findViewById(R.id.sharing_icon).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result hands back the file's URI as a gallery would.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("[file]:" + picture.getPath(), peerGets("MESSAGE").body);

        ListView list = chat.findViewById(R.id.message_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        RelativeLayout media = list.getAdapter().getView(0, null, list).findViewById(R.id.message_multimedia_me);
        assertEquals(View.VISIBLE, media.getVisibility());
        ImageView image = (ImageView) media.getChildAt(0);
        // Laid out at the chat's width with the picture's proportions, and decoded down to a thumbnail.
        assertEquals(image.getLayoutParams().height, (int) Math.ceil(image.getLayoutParams().width * 600 / 800.0));
        // Faded in once decoded, or at once from the cache when the list's own row decoded it first.
        waitUntil(() -> image.getDrawable() instanceof TransitionDrawable || image.getDrawable() instanceof RecyclableDrawable);
        Drawable drawable = image.getDrawable();
        RecyclableDrawable shown = (RecyclableDrawable) (drawable instanceof TransitionDrawable ? ((TransitionDrawable) drawable).getDrawable(1) : drawable);
        // The bitmap must be narrower than 800 and keep 4:3, as width times 3 equals height times
        // 4; for example, 200x150 gives 600 on both sides.
        assertTrue(shown.getBitmap().getWidth() < 800);
        assertEquals(shown.getBitmap().getWidth() * 3, shown.getBitmap().getHeight() * 4);
    }

    @Test
    public void aGroupIsCreatedRenamedAndChangedAndTheOtherMemberSeesEachNotice() throws Exception {
        // These accounts let 1003 and 1004 exist on the switch as group members.
        switchboard.addAccount("1003", "secret", "1", "USD");
        switchboard.addAccount("1004", "secret", "1", "USD");
        // Opening the chat with selected numbers, a group name and create_group sends the create
        // notice to the peer.
        open(SendMessageActivity.class, new Intent().putExtra("selectednumbers", new String[] {"1002", "1003"}).putExtra("groupname", "Team").putExtra("create_group", true));
        SipMessage created = peerGets("MESSAGE");
        assertEquals("IM_GROUP_CREATE", created.header("X-GroupStatus"));
        assertEquals("Team", created.header("Subject"));
        String groupId = created.header("X-GroupID");
        // The chat screen's static groupId is set once the group is stored.
        waitUntil(() -> groupId.equals(SendMessageActivity.groupId));

        // Each change reaches the peer as a MESSAGE whose headers carry the new Subject, the added
        // member, or the removal status with the removed member.
        request("changegroupname", groupId, "Team 2");
        assertEquals("Team 2", peerGets("MESSAGE").header("Subject"));
        request("addgroupmember", groupId, "1004");
        assertEquals("1004", peerGets("MESSAGE").header("X-Members"));
        request("removegroupmember", groupId, "1003");
        SipMessage removed = peerGets("MESSAGE");
        assertEquals("IM_GROUP_UPDATE_REMOVE 1003", removed.header("X-GroupStatus") + " " + removed.header("X-Members"));
        // The peer then announces its own leaving. The members go from 1002 and 1003, to 1002,
        // 1003 and 1004 after the add, to 1002 and 1004 after the removal, and finally to 1004
        // alone.
        peer.request("MESSAGE", groupId, "X-GroupID: " + groupId + "\r\nX-GroupStatus: IM_GROUP_UPDATE_REMOVE\r\nX-Members: 1002\r\n", "");
        // The members are written before the notice, on the service's thread.
        waitUntil(() -> {
            try (Cursor n = db.getGroupMessages(groupId, 50)) {
                // Five notices: created, renamed, added, removed and left.
                return n.getCount() == 5 && Arrays.equals(new String[] {"1004"}, db.getGroupMembers(groupId));
            }
        });

        List<String> notices = new ArrayList<>();
        Cursor c = db.getGroupMessages(groupId, 50);
        while (c.moveToNext()) notices.add(c.getString(c.getColumnIndex("messagecontent")));
        c.close();
        assertEquals(Arrays.asList("Group has been created", app.getString(R.string.you_have_changed_group_name),
                app.getString(R.string.you_have_added_someone_to_this_group), app.getString(R.string.you_have_removed_someone_from_group),
                app.getString(R.string.someone_left_group)), notices);
        assertEquals("Team 2", db.getGroupName(groupId));
    }

    @Test
    public void anotherMembersRenameIsAppliedOnceWhenTheSwitchAcknowledgesTheOkWhileItIsSent() throws Exception {
        // Stores group g1, named "Book club", with members 1002 and 1003 separated by a semicolon.
        db.insertGroup("create", "g1", "Book club", "1002;1003", 0);
        // A rename packet from 1002 with an empty member list.
        String rename = SipMessage.request("MESSAGE", "1002", "1001", "127.0.0.1:" + switchboard.getPort(),
                "X-GroupID: g1\r\nX-GroupStatus: IM_GROUP_UPDATE_SUBJECT_CHANGE\r\nSubject: Readers\r\nX-Members: \r\n", "");
        // A one-cell array lets the anonymous provider reach the processor, which is built after
        // the provider.
        MessageProcessor[] queue = new MessageProcessor[1];
        // Hands the switch's ACK to the queue while the 200 OK to the rename is being sent.
        SIPProvider provider = new SIPProvider(ReflectionHelpers.<ServiceController<DialerService>>getField(this, "service").get()) {
            @Override
            public void sendMessage(Message m) {
                if (m.msgType == Message.MessageType.IM_GROUP_UPDATE_RECV) {
                    // The ACK is the rename packet with its method changed, fed into the same
                    // queue during the send.
                    queue[0].parseIncomingMessage(new ByteArray(rename.replace("MESSAGE", "ACK")), "", 1, 1, Message.MessageType.IM_ACK_RECV, null);
                }
            }
        };
        queue[0] = new MessageProcessor(app, provider);
        queue[0].parseIncomingMessage(new ByteArray(rename), "", 1, 1, Message.MessageType.IM_GROUP_UPDATE_RECV,
                Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE);
        // The result is kept and the processor stopped before asserting, so its thread ends even
        // when the wait times out.
        boolean renamed = waitFor(() -> "Readers".equals(db.getGroupName("g1")) && newest("messagecontent", true, "g1") != null);
        queue[0].stopProcessor();
        assertTrue(renamed);
        assertEquals(app.getString(R.string.someone_has_changed_group_name), newest("messagecontent", true, "g1"));
        try (Cursor c = db.getGroupMessages("g1", 50)) {
            // Exactly one notice row, so the rename was applied once despite the ACK arriving
            // mid-send.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void anEmptyRequestedMessageIsSkippedAndTheNextGoes() throws Exception {
        request("outgoingmessage", "1002", "");
        request("outgoingmessage", "1002", "Next");
        // The empty request must not hold up the queue: the peer's first MESSAGE is "Next".
        assertEquals("Next", peerGets("MESSAGE").body);
    }

    @Test
    public void aFileMessageArrivingWithNoMediaFolderIsStoredAsItCame() throws Exception {
        // A file where the app's folder goes, so its media folder cannot be made.
        File appFolder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        appFolder.getParentFile().mkdirs();
        // createNewFile returning true confirms that a plain file now sits where the folder would
        // go.
        assertTrue(appFolder.createNewFile());
        peer.send(SipMessage.request("MESSAGE", "1002", "1001", "127.0.0.1:" + switchboard.getPort(), "Timestamp: " + (System.currentTimeMillis() + 1000) + "\r\n", "[file]:/sdcard/DCIM/beach.png"));
        // The incoming body is stored unchanged when the media folder cannot be made.
        waitUntil(() -> "[file]:/sdcard/DCIM/beach.png".equals(newest("messagecontent", false, "1002")));
    }
}
