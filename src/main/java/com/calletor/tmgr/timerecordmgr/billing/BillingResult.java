/*
 * Holds a response code and a message. isSuccess is true only for code 0, so every other code,
 * user cancel included, counts as failure; toString shows both values.
 */
package com.calletor.tmgr.timerecordmgr.billing;

/**
 * A store response code with a short message; 0 is success.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
