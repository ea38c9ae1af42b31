/*
 * Handles the server response to a login retry. On success it stores the user data when an access
 * token is present and reports it to the game listener. On failure it logs the user out.
 */
package com.mivonor.utils.login;

import android.content.Context;
import android.widget.Toast;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.ResponseCallback;
import com.mivonor.utils.AppPreferences;

import org.json.JSONObject;

public final class LoginRetryCallback extends ResponseCallback {
	final Context loginContext;

	public LoginRetryCallback(Context context, Context loginContext) {
		super(context, true);
		this.loginContext = loginContext;
	}

	@Override
	public final void onSuccess(JSONObject result) {
		try {
			JSONObject data = result.getJSONObject("data");

			// Without access_token the stored user info is left unchanged, but success is still
			// reported.
			if (data.has("access_token")) {
				AppPreferences.saveUserInfo(loginContext, data);
			}
			CZManager.getCallBackListener().onLogin(CZListener.CODE_SUCCESS, data.toString());
		} catch (Exception e) {
			Toast.makeText(loginContext, "登录失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public final void onFailure(String errorMessage) {
		LoginUtils.logout(loginContext);
	}
}
