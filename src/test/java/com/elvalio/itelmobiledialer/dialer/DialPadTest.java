package com.elvalio.itelmobiledialer.dialer;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Keypad tab of RootActivity, as a user presses its keys. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    private ActivityController<RootActivity> root;

    @After
    public void tearDown() {
        root.pause().stop().destroy();
        RootActivity.firstLaunch = true;
    }

    @Test
    public void digitsGoInDeleteTakesOneLongPressesGivePlusAndClear() {
        RootActivity.firstLaunch = false;
        root = Robolectric.buildActivity(RootActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ITelMobileDialerGUI pad = (ITelMobileDialerGUI) root.get().getCurrentActivity();
        TextView number = pad.findViewById(R.id.number);
        View delete = pad.findViewById(R.id.delete);
        assertEquals(View.GONE, delete.getVisibility());

        for (int key : new int[] {R.id.button_4, R.id.button_4, R.id.button_2, R.id.button_star, R.id.button_hash}) {
            pad.findViewById(key).performClick();
        }
        assertEquals("442*#", number.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        delete.performClick();
        assertEquals("442", number.getText().toString());

        pad.findViewById(R.id.button_0).performLongClick();
        pad.findViewById(R.id.button_1).performClick();
        assertEquals("442+1", number.getText().toString());

        delete.performLongClick();
        assertEquals("", number.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
    }
}
