/*
 * Exercises the SMS screens over CallLogDatabase and TestAddressBook, with no switch involved.
 * Rows are inserted straight into the database. shown then forces the loaders and row binders to
 * run by idling the main looper, and lays the ListView out at a fixed size so its child rows
 * exist. Tests read row text and status icons, follow the thread intent, rebuild the number
 * chooser after rotation, and check that a multi-select delete removes only the rows checked in
 * the current selection.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.util.TestAddressBook;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** SMS as the Messages tab shows them: the SMS page and a number's thread. */
@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {

    /** The list laid out after the loaders and row binders ran. */
    private static ListView shown(ListView list) throws Exception {
        // Twenty rounds of 10 ms sleep plus looper idle give background loaders time to deliver
        // their cursors.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A ListView creates child rows only on layout; measuring exactly 480 by 800 gives it room
        // for the rows under test.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Status icons are compared by the drawable's resource id.
        return shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anSmsShowsOnTheSmsPageAndInItsThreadWhichFollowsItsStatusAndTheNextOne() throws Exception {
        TestAddressBook.install();
        TestAddressBook.addContact("Alice", "5550101");
        CallLogDatabase db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
        IMSFragmentActivity messages = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        messages.findViewById(R.id.group_messages).performClick();
        // Stored pending as SIPProvider stores an SMS it sends, then marked as the switch answers.
        long id = db.insertSms("5550101", "Hello", 2);

        // One row per number, so one SMS gives one row.
        ListView page = shown(messages.findViewById(R.id.sms_history));
        assertEquals(1, page.getChildCount());
        // A row's duration field shows the thread's last message text.
        assertEquals("Alice Hello", text(page.getChildAt(0), R.id.pcl_name) + " " + text(page.getChildAt(0), R.id.pcl_duration));
        page.getChildAt(0).performClick();
        // Clicking the row starts the thread screen; the captured intent is used to build it.
        Intent open = shadowOf(messages).getNextStartedActivity();
        ShowSMSDetailsActivity thread = Robolectric.buildActivity(ShowSMSDetailsActivity.class, open).setup().get();
        assertEquals("Alice", ((TextView) thread.findViewById(R.id.contact_name)).getText().toString());
        ListView sms = shown(thread.findViewById(R.id.sms_list));
        assertEquals("Hello", text(sms.getChildAt(0), R.id.content_text));
        // The row inserted with status 2 shows the pending icon.
        assertEquals(R.drawable.ims_sending_pending, icon(sms.getChildAt(0)));

        // The first SMS changes to status 0 and a second is added with status 1, so the thread
        // should show the success icon then the failed icon.
        db.updateSmsStatus(id, 0);
        db.insertSms("5550101", "Again", 1);
        // Idling again lets the thread list reload after the database changes.
        shown(sms);
        assertEquals(2, sms.getChildCount());
        assertEquals(R.drawable.ims_sending_success, icon(sms.getChildAt(0)));
        assertEquals("Again", text(sms.getChildAt(1), R.id.content_text));
        assertEquals(R.drawable.ims_sending_failed, icon(sms.getChildAt(1)));
        // The SMS page follows too: its row now shows the newest text.
        assertEquals("Again", text(shown(page).getChildAt(0), R.id.pcl_duration));
    }

    @Test
    public void theNumberChooserKeepsTheNameAndEveryNumberAcrossRotation() throws Exception {
        TestAddressBook.install();
        long id = TestAddressBook.addContact("Alice", "5550101");
        // The address book's private static database is reached by reflection to give the same
        // contact a second number.
        SQLiteDatabase book = ReflectionHelpers.getStaticField(TestAddressBook.class, "db");
        book.execSQL("INSERT INTO data (contact_id, display_name, mimetype, data1) VALUES (?, 'Alice', ?, '5550102')",
                new Object[] {id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        ActivityController<NewSMSActivity> screen = Robolectric.buildActivity(NewSMSActivity.class).setup();
        screen.get().findViewById(R.id.add_contact).performClick();
        // Answers the contact picker with the contact's URI, as if the user had picked it.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
        // recreate destroys and rebuilds the activity, which must bring back the chosen contact
        // from its saved state.
        screen.recreate();
        // The system rebuilds the shown chooser from the saved state; Robolectric's shadow does not.
        screen.get().showDialog(R.id.add_contact);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alice", shadowOf(chooser).getTitle().toString());
        // Both of the contact's numbers survived the rebuild.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
    }

    /** Checks the first row kept off the list, leaves and re-enters selection, checks the second and deletes. */
    private static void checkLeaveCheckAnotherAndDelete(ListView list, View toggle) {
        // Rows are built straight from the adapter, not taken from the screen. The toggle enters
        // selection, row 0 is checked, the toggle leaves and re-enters, row 1 is checked, and
        // take_action deletes.
        toggle.performClick();
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.item_select)).setChecked(true);
        toggle.performClick();
        toggle.performClick();
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.item_select)).setChecked(true);
        ((View) list.getParent()).findViewById(R.id.take_action).performClick();
    }

    private static CallLogDatabase twoThreads() {
        CallLogDatabase db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Two numbers give two threads, the second one inserted later.
        db.insertSms("5550101", "Older", 0);
        db.insertSms("5550102", "Newer", 0);
        return db;
    }

    @Test
    public void aSelectionLeftBehindIsNotDeletedWithTheNextOne() throws Exception {
        CallLogDatabase db = twoThreads();
        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        checkLeaveCheckAnotherAndDelete(shown(history.findViewById(R.id.sms_history)), history.findViewById(R.id.delete_sms_log));
        // The newer thread is row 0 and was checked first; its check must be dropped on leaving
        // selection, so only the older thread, row 1, is deleted.
        assertEquals(1, db.querySms("5550102").getCount());
        assertEquals(0, db.querySms("5550101").getCount());
    }

    @Test
    public void aSelectionLeftBehindOnTheSmsPageIsNotDeletedWithTheNextOne() throws Exception {
        CallLogDatabase db = twoThreads();
        IMSFragmentActivity messages = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        messages.findViewById(R.id.group_messages).performClick();
        // Runs the same steps on the Messages tab's SMS page, which has its own delete toggle.
        checkLeaveCheckAnotherAndDelete(shown(messages.findViewById(R.id.sms_history)), messages.findViewById(R.id.delete_ims_log));
        assertEquals(1, db.querySms("5550102").getCount());
        assertEquals(0, db.querySms("5550101").getCount());
    }
}
