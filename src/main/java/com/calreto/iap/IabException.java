/*
 * Carries an IabResult built from the response code and message, so billing failures thrown as
 * exceptions can be read back as a result through getResult.
 */
package com.calreto.iap;

public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
