/*
 * Writes chat messages straight into CallLogDatabase and then checks what the history screen and
 * the chat screen do with them: selection, time shown, forwarding, choosing a contact, media
 * capture, previews, opening files and playback. store saves a message as a direct or group
 * message, noon gives times a minute apart, and file writes a three-byte file in the app's files
 * directory. history and onlyRow wait through TwoAccounts.waitFor until the list holds the
 * expected number of rows before building any.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.signalling.TwoAccounts;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message history and the chat screen, on messages stored in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single shared instance, so messages stored here are the ones the screens read.
     */
    private final CallLogDatabase db = CallLogDatabase.getInstance(app);

    private void store(String number, String groupId, String content, long date) {
        ChatMessage m = new ChatMessage();
        m.number = number;
        m.groupId = groupId;
        m.content = content;
        m.timestamp = date;
        // Each stored message gets status 200.
        m.status = 200;
        // A null group id stores a direct message; any other stores it in that group.
        if (groupId == null) db.insertMessage(m); else db.insertGroupMessage(m);
    }

    private static long noon(int minute) {
        // Milliseconds are left as Calendar.getInstance gave them, so only the minute tells the
        // times apart.
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JANUARY, 5, 12, minute, 0);
        return c.getTimeInMillis();
    }

    /** The chat's only row, bound. */
    private View onlyRow(Activity chat) throws Exception {
        ListView list = chat.findViewById(R.id.message_list);
        assertTrue(TwoAccounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // Built with no recycled view, so the row is bound fresh.
        return list.getAdapter().getView(0, null, list);
    }

    private ActivityController<SendMessageActivity> chat(String number) {
        return Robolectric.buildActivity(SendMessageActivity.class, new Intent(app, SendMessageActivity.class).putExtra("number", number)).setup();
    }

    private File file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        return f;
    }

    /** The message history, once it lists count conversations. */
    private ListView history(int count) throws Exception {
        IMSFragmentActivity screen = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        ListView history = screen.findViewById(R.id.ims_history);
        assertTrue(TwoAccounts.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == count));
        // The delete button is pressed before returning; the tests then read the rows' item_select
        // boxes.
        screen.findViewById(R.id.delete_ims_log).performClick();
        return history;
    }

    @Test
    public void aRecycledHistoryRowKeepsItsOwnSelection() throws Exception {
        // Group g1 holds 2002 and 2003.
        db.insertGroup("c1", "g1", "Team", "2002;2003", 1);
        store("2002", "g1", "in the group", noon(7));
        store("2002", null, "to 2002", noon(6));
        store("2003", null, "to 2003", noon(5));
        // Three conversations: the group at 12:07, then 2002 and 2003, newest first as the indexes
        // show.
        ListView history = history(3);
        ((CheckBox) history.getAdapter().getView(0, null, history).findViewById(R.id.item_select)).setChecked(true);
        // The 2003 row's view shows the selected group next; 2002's own chat stays unselected.
        history.getAdapter().getView(0, history.getAdapter().getView(2, null, history), history);
        assertFalse(((CheckBox) history.getAdapter().getView(1, null, history).findViewById(R.id.item_select)).isChecked());
    }

    @Test
    public void aHistoryRowShowsTheTimeReadably() throws Exception {
        store("2003", null, "to 2003", noon(5));
        ListView history = history(1);
        // Stored at 12:05, the row's time ends in "12:05 PM".
        assertTrue(((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.pcl_time)).getText().toString().endsWith("12:05 PM"));
    }

    @Test
    public void aForwardedMessageOpensTheOtherContactsChatWithTheText() throws Exception {
        ActivityController<SendMessageActivity> controller = chat("1002");
        // forwardText is static; the chat takes it when rebuilt.
        SendMessageActivity.forwardText = "Forwarded";
        // Request code 100 with 1003 as the contact picked for forwarding.
        controller.get().onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("number", "1003"));
        SendMessageActivity first = controller.get();
        // The intent the chat started is delivered to it as a new intent.
        controller.newIntent(shadowOf(first).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilt from the forwarding intent (a device relaunches with the intent last set; the
        // test's controller relaunches with its own).
        assertTrue(controller.get() != first);
        // The first screen's intent now names 1003.
        assertEquals("1003", first.getIntent().getStringExtra("number"));
        assertEquals("Forwarded", ((EditText) controller.get().findViewById(R.id.message_out)).getText().toString());
    }

    @Test
    public void choosingOnePersonBringsAnOpenChatForward() {
        IMSFragmentActivity screen = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        java.util.ArrayList<String> numbers = new java.util.ArrayList<>(java.util.Collections.singletonList("1003"));
        // Request code 1001 with a single number chosen.
        screen.onActivityResult(1001, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectednumbers", numbers));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("1003", started.getStringExtra("number"));
        // The chat is started to be brought forward rather than opened anew.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void cancellingAVideoKeepsTheEarlierPhoto() throws Exception {
        ComponentName camera = new ComponentName("camera", "Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // A camera that answers video capture, so the chat finds an app to start.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        SendMessageActivity chat = chat("1002").get();
        // The path a photo taken before holds.
        File photo = file("JPEG_1.jpg");
        // Static and private, so it is set through reflection.
        ReflectionHelpers.setStaticField(SendMessageActivity.class, "currentMediaPath", photo.getPath());
        // Option 1 starts a video capture for a result.
        chat.onOptionClicked(1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(chat).getNextStartedActivityForResult().intent.getAction());
        // Request code 103 comes back cancelled, with no data.
        chat.onActivityResult(103, Activity.RESULT_CANCELED, null);
        // Cancelling the video leaves the earlier photo's file on disk.
        assertTrue(photo.exists());
    }

    @Test
    public void aVideoRowShowsAFrameOfTheVideo() throws Exception {
        // Storage is shown as mounted for the preview to be read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File video = file("clip.mp4");
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The retriever returns this 40 × 30 frame for the video at time 1.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, frame);
        // "[file]:" before a path stores the message as a file.
        store("1002", null, "[file]:" + video.getPath(), noon(0));
        RelativeLayout media = onlyRow(chat("1002").get()).findViewById(R.id.message_multimedia_me);
        Bitmap shown = ((BitmapDrawable) ((ImageView) media.getChildAt(0)).getDrawable()).getBitmap();
        // Width and height checked at once: 40 × 1000 + 30 = 40030.
        assertEquals(40 * 1000 + 30, shown.getWidth() * 1000 + shown.getHeight());
    }

    @Test
    public void aFileNoAppCanOpenShowsANoticeInsteadOfCrashing() throws Exception {
        // Starting an activity no app can handle now throws, as on a device.
        shadowOf(app).checkActivities(true);
        File document = file("notes.pdf");
        store("1002", null, "[file]:" + document.getPath(), noon(0));
        onlyRow(chat("1002").get()).findViewById(R.id.message_multimedia_me).performClick();
        // The tap ends in a toast and the test goes on.
        assertEquals(app.getString(R.string.no_app_can_open_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheChatStopsTheClipPlaying() throws Exception {
        File clip = file("voice.mp3");
        // Ten seconds long, for both the player and the retriever.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        store("1002", null, "[file]:" + clip.getPath(), noon(0));
        ActivityController<SendMessageActivity> controller = chat("1002");
        // Tapping the clip's row starts audioPlayer.
        onlyRow(controller.get()).findViewById(R.id.audio_file_content_layout_me).performClick();
        MediaPlayer player = controller.get().audioPlayer;
        assertTrue(player.isPlaying());
        controller.pause().stop().destroy();
        // Leaving the chat takes the player to END, which means it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
