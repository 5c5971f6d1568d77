/*
 * Plain holder of a purchase's amount, token and product id, with no validation or behaviour.
 */
package com.elvalio.itelmobiledialer.database;

/**
 * One in-app purchase waiting to be credited to the account.
 */
public class PurchaseRecord {
    public String amount;
    public String purchaseToken;
    public String productId;
}
