/*
 * Opens RateActivity from the second More page entry and looks up two numbers against the
 * WebServices rates. One number starts with 44, which is priced at 0.05; the other has no matching
 * prefix. The billing URL, registered flag and currency are static SIPProvider state and the
 * username is a saved preference, and all are set before any screen is built because the screen
 * reads them. The finally block closes the switchboard and web server even when an assertion
 * fails.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate screen, opened from the More page, against the stand-in web services' rates.
 */
@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    /**
     * Types the number, clicks Check and polls up to 100 times at 20 ms until the result view has
     * text. Each round idles the main looper so the posted answer lands. If nothing arrives it
     * returns an empty string.
     */
    private static String lookUp(RateActivity screen, String number) throws InterruptedException {
        TextView result = screen.findViewById(R.id.rate_result);
        ((EditText) screen.findViewById(R.id.rate_number)).setText(number);
        screen.findViewById(R.id.check_rate).performClick();
        for (int i = 0; i < 100 && result.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }

    @Test
    public void showsTheRateOfANumberAndSaysWhenThereIsNone() throws Exception {
        Switchboard switchboard = new Switchboard(0);
        WebServices web = new WebServices(switchboard).start();
        try {
            switchboard.addAccount("1001", "secret", "10.00", "USD");
            web.rates.put("44", "0.05");
            SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
            SIPProvider.registered = true;
            SIPProvider.currency = "USD";
            // commit() writes synchronously, so the screens built just below see username 1001.
            RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                    .putString("username", "1001").commit();

            Activity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
            GridView grid = more.findViewById(R.id.more_menu_list);
            // Position 1 of the More grid is the rate entry, and its started intent is used to
            // build RateActivity.
            grid.getAdapter().getView(1, null, grid).findViewById(R.id.menu_icon).performClick();
            RateActivity screen = Robolectric.buildActivity(RateActivity.class,
                    shadowOf(more).getNextStartedActivity()).setup().get();

            // The number still matches the "44" entry when typed with a plus and spaces, so the
            // result reads 0.05 in the set currency, USD.
            assertEquals("Rate: 0.05 USD/min", lookUp(screen, "+44 20 7946 0000"));
            // A number with no matching prefix gets the "No rate found" text, which echoes the
            // number exactly as typed.
            assertEquals("No rate found for 1 555 0100", lookUp(screen, "1 555 0100"));
        } finally {
            web.close();
            switchboard.close();
        }
    }
}
