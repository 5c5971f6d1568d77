/*
 * Starts IMSPeopleSelectionActivity under Robolectric with intent extras and checks both what it
 * lists and what it hands back. The first test seeds four numbers into CallLogDatabase and passes
 * one of them through "existingnumbers" with "showgroupname" set. It then ticks two rows and
 * presses done, and reads the result intent. The second test passes "showonlygroupmembers" and
 * checks that the rows come from "existingnumbers" rather than the database, with the group name
 * field hidden.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IMSPeopleSelectionActivityTest {

    @Test
    public void returnsTheCheckedAppUsersAndTheGroupName() {
        CallLogDatabase db = CallLogDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (String number : new String[] { "1001", "1002", "1003", "1004" })
            db.addContact(number);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMSPeopleSelectionActivity.class)
                .putExtra("showgroupname", true).putExtra("existingnumbers", new String[] { "1002" });
        IMSPeopleSelectionActivity activity = Robolectric.buildActivity(IMSPeopleSelectionActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.people_list);
        // Four numbers were added and "1002" is already in the group, so 4 − 1 = 3 rows remain.
        assertEquals(3, list.getCount());
        EditText groupName = activity.findViewById(R.id.group_name);
        assertEquals(View.VISIBLE, groupName.getVisibility());
        groupName.setText("Team");
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        activity.findViewById(R.id.done_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The expected numbers are read back from rows 0 and 2 rather than written out, so the
        // check holds whatever order the rows are in; the result must carry them in row order.
        assertEquals(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(2)),
                shadow.getResultIntent().getStringArrayListExtra("selectednumbers"));
        assertEquals("Team", shadow.getResultIntent().getStringExtra("groupname"));
    }

    @Test
    public void removalListsOnlyTheGroupMembers() {
        CallLogDatabase.getInstance(RuntimeEnvironment.getApplication()).addContact("1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMSPeopleSelectionActivity.class)
                .putExtra("showonlygroupmembers", true).putExtra("existingnumbers", new String[] { "2001", "2002" });
        IMSPeopleSelectionActivity activity = Robolectric.buildActivity(IMSPeopleSelectionActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.people_list);
        // "1001" is in the database but is not listed: the rows are exactly the two passed-in
        // numbers, in the order given.
        assertEquals(Arrays.asList("2001", "2002"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.group_name).getVisibility());
    }
}
