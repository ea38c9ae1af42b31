/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
