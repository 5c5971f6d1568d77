package com.elvalio.itelmobiledialer.util;

/**
 * Stand-in for PayPal's checkout, a billing service that cannot be reached here. It takes no
 * payment: every checkout answers unpaid, unless a test has called pay() for the next one.
 */
public class PaypalCheckout {

    private static String nextTransactionRef;

    /**
     * For tests only: the next checkout counts as paid under this transaction reference.
     */
    public static void pay(String transactionRef) {
        nextTransactionRef = transactionRef;
    }

    /**
     * Asks for a payment of amount in currencyCode. Returns the paid transaction's reference, or
     * null when it was not paid.
     */
    public static String checkout(String amount, String currencyCode) {
        // Ignores amount and currency, unlike a real checkout, which charges the amount asked.
        String transactionRef = nextTransactionRef;
        nextTransactionRef = null;
        return transactionRef;
    }
}
