/*
 * Runs the top-up screens against a TopUpServer that shares a Switchboard's accounts. The screens'
 * AsyncTasks are queued on a paused executor and run only inside await, after the screen under
 * test has been set up. The happy path is traced from the quote, through confirmation, to a
 * pending record in CallLogDatabase that the log screen then resolves. Other tests cover a failed
 * login, choosing among a contact's several numbers, and the log screen's receivers and select-all
 * box.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.TopUpRecord;
import com.elvalio.itelmobiledialer.util.TestAddressBook;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.switchboard.Switchboard;
import stubs.topup.TopUpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The top-up screens against the stand-in server, as the More page opens them. */
@RunWith(RobolectricTestRunner.class)
public class TopUpScreensTest {
    private Switchboard switchboard;
    private TopUpServer server;
    /** Holds the screens' AsyncTasks until await, when the screen has resumed and registered its receivers. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        // Must run before any screen is built, so that every AsyncTask goes to background instead
        // of running on its own.
        ShadowPausedAsyncTask.overrideExecutor(background);
        switchboard = new Switchboard(0);
        switchboard.addAccount("5551234", "secret", "10.00", "USD");
        server = new TopUpServer(0, switchboard.accounts).start();
        // The static session is configured once here, and a test may call start again to override
        // it.
        TopUpClient.start("5551234", "secret", "127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        TopUpClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).disconnect();
        server.close();
        switchboard.close();
    }

    /**
     * Each round runs the queued tasks, checks the value, sleeps 10 ms and advances the main
     * looper by 20 ms, for 300 rounds. Both null and Boolean.FALSE mean not yet. Any other value
     * is returned, so callers can wait for an Intent as well as a condition.
     */
    private <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 300; i++) {
            background.runAll();
            T found = value.call();
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void topUpIsQuotedConfirmedLoggedAndRefreshed() throws Exception {
        final MobileTopUpActivity screen = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        final Spinner countries = screen.findViewById(R.id.topup_country);
        final Spinner operators = screen.findViewById(R.id.topup_operator);
        final Spinner services = screen.findViewById(R.id.topup_service_type);
        // The service-type spinner fills last, after the country and operator lists.
        await(() -> services.getCount() > 0);
        assertEquals("Bangladesh", countries.getSelectedItem());
        assertEquals("Bangladesh Cell", operators.getSelectedItem());

        ((EditText) screen.findViewById(R.id.mobile_number)).setText("1712345678");
        screen.findViewById(R.id.button_continue).performClick();
        // Clicking Continue with no amount only shows a toast and starts nothing.
        assertEquals(screen.getString(R.string.please_enter_topup_amount), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.topup_amount)).setText("100");
        screen.findViewById(R.id.button_continue).performClick();
        // The next started activity is null until the quote comes back, so await waits for it.
        Intent confirm = await(() -> shadowOf(screen).getNextStartedActivity());

        final Activity confirmScreen = Robolectric.buildActivity(ConfirmTopUpActivity.class, confirm).setup().get();
        assertEquals("Bangladesh Cell", ((TextView) confirmScreen.findViewById(R.id.operator)).getText().toString());
        confirmScreen.findViewById(R.id.confirm_button).performClick();
        // The confirm screen finishes itself once the top-up is sent.
        await(confirmScreen::isFinishing);
        final CallLogDatabase log = CallLogDatabase.getInstance(screen);
        assertEquals(1, log.getPendingTopUps().length);

        final Activity logScreen = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        // Opening the log screen resolves the pending record.
        await(() -> log.getPendingTopUps().length == 0);
        // The count of 2 is one day header plus the single record row.
        await(() -> ((ListView) logScreen.findViewById(R.id.topup_history)).getAdapter().getCount() == 2);
        Cursor row = log.getTopUpLogs();
        assertTrue(row.moveToFirst());
        // Status 1 is what a completed top-up records.
        assertEquals(1, row.getInt(row.getColumnIndex("status")));
        assertEquals("100.00", row.getString(row.getColumnIndex("amount")));
        row.close();
    }

    @Test
    public void wrongPasswordShowsTheLogInFailure() throws Exception {
        // Overrides the session started in setUp, so the log-in uses the wrong password.
        TopUpClient.start("5551234", "wrong", "127.0.0.1", server.getPort());
        final MobileTopUpActivity screen = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        // showedToast gives false until the message appears, which is why await keeps polling.
        await(() -> ShadowToast.showedToast(screen.getString(R.string.login_failed)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachPickedContactWithSeveralNumbersOffersItsOwnNumbers() throws Exception {
        TestAddressBook.install();
        for (String name : new String[] {"Ann", "Bob"}) {
            long id = TestAddressBook.addContact(name, name + "1");
            android.content.ContentValues owner = new android.content.ContentValues();
            owner.put("contact_id", id);
            // Each name gets a second contact whose data rows are moved to the first contact's id,
            // so the first contact owns two numbers.
            RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse("content://com.android.contacts/data"),
                    owner, "contact_id = ?", new String[] {String.valueOf(TestAddressBook.addContact(name + "2", name + "2"))});
        }
        MobileTopUpActivity screen = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        for (String name : new String[] {"Ann", "Bob"}) {
            screen.findViewById(R.id.button_phonebook).performClick();
            // Answers the phonebook request with a filter URI naming the contact.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.android.contacts/contacts/filter/" + name)));
            // The second pick lists only its own two numbers, not those of the first.
            assertArrayEquals(new CharSequence[] {name + "1", name + "2"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        // The field ends up holding the last contact's second number.
        assertEquals("Bob2", ((EditText) screen.findViewById(R.id.mobile_number)).getText().toString());
    }

    @Test
    public void theLogScreenResumesOnceAndItsBoxesShowTheSelection() throws Exception {
        CallLogDatabase log = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 2; i++) {
            TopUpRecord record = new TopUpRecord();
            record.id = i;
            record.mobileNumber = "171234567" + i;
            record.amount = "10.00";
            record.status = 2;
            log.addTopUpRecord(record);
        }
        SQLiteDatabase db = log.getWritableDatabase();
        // The open transaction on the writable database holds back the screen's first load.
        db.beginTransaction(); // holds the first load back
        TopUpLogReportActivity screen = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        screen.onClick(screen.findViewById(R.id.trash_button)); // before the first load: nothing to select yet
        db.endTransaction();
        // Exactly one receiver for the status action, so resuming did not register it twice.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")).count());

        ListView list = screen.findViewById(R.id.topup_history);
        // Two records on one day give one header plus two rows.
        await(() -> list.getAdapter().getCount() == 3);
        screen.onClick(screen.findViewById(R.id.trash_button));
        CheckBox all = screen.findViewById(R.id.edit_option_select_all);
        all.performClick();
        // Position 1 is the first record row, just after the header.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((CheckBox) row.findViewById(R.id.item_select)).isChecked());
        all.performClick(); // unticked: the recycled row shows unticked too
        // Passing row as convertView checks that a reused view is rebound to the cleared
        // selection.
        assertFalse(((CheckBox) list.getAdapter().getView(2, row, list).findViewById(R.id.item_select)).isChecked());
    }
}
