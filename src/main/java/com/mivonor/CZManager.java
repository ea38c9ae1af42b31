/*
 * Static entry point the game calls for the SDK. init stores the context and listener in static
 * fields, hands the init info to SdkManager and logs an app-activation event to Facebook. After
 * that, account, payment, float-view and exit calls are passed straight through to SdkManager. The
 * rest of the class logs Facebook app events and opens Facebook share dialogs. Activity results
 * and destruction reach a share callback only through ActivityCallbackHolder.callback, which
 * shareFBDialog installs, so the host Activity must forward onActivityResult and onDestroy here.
 */
package com.mivonor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.mivonor.Listener.ActivityCallbackHolder;
import com.mivonor.Listener.CZListener;
import com.mivonor.utils.FbCallbackAdapter;
import com.mivonor.utils.FbShareCallback;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.SdkManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

/**
 * 用于初始化和调用支付等方法
 */
public class CZManager {
    /**
     * SDK 全局上下文
     */
    private static Context mContext;
    /**
     * 第三方sdk回调监听
     */
    private static CZListener mListener;


    /**
     * 初始化Sdk，并初始化facebook统计
     *
     * @param context  ：IView对应的Context
     * @param initInfo ：初始化信息
     * @param listener ：第三方回调
     */
    public static void init(Context context, CZInitInfo initInfo, CZListener listener) {
        // Logs a fixed version string, the same one HttpRequestHelper sends in its SdkVersion
        // header.
        Log.i("CZManager", "版本号：1.0.0");
        // Kept statically so initThirdSDK can build the Facebook logger and getCallBackListener
        // can hand the listener back later.
        mContext = context;
        mListener = listener;
        // Runs before the Facebook setup, and that setup catches its own exceptions, so init
        // always finishes once SdkManager.init returns.
        SdkManager.init(mContext, initInfo);
        initThirdSDK();
    }

