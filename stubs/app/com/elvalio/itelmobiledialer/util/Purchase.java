package com.elvalio.itelmobiledialer.util;

/**
 * Part of the in-app billing stand-in (see BillingHelper): a purchase the store reported, with
 * its product id, purchase token and the developer payload the purchase flow was started with.
 */
public class Purchase {
    private final String mSku, mToken, mDeveloperPayload;

    Purchase(String sku, String token, String developerPayload) {
        mSku = sku;
        mToken = token;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
