/*
 * Walks from the More page grid's third entry to the recharge options and then to the PayPal
 * button. Each screen is built from the intent its predecessor started, so the extras flow as they
 * do in the app. A checkout that has an amount but is never paid must leave the payment status
 * reading "not completed". It must also broadcast nothing on the recharge intent filter.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaypalRechargeActivityTest {

    @Test
    public void anUnpaidCheckoutIsShownAndSendsNoRecharge() throws Exception {
        SIPProvider.registered = true;
        Activity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.more_menu_list);
        // Position 2 of the grid is the recharge entry. getView builds that cell directly, so its
        // icon can be clicked without laying the grid out.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.menu_icon).performClick();
        Activity options = Robolectric.buildActivity(RechargeOptionsActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        options.findViewById(R.id.btnPaypal).performClick();
        Intent opened = shadowOf(options).getNextStartedActivity();
        assertEquals(PaypalRechargeActivity.class.getName(), opened.getComponent().getClassName());
        PaypalRechargeActivity screen = Robolectric.buildActivity(PaypalRechargeActivity.class, opened).setup().get();

        // The receiver collects every broadcast on the recharge action. The test passes only if
        // the list stays empty.
        final List<Intent> results = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.elvalio.dialer.recharge_intent_filter"));
        ((EditText) screen.findViewById(R.id.paypal_amount)).setText("10");
        screen.findViewById(R.id.confirm).performClick();
        // Ten rounds of a 20 ms sleep plus a looper idle give the confirm click's background work
        // about 200 ms to post its status. The loop has no exit condition because nothing is
        // expected to arrive.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The status text is checked only for the phrase "not completed", so other wording around
        // it may change.
        assertTrue(((TextView) screen.findViewById(R.id.payment_status)).getText().toString().contains("not completed"));
        assertEquals(0, results.size());
    }
}