    /**
     * 初始化第三方SDK（facebook统计）
     */
    private static void initThirdSDK() {
        // Any exception from the Facebook calls is only logged, so the SDK stays initialised
        // without the analytics.
        try {
            // The debug flag is read once, here, so setDebugMode must be called before init to
            // change Facebook's debug output.
            FacebookSdk.setIsDebugEnabled(SdkConfig.isDebugMode());
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            //发送统计信息
            AppEventsLogger.newLogger(mContext).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP, 1.0, new Bundle());
        } catch (Exception e) {
            Log.e("initThirdSDK", "初始化facebook统计出问题" + e.toString());
        }
    }

    /**
     * 上传角色的信息，等级，角色名，服务器名等需要的信息
     *
     * @param context  ：IView 继承的 Activity 的Context
     * @param czInfo   ：上传的CZInfo 需要和 第三方对应起来，有疑问的可以检查 CZInfo 类的getter和setter,toString
     */
    public static void updateRole(Context context, CZInfo czInfo) {
        // Passes the CZInfo on unchanged; its setters have already stored each value as a request
        // body parameter.
        SdkManager.uploadRoleInfo(context, czInfo);
    }

    /**
     * 注销登录
     * @param context ：IView 继承的 Activity 的Context
     */
    public static void logout(Context context) {
        SdkManager.logout(context);
    }

    /**
     * 在需要登录的地方调用登录
     *
     * @param context ：IView 继承的 Activity 的Context
     */
    public static void showLoginUI(Context context) {
        // Login is started through SdkManager.onResume, not through a separate login call.
        SdkManager.onResume(context);
    }

    /**
     * 打开用户中心
     *
     * @param context ：IView 继承的 Activity 的Context
     */
    public static void goUserCenter(Context context) {
        SdkManager.openUserCenter(context);
    }

    /**
     * 客户服务
     * @param context ：IView 继承的 Activity 的Context
     */
    public static void goService(Context context) {
        SdkManager.openContactService(context);
    }

    /**
     * 显示支付界面
     * @param context ：IView 继承的 Activity 的Context
     * @param czInfo   ：上传的CZInfo 需要和 第三方对应起来，有疑问的可以检查 CZInfo 类的getter和setter,toString
     */
    public static void showPayUI(Context context, CZInfo czInfo) {
        // Payment starts with SdkManager.checkOrder on the given order data.
        SdkManager.checkOrder(context, czInfo);
    }

    /**
     * 设置游戏的额角色和支付相关信息
     * @param czInfo ：上传的CZInfo 需要和 第三方对应起来，有疑问的可以检查 CZInfo 类的getter和setter,toString
     */
    public static void setActivityPay(CZInfo czInfo) {
        SdkManager.setGameInfo(czInfo);
    }

    /**
     * 游戏中显示浮点Logo
     *
     * @param context ：IView 继承的 Activity 的Context
     * @param top     ： LOGO 显示的位置的高度
     * @param left    ： LOGO 显示的位置的长度
     */
    public static void showFloatView(Context context, int top, int left) {
        // top and left are passed on unchanged as the logo position.
        SdkManager.showFloatView(context, top, left);
    }

    /**
     * 隐藏logo
     */
    public static void hideFloatView() {
        SdkManager.hideFloatView();
    }

    /**
     * 设置调试模式
     * @param debugMode ：  true 为 debug模式
     */
    public static void setDebugMode(boolean debugMode) {
        // ResponseHandler also reads this flag on every reply to decide whether to log the raw
        // JSON.
        SdkConfig.setDebugMode(debugMode);
    }

    /**
     * 获得监听器
     *
     * @return ：返回第三方监听
     */
    public static CZListener getCallBackListener() {
        // With no listener from init, a listener whose methods all do nothing is created once and
        // kept, so callers never get null.
        if (mListener == null) {
            mListener = new CZListener() {
                @Override
                public void onPay(int code) {
                }

                @Override
                public void onExit(int code) {
                }

                @Override
                public void onLogin(int code, Object data) {
                }

                @Override
                public void onLogout(int code) {
                }

                @Override
                public void onInit(int code, Object data) {
                }
            };
        }
        return mListener;
    }

    /**
     * 退出游戏
     * @param context ：IView 继承的 Activity 的Context
     */
    public static void exit(Context context) {
        SdkManager.showExitDialog(context);
    }

    /**
     * 请在 Activity 的onDestroy方法中调用
     */
    public static void onDestroy() {
        // Null until shareFBDialog installs a callback; after that, that callback receives the
        // event.
        if (ActivityCallbackHolder.callback != null) {
            ActivityCallbackHolder.callback.onDestroy();
        }
    }

    /**
     * 请在Activity的 onActivityResult 方法中调用
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the callback that shareFBDialog installed, which wraps that
        // dialog's CallbackManager.
        if (ActivityCallbackHolder.callback != null) {
            ActivityCallbackHolder.callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 重置SDK状态
     */
    public static void destroy() {
        // Resets SdkManager state only; the static context and listener in this class keep their
        // values.
        SdkManager.resetState();
    }

    /**
     * 完成用户便捷任务
     * @param context ：IView 的context
     * @param level ：任务名
     * @param valueToSum ：value
     * @param description ：任务描述
     */
    public static void unlockAchievementEvent(Context context, String level, String valueToSum, String description) {
        // A new logger is made on each call, and all three values are stored in the Bundle as
        // strings.
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        parameters.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
        parameters.putString(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM, valueToSum);
        // Same parameters as reachLevel; only the event name differs.
        logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, parameters);

    }

    /**
     * 关卡完成
     * @param context ：IView 的context
     * @param level ： 关卡名
     * @param valueToSum ： value
     * @param description ：关卡描述
     */
    public static void reachLevel(Context context, String level, String valueToSum, String description) {
        //达到关卡
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        parameters.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
        parameters.putString(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM, valueToSum);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);

    }

    /**
     *  广告的点击事件
     * @param context ：IView 的context
     * @param type ：广告的id
     */
    public static void adClickEvent(Context context, String type) {
        //广告点击了
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        // Uses a custom event name and key, not Facebook's predefined ones.
        params.putString("ad_type", type);
        logger.logEvent("AdClick",params);
    }
    /**
     * 分享一个网页给到Facebook，并分享
     * @param context ：Iview 的 Activity Context
     * @param link ：网页的url
     */
    public static void shareFBLink(Context context,String link){

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .build();
        // context must be an Activity, or the cast throws ClassCastException; no result callback
        // is registered.
        ShareDialog.show((Activity) context,content);

    }

    /**
     * Shares one Bitmap as a single-photo post through the static dialog, with no result callback.
     */
    public static void shareFBPhoto(Context context,Bitmap image){

        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        ShareDialog.show((Activity) context,content);

    }

    /**
     * videoPath is used as the local URL of the shared video.
     */
    public static void shareFBlocalVideo(Context context,Uri videoPath){

        ShareVideo localVideo = new ShareVideo.Builder()
                .setLocalUrl(videoPath)
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(localVideo)
                .build();
        ShareDialog.show((Activity) context,content);

    }

    /**
     * Unlike the other share methods, this one registers FbShareCallback for the result and
     * replaces ActivityCallbackHolder.callback, so only the latest dialog receives forwarded
     * activity results.
     */
    public static void shareFBDialog(Context context,String link){

        //Facebook分享网页或链接
        final CallbackManager callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog((Activity) context);
        ActivityCallbackHolder.callback =
                new FbCallbackAdapter(callbackManager);
        shareDialog.registerCallback(callbackManager, new FbShareCallback());
        // When the link dialog cannot be shown nothing appears, but the callback holder has
        // already been replaced.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    /**
     * hash is the hashtag text attached to the link share.
     */
    public static void shareFBHashtag(Context context,String linkUrl,String hash){

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkUrl))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(hash)
                        .build())
                .build();
        ShareDialog.show((Activity) context,content);

    }

    /**
     * quote is shown together with the shared link.
     */
    public static void shareFBQuote(Context context,String link,String quote){

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setQuote(quote)
                .build();

        ShareDialog.show((Activity) context,content);

    }
}
