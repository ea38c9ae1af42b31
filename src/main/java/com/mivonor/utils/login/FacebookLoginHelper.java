/*
 * Routes Facebook login results to a FacebookLoginCallback. The constructor creates a
 * CallbackManager and a FacebookCallback, both held in static fields, and takes over the single
 * ActivityCallbackHolder slot so that activity results reach the CallbackManager. On success, an
 * asynchronous Graph "me" request runs; once it returns a profile, the user id, token and name are
 * passed on with type "fb". On error, a dialog shows the app's key hash for copying. Because these
 * fields are static and the holder slot is shared, the most recently constructed helper, Facebook
 * or Google, receives the activity results.
 */
package com.mivonor.utils.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import com.mivonor.Listener.ActivityCallbackHolder;
import com.mivonor.utils.AppInfoUtils;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: FacebookLoginHelper
 * Description:   facebook登录助手类 <p/>
 */

public final class FacebookLoginHelper {


    static Context context;
    static CallbackManager callbackManager;
    static FacebookCallback<LoginResult> facebookCallback;
    FacebookLoginCallback callback;

    FacebookLoginHelper(Context context, FacebookLoginCallback callback) {
        // This assigns the static field through this, so all instances share the last Context
        // given; the error dialog builds its views from it.
        this.context = context;
        this.callback = callback;

        callbackManager = CallbackManager.Factory.create();

        facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // When the Graph call yields no profile object, onLogin is not called and
                        // nothing is reported.
                        if (object != null) {
                            try {
                                // openId and accessToken come from the login token rather than the
                                // Graph response, so only the name depends on the profile.
                                String openId = loginResult.getAccessToken().getUserId();
                                String accessToken = loginResult.getAccessToken().getToken();
                                // 权限受限时资料里可能没有name
                                String nickName = object.has("name") ? object.getString("name") : "";
                                FacebookLoginHelper.this.callback.onLogin(openId, accessToken, nickName, "fb");
                                if (SdkConfig.isDebugMode()) {
                                    Log.i("FacebookLogin", "fb获取信息：" + "oppenId：" + openId + "   nickName：" + nickName);
                                }
                            } catch (JSONException e) {
                                // A JSONException here also skips onLogin.
                                e.printStackTrace();
                            }
                        }
                    }
                });
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.w("FacebookLogin", "Cancel");
            }

            @Override
            public void onError(final FacebookException exception) {
                // The key hash goes into an editable field so the user can select and copy it; the
                // positive button's empty handler just closes the dialog.
                EditText et = new EditText(FacebookLoginHelper.context);
                et.setText(AppInfoUtils.getKeyHash(FacebookLoginHelper.context));

                new AlertDialog.Builder(FacebookLoginHelper.context).setTitle("复制下面参数到FB密钥散列")
                        .setView(et)
                        .setPositiveButton(FacebookLoginHelper.context.getResources().getString(new ResourceHelper(FacebookLoginHelper.context).getStringId("login_permission_sure")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setCancelable(true).show();
                Log.e("FacebookLogin", "Error" + exception);
            }
        };

        // Plain assignment replaces whatever callback was installed before, including one set by
        // GoogleLoginHelper.
        ActivityCallbackHolder.callback = new ActivityCallbackHolder.ActivityCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (null != data) {
                    // Results with null data never reach the CallbackManager, so the
                    // FacebookCallback is not invoked for them.
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }

            @Override
            public void onDestroy() {

            }
        };

    }

    public interface FacebookLoginCallback {
        void onLogin(String openId, String accessToken, String nickName, String type);

    }
}
