/*
 * Pairs a billing response code with a message that has the code appended; for example new
 * IabResult(3, "x") gives the message "x (response: 3)".
 */
package com.mivonor.utils.googleutil;

/**
 * 应用内支付操作的结果：响应码与说明
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only code 0 is success; every other code, including positive service codes, is a
        // failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
