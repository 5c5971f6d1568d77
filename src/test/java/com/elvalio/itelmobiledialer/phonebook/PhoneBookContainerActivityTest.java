/*
 * Drives PhoneBookContainerActivity over TestAddressBook. The tests cover the contact list, the
 * details fragment that replaces it with its own number list, and reselecting the tab to get back.
 * They also cover toggling a favourite from the details star, the free-call badge on a
 * subscriber's number, and the two-pane layout on large screens. idleUntil waits for a ListView to
 * have enough laid-out rows, and text reads a TextView's text from a row. SIPProvider.registered
 * is only set inside try/finally, so the static is always cleared.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.TestAddressBook;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Native graphics: a contact without a photo decodes to null, as on a phone.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneBookContainerActivityTest {

    /**
     * Up to 300 rounds of 10 ms, about 3 seconds. Each round idles the main looper, then measures
     * and lays the list out at 480×800, since rows only become children after layout. On timeout
     * it returns quietly and leaves the next assertion to report the shortfall.
     */
    private static void idleUntil(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 300 && list.getChildCount() < rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAddressBookAndOpensAContactsDetails() throws Exception {
        TestAddressBook.install();
        TestAddressBook.addContact("Bob", "+15550002");
        TestAddressBook.addContact("Alice", "+15550001");
        PhoneBookContainerActivity activity = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();

        ListView contacts = activity.findViewById(android.R.id.list);
        idleUntil(contacts, 2);
        assertEquals(2, contacts.getChildCount());
        // Bob was added before Alice, yet Alice is row 0, so insertion order does not decide the
        // list order.
        assertEquals("Alice", text(contacts.getChildAt(0), R.id.tvName));
        assertEquals("Bob", text(contacts.getChildAt(1), R.id.tvName));

        // The click goes to the row's R.id.content view; idling runs the transaction that swaps in
        // ShowDetailsFragment.
        contacts.getChildAt(1).findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.phonebook_content) instanceof ShowDetailsFragment);
        assertEquals("Bob", text(activity.findViewById(R.id.phonebook_content), R.id.display_name));
        ListView numbers = activity.findViewById(R.id.phoneno);
        // The numbers load on their own, so their list is waited for separately.
        idleUntil(numbers, 1);
        assertEquals("+15550002", text(numbers.getChildAt(0), R.id.number));

        // Tapping the Contacts tab again goes back to the list.
        activity.onTabReselected();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.phonebook_content)
                instanceof PhoneBookContainerActivity.ListsFragment);
    }

    @Test
    public void aContactIsMarkedAndUnmarkedAsAFavourite() throws Exception {
        TestAddressBook.install();
        long bob = TestAddressBook.addContact("Bob", "+15550002");
        PhoneBookContainerActivity activity = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();
        ListView contacts = activity.findViewById(android.R.id.list);
        idleUntil(contacts, 1);
        contacts.getChildAt(0).findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View star = activity.findViewById(R.id.fav);
        star.performClick();
        // isFavourite takes the contact id as a string, hence "" + bob.
        assertTrue(ContactLookup.isFavourite(activity, "" + bob));
        // The star's look is checked through the drawable resource its background was built from.
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getBackground()).getCreatedFromResId());

        // The favourites list shows it, and its details unmark it.
        activity.onTabReselected();
        shadowOf(Looper.getMainLooper()).idle();
        // onTabReselected brings the lists back first, and only then is the favourites tab
        // clicked.
        activity.findViewById(R.id.favorites_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView favourites = activity.findViewById(R.id.favorite);
        idleUntil(favourites, 1);
        assertEquals("Bob", text(favourites.getChildAt(0), R.id.tvName));
        // Here the whole favourites row is clicked, not R.id.content, and it too opens the
        // details.
        favourites.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The details view was built anew, so the star is looked up again before the second click
        // unmarks it.
        star = activity.findViewById(R.id.fav);
        star.performClick();
        assertFalse(ContactLookup.isFavourite(activity, "" + bob));
        assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getBackground()).getCreatedFromResId());
    }

    /** A shown number that becomes a subscriber's gets the free-call badge when its row is bound again. */
    @Test
    public void aNumberRowShowsTheBadgeOnceItsNumberIsASubscribers() throws Exception {
        TestAddressBook.install();
        TestAddressBook.addContact("Bob", "+15550002");
        PhoneBookContainerActivity activity = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();
        ListView contacts = activity.findViewById(android.R.id.list);
        idleUntil(contacts, 1);
        contacts.getChildAt(0).findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView numbers = activity.findViewById(R.id.phoneno);
        idleUntil(numbers, 1);
        // The number is not yet a subscriber's, so the badge is hidden.
        assertEquals(View.GONE, numbers.getChildAt(0).findViewById(R.id.callfree).getVisibility());
        SIPProvider.registered = true;
        try {
            CallLogDatabase.getInstance(activity).addContact("+15550002");
            ((ArrayAdapter<?>) numbers.getAdapter()).notifyDataSetChanged();
            numbers.layout(0, 0, 480, 800);
            assertEquals(View.VISIBLE, numbers.getChildAt(0).findViewById(R.id.callfree).getVisibility());
        } finally {
            SIPProvider.registered = false;
        }
    }

    /** Two panes: the details pane waits for a pick, then shows the contact's image at a fixed height. */
    @Test
    @Config(qualifiers = "large")
    public void twoPanesEditNothingBeforeAPickThenShowTheContact() throws Exception {
        TestAddressBook.install();
        TestAddressBook.addContact("Bob", "+15550002");
        PhoneBookContainerActivity activity = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();
        // With the large qualifier the details fragment is on screen from the start, next to the
        // list.
        View details = activity.findViewById(R.id.showdetails_fragment);
        // Pressing edit before any contact is picked must not fail.
        details.findViewById(R.id.edit).performClick();
        ListView contacts = activity.findViewById(android.R.id.list);
        idleUntil(contacts, 1);
        contacts.getChildAt(0).findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", text(details, R.id.display_name));
        // Once a contact is shown, the image's height is no longer MATCH_PARENT.
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, details.findViewById(R.id.contact_image).getLayoutParams().height);
    }
}
