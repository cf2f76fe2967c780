package com.velrarel.ludomania;

/**
 * The outcome of an in-app billing operation: the billing service's response code (0 is success,
 * negative codes are the helper's own errors) and a message.
 */
public class IabResult {
    final int response;
    final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.responseOk;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
