/*
 * Presents a non-cancelable registration form whose submit path checks the username and password
 * with regular expressions and sends a register request. On success it saves the user id from
 * data.user, logs a completed-registration event through AppEventsLogger and signs in with those
 * credentials. The login result arrives through the LoginUtils callback built in onCreate, which
 * reports it to CZManager's listener. The same click handler also switches to the login dialog,
 * opens the agreement page in a WebDialog and toggles whether the password is masked.
 */
package com.mivonor.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.RegexUtil;
import com.mivonor.common.ResponseCallback;
import com.mivonor.common.ToastUtil;
import com.mivonor.utils.ApiRequests;
import com.mivonor.utils.AppPreferences;
import com.mivonor.utils.DeviceUtils;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.SdkManager;
import com.mivonor.utils.login.LoginUtils;

import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterDialog extends BaseDialog implements android.view.View.OnClickListener {
    Button submitButton;
    TextView loginLink;
    EditText usernameInput;
    EditText passwordInput;
    LoginUtils loginHelper;
    Context dialogContext;
    TextView agreementView;
    private ImageView passwordToggle;
    private ResourceHelper resources;
    private boolean passwordVisible = false;

    public RegisterDialog(Context context) {
        // The style id is looked up with a fresh ResourceHelper because the resources field cannot
        // be set before super runs.
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        resources = new ResourceHelper(context);
        dialogContext = context;
        // Back and outside taps cannot close it, so it leaves the screen only through a dismiss
        // call.
        setCancelable(false);
    }

    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(resources.getLayoutId("cz_dialog_register"));
        adjustLayout();
        usernameInput = findViewById(resources.getViewId("et_user_name"));
        passwordInput = findViewById(resources.getViewId("et_user_password"));
        submitButton = findViewById(resources.getViewId("btn_submit"));
        loginLink = findViewById(resources.getViewId("bt_go_login"));
        agreementView = findViewById(resources.getViewId("tv_agreement"));
        passwordToggle = findViewById(resources.getViewId("iv_password_state"));
        passwordToggle.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        loginLink.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        // Reused by the submit success path; on success it reports CODE_SUCCESS and dismisses, on
        // failure it only reports CODE_FAILED with the message.
        loginHelper = new LoginUtils(dialogContext, (isSuccess, msg) -> {
          if (isSuccess) {
            CZManager.getCallBackListener().onLogin(CZListener.CODE_SUCCESS,msg);
            dismiss();
          } else {
            CZManager.getCallBackListener().onLogin(CZListener.CODE_FAILED,msg);
          }
        });
        // One HTML string makes the agreement sentence white and the title blue within a single
        // TextView; the whole view is the click target.
        String agreementText = "<font color=\"#FFFFFF\">" + dialogContext.getResources().getString(resources.getStringId("agreement_content")) + "</font><font color=\"#0084ff\">" + dialogContext.getResources().getString(resources.getStringId("agreement_title")) + "</font>";
        agreementView.setText(Html.fromHtml(agreementText));
    }

    @SuppressLint("NewApi")
    public final void onClick(View view) {
        int viewId = view.getId();
        // 注册按钮点击事件
        if (viewId == resources.getViewId("btn_submit")) {
            // Both fields are trimmed, so leading or trailing spaces neither count toward length
            // nor reach the server.
            String userName = usernameInput.getText().toString().trim();
            final String userPassword = passwordInput.getText().toString().trim();
            if (!RegexUtil.matches("[a-z|A-Z|0-9|@|.]{6,20}$", userName)) {
              ToastUtil.showToast(dialogContext, dialogContext.getResources().getString(resources.getStringId("register_account_failed")));
              return;
            }
            // Only letters and digits, 6 to 20 of them: "abc12" fails at five characters and
            // "abc_123" fails on the underscore.
            if (!RegexUtil.matches("[a-zA-Z0-9]{6,20}", userPassword)) {
                ToastUtil.showToast(dialogContext, dialogContext.getResources().getString(resources.getStringId("register_password_failed")));
                return;
            }

            SdkConfig.setDeviceId(DeviceUtils.getDeviceUid(dialogContext));
            ApiRequests.register(userName, userPassword, new ResponseCallback(dialogContext, true) {
                @Override
                public final void onSuccess(JSONObject response) {
                    try {
                        // A missing data object or user field throws JSONException, which skips
                        // saving, the event and the login but still reaches the dismiss below.
                        JSONObject dataJson = response.getJSONObject("data");
                        String userId = dataJson.getString("user");
                        AppPreferences.saveUsername(dialogContext, userId);
                        AppEventsLogger logger = AppEventsLogger.newLogger(dialogContext);
                        Bundle params = new Bundle();
                        params.putString("fb_registration_method", "general");
                        logger.logEvent("fb_mobile_complete_registration", params);

                        // Signs in with the returned user id and the trimmed password; the outcome
                        // goes to the callback set up in onCreate.
                        loginHelper.login(1, userId, userPassword);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs on every success response, whether or not the parsing above worked.
                    RegisterDialog.this.dismiss();
                }

                @Override
                public final void onFailure(String errorMsg) {
                }
            });
            return;
        }

        // 跳转登录界面
        if (viewId == resources.getViewId("bt_go_login")) {
            SdkManager.toggleLoginDialog(dialogContext);
            dismiss();
            return;
        }

        // 跳转用户协议
        if (viewId == resources.getViewId("tv_agreement")) {
            // A relative path, so WebDialog prefixes it with the SDK base URL and sends the
            // Authorization header with it.
            String url = "api/home/protocol?packageName=" + SdkConfig.getPackageName() + "&language=" + SdkConfig.getLanguageType() + "&version=2";
            WebDialog dialog = new WebDialog(dialogContext, url);
            dialog.show();
            return;
        }

        // 密码可视化
        if (viewId == resources.getViewId("iv_password_state")) {
            // The flag starts false, so the first tap applies the password variation and the
            // false-state icon; each later tap swaps between that and plain text.
            if (passwordVisible) {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                passwordToggle.setBackground(dialogContext.getResources().getDrawable(resources.getDrawableId("cz_password_state_true")));
                passwordVisible = false;
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordToggle.setBackground(dialogContext.getResources().getDrawable(resources.getDrawableId("cz_password_state_false")));
                passwordVisible = true;
            }
        }
    }
}
