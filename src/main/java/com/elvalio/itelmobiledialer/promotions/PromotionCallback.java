/*
 * Callback pair for promotion requests: a response string or a failure, each tagged with an int
 * request type.
 */
package com.elvalio.itelmobiledialer.promotions;

public interface PromotionCallback {
    void onResponse(int type, String response);

    void onFailure(int type);
}
