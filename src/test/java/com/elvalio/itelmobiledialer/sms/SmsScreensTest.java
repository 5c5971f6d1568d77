package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** SMS as the Messages tab shows them: the SMS page and a number's thread. */
@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {

    /** The list laid out after the loaders and row binders ran. */
    private static ListView shown(ListView list) throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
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

        ListView page = shown(messages.findViewById(R.id.sms_history));
        assertEquals(1, page.getChildCount());
        assertEquals("Alice Hello", text(page.getChildAt(0), R.id.pcl_name) + " " + text(page.getChildAt(0), R.id.pcl_duration));
        page.getChildAt(0).performClick();
        Intent open = shadowOf(messages).getNextStartedActivity();
        ShowSMSDetailsActivity thread = Robolectric.buildActivity(ShowSMSDetailsActivity.class, open).setup().get();
        assertEquals("Alice", ((TextView) thread.findViewById(R.id.contact_name)).getText().toString());
        ListView sms = shown(thread.findViewById(R.id.sms_list));
        assertEquals("Hello", text(sms.getChildAt(0), R.id.content_text));
        assertEquals(R.drawable.ims_sending_pending, icon(sms.getChildAt(0)));

        db.updateSmsStatus(id, 0);
        db.insertSms("5550101", "Again", 1);
        shown(sms);
        assertEquals(2, sms.getChildCount());
        assertEquals(R.drawable.ims_sending_success, icon(sms.getChildAt(0)));
        assertEquals("Again", text(sms.getChildAt(1), R.id.content_text));
        assertEquals(R.drawable.ims_sending_failed, icon(sms.getChildAt(1)));
        assertEquals("Again", text(shown(page).getChildAt(0), R.id.pcl_duration));
    }
}
