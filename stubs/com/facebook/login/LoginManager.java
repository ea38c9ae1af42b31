/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Starts the Facebook login screen for a result. The screen answers with the extras "user_id",
 * "access_token" and "name" (RESULT_OK), "error", or nothing when cancelled.
 */
public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /**
     * The SDK's login request code is 64206, not 7001; results are matched only by this number.
     */
    public static final int REQUEST_CODE = 7001;
    private static final LoginManager INSTANCE = new LoginManager();
    private AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                    currentAccessToken = new AccessToken(data.getStringExtra("access_token"),
                            data.getStringExtra("user_id"), data.getStringExtra("name"));
                    callback.onSuccess(new LoginResult(currentAccessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
