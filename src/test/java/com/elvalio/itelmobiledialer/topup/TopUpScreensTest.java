package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.switchboard.Switchboard;
import stubs.topup.TopUpServer;

import static org.junit.Assert.assertEquals;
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
        ShadowPausedAsyncTask.overrideExecutor(background);
        switchboard = new Switchboard(0);
        switchboard.addAccount("5551234", "secret", "10.00", "USD");
        server = new TopUpServer(0, switchboard.accounts).start();
        TopUpClient.start("5551234", "secret", "127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        TopUpClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).disconnect();
        server.close();
        switchboard.close();
    }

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
        await(() -> services.getCount() > 0);
        assertEquals("Bangladesh", countries.getSelectedItem());
        assertEquals("Bangladesh Cell", operators.getSelectedItem());

        ((EditText) screen.findViewById(R.id.mobile_number)).setText("1712345678");
        screen.findViewById(R.id.button_continue).performClick();
        assertEquals(screen.getString(R.string.please_enter_topup_amount), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.topup_amount)).setText("100");
        screen.findViewById(R.id.button_continue).performClick();
        Intent confirm = await(() -> shadowOf(screen).getNextStartedActivity());

        final Activity confirmScreen = Robolectric.buildActivity(ConfirmTopUpActivity.class, confirm).setup().get();
        assertEquals("Bangladesh Cell", ((TextView) confirmScreen.findViewById(R.id.operator)).getText().toString());
        confirmScreen.findViewById(R.id.confirm_button).performClick();
        await(confirmScreen::isFinishing);
        final CallLogDatabase log = CallLogDatabase.getInstance(screen);
        assertEquals(1, log.getPendingTopUps().length);

        final Activity logScreen = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        await(() -> log.getPendingTopUps().length == 0);
        await(() -> ((ListView) logScreen.findViewById(R.id.topup_history)).getAdapter().getCount() == 2);
        Cursor row = log.getTopUpLogs();
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex("status")));
        assertEquals("100.00", row.getString(row.getColumnIndex("amount")));
        row.close();
    }

    @Test
    public void wrongPasswordShowsTheLogInFailure() throws Exception {
        TopUpClient.start("5551234", "wrong", "127.0.0.1", server.getPort());
        final MobileTopUpActivity screen = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        await(() -> ShadowToast.showedToast(screen.getString(R.string.login_failed)));
        assertTrue(screen.isFinishing());
    }
}
