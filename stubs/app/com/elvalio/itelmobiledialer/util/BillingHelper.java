package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's in-app billing service, which cannot be reached here. It takes no
 * payment: setup answers that billing is unavailable and every purchase flow answers unpaid,
 * unless a test has called pay() for the next purchase. A purchase it reported stays owned until
 * it is consumed; it consumes only such a purchase and never answers for any other.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private static final BillingResult OK = new BillingResult(0, "OK");
    private static final BillingResult UNAVAILABLE = new BillingResult(3, "Billing unavailable");

    /** Purchases reported and not yet consumed, by product id; the store keeps them. */
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static String nextToken;

    /**
     * For tests only: the next purchase flow counts as paid under this purchase token.
     */
    public static void pay(String purchaseToken) {
        nextToken = purchaseToken;
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(available() ? OK : UNAVAILABLE);
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        if (available()) listener.onQueryInventoryFinished(OK, new Inventory(new HashMap<>(owned)));
        else listener.onQueryInventoryFinished(UNAVAILABLE, null);
    }

    /**
     * Answers at once and opens no screen, unlike the store's billing, whose purchase screen
     * reports back once the user is done.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String payload) {
        Purchase purchase = null;
        if (nextToken != null) {
            purchase = new Purchase(sku, nextToken, payload);
            owned.put(sku, purchase);
            nextToken = null;
        }
        listener.onPurchaseFinished(purchase != null ? OK : UNAVAILABLE, purchase);
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) {
        if (purchase == null || owned.get(purchase.getSku()) != purchase) return;
        owned.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, OK);
    }

    /** No purchase flow runs in another activity, so there is never a result to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    private static boolean available() {
        return nextToken != null || !owned.isEmpty();
    }
}
