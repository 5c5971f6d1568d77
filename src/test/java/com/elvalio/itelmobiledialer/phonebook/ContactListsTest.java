/*
 * Fills TestAddressBook, starts PhoneBookContainerActivity with SIPProvider.registered set, and
 * follows rows on the Contacts, Favourites and Friends tabs as CallLogDatabase or the contacts
 * provider change underneath. rows() lets reloads run by idling the main looper, then lays the
 * list out so its rows exist and joins each row's visible texts. The second test also counts open
 * cursors around repeated side-index refreshes. tearDown clears the static registered flag so it
 * does not leak into other tests.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts tab's lists of contacts, favourites and friends, kept current as the service changes their data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactListsTest {

    /** Each row's texts, joined, after the loaders and row binders ran. */
    private static List<String> rows(PhoneBookContainerActivity screen, int list, int... ids) throws Exception {
        // Twenty rounds of 10 ms, about 200 ms, each running what was posted to the main looper,
        // so reloads set off by data changes can finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView view = screen.findViewById(list);
        // A ListView only creates child rows once it is measured and laid out; 480×800 gives room
        // for the few rows used here.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                TextView text = view.getChildAt(i).findViewById(id);
                // Hidden views are skipped. A visible view adds a space before it unless it is
                // first, even when its text is empty, as in "Bob " below.
                if (text.getVisibility() == View.VISIBLE) row.append(row.length() == 0 ? "" : " ").append(text.getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static void star(long contactId) {
        ContentValues starred = new ContentValues();
        starred.put(ContactsContract.Contacts.STARRED, 1);
        // Sets STARRED to 1 on the contact whose _ID matches, through the same resolver the screen
        // reads from.
        RuntimeEnvironment.getApplication().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, starred,
                ContactsContract.Contacts._ID + "=?", new String[] {String.valueOf(contactId)});
    }

    @After
    public void tearDown() {
        SIPProvider.registered = false;
    }

    @Test
    public void contactsUsingTheAppStarredContactsAndFriendsPresenceFollowChanges() throws Exception {
        TestAddressBook.install();
        star(TestAddressBook.addContact("Alice", "5550101"));
        long bob = TestAddressBook.addContact("Bob", "5550102");
        CallLogDatabase db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
        SIPProvider.registered = true;
        PhoneBookContainerActivity screen = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();
        // Neither number is in CallLogDatabase yet, so both rows show Invite.
        assertEquals(Arrays.asList("Alice Invite", "Bob Invite"), rows(screen, android.R.id.list, R.id.tvName, R.id.invite));
        // A subscription the switch accepted, as DialerService stores it: Bob uses the app.
        db.addContact("5550102");
        // Only addContact is called and Bob's Invite disappears, so the list follows database
        // changes with no further call.
        assertEquals(Arrays.asList("Alice Invite", "Bob"), rows(screen, android.R.id.list, R.id.tvName, R.id.invite));

        screen.findViewById(R.id.favorites_tab).performClick();
        assertEquals(Arrays.asList("Alice"), rows(screen, R.id.favorite, R.id.tvName));
        star(bob);
        // What DialerService does once it has synced the changed address book.
        db.notifyContactsChanged();
        // The invite id is read too, yet no favourites row shows Invite, not even Alice, who is
        // not in the database.
        assertEquals(Arrays.asList("Alice", "Bob"), rows(screen, R.id.favorite, R.id.tvName, R.id.invite));

        screen.findViewById(R.id.friends_tab).performClick();
        // Only Bob, the database contact, is a friend; his status view is visible but empty, which
        // gives "Bob " with a trailing space.
        assertEquals(Arrays.asList("Bob "), rows(screen, R.id.friend_list, R.id.name, R.id.status));
        // Bob's presence, as DialerService stores it.
        db.updatePresence("5550102", 3, "At lunch");
        assertEquals(Arrays.asList("Bob At lunch"), rows(screen, R.id.friend_list, R.id.name, R.id.status));
        // For the state value 3 stored above, the state view's background must be built from
        // presence_away.
        View state = ((ListView) screen.findViewById(R.id.friend_list)).getChildAt(0).findViewById(R.id.state);
        assertEquals(android.R.drawable.presence_away, shadowOf(state.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aSubscriberWhoIsRemovedLosesTheBadgeAndTheSideIndexLeavesNoCursorOpen() throws Exception {
        TestAddressBook.install();
        TestAddressBook.addContact("Bob", "5550102");
        CallLogDatabase db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Bob is a subscriber before the screen starts, so his first row has no Invite.
        db.addContact("5550102");
        SIPProvider.registered = true;
        PhoneBookContainerActivity screen = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();
        assertEquals(Arrays.asList("Bob"), rows(screen, android.R.id.list, R.id.tvName, R.id.invite));
        // Removing him from the database brings Invite back without any other call.
        db.removeContact("5550102");
        assertEquals(Arrays.asList("Bob Invite"), rows(screen, android.R.id.list, R.id.tvName, R.id.invite));

        // Each refresh of the side index (on resume, on each contact load) queries the contacts.
        int open = TestAddressBook.openCursors();
        for (int i = 0; i < 3; i++) {
            // The static flag is set again each round so every pre-draw pass does a refresh.
            ContactsFragment.needsRefresh = true;
            screen.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        }
        assertEquals(open, TestAddressBook.openCursors());
    }
}
