/*
 * Drives SDK login in three modes selected by loginType: 1 for account and password, 2 for
 * Facebook, 3 for Google. Social logins first exchange the provider identity at check-auth2-user
 * for an SDK account and password. Every path then reaches requestToken, which requests a
 * password-grant token, saves the user info and token values, optionally stores the account in the
 * local database, and calls verification to obtain the uid. Results reach the caller through
 * LoginCallback.onResult, and the shared loadingDialog field stays up across the chained requests
 * and is dismissed and nulled at each end point. Static helpers check, format and clear the stored
 * login.
 */
package com.mivonor.utils.login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.CZUser;
import com.mivonor.common.HttpRequestHelper;
import com.mivonor.common.LoadingDialog;
import com.mivonor.common.RequestParams;
import com.mivonor.common.ResponseCallback;
import com.mivonor.common.ToastUtil;
import com.mivonor.utils.AppPreferences;
import com.mivonor.utils.DeviceUtils;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.database.AccountDatabase;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginUtils {
    Context context;
    /**
     * Credentials of the current attempt. Social logins overwrite them with the server-issued
     * account and password before requestToken reads them.
     */
    String account, password;
    JSONObject userInfo;
    LoadingDialog loadingDialog;
    LoginCallback callback;
    /**
     * True only for account-and-password login; it decides whether a successful token request
     * writes the account to the local database.
     */
    boolean saveAccount = false;

    /**
     * On success the string is the userInfo JSON including uid; on failure it is an error message
     * or raw response text.
     */
    public interface LoginCallback {
        void onResult(boolean isSuccess, String result);
    }

    public LoginUtils(Context context, LoginCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 判断是否登录
     */
    public static boolean isLoggedIn(Context context) {
        // Checks only that a token is stored, not whether it has expired.
        return !TextUtils.isEmpty(AppPreferences.getAccessToken(context));
    }

    /**
     * 获取登录信息
     **/
    public static String getLoginInfo(Context context) {
        // A token type "Bearer" and token "abc" give "Bearer abc".
        return AppPreferences.getTokenType(context) + " " + AppPreferences.getAccessToken(context);
    }

    /**
     * 登出
     **/
    public static void logout(Context context) {
        // Stored info is cleared before the login UI opens and before listeners are told about the
        // logout.
        AppPreferences.clearUserInfo(context);
        CZManager.showLoginUI(context);
        CZManager.getCallBackListener().onLogout(CZListener.CODE_SUCCESS);
    }

    /**
     * 登录
     */
    public final void login(int loginType, String userName, String password) {
        this.account = userName;
        this.password = password;
        // An empty account or password only shows a toast; onResult is not called. The credentials
        // are saved to preferences before the token request, so they are kept even if login then
        // fails.
        if (loginType == 1) {
            if (TextUtils.isEmpty(account)) {
                ToastUtil.showToast(context, context.getResources().getString(new ResourceHelper(context).getStringId("login_account")));
            } else if (TextUtils.isEmpty(this.password)) {
                ToastUtil.showToast(context, context.getResources().getString(new ResourceHelper(context).getStringId("login_password")));
            } else {
                saveAccount = true;
                AppPreferences.saveUsername(context, this.account);
                AppPreferences.savePassword(context, this.password);
                requestToken();
            }
        } else if (loginType == 2) {
            // Registers the exchange callback with FacebookLoginHelper, then starts the Facebook
            // login through that helper's static context, callbackManager and facebookCallback.
            saveAccount = false;
            // facebook登录
            new FacebookLoginHelper(context, new FacebookLoginHelper.FacebookLoginCallback() {
                @Override
                public final void onLogin(String openId, String accessToken, String nickName, String type) {
                    // Created here so requestToken sees a non-null dialog and reuses it for the
                    // rest of the chain.
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.show();
                    ResponseCallback callback = new ResponseCallback(context, false) {
                        @Override
                        public final void onSuccess(JSONObject result) {
                            try {
                                JSONObject data = result.getJSONObject("data");
                                // The server maps the social identity to an SDK account and
                                // password, which then take the same token path as type 1.
                                // saveAccount is false, so they are not written to the database.
                                account = data.getString("user");
                                LoginUtils.this.password = data.getString("password");
                                requestToken();
                                if (SdkConfig.isDebugMode()) {
                                    Log.i("LoginUtils", "SDKInfo：" + account);
                                }
                            } catch (Exception e) {
                                // A missing data, user or password field fails the login here;
                                // requestToken is not reached.
                                e.printStackTrace();
                                LoginUtils.this.callback.onResult(false, e.toString());
                                if (loadingDialog != null) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                                }
                                loadingDialog = null;
                            }
                        }

                        @Override
                        public final void onFailure(String errorMessage) {
                            LoginUtils.this.callback.onResult(false, errorMessage);
                            if (loadingDialog != null) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception ignored) {
                                }
                            }
                            loadingDialog = null;
                        }
                    };
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("openid", openId);
                    params.addBodyParameter("access_token", accessToken);
                    params.addBodyParameter("nick_name", nickName);
                    params.addBodyParameter("type", type);
                    HttpRequestHelper.sendRequest("api/user/check-auth2-user", false, params, callback);
                }
            });

            List permissions = Collections.singletonList("public_profile");
            LoginManager.getInstance().logInWithReadPermissions((Activity) FacebookLoginHelper.context, permissions);
            LoginManager.getInstance().registerCallback(FacebookLoginHelper.callbackManager, FacebookLoginHelper.facebookCallback);

        } else if (loginType == 3) {
            // Same identity exchange as the Facebook branch, but started through Google Sign-In.
            saveAccount = false;
            // google登录
            GoogleLoginHelper googleLoginHelper =
                    new GoogleLoginHelper(context, new GoogleLoginHelper.GoogleLoginCallback() {

                        @Override
                        public void onLogin(String openId, String accessToken, String nickName, String type) {

                            loadingDialog = new LoadingDialog(context);
                            loadingDialog.show();
                            ResponseCallback callback = new ResponseCallback(context, false) {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    try {
                                        JSONObject data = result.getJSONObject("data");
                                        account = data.getString("user");
                                        LoginUtils.this.password = data.getString("password");
                                        requestToken();
                                        if (SdkConfig.isDebugMode()) {
                                            Log.i("LoginUtils", "SDKInfo：" + account);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LoginUtils.this.callback.onResult(false, e.toString());
                                        if (loadingDialog != null) {
                                            try {
                                                loadingDialog.dismiss();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                        loadingDialog = null;
                                    }
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    LoginUtils.this.callback.onResult(false, errorMessage);
                                    if (loadingDialog != null) {
                                        try {
                                            loadingDialog.dismiss();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    loadingDialog = null;

                                }
                            };
                            RequestParams params = new RequestParams();
                            params.addBodyParameter("openid", openId);
                            params.addBodyParameter("access_token", accessToken);
                            params.addBodyParameter("nick_name", nickName);
                            params.addBodyParameter("type", type);

                            HttpRequestHelper.sendRequest("api/user/check-auth2-user", false, params, callback);

                        }

                    });
            // 发起谷歌登录
            googleLoginHelper.webClientId = SdkConfig.getGoogleWebClientId();
            // requestIdToken needs the web client id; without it a toast is shown and onResult is
            // not called.
            if (TextUtils.isEmpty(googleLoginHelper.webClientId)) {
                ToastUtil.showToast(googleLoginHelper.context, "后台未配置的GoogleWebClientId");
                return;
            }
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId().requestIdToken(googleLoginHelper.webClientId).requestProfile().build();
            // Request code 8888 identifies this sign-in in the activity result.
            Intent signInIntent = GoogleSignIn.getClient(googleLoginHelper.context, options).getSignInIntent();
            ((Activity) googleLoginHelper.context).startActivityForResult(signInIntent, 8888);

        }
    }

    /**
     * 通过账号密码获取token
     */
    final void requestToken() {
        // Social logins arrive with the dialog already showing; account login creates it here.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.show();
        }
        // Refreshed before the requests so the verification step's device_id, _deviceid and _imei
        // all carry this value.
        SdkConfig.setDeviceId(DeviceUtils.getDeviceUid(context));
        // These copies feed the token request below, while the database save reads the fields
        // again when the response arrives.
        final String account = this.account;
        final String password = this.password;
        final ResponseCallback callback = new ResponseCallback(context, false) {
            @Override
            public final void onSuccess(JSONObject result) {
                try {
                    // access_token, expires_in and refresh_token must all be present; a missing
                    // one throws and the outer catch reports failure with the raw response.
                    JSONObject data = result.getJSONObject("data");
                    userInfo = data;
                    // 保存用户信息
                    AppPreferences.saveUserInfo(context, userInfo);
                    // 保存Token
                    CZUser.setToken(data.getString("access_token"));
                    CZUser.setExpires_in(data.getString("expires_in"));
                    CZUser.setRefresh_token(data.getString("refresh_token"));
                    // 根据值判断是否保存账号密码到本地
                    if (saveAccount) {
                        String savedAccount = LoginUtils.this.account;
                        String savedPassword = LoginUtils.this.password;
                        // The account database is opened on first use.
                        if (AccountDatabase.database == null) {
                            AccountDatabase.open();
                        }
                        ContentValues values = new ContentValues();
                        values.put("account", savedAccount);
                        values.put("password", savedPassword);
                        // 同一账号只保留最新的一行
                        AccountDatabase.database.delete("account_table", "account = ?", new String[]{savedAccount});
                        AccountDatabase.database.insert("account_table", null, values);
                        Log.i("SqLiteDBUtils", "insert success");
                    }
                    // 确认激活 再获取userid
                    ResponseCallback callback = new ResponseCallback(context, false) {
                        @Override
                        public final void onSuccess(JSONObject result) {
                            try {
                                JSONObject data = result.getJSONObject("data");
                                String uid = data.getString("uid");
                                CZUser.setUid(uid);
                                userInfo.put("uid", uid);
                                // Saves the verification data object itself, not the merged
                                // userInfo.
                                AppPreferences.saveUserInfo(context, data);
                                LoginUtils.this.callback.onResult(true, userInfo.toString());
                                if (loadingDialog != null) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                                }
                                loadingDialog = null;
                            } catch (JSONException e) {
                                Toast.makeText(context, "发现异常：" + e.toString(), Toast.LENGTH_SHORT).show();
                                LoginUtils.this.callback.onResult(false, e.toString());
                                if (loadingDialog != null) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                                }
                                loadingDialog = null;
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public final void onFailure(String errorMessage) {
                            LoginUtils.this.callback.onResult(false, errorMessage);
                            if (loadingDialog != null) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception ignored) {
                                }
                            }
                            loadingDialog = null;
                        }
                    };
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("sdk_type", "android");
                    params.addBodyParameter("driver", DeviceUtils.getModel());
                    params.addBodyParameter("device_id", SdkConfig.getDeviceId());
                    params.addBodyParameter("channel", SdkConfig.getDefaultChannel());
                    params.addBodyParameter("_deviceid", SdkConfig.getDeviceId());
                    params.addBodyParameter("_imei", SdkConfig.getDeviceId());
                    params.addBodyParameter("_androidid", DeviceUtils.getAndroidId(context));
                    // Fixed version strings are sent rather than values read from the app.
                    params.addBodyParameter("_app_version", "1.0.0");
                    params.addBodyParameter("_ryosversion", android.os.Build.VERSION.RELEASE);
                    params.addBodyParameter("_lib_version", "1.0.0");
                    HttpRequestHelper.sendRequest("api/user/verification", true, params, callback);
                } catch (Exception e) {
                    // Shows the localized failure text with the exception, passes the whole token
                    // response to onResult, then dismisses the dialog.
                    ToastUtil.showToast(context, context.getResources().getString(new ResourceHelper(context).getStringId("login_failed")) + e.toString());
                    e.printStackTrace();
                    LoginUtils.this.callback.onResult(false, result.toString());
                    if (loadingDialog != null) {
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    loadingDialog = null;
                }
            }

            @Override
            public final void onFailure(String errorMessage) {
                // A failed token request ends the chain without calling verification.
                LoginUtils.this.callback.onResult(false, errorMessage);
                if (loadingDialog != null) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
                loadingDialog = null;
            }
        };
        RequestParams params = new RequestParams();
        // OAuth password grant using the client id and secret from SdkConfig and the scope "*".
        params.addBodyParameter("grant_type", "password");
        params.addBodyParameter("client_id", SdkConfig.getClientId());
        params.addBodyParameter("client_secret", SdkConfig.getClientSecret());
        params.addBodyParameter("username", account);
        params.addBodyParameter("password", password);
        params.addBodyParameter("scope", "*");
        HttpRequestHelper.sendRequest("api/oauth/token", false, params, callback);
    }
}
