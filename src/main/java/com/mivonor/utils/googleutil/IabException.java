package com.mivonor.utils.googleutil;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has associated with it an IabResult
 * representing the failure that occurred.
 */
@SuppressWarnings("ALL")
public class IabException extends Exception {
    /**
     * Carries the response code and message. The exception message is copied from it at
     * construction.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * All constructors end here. r must not be null because its message is read at once.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB Result (error) that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }

}
