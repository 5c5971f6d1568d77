package com.elvalio.itelmobiledialer.util;

import java.util.Map;

/**
 * Part of the in-app billing stand-in (see BillingHelper): the purchases owned and not yet
 * consumed, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases;

    Inventory(Map<String, Purchase> purchases) {
        mPurchases = purchases;
    }

    /** The owned purchase of this product, or null when it is not owned. */
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}
