/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook;

/** The token a login screen returned, with the user it belongs to. */
public final class AccessToken {
    private final String token;
    private final String userId;
    final String userName;

    public AccessToken(String token, String userId, String userName) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
