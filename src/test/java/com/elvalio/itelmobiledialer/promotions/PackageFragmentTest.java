/*
 * Drives the packages screen end to end under Robolectric. It sets up a Switchboard account and
 * WebServices billing plans, then opens the packages screen through the More page's menu. It then
 * subscribes to plans and checks the charged balance, the current-package panel, the dialogs and
 * the auto-renew flag. waitFor alternates real sleeps with main-looper idling so replies from the
 * web server's thread can land, and row scrolls the RecyclerView so a view holder exists before it
 * is read. The second test checks the reply parser directly on empty and status-less input.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.FragPack;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeOptionsActivity;
import com.elvalio.itelmobiledialer.dialogues.BundlePackageDetailsDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The packages screen, opened from the More page, against the stand-in web services on the
 * stand-in switch's account. PackageApiUrls keeps the first billing URL it sees, so this is the
 * one test that starts a web stand-in for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageFragmentTest {
    /**
     * Robolectric's application, which supplies the shared preferences the screen reads
     * credentials from and the string resources the assertions compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each round first checks the condition, then sleeps 50 ms of real time so background threads
     * progress, then runs main-looper tasks due within the next 100 ms. With at most 100 rounds,
     * the wait is roughly 5 s of wall time before the final assertTrue fails the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.call());
    }

    /**
     * The cast means the id must name a TextView inside the given parent, or the call throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list's row at that position, scrolled to as a user would on a small screen. */
    private static View row(RecyclerView list, int position) {
        // Scrolling and then idling the main looper makes the RecyclerView lay out the row;
        // without it, findViewHolderForAdapterPosition returns null for a position off screen and
        // reading itemView throws.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String message() {
        // Reads the newest AlertDialog's message and turns the CharSequence into a String for the
        // startsWith and equals checks against the expiry text.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void listsPackagesAndSubscribingChargesTheBalanceShowsItAsCurrentAndTurnsOnAutoRenew() throws Exception {
        // WebServices is built on this Switchboard, so a subscription is charged to the switch
        // account checked further down.
        Switchboard switchboard = new Switchboard(0);
        WebServices web = new WebServices(switchboard).start();
        // Prefix of the success message; the full text appends today's date plus the plan's day
        // count.
        String expired = "Subscription successful.Your package will be expired on ";
        try {
            Switchboard.Account account = switchboard.addAccount("1001", "secret", "10.00", "USD");
            // As the assertions use them, the plan name shows as the row's details, the "2.00" or
            // "4.00" shows as a price like "$4.00", and 7 or 30 is the number of days added to
            // today in the expiry message.
            web.plans.add(new WebServices.Plan(1, "USA", 100, "0.01", "2.00", 7));
            web.plans.add(new WebServices.Plan(2, "UK", 200, "0.02", "4.00", 30));
            // Sends the screen's billing requests to this web server through the URL held on the
            // STUN info.
            SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
            // The screen's affordability check reads this value rather than the switch account; it
            // is lowered to 1.00 at the end to reach the recharge path.
            SIPProvider.balance = "10.00";
            // commit writes synchronously, so the credentials are in place before the activity is
            // built.
            app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").putString("password", "secret").commit();

            Activity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
            GridView grid = more.findViewById(R.id.more_menu_list);
            // Item 6 of the More grid is the packages entry; clicking its icon makes
            // MorePageActivity start FragPack, whose intent is taken from the shadow and launched.
            grid.getAdapter().getView(6, null, grid).findViewById(R.id.menu_icon).performClick();
            FragPack screen = Robolectric.buildActivity(FragPack.class, shadowOf(more).getNextStartedActivity()).setup().get();
            RecyclerView list = screen.findViewById(R.id.available_package_list);
            // The count is one more than the two plans; rows 0 and 1 are the USA and UK plans.
            waitFor(() -> list.getAdapter().getItemCount() == 3);
            assertEquals("USA", text(row(list, 0), R.id.package_details));
            assertEquals("$4.00", text(row(list, 1), R.id.package_price));

            // A tap on the row opens the details screen only; its OK asks for the purchase.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            row(list, 1).findViewById(R.id.bundle_background).performClick();
            assertSame(before, ShadowDialog.getLatestDialog());
            // The details open as an activity, which the screen's shadow records as started.
            assertEquals(BundlePackageDetailsDialogue.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

            // The radio button starts the purchase: it shows an activation dialog naming the plan,
            // and that dialog's OK sends the subscription.
            row(list, 1).findViewById(R.id.package_radio_button).performClick();
            View activate = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("UK", text(activate, R.id.dialog_content));
            activate.findViewById(R.id.ok_button).performClick();
            View current = screen.findViewById(R.id.currentPackage);
            // The success dialog waits for the reload after the subscription; a reload asked for
            // earlier can show the new package before it.
            waitFor(() -> text(current, R.id.package_details).equals("UK")
                    && app.getString(R.string.auto_renew_status_changed_successfully).equals(ShadowToast.getTextOfLatestToast())
                    && message().startsWith(expired));
            // UK is the 30-day plan, so the expiry is today plus 30; LocalDate's text form must
            // match the date in the message exactly.
            assertEquals(expired + LocalDate.now().plusDays(30), message());
            // 10.00 less the 4.00 UK price leaves 6.00 on the switch account.
            assertEquals("6.00", account.balance.toPlainString());
            assertEquals(View.GONE, screen.findViewById(R.id.not_subscribed_place_holder).getVisibility());
            // Subscribing also turns on auto-renew at the web service for this user.
            assertTrue(web.subscriptions.get("1001").autoRenew);

            // Choosing another plan while subscribed first asks for confirmation in an
            // AlertDialog. Idling the looper after its positive button lets the activation dialog
            // appear before its OK is clicked.
            row(list, 0).findViewById(R.id.package_radio_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
            waitFor(() -> text(current, R.id.package_details).equals("USA") && message().startsWith(expired));
            // USA is the 7-day plan.
            assertEquals(expired + LocalDate.now().plusDays(7), message());

            // With 1.00 against the 2.00 USA price, the dialog offers a recharge instead, and its
            // buttonOK opens RechargeOptionsActivity rather than subscribing.
            SIPProvider.balance = "1.00";
            row(list, 0).findViewById(R.id.package_radio_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
            assertEquals(RechargeOptionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Closed in finally so the servers are released even when an assertion throws.
            web.close();
            switchboard.close();
        }
    }

    @Test
    public void anEmptyOrStatuslessReplyIsAFailedStatus() {
        // Both an empty body and a body with text but no status make parseFirstResponse return
        // false.
        assertFalse(PromotionPackage.parseFirstResponse("", new ArrayList<PromotionPackage>()));
        assertFalse(PromotionPackage.parseFirstResponse("error<br/>", new ArrayList<PromotionPackage>()));
    }
}
