package com.elvalio.itelmobiledialer.util;

/**
 * Part of the in-app billing stand-in (see BillingHelper): the store's answer to a request, a
 * response code (0 is success) and its message.
 */
public class BillingResult {
    private final int mResponse;
    private final String mMessage;

    public BillingResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "BillingResult: " + mMessage + " (response: " + mResponse + ")"; }
}
