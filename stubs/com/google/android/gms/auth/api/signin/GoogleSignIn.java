/* Stand-in for Google Play services sign-in (not the real library): only the members this project calls. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * The sign-in screen answers with the extras "id", "id_token", "display_name" and "email"; an
 * answer without an id is a failed sign-in.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Status code of a sign-in that was cancelled or failed. */
    static final int SIGN_IN_FAILED = 12501;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            // Every failure gives 12501 here; Play services keeps 12501 for cancels and 12500 for
            // failures.
            return Task.forException(new ApiException(SIGN_IN_FAILED));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("id_token"),
                data.getStringExtra("display_name"), data.getStringExtra("email")));
    }
}
