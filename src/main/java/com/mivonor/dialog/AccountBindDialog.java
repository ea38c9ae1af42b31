/*
 * Shows a dialog that links a username and password account to a Facebook or Google sign-in. The
 * user first picks a provider, and the sign-in result comes back through ActivityCallbackHolder to
 * fill openId, accessToken, nickName and bindType. Submitting posts these with the credentials to
 * api/user/post-user-bind. Depending on the returned reg_type, the dialog either shows the server
 * message or asks the user to pick one of two returned roles and posts that choice to
 * api/user/post-second-bind. These fields are shared state across the callbacks, so a submit is
 * accepted only after a sign-in has set bindType.
 */
package com.mivonor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mivonor.Listener.ActivityCallbackHolder;
import com.mivonor.common.HttpRequestHelper;
import com.mivonor.common.RequestParams;
import com.mivonor.common.ResponseCallback;
import com.mivonor.common.ToastUtil;
import com.mivonor.utils.AppInfoUtils;
import com.mivonor.utils.DeviceUtils;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.SdkManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AccountBindDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Set by whichever provider sign-in finished last; the Google and Facebook paths both write
     * these same three fields.
     */
    String accessToken;
    String openId;
    String nickName;
    /**
     * Filled from the first bind response. Index 0 always comes from role_a and index 1 from
     * role_b in both lists, so an index picked from roleTexts selects the matching uid.
     */
    ArrayList<String> roleUids = new ArrayList<>();
    ArrayList<String> roleTexts = new ArrayList<>();
    /**
     * uid is the role picked for the second bind. ext and regType are copied from the first bind
     * response and sent back unchanged with it.
     */
    String uid;
    String ext;
    String regType;
    ResourceHelper resourceHelper;
    /**
     * Either "gg" or "fb" once a sign-in has succeeded; submit is refused while it is empty.
     */
    String bindType;
    EditText userNameInput;
    EditText passwordInput;

    private final String logTag = "DialogAccountBind";
    /**
     * True while the password field is masked. It starts false, so the first tap on the toggle
     * masks the field and sets it to true.
     */
    private boolean passwordVisible = false;
    private ImageView passwordToggle;
    /**
     * Created only when Facebook is chosen; until then, activity results other than the Google one
     * are ignored.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * setCancelable(false) keeps back presses and outside taps from closing the dialog, so it
     * closes only through dismiss().
     */
    public AccountBindDialog(Context context) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        setCancelable(false);
        resourceHelper = new ResourceHelper(context);
    }


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resourceHelper.getLayoutId("cz_dialog_bind"));
        adjustLayout();

        userNameInput=findViewById(resourceHelper.getViewId("et_user_name"));
        passwordInput=findViewById(resourceHelper.getViewId("et_user_password"));
        // All four clickable views share this dialog as their listener, and onClick tells them
        // apart by id.
        findViewById(resourceHelper.getViewId("btn_submit")).setOnClickListener(this);
        findViewById(resourceHelper.getViewId("bt_go_login")).setOnClickListener(this);
        findViewById(resourceHelper.getViewId("btn_bind_select")).setOnClickListener(this);
        passwordToggle =findViewById(resourceHelper.getViewId("iv_password_state"));
        passwordToggle.setOnClickListener(this);


        // Assigns the static callback in ActivityCallbackHolder, replacing any earlier one; the
        // Google and Facebook sign-in results handled here reach this dialog through it.
        ActivityCallbackHolder.callback = new ActivityCallbackHolder.ActivityCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (data==null) {
                    return;
                }
                // 8888 is the request code used when the Google sign-in intent is started in
                // showChoiceDialog.
                if (requestCode == 8888) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // The selection toast appears before the result is checked, so it shows on
                    // failure too.
                    ToastUtil.showToast(context,context.getResources().getString(resourceHelper.getStringId("bind_select_gg")));
                    try {
                        if (task.isSuccessful()) {
                            // On success, the account id, ID token and display name replace any
                            // values from an earlier Facebook sign-in, and bindType becomes "gg".
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            openId = account.getId();

                            accessToken = account.getIdToken();
                            nickName = account.getDisplayName();
                            bindType = "gg";
                        } else {
                            // On a failed task, the web client id and the app's SHA-1 fingerprint
                            // are logged, and the fingerprint is shown in a copyable dialog so it
                            // can be added to the Google sign-in setup.
                            Log.e(logTag, "参数：" + SdkConfig.getGoogleWebClientId());
                            Log.i(logTag, "SHA1:" + AppInfoUtils.getSha1Fingerprint(context));
                            showCopyParamsDialog(AppInfoUtils.getSha1Fingerprint(context));
                            ToastUtil.showToast(context, "谷歌登录失败, 请检查配置的GoogleWebClientId");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showCopyParamsDialog(AppInfoUtils.getSha1Fingerprint(context));
                        // Any exception while reading the account also shows the fingerprint
                        // dialog, and the toast includes the exception text.
                        Log.e(logTag, "谷歌登录失败， 请检查传入的GoogleWebClientId是否有效，当前传入GoogleWebClientId为：" + SdkConfig.getGoogleWebClientId());
                        ToastUtil.showToast(context, "谷歌登录失败， 请检查传入的GoogleWebClientId是否有效" + e.toString());
                    }
                    return;
                }
                // 尚未选择Facebook时没有可交给的回调
                if (facebookCallbackManager == null) {
                    return;
                }

                ToastUtil.showToast(context,context.getResources().getString(resourceHelper.getStringId("bind_select_fb")));
                // Hands every other result to the Facebook SDK, which then calls the
                // FacebookCallback registered in showChoiceDialog.
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onDestroy() {

            }
        };
    }

    @Override
    public final void onClick(View v) {
        // Dispatches on the view id resolved through ResourceHelper; each branch matches one of
        // the four views wired in onCreate.
        int id =v.getId();
        if(id ==resourceHelper.getViewId("btn_submit")){
            String userName = userNameInput.getText().toString().trim();
            String userPassword = passwordInput.getText().toString().trim();
            // Checks run in the order username, password, bind type, and the first failure shows
            // its toast and stops. bindType is set only after a Google or Facebook sign-in.
            if (TextUtils.isEmpty(userName)) {
                ToastUtil.showToast(context,context.getResources().getString(resourceHelper.getStringId("register_account_failed")));
                return;
            }
            if (TextUtils.isEmpty(userPassword)) {
                ToastUtil.showToast(context,context.getResources().getString(resourceHelper.getStringId("register_password_failed")));
                return;
            }
            if (TextUtils.isEmpty(bindType)) {
                ToastUtil.showToast(context,context.getResources().getString(resourceHelper.getStringId("bind_btn_content")));
                return;
            }
            // The device id is refreshed before any RequestParams is built, because its
            // constructor reads SdkConfig.getDeviceId().
            SdkConfig.setDeviceId(DeviceUtils.getDeviceUid(context));
            ResponseCallback resp = new ResponseCallback(context, true) {
             @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject dataJSON = result.getJSONObject("data");
                        // getString throws when a key is missing, which lands in the catch below
                        // and shows the exception text as a toast.
                        regType = dataJSON.getString("reg_type");
                        ext = dataJSON.getString("ext");
                        // A reg_type of "0" or "1" ends the flow with the server message. Any
                        // other value reads the two roles, and only "2" and "3" show a follow-up
                        // dialog.
                        if(regType.equals("0")||regType.equals("1")){

                            ToastUtil.showToast(context,dataJSON.getString("send_msg"));
                        }else{
                            // Cleared first so that a repeated submit does not append a third and
                            // fourth entry and shift the indexes.
                            roleUids.clear();
                            roleTexts.clear();
                            JSONObject roleinfo = dataJSON.getJSONObject("role_info");
                            // role_a and role_b must both be present; if either is missing, the
                            // read throws and no follow-up dialog is shown.
                            roleUids.add(roleinfo.getJSONObject("role_a").getString("uid"));
                            roleUids.add(roleinfo.getJSONObject("role_b").getString("uid"));
                            roleTexts.add(roleinfo.getJSONObject("role_a").getString("text"));
                            roleTexts.add(roleinfo.getJSONObject("role_b").getString("text"));
                            // For "2" the user only confirms, and confirming binds role_a's uid,
                            // since index 0 is always used.
                            if(regType.equals("2")){
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getResources().getString(resourceHelper.getStringId("bind_account_title")))
                                        .setPositiveButton(context.getResources().getString(resourceHelper.getStringId("login_permission_sure")), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                uid = roleUids.get(0);

                                                // The credentials are read again from the fields at
                                                // confirm time, so any edits made after the first
                                                // submit are what is sent.
                                                String userName = userNameInput.getText().toString().trim();
                                                String userPassword = passwordInput.getText().toString().trim();

                                                ResponseCallback resp = new ResponseCallback(context, true) {

                                                    @Override
                                                    public void onSuccess(JSONObject result) {
                                                        try {
                                                            JSONObject dataJSON = result.getJSONObject("data");
                                                            ToastUtil.showToast(context,dataJSON.getString("send_msg"));
                                                        } catch (Exception e) {
                                                            ToastUtil.showToast(context,e.toString());
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(String error) {

                                                    }

                                                };


                                                // Null values, such as a nickName that was never
                                                // set, are skipped by addBodyParameter, so that key
                                                // is left out of the request.
                                                RequestParams param = new RequestParams();
                                                param.addBodyParameter("user", userName);
                                                param.addBodyParameter("password", userPassword);
                                                param.addBodyParameter("openid", openId);
                                                param.addBodyParameter("access_token", accessToken);
                                                param.addBodyParameter("nick_name", nickName);
                                                param.addBodyParameter("uid", uid);
                                                param.addBodyParameter("ext", ext);
                                                param.addBodyParameter("reg_type", regType);
                                                param.addBodyParameter("type", bindType);
                                                HttpRequestHelper.sendRequest("api/user/post-second-bind", false, param, resp);
                                            }
                                        })
                                        .setNegativeButton(context.getResources().getString(resourceHelper.getStringId("login_permission_cancel")), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                /**
                                                 * 关闭弹窗。
                                                 */
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();

                            }else if(regType.equals("3")){
                                // For "3" the user picks one of the two role texts, and
                                // showChoiceDialog uses the chosen index to select the uid.
                                String[]  roleNames = roleTexts.toArray(new String[]{});
                                showChoiceDialog(roleNames,true);
                            }

                        }
                    } catch (Exception e) {
                        ToastUtil.showToast(context,e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {

                }

            };


            // The first request carries no uid, ext or reg_type; those come back in its response
            // and are sent only with the second bind.
            RequestParams param = new RequestParams();
            param.addBodyParameter("user", userName);
            param.addBodyParameter("password", userPassword);
            param.addBodyParameter("openid", openId);
            param.addBodyParameter("access_token", accessToken);
            param.addBodyParameter("nick_name", nickName);
            param.addBodyParameter("type", bindType);
            HttpRequestHelper.sendRequest("api/user/post-user-bind", false, param, resp);

        }else if(id ==resourceHelper.getViewId("bt_go_login")){
            // SdkManager decides which login dialog appears, and this dialog is dismissed right
            // after.
            SdkManager.toggleLoginDialog(context);
            dismiss();
        }else if(id ==resourceHelper.getViewId("iv_password_state")){
            // The icon drawable is swapped together with the input type, so the icon follows the
            // field's state.
            if(passwordVisible){
                passwordInput.setInputType(InputType. TYPE_CLASS_TEXT);
                passwordToggle.setBackground(context.getResources().getDrawable(resourceHelper.getDrawableId("cz_password_state_true")));
                passwordVisible = false;
            }else {
                passwordInput.setInputType(InputType. TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordToggle.setBackground(context.getResources().getDrawable(resourceHelper.getDrawableId("cz_password_state_false")));
                passwordVisible = true;
            }

        }else if(id ==resourceHelper.getViewId("btn_bind_select")){
            // Order matters here, because showChoiceDialog handles index 0 as Facebook and index 1
            // as Google.
            String[]  names = {"Facebook", "Google"};
            showChoiceDialog(names,false);
        }

    }

    /**
     * Shows a single-choice list. With isSecondBind the items are role texts and confirming posts
     * the second bind; otherwise they are the two providers and confirming starts that sign-in.
     * The first item is preselected, so confirming without a tap uses index 0.
     */
    final void showChoiceDialog(String[]  names,boolean isSecondBind) {
        // 默认选中第一个。用final修饰，方便点击时修改其值。
        final int[] checkedOne = {0};
        String title = context.getResources().getString(resourceHelper.getStringId("bind_btn_content"));
        String positive = context.getResources().getString(resourceHelper.getStringId("login_permission_sure"));
        String negative = context.getResources().getString(resourceHelper.getStringId("login_permission_cancel"));

        if(isSecondBind){
            // uid is preset to role_a, so it holds a value before the user confirms.
            uid = roleUids.get(0);
            positive = context.getResources().getString(resourceHelper.getStringId("bind_positive_btn"));
            negative = context.getResources().getString(resourceHelper.getStringId("bind_cancel_btn"));
            title = context.getResources().getString(resourceHelper.getStringId("bind_second_title"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the selection is recorded here; nothing runs until the positive
                        // button reads checkedOne[0].
                        checkedOne[0] = which;
                    }
                })
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 点击，进行相应的业务操作
                        if(isSecondBind){

                            // names came from roleTexts in the same order as roleUids, so the
                            // checked index maps straight to the uid. For example, checking the
                            // second item sends role_b's uid.
                            uid = roleUids.get(checkedOne[0]);

                            String userName = userNameInput.getText().toString().trim();
                            String userPassword = passwordInput.getText().toString().trim();

                            ResponseCallback resp = new ResponseCallback(context, true) {

                                @Override
                                public void onSuccess(JSONObject result) {
                                    try {
                                        JSONObject dataJSON = result.getJSONObject("data");
                                        ToastUtil.showToast(context,dataJSON.getString("send_msg"));
                                    } catch (Exception e) {
                                        ToastUtil.showToast(context,e.toString());
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(String error) {

                                }

                            };


                            // Same parameter set as the confirm path for reg_type "2"; only the
                            // uid sent differs.
                            RequestParams param = new RequestParams();
                            param.addBodyParameter("user", userName);
                            param.addBodyParameter("password", userPassword);
                            param.addBodyParameter("openid", openId);
                            param.addBodyParameter("access_token", accessToken);
                            param.addBodyParameter("nick_name", nickName);
                            param.addBodyParameter("uid", uid);
                            param.addBodyParameter("ext", ext);
                            param.addBodyParameter("reg_type", regType);
                            param.addBodyParameter("type", bindType);
                            HttpRequestHelper.sendRequest("api/user/post-second-bind", false, param, resp);

                        }else {
                            if (checkedOne[0] == 0) {
                                // The callback manager must exist before the Facebook login result
                                // arrives, because the activity-result hook forwards to it and
                                // drops results while it is null.
                                facebookCallbackManager = CallbackManager.Factory.create();
                                AppInfoUtils.getKeyHash(context);
                                final FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
                                    @Override
                                    public void onSuccess(final LoginResult result) {

                                        // The profile request runs asynchronously. openId,
                                        // accessToken, nickName and bindType change only when it
                                        // completes, and they stay as they were if the returned
                                        // object is null.
                                        GraphRequest request = GraphRequest.newMeRequest(
                                                result.getAccessToken(),
                                                new GraphRequest.GraphJSONObjectCallback() {
                                                    @Override
                                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                                        if (object != null) {
                                                            try {
                                                                AccountBindDialog.this.openId = result.getAccessToken().getUserId();
                                                                AccountBindDialog.this.accessToken = result.getAccessToken().getToken();
                                                                // The name field may be absent from the response.
                                                                // Without it, nickName becomes an empty string,
                                                                // which, unlike null, is still sent.
                                                                AccountBindDialog.this.nickName = object.has("name") ? object.getString("name") : "";
                                                                AccountBindDialog.this.bindType = "fb";
                                                                if(SdkConfig.isDebugMode()) {
                                                                    Log.i(logTag, "fb获取信息：oppenId：" + openId + "   nickName：" + nickName);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                        }

                                                    }
                                                }
                                        );
                                        request.executeAsync();
                                    }

                                    @Override
                                    public void onCancel() {
                                        Log.w("DialogBind", "Cancel");
                                    }

                                    @Override
                                    public void onError(FacebookException exception) {
                                        Log.e("DialogBind", "Error" + exception);
                                    }
                                };
                                List<String> permission = Arrays.asList("public_profile");
                                // Casting context to Activity requires the dialog to have been
                                // built with an Activity context.
                                LoginManager.getInstance().logInWithReadPermissions((Activity) context, permission);
                                LoginManager.getInstance().registerCallback(facebookCallbackManager, callback);
                            } else {

                                String googleWebClientId = SdkConfig.getGoogleWebClientId();
                                // Without a configured web client id, the Google sign-in is not
                                // started and a toast explains why.
                                if (TextUtils.isEmpty(googleWebClientId)) {

                                    ToastUtil.showToast(context, "后台未配置的GoogleWebClientId");
                                    return;
                                }

                                // Requesting an ID token for the web client id is what lets
                                // account.getIdToken() supply accessToken in the result handler.
                                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestId()
                                        .requestIdToken(googleWebClientId)
                                        .requestProfile()
                                        .build();
                                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
                                // The result returns with request code 8888, which the
                                // activity-result callback set in onCreate routes to the Google
                                // branch.
                                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                                ((Activity) context).startActivityForResult(signInIntent, 8888);
                            }
                        }

                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /**
                         * 关闭弹窗。
                         */
                    }
                });
        builder.show();
    }

    /**
     * Puts the text in an EditText so the user can select and copy it; the dialog can be cancelled
     * and has no other effect.
     */
    private void showCopyParamsDialog(String params) {
        EditText editText =new EditText(context);
        editText.setText(params);
        new AlertDialog.Builder(context)
                .setTitle("复制下面参数添加到谷歌登录")
                .setView(editText)
                .setPositiveButton(context.getResources().getString(resourceHelper.getStringId("login_permission_sure")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /**
                         * 关闭弹窗。
                         */
                    }
                })
                .setCancelable(true)
                .show();
    }
}
