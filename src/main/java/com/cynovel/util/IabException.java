/*
 * Checked exception carrying an IabResult. The constructors that take a response code and message
 * build that result, and the result's message becomes the exception message, so callers can
 * recover the response through getResult.
 */
package com.cynovel.util;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result this exception was created with */
    public IabResult getResult() { return mResult; };
}
