/* Stand-in for Google Play services sign-in (not the real library): only the members this project calls. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(statusCode + ": sign-in failed");
    }
}
