package com.elvalio.itelmobiledialer.promotions;

import android.app.Activity;
import android.os.Handler;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Packages as the packages screen loads, buys and renews them, against the stand-in web services
 * on the stand-in switch's account. PackageApiUrls keeps the first billing URL it sees, so this
 * is the one test that starts a web stand-in for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageSubscriberTest {
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final PromotionCallback callback = new PromotionCallback() {
        public void onResponse(int type, String response) {
            replies.add(type + " " + response);
        }

        public void onFailure(int type) {
            replies.add(String.valueOf(type));
        }
    };
    private Switchboard switchboard;
    private WebServices web;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "5.00", "USD");
        web = new WebServices(switchboard).start();
        SIPProvider.getStunInfo().billingUrl = web.getBillingUrl();
        web.plans.add(new WebServices.Plan(1, "USA", 100, "0.01", "2.00", 30));
        web.plans.add(new WebServices.Plan(2, "UK", 200, "0.02", "4.00", 30));
    }

    @After
    public void tearDown() {
        web.close();
        switchboard.close();
    }

    private PackageSubscriber subscriber(ArrayList<PromotionPackage> packages) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new PackageSubscriber(activity, new Handler(), "1001", "secret", packages, callback, false);
    }

    private String reply() throws InterruptedException {
        return replies.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void listsPackagesSubscribesFromTheBalanceAndTogglesAutoRenew() throws Exception {
        ArrayList<PromotionPackage> available = new ArrayList<>();
        subscriber(available).loadAvailablePackages();
        assertEquals("21", reply());
        assertEquals(2, available.size());
        assertEquals("UK:200:0.02", available.get(1).getId());
        assertEquals("4.00", available.get(1).getDuration());

        subscriber(available).subscribePackage(Integer.parseInt(available.get(1).code));
        assertEquals("31", reply());
        assertEquals("1.00", switchboard.accounts.get("1001").balance.toPlainString());
        subscriber(available).subscribePackage(Integer.parseInt(available.get(0).code));
        assertEquals("32 Insufficient balance", reply());
        assertEquals("1.00", switchboard.accounts.get("1001").balance.toPlainString());

        ArrayList<PromotionPackage> subscribed = new ArrayList<>();
        PackageSubscriber current = subscriber(subscribed);
        current.loadSubscribedPackages();
        assertEquals("41", reply());
        assertEquals("UK:200:0.02", subscribed.get(0).getId());
        assertEquals("2", subscribed.get(0).getExtra());
        assertEquals(LocalDate.now().plusDays(30).toString(), subscribed.get(0).getDeactivateTime());

        current.updateAutoRenew(2);
        assertEquals("51", reply());
        assertTrue(web.subscriptions.get("1001").autoRenew);
        current.updateAutoRenew(2);
        assertEquals("51", reply());
        assertFalse(web.subscriptions.get("1001").autoRenew);
    }
}
