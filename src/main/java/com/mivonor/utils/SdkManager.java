/*
 * Coordinates SDK start-up and the SDK's dialogs through static state. init stores the context and
 * credentials, computes the device id and, after the phone-permission check, sends the init,
 * relate-key and notice requests, whose callbacks set readiness flags and call stateListener. The
 * notice or login dialog opens once init has succeeded, Google info is loaded or a web id is
 * stored, and onResume has set resumed. Whichever of these comes last triggers it. Login,
 * register, bind, notice and float views are held as single static instances.
 */
package com.mivonor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mivonor.CZInfo;
import com.mivonor.CZInitInfo;
import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.HttpRequestHelper;
import com.mivonor.common.RequestParams;
import com.mivonor.common.ResponseCallback;
import com.mivonor.dialog.AccountBindDialog;
import com.mivonor.dialog.FloatWindow;
import com.mivonor.dialog.LoginDialog;
import com.mivonor.dialog.NoticeDialog;
import com.mivonor.dialog.RegisterDialog;
import com.mivonor.dialog.WebDialog;
import com.mivonor.utils.database.DatabaseHelper;
import com.mivonor.utils.googlepay.PreloadCallback;
import com.mivonor.utils.googlepay.PaymentUtils;
import com.mivonor.utils.login.LoginUtils;
import com.facebook.login.LoginManager;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * SDK业务控制
 */
public final class SdkManager {
    /**
     * Readiness flags, set by InitResponseCallback, GoogleInfoCallback and onResume.
     * toggleLoginDialog clears resumed, so a later state change does not reopen the dialog.
     */
    static boolean initialized,googleInfoLoaded,resumed;

    static StateListener stateListener;
    /**
     * Shared with this package's callbacks and replaced by init, onResume and toggleLoginDialog
     * with whatever context they receive.
     */
    static Context appContext;
    private static DeviceUtils.Callback initCallback;
    private static LoginDialog loginDialog;
    private static AccountBindDialog bindDialog;
    private static RegisterDialog registerDialog;
    private static FloatWindow floatWindow;
    private static NoticeDialog noticeDialog;
    static CZInfo gameInfo;//游戏信息
    /**
     * Starts true so the first role upload requests activity info. After that it is true only when
     * the uid differs from lastUid.
     */
    private static boolean userChanged = true;
    private static String lastUid;//上次用户id 只在内存中标记
    private static ResourceHelper resourceHelper;
    /**
     * 手机初始化，生成设备唯一标识
     *
     * @param context 上下文
     * @param initInfo 初始化游戏信息
     */
    public static void init(final Context context, CZInitInfo initInfo) {
        appContext = context;
        resourceHelper = new ResourceHelper(appContext);
        stateListener = new StateListener() {
            @Override
            public void onStateChanged() {
                //因为有些渠道不提供googleWebId
                boolean hasChecked = !TextUtils.isEmpty(AppPreferences.getGoogleWebId(appContext));
                // A non-empty id from AppPreferences.getGoogleWebId stands in for the relate-key
                // response, so a stored id lets the dialog open before that request returns.
                if(initialized && (googleInfoLoaded || hasChecked) && resumed ){
                    SdkManager.onResume(appContext);
                }
            }
        };
        //生成设备唯一完成回调
        initCallback = new DeviceUtils.Callback() {
            @Override
            public void onFinish() {
                RequestParams params = new RequestParams();
                params.addBodyParameter("device_id",SdkConfig.getDeviceId());
                params.addBodyParameter("channel",SdkConfig.getDefaultChannel());
                // The three requests go out together without waiting for each other; their replies
                // can arrive in any order, which the readiness flags absorb.
                HttpRequestHelper.sendRequest("api/home/init", false, params, new InitResponseCallback(appContext));
                //获取关联key
                GoogleInfoCallback googleInfoCallback = new GoogleInfoCallback(appContext);//获取googleId
                HttpRequestHelper.sendRequest("api/home/get-relate-key", false, new RequestParams(), googleInfoCallback);
                NoticeCallback noticeCallback = new NoticeCallback(appContext);//获取公告信息
                HttpRequestHelper.sendRequest("api/third/get-notice", false, new RequestParams(), noticeCallback);
            }
        };
        // With a null initInfo, none of the configuration, device id or database setup runs, but
        // the permission check and the requests after it still do.
        if(initInfo!=null){
            if(initInfo.getAppId() != null){
                SdkConfig.setAppId(initInfo.getAppId());
            }
            if(initInfo.getAppKey() != null){
                SdkConfig.setAppKey(initInfo.getAppKey());
            }
            if (initInfo.getClientId() != null){
                SdkConfig.setClientId(initInfo.getClientId());
            }
            if(initInfo.getClientSecret() != null){
                SdkConfig.setClientSecret(initInfo.getClientSecret());
            }
            // A non-null MAC overrides any MAC address already set; an empty string also counts.
            if(DeviceUtils.getMacAddress() != null){
                SdkConfig.setMacAddress(DeviceUtils.getMacAddress());
            }
            // Must run before checkPhonePermission, because initCallback sends this device id.
            SdkConfig.setDeviceId(DeviceUtils.getDeviceUid(appContext));
            SdkConfig.setLanguageType(initInfo.getLanguageType());
            SdkConfig.setPackageName(AppInfoUtils.getProcessName(appContext));
            //初始化数据库
            new DatabaseHelper(appContext);
            SdkHelper.init(appContext);
        }
        //生成设备唯一 完成回调函数initCallback
        DeviceUtils.checkPhonePermission(appContext, initCallback);
    }

