/*
 * Turns the Google Sign-In activity result into a GoogleLoginCallback call. The constructor only
 * stores its arguments and installs an ActivityCallbackHolder callback, which handles a result
 * only when it carries request code 8888 and non-null data. A successful result passes the account
 * id, ID token and display name on with type "gg". A failure either just logs or, when reading the
 * result throws, shows the app's SHA-1 fingerprint in a copyable dialog plus a toast.
 */
package com.mivonor.utils.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import com.mivonor.Listener.ActivityCallbackHolder;
import com.mivonor.common.ToastUtil;
import com.mivonor.utils.AppInfoUtils;
import com.mivonor.utils.ResourceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Title: GoogleLoginHelper
 * Description:   Google登录助手类 <p/>
 */

public final class GoogleLoginHelper {

    String webClientId;
    Context context;
    GoogleLoginCallback callback;


    GoogleLoginHelper(Context context, GoogleLoginCallback callback) {
        this.context = context;
        this.callback = callback;

        // This replaces any callback already in the holder, so whichever helper was built last
        // handles the results.
        ActivityCallbackHolder.callback = new ActivityCallbackHolder.ActivityCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Other request codes and null data are ignored without any callback.
                if (null != data && 8888 == requestCode) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        if (task.isSuccessful()) {
                            // getResult rethrows a failed sign-in as ApiException; the catch below
                            // handles it along with any other exception.
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            String nickName    = account.getDisplayName();
                            String openId     =  account.getId();
                            // The ID token, not an OAuth access token, is sent as accessToken; it
                            // is null unless the sign-in options requested one.
                            String accessToken = account.getIdToken();
                            account.getEmail();
                            GoogleLoginHelper.this.callback.onLogin(openId, accessToken, nickName, "gg");

                        } else {
                            // An unsuccessful task that throws nothing only logs: the user sees no
                            // dialog or toast, and onLogin is not called.
                            Log.e("GoogleLogin", "参数：" + webClientId);
                            Log.i("GoogleLogin", "SHA1:" + AppInfoUtils.getSha1Fingerprint(GoogleLoginHelper.this.context));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The SHA-1 fingerprint is shown for copying; the positive button's empty
                        // handler just closes the dialog.
                        final String sha1 = AppInfoUtils.getSha1Fingerprint(GoogleLoginHelper.this.context);
                        EditText et = new EditText(GoogleLoginHelper.this.context);
                        et.setText(sha1);
                        new AlertDialog.Builder(GoogleLoginHelper.this.context).setTitle("复制下面参数添加到谷歌登录").setView(et)
                                .setPositiveButton(GoogleLoginHelper.this.context.getResources().getString(new ResourceHelper(GoogleLoginHelper.this.context).getStringId("login_permission_sure")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                }).setCancelable(true).show();

                        Log.e("GoogleLogin", "谷歌登录失败， 请检查传入的GoogleWebClientId是否有效，当前传入GoogleWebClientId为：" + webClientId);
                        ToastUtil.showToast(GoogleLoginHelper.this.context, "谷歌登录失败， 请检查传入的GoogleWebClientId是否有效" + e.toString());
                    }
                }
            }

            @Override
            public void onDestroy() {

            }
        };

    }

    public interface GoogleLoginCallback {
        void onLogin(String openId, String accessToken, String nickName, String type);

    }
}
