/*
 * Drives CallLogActivity over a real call-log database. Calls are written straight to the
 * database, the three pages are opened through their tab buttons, and each page's rendered rows
 * are read back as text. Each test sets VOIP and CALLTHROUGH on the stun info before opening the
 * screen. tearDown resets it, because getStunInfo() hands every test the same object.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallInfo;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.TestAddressBook;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Recents tab's pages: all calls, VoIP calls and the call-through history. */
@RunWith(RobolectricTestRunner.class)
public class CallLogScreensTest {

    @After
    public void tearDown() {
        SIPProvider.getStunInfo().reset();
    }

    /** Logs a finished call as SIPProvider does when a call ends. */
    private static void logCall(String number, int type, long seconds) {
        CallInfo call = new CallInfo();
        call.number = number;
        call.time = System.currentTimeMillis();
        call.type = type;
        call.duration = seconds;
        CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).addCallLog(call);
    }

    /** Each row of the page's list as "name number duration", after the loader and the row binders ran. */
    private static List<String> rows(CallLogActivity screen, int page) throws Exception {
        List<String> rows = new ArrayList<>();
        // Twenty rounds of 10 ms let the loader's background query finish and its cursor reach the
        // list.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = screen.fragments.get(page).getView().findViewById(R.id.list_call_logs);
        // Measuring and laying out at 480x800 makes the list build its row views now. Only rows
        // that fit in that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.pcl_name) + " " + text(row, R.id.pcl_number) + " " + text(row, R.id.pcl_duration));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aLoggedCallShowsOnEachPageAndANewOneAppearsWithoutReopening() throws Exception {
        TestAddressBook.install();
        TestAddressBook.addContact("Alice", "5550101");
        // The chained assignment sets both flags to true.
        SIPProvider.getStunInfo().VOIP = SIPProvider.getStunInfo().CALLTHROUGH = true;
        logCall("5550101", 0, 65);
        CallLogActivity screen = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        int[] tabs = {R.id.all_tab, R.id.voip_call_tab, R.id.access_number_tab};
        for (int page = 0; page < 3; page++) {
            screen.findViewById(tabs[page]).performClick();
            // The 65-second call shows as 01:05 on all three pages, and its number is matched to
            // Alice from the address book.
            assertEquals(Arrays.asList("Alice 5550101 01:05"), rows(screen, page));
        }

        // This number is not in the address book. The rows below expect the name column to show
        // the number and the number column to show the unknown string, with 0 seconds as 00:00.
        logCall("5550199", 2, 0);
        String unknown = screen.getString(R.string.unknown);
        // Pages are visited in reverse, so pages already opened must pick up the new row without
        // the screen being rebuilt. The newest call is expected first.
        for (int page = 2; page >= 0; page--) {
            screen.findViewById(tabs[page]).performClick();
            assertEquals(Arrays.asList("5550199 " + unknown + " 00:00", "Alice 5550101 01:05"), rows(screen, page));
        }
    }

    /** The delete button on the VoIP and history pages while their first load is still running. */
    @Test
    public void theDeleteButtonBeforeTheFirstLoadDoesNotCrash() throws Exception {
        SIPProvider.getStunInfo().VOIP = SIPProvider.getStunInfo().CALLTHROUGH = true;
        logCall("5550101", 0, 65);
        SQLiteDatabase db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.beginTransaction(); // holds the loaders' queries back
        try {
            CallLogActivity screen = Robolectric.buildActivity(CallLogActivity.class).setup().get();
            for (int tab : new int[] {R.id.voip_call_tab, R.id.access_number_tab}) {
                // Each tab is opened and its delete button is pressed at once. The test passes if
                // neither click throws.
                screen.findViewById(tab).performClick();
                screen.findViewById(R.id.delete_call_log).performClick();
            }
        } finally {
            // Ending without setTransactionSuccessful rolls the transaction back; nothing was
            // written inside it.
            db.endTransaction();
        }
    }

    /** Rows ticked by select-all, left unused, are not deleted with a later single choice. */
    @Test
    public void leavingSelectionDropsItsChoices() throws Exception {
        SIPProvider.getStunInfo().VOIP = SIPProvider.getStunInfo().CALLTHROUGH = true;
        // Thirty one-second calls, numbered 5550110 to 5550139.
        for (int i = 0; i < 30; i++) {
            logCall("55501" + (10 + i), 0, 1);
        }
        CallLogActivity screen = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        // Pages 1 and 2 run the same sequence on the same database, so each pass deletes one more
        // call.
        for (int page = 1; page < 3; page++) {
            screen.findViewById(page == 1 ? R.id.voip_call_tab : R.id.access_number_tab).performClick();
            rows(screen, page);
            View delete = screen.findViewById(R.id.delete_call_log), root = screen.fragments.get(page).getView();
            // The first click enters selection. Select-all ticks every row. The second click
            // leaves selection with nothing deleted, and the third enters it again.
            delete.performClick();
            root.findViewById(R.id.edit_option_select_all).performClick();
            delete.performClick();
            rows(screen, page);
            delete.performClick();
            rows(screen, page);
            ((ListView) root.findViewById(R.id.list_call_logs)).getChildAt(0).findViewById(R.id.item_select).performClick();
            root.findViewById(R.id.take_action).performClick();
            // Only the one row ticked after re-entering is deleted: 29 calls are left after page 1
            // and 28 after page 2, which is 30 - page.
            assertEquals(30 - page, CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).getCallLogs(100).getCount());
        }
    }
}
