/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
