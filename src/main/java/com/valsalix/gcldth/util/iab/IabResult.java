/*
 * Immutable pair of a billing response code and a message, where success means code 0.
 */
package com.valsalix.gcldth.util.iab;

/**
 * The outcome of a billing call: the billing service's response code and a message.
 */
public class IabResult {

    private int mResponse;

    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * Only 0 is success, so a cancel (1) and the local -1003 are both failures.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, new IabResult(0, "Billing setup") prints "Billing setup (response 0)".
        return mMessage + " (response " + mResponse + ")";
    }
}