    //显示公告 beforeLogin 为true时表示登录前
    private static void showNotice(boolean beforeLogin){
        // Type "1" shows the notice only before login and type "2" only after login; any other
        // type shows nothing. An open notice is dismissed first so only one exists. Closing a type
        // "1" notice then opens login, so start-up runs notice first, then login.
        final String noticeShowType = AppPreferences.getNoticeShowType(appContext);
        String noticeShowContext = appContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("notice_show_context","");
        if((noticeShowType.equals("1") && beforeLogin) || (noticeShowType.equals("2") && !beforeLogin)){
            if(noticeDialog != null && noticeDialog.isShowing()){
                noticeDialog.dismiss();
            }
            noticeDialog = new NoticeDialog(appContext, noticeShowContext, new NoticeDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    if(noticeShowType.equals("1")){
                        toggleLoginDialog(appContext);
                    }
                }
            });
            noticeDialog.show();
        }
    }

    /**
     * 初始化必要数据之后的resume操作
     *
     *
     */
    public static void onResume(Context context) {
        appContext = context;
        resumed = true;
        String noticeShowType =  AppPreferences.getNoticeShowType(appContext);
        AppPreferences.getGoogleWebId(appContext);
        //因为有些渠道不提供googleWebId
        boolean hasChecked = !TextUtils.isEmpty(AppPreferences.getGoogleWebId(appContext));
        // resumed is already set, so if init or Google info is still pending, stateListener can
        // call onResume again once they finish.
        if(!initialized || (!googleInfoLoaded && !hasChecked)){
            Log.e("1111","来到了这里aaaa");
            return ;
        }
        // Type "1" defers the login dialog until the notice closes; otherwise login opens at once.
        if (noticeShowType.equals("1")) {//显示公告
            showNotice(true);
        } else {//显示登录框
            toggleLoginDialog(appContext);
        }
    }

    /**
     * 显示或隐藏登录窗口
     *
     * @param activity 当前上下文
     */
    public static void toggleLoginDialog(Context activity) {
        appContext = activity;
        // Clearing resumed stops stateListener from re-running onResume after the dialog has been
        // handled.
        resumed = false;
        // While a notice is open this does nothing, because the close listener of a type "1"
        // notice opens login itself.
        if(noticeDialog != null && noticeDialog.isShowing()){
            return;
        }
        // A call while login is showing closes it instead, hence the toggle.
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
            return;
        }
        // The login dialog is created once and reused, keeping its first context until resetState
        // clears it.
        if (loginDialog == null) {
            loginDialog = new LoginDialog(appContext, new LoginDialog.OnLoginSuccessListener() {
                @Override
                public void onLoginSuccess() {
                    showNotice(false);
                }
            });
        }
        loginDialog.show();
    }

    /**
     * 注销当前登录
     *  @param ctx 上下文
     */
    public static void logout(Context ctx) {
        // User data is cleared before the login UI shows and Facebook signs out, and the game is
        // told last.
        AppPreferences.clearUserInfo(ctx);
        CZManager.showLoginUI(ctx);
        LoginManager.getInstance().logOut();
        CZManager.getCallBackListener().onLogout(CZListener.CODE_SUCCESS);

    }

    /**
     * 上报角色信息
     *
     * @param ctx   上下文
     * @param roleInfo 角色信息
     */
    public static void uploadRoleInfo(Context ctx, CZInfo roleInfo) {
        // lastUid lives only in memory, so after a restart the first upload is treated as a
        // change. For example, uploads for uid A, then A, give false, and a following B gives
        // true.
        String uid = AppPreferences.getUid(ctx);
        if(lastUid == null){
            lastUid = uid;
        }else{
            userChanged = !lastUid.equals(uid);
            lastUid = uid;
        }
        //创建角色回调
        ResponseCallback callback = new ResponseCallback(ctx, false) {
            @Override
            public void onSuccess(JSONObject json) {
                // do nothing
            }
            @Override
            public void onFailure(String msg) {
                // do nothing
            }
        };
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid",uid);
        params.addBodyParameter("role_id", roleInfo.getRoleId());
        params.addBodyParameter("role_name", roleInfo.getRoleName());
        // Level, VIP and server id are left out when empty or "0", so a zero value is never sent.
        if (!TextUtils.isEmpty(roleInfo.getRoleLevel())&&!roleInfo.getRoleLevel().equals("0")) {
            params.addBodyParameter("role_level", roleInfo.getRoleLevel());
        }
        if (!TextUtils.isEmpty(roleInfo.getRoleVip())&&!roleInfo.getRoleVip().equals("0")) {
            params.addBodyParameter("vip_level", roleInfo.getRoleVip());
        }
        if (!TextUtils.isEmpty(roleInfo.getServerId()) && !roleInfo.getServerId().equals("0")) {
            params.addBodyParameter("server_id", roleInfo.getServerId());
        }
        // The create-role reply is ignored whether it succeeds or fails.
        HttpRequestHelper.sendRequest("api/home/create-role",true,params,callback);
        //获取是否有活动
        //进游戏时提示有无活动
        // gameInfo must be set through setGameInfo before the activity request is sent.
        if (appContext != null && gameInfo != null && userChanged){
            ActivityInfoCallback activityInfoCallback = new ActivityInfoCallback(appContext);
            HttpRequestHelper.sendRequest("api/third/get-activity", false, new RequestParams(), activityInfoCallback);
        }
    }


    public static void setGameInfo(CZInfo gameInfo) {
        SdkManager.gameInfo = gameInfo;
    }

    public static void openUserCenter(Context context){//打开个人中心
        if (LoginUtils.isLoggedIn(context)) {
            RequestParams params = new RequestParams();
            // The current time in milliseconds is sent as random, and the path is built from the
            // encoded params plus the language.
            String time = "" + System.currentTimeMillis();
            params.addBodyParameter("app_id", SdkConfig.getAppId());
            params.addBodyParameter("random", time);
            String url = "api/home/user-center?" + params.getUrlStr() + "&language="+SdkConfig.getLanguageType();
            WebDialog webDialog = new WebDialog(context, url,1);
            webDialog.show();
        }else{
            Toast.makeText(context,context.getResources().getString(new ResourceHelper(context).getStringId("login_first")),Toast.LENGTH_SHORT).show();
        }
    }
    public static void openContactService(Context context){//打开联系客服
        String url = "api/home/contact-service?language="+SdkConfig.getLanguageType();
        WebDialog webDialog = new WebDialog(context, url,2);
        webDialog.show();
    }

    public static void showRegisterDialog(Context context) {
        // An open dialog is dismissed and replaced, so each call shows a new dialog bound to the
        // given context.
        if (registerDialog != null && registerDialog.isShowing()) {
            registerDialog.dismiss();
        }
        registerDialog = new RegisterDialog(context);
        registerDialog.show();

    }

    public static void showBindDialog(Context context) {
        if (bindDialog != null && bindDialog.isShowing()) {
            bindDialog.dismiss();
        }
        bindDialog = new AccountBindDialog(context);
        bindDialog.show();

    }

    public static void hideFloatView() {
        // The float view is only hidden, not removed, and only once its window manager exists.
        if (floatWindow != null && floatWindow.windowManager != null) {
            floatWindow.floatView.setVisibility(View.GONE);
        }
    }
    public static void showFloatView(Context context,int top,int left) {
        // The first call creates the window at top and left, and the context must be an Activity.
        // Later calls only make it visible again and ignore the new position.
        if (floatWindow == null) {
            floatWindow = new FloatWindow((Activity) context,top,left);
        } else if (floatWindow.windowManager != null) {
            floatWindow.floatView.setVisibility(View.VISIBLE);
        }
    }

    interface StateListener  {
        void onStateChanged();
    }

    /**
     * 退出游戏
     * */
    public static void showExitDialog(final Context context){
        // Confirming clears cached dialogs, tells the game listener if one is set, then kills the
        // process; cancel only closes the dialog.
        resourceHelper = new ResourceHelper(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(resourceHelper.getStringId("exit_context")))
                .setPositiveButton(context.getResources().getString(resourceHelper.getStringId("login_permission_sure")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SdkManager.resetState();
                                if(CZManager.getCallBackListener()!=null){
                                    CZManager.getCallBackListener().onExit(CZListener.CODE_SUCCESS);
                                }
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                .setNegativeButton(context.getResources().getString(resourceHelper.getStringId("login_permission_cancel")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setCancelable(true)
                .show();
    }

    //清除缓存
    public static void resetState(){
        // Only the login, register and float references are cleared; the notice and bind dialogs
        // and the readiness flags stay as they are.
        loginDialog = null;
        registerDialog = null;
        floatWindow = null;
    }

    //支付时校验开服信息
    public static void checkOrder(final Context context, CZInfo gameInfo) {
        // The order context, the order info and type "11" are stored in PaymentUtils' static
        // fields before the check-order request is sent.
        PaymentUtils.appContext = context;
        PaymentUtils.payInfo = gameInfo;
        PaymentUtils.payType = "11";

        TreeMap<String, String> dataParams = gameInfo.getStringParameter();
        String userId = AppPreferences.getUid(PaymentUtils.appContext);
        // Only the uid and money are sent; a missing money key gives null from the TreeMap.
        String money = dataParams.get("money");

        //调用查单接口
        PreloadCallback callback = new PreloadCallback(context);
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid",userId);
        params.addBodyParameter("money",money);

        HttpRequestHelper.sendRequest("api/third/check-order",true, params, callback);
    }

}
