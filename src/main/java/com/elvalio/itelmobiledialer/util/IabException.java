/*
 * A checked exception that carries the BillingResult that caused it.
 */
package com.elvalio.itelmobiledialer.util;

public class IabException extends Exception {
    BillingResult mResult;

    public IabException(BillingResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }
    /**
     * All other constructors lead here. The result's message becomes the exception message, and
     * the result is kept for getResult.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the BillingResult of the error that prompted this exception. */
    public BillingResult getResult() { return mResult; }
}
