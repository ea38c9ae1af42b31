/*
 * Presents the account login dialog and routes each button to a login path: typed credentials, two
 * third-party types, or a generated guest account that is registered and then logged in. A
 * LoginUtils instance built in onCreate reports every result. On success, the SDK's global
 * listener and the OnLoginSuccessListener are told and the dialog closes. On show, saved
 * credentials are filled in when the stored user type is 0, and AccountPopup lists stored accounts
 * under the account field and fills both fields from a pick.
 */
package com.mivonor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.ResponseCallback;
import com.mivonor.utils.ApiRequests;
import com.mivonor.utils.DeviceUtils;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.SdkManager;
import com.mivonor.utils.database.AccountDatabase;
import com.mivonor.utils.login.LoginUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LoginDialog extends BaseDialog implements View.OnClickListener {
    private AccountPopup accountPopup;
    /**
     * Flipped by each tap on the password toggle; starts false.
     */
    private boolean passwordVisible = false;
    EditText accountInput;
    EditText passwordInput;
    private ImageView passwordToggle;

    private LoginUtils loginHelper;

    /**
     * Told once per successful login, before the dialog dismisses; it must be non-null when a
     * login succeeds.
     */
    OnLoginSuccessListener callback;

    private ResourceHelper resHelper ;

    public LoginDialog(Context context, OnLoginSuccessListener listener) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        resHelper = new ResourceHelper(context);
        // The back key cannot close the dialog, so it closes only on a login success or through
        // one of the buttons that call dismiss.
        setCancelable(false);
        callback = listener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resHelper.getLayoutId("cz_dialog_login"));
        adjustLayout();
        accountInput = findViewById(resHelper.getViewId("et_user_name"));
        passwordInput = findViewById(resHelper.getViewId("et_user_password"));
        //显示/隐藏密码的图片按钮（小眼睛）
        passwordToggle = findViewById(resHelper.getViewId("iv_password_state"));
        passwordToggle.setOnClickListener(this);
        //下拉列表图片的按钮
        findViewById(resHelper.getViewId("iv_down")).setOnClickListener(this);
        //登录按钮
        findViewById(resHelper.getViewId("btn_login")).setOnClickListener(this);
        //facebook登录按钮
        findViewById(resHelper.getViewId("btn_fb_login")).setOnClickListener(this);
        //谷歌登录按钮
        findViewById(resHelper.getViewId("btn_google_login")).setOnClickListener(this);
        //游客登录的图标按钮
        findViewById(resHelper.getViewId("btn_anonymity_login")).setOnClickListener(this);
        //前往注册页面的按钮
        findViewById(resHelper.getViewId("tv_go_register")).setOnClickListener(this);
        //找回密码的按钮（忘记密码）
        findViewById(resHelper.getViewId("tv_find_password")).setOnClickListener(this);
        //绑定的按钮
        findViewById(resHelper.getViewId("btn_login_bind")).setOnClickListener(this);
        
        // Built once here, so the account list it shows is read from the database when the dialog
        // is created and is not refreshed on later opens.
        accountPopup =  new AccountPopup(context, accountInput, new AccountPopup.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(String account, String password) {
                accountInput.setText(account);
                passwordInput.setText(password);
            }
        });
        
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialog) {
                // The default of 1 means that with no stored type the fields stay empty; only type
                // 0 fills in the saved username and password.
                if(context.getSharedPreferences("default_info", Context.MODE_PRIVATE).getInt("usertype", 1 ) == 0) {
                    accountInput.setText(context.getSharedPreferences("default_info", Context.MODE_PRIVATE).getString("username", ""));
                    passwordInput.setText(context.getSharedPreferences("default_info", Context.MODE_PRIVATE).getString("password", ""));
                }
                // Puts the cursor after the account text, whether it was just filled in or already
                // present.
                accountInput.setSelection(accountInput.getText().toString().length());
            }
        });

        loginHelper = new LoginUtils(context, new LoginUtils.LoginCallback() {
			
			@Override
			public void onResult(boolean isSuccess, String message) {
				if(isSuccess) {
	                // The global SDK listener is told first, then the dialog's own callback, then
	                // the dialog closes. A failure only reports and leaves the dialog open for
	                // another try.
	                CZManager.getCallBackListener().onLogin(CZListener.CODE_SUCCESS, message);
	                callback.onLoginSuccess();
	                dismiss();
	            } else {
	                CZManager.getCallBackListener().onLogin(CZListener.CODE_FAILED, message);
	            }
			}
		});
    }

    @Override
    public final void onClick(View view) {
        int id =  view.getId();
        if(id == resHelper.getViewId("btn_login")) {
            // Type 1 sends the typed account and password; types 2 and 3 below send empty strings
            // for the two third-party buttons.
            loginHelper.login(1, accountInput.getText().toString(), passwordInput.getText().toString());
        } else if(id == resHelper.getViewId("btn_anonymity_login")) {
        	String pattern = "^[a-zA-Z0-9]{6,16}$";
            StringBuffer accountBuffer = null;
        	String account = "" ;
            // Builds 8 characters, each either a character code from 97 to 123 or a digit, with
            // even odds. It repeats until the whole string matches the pattern; any code outside a
            // to z fails the match and the string is redrawn.
            do {
	        	accountBuffer = new StringBuffer();
	            Random random = new Random();
	            for (int i = 0; i < 8; i++) {
	                int ran = random.nextInt(2);
	                if (ran % 2 == 0) {
	                    accountBuffer.append((char)(97+random.nextInt(27)));
	                } else {
	                    accountBuffer.append(random.nextInt(10));
	                }
	            }
	            account = accountBuffer.toString();
	        } while(!Pattern.matches(pattern,account));
            
            //6位互不相同的数字密码
            SecureRandom secureRandom = new SecureRandom();
            String password = "";
            // Draws digits and keeps each one only if it is not already in the password, giving
            // six distinct digits; e.g. draws of 4, 4, 7 give "47" so far. Ten digits are
            // available, so six distinct ones can always be reached.
            do{
                String num = String.valueOf(secureRandom.nextInt(10));
                if(password.indexOf(num) == -1) {
                    password += num;
                }
            }while(password.length() < 6);

            // The device id is set before registering, and the generated values go into the fields
            // so the success handler can log in with them.
            SdkConfig.setDeviceId(DeviceUtils.getDeviceUid(context));
            passwordInput.setText(password);
            accountInput.setText(account);
            ApiRequests.register(account, password, new ResponseCallback(context, true){
				@Override
				public void onSuccess(JSONObject result) {
					// Reads the credentials back from the input fields, which hold the generated
					// account and password set before the request.
					loginHelper.login(1, accountInput.getText().toString(), passwordInput.getText().toString());
				}
				@Override
				public void onFailure(String error) {	
				
				}
            });
        } else if(id == resHelper.getViewId("tv_go_register")) {
            SdkManager.showRegisterDialog(context);
            dismiss();
        } else if(id == resHelper.getViewId("tv_find_password")) {
            // Opens the forgot-password page with the SDK language and package name as query
            // values; this dialog stays open underneath.
            new WebDialog(context, "api/home/forgot-password?language=" + SdkConfig.getLanguageType() + "&packageName=" +SdkConfig.getPackageName() + "&version=2").show();
        } else if(id == resHelper.getViewId("btn_fb_login")) {
            loginHelper.login(2, "", "");
        } else if(id == resHelper.getViewId("btn_google_login")) {
            loginHelper.login(3, "", "");
        } else if(id == resHelper.getViewId("iv_password_state")) {
            // When true, this switches to plain text; when false, to the masked variation. The
            // toggle drawable changes with it and the flag flips.
            if(passwordVisible) {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                passwordToggle.setBackground(context.getResources().getDrawable(resHelper.getDrawableId("cz_password_state_true")));
                passwordVisible = false;
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordToggle.setBackground(context.getResources().getDrawable(resHelper.getDrawableId("cz_password_state_false")));
                passwordVisible = true;
            }
        } else if(id == resHelper.getViewId("iv_down")) {
            // Shows the list anchored under the account field.
            accountPopup.show();
        } else if(id == resHelper.getViewId("btn_login_bind")) {
            SdkManager.showBindDialog(context);
            dismiss();
        }
    }

    public interface OnLoginSuccessListener {
        void onLoginSuccess();
    }

    /**
     * Drop-down of stored accounts, listed in reverse of the map's entry order, that hands the
     * chosen account and its stored password to the listener.
     */
    public static final class AccountPopup extends ListPopupWindow {
        private List<String> accounts = new ArrayList<>();

        AccountPopup(Context context, final View anchorView, final OnAccountSelectedListener listener) {
            super(context);
        	// The database object is constructed before the static getAccounts read, and the
        	// instance itself is not kept.
        	new AccountDatabase(context);
        	Map<String, String> accountMap = AccountDatabase.getAccounts();
        	List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String,String>>(accountMap.entrySet());
        	// Starting the iterator at size and walking backwards adds the last entry first, e.g.
        	// entries A, B, C become C, B, A.
        	ListIterator<Map.Entry<String, String>> it = list.listIterator(accountMap.size());
        	while (it.hasPrevious()) {
        		accounts.add(it.previous().getKey());
        	}
            ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, accounts);
            setAdapter(adapter);
            setAnchorView(anchorView);
            setModal(true);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setBackgroundDrawable(context.getResources().getDrawable(new ResourceHelper(context).getDrawableId("cz_popup_bg")));
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                   @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The password is looked up in the same map by the chosen account; dismiss
                    // here closes the popup, not the login dialog.
                    listener.onAccountSelected(accounts.get(position), accountMap.get(accounts.get(position)));
                    dismiss();
                }
            });
        }
        
        public interface OnAccountSelectedListener{ 
            void onAccountSelected(String account, String password);
        }
    }
}
