/*
 * Hosts a Unity player as the activity's only view and links it to the CZManager SDK for login,
 * logout, role updates, payments and exit. onCreate builds the player and then registers one
 * CZListener, whose callbacks forward results to the Unity object "MySDK" through
 * UnityPlayer.UnitySendMessage. The static isLogout flag is shared between the logout and login
 * callbacks, so that a login after a logout is reported differently. Lifecycle, memory, focus,
 * configuration and input events are passed on to the player, and some of them also to CZManager.
 */
package com.zenvevia.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.mivonor.CZInfo;
import com.mivonor.CZInitInfo;
import com.mivonor.CZManager;
import com.mivonor.CZUser;
import com.mivonor.Listener.CZListener;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    public static boolean isLogout;

    /**
     * Hook for subclasses: the value returned here replaces the "unity" intent extra before the
     * player is built; by default the string passes through unchanged, including null.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only works before content is added, so this call must stay ahead of
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        // Writing the value back means any later reader of the intent sees the adjusted arguments,
        // not the original extra.
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        CZInitInfo initInfo = new CZInitInfo();
        initInfo.setAppId("YOUR_APP_ID");
        initInfo.setAppKey("YOUR_APP_KEY");
        initInfo.setLanguageType(2);
        CZManager.setDebugMode(false); // 调试模式，上线时请务必关闭！！！
        // All callbacks of this listener post their results into Unity as string messages; Unity
        // must have a "MySDK" object with the named methods to receive them.
        CZManager.init(this, initInfo, new CZListener() {
            @Override
            public void onInit(int code, Object data) {
            }

            @Override
            public void onLogin(int code, Object data) {
                if (code == CZListener.CODE_SUCCESS) {
                    String uid = CZUser.getUid();
                    String token = CZUser.getToken();
                    Log.e("Unity", "uid:" + uid);
                    // isLogout is set by onLogout, so the first successful login after a logout
                    // goes to OnSwitch rather than OnLogin, and clearing the flag makes later
                    // logins normal again. Being static, the flag outlives this activity instance.
                    if(isLogout){
                        // The payload is uid and token joined by a pipe, for example "abc|xyz",
                        // which Unity side must split on "|".
                        UnityPlayer.UnitySendMessage("MySDK", "OnSwitch", uid + "|" + token);
                        isLogout = false;
                    }else{
                        UnityPlayer.UnitySendMessage("MySDK", "OnLogin", uid + "|" + token);
                    }
                    CZManager.showFloatView(UnityPlayerActivity.this, 100, 100);
                } else {
                    // A failed login is signalled as OnLogin with an empty string instead of a
                    // uid|token pair.
                    UnityPlayer.UnitySendMessage("MySDK", "OnLogin", "");
                }
            }

            @Override
            public void onLogout(int code) {
                Log.e("Unity", "OnLogout :" + code);
                // The float view shown after a successful login is hidden here, and the flag marks
                // the next login as a switch.
                CZManager.hideFloatView();
                isLogout = true;
            }

            @Override
            public void onPay(int code) {
                Log.e("Unity", "OnPay :" + code);
                if(code == CZListener.CODE_SUCCESS){
                    // Success sends an empty string and every other code sends "failed", so Unity
                    // only tells the two apart by the payload.
                    UnityPlayer.UnitySendMessage("MySDK", "OnPay", "");
                }else{
                    UnityPlayer.UnitySendMessage("MySDK", "OnPay", "failed");
                }
            }

            @Override
            public void onExit(int code) {
                Log.e("Unity", "OnExit :" + code);
            }
        });
    }

    void login() {
        CZManager.showLoginUI(this);
    }

    void logout() {
        CZManager.logout(this);
    }

    /**
     * Only role id, name, level, zone id (stored as the server id) and VIP level reach CZInfo; the
     * other arguments appear only in the log line.
     */
    void submit(String roleId, String roleName, String roleLevel, String zoneId, String zoneName,
                String balance, String partyName, String vipLevel, String roleCTime, String nowTime,
                int dataType) {
        Log.d("Unity", "submit roleId:" + roleId + " roleName:" + roleName + " roleLevel:" + roleLevel + " zoneId:" + zoneId +
                " zoneName:" + zoneName + " balance:" + balance + " partyName:" + partyName + " vipLevel:" + vipLevel +
                " roleCTime:" + roleCTime + "nowTime:" + nowTime + " dataType:" + dataType);

        CZInfo czInfo = new CZInfo();
        czInfo.setRoleId(roleId);
        czInfo.setRoleName(roleName);
        czInfo.setRoleLevel(roleLevel);
        czInfo.setServerId(zoneId);
        czInfo.setRoleVip(vipLevel);
        CZManager.updateRole(this, czInfo);
    }

    void pay(String productId, String productName, int rmb, String productPrice, String roleId,
             String roleName, String roleLevel, String roleBalance, String vipLevel, String partyName,
             String serverId, String serverName, String ext, String callbackUrl) {
        Log.d("Unity", "pay productId:" + productId + "productName:" + productName + " rmb:" + rmb + " productPrice:" + productPrice +
                " roleId:" + roleId + " roleName:" + roleName + " roleLevel:" + roleLevel + " roleBalance:" + roleBalance +
                " vipLevel:" + vipLevel + " partyName:" + partyName + " serverId:" + serverId + " serverName:" + serverName +
                " ext:" + ext + " callbackUrl:" + callbackUrl);

        CZInfo czInfo = new CZInfo();
        // rmb is taken in hundredths, so 499 becomes 4.99f and the string "4.99", and 100 becomes
        // "1.0".
        czInfo.setMoney(Float.toString(rmb / 100.0f));
        czInfo.setProductId(productId);
        // The order string is the role id, an underscore and a 14-digit timestamp down to the
        // second; two orders from the same role in the same second get the same string.
        czInfo.setCporder(roleId + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()));
        czInfo.setFeeType(CZInfo.FEETYPE_USD);
        czInfo.setRoleId(roleId);
        czInfo.setRoleName(roleName);
        czInfo.setRoleLevel(roleLevel);
        czInfo.setServerId(serverId);
        czInfo.setServerName(serverName);
        czInfo.setExt(ext);
        CZManager.showPayUI(UnityPlayerActivity.this, czInfo);
    }

    /**
     * Builds the same CZInfo as pay, but hands it to setActivityPay instead of opening the pay UI.
     */
    void activityPay(String productId, String productName, int rmb, String productPrice, String roleId,
             String roleName, String roleLevel, String roleBalance, String vipLevel, String partyName,
             String serverId, String serverName, String ext, String callbackUrl) {
        Log.d("Unity", "activity pay productId:" + productId + "productName:" + productName + " rmb:" + rmb + " productPrice:" + productPrice +
                " roleId:" + roleId + " roleName:" + roleName + " roleLevel:" + roleLevel + " roleBalance:" + roleBalance +
                " vipLevel:" + vipLevel + " partyName:" + partyName + " serverId:" + serverId + " serverName:" + serverName +
                " ext:" + ext + " callbackUrl:" + callbackUrl);

        CZInfo czInfo = new CZInfo();
        czInfo.setMoney(Float.toString(rmb / 100.0f));
        czInfo.setProductId(productId);
        czInfo.setCporder(roleId + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()));
        czInfo.setFeeType(CZInfo.FEETYPE_USD);
        czInfo.setRoleId(roleId);
        czInfo.setRoleName(roleName);
        czInfo.setRoleLevel(roleLevel);
        czInfo.setServerId(serverId);
        czInfo.setServerName(serverName);
        czInfo.setExt(ext);
        CZManager.setActivityPay(czInfo);
    }

    void exit() {
        Log.d("Unity", "exit");
        CZManager.exit(this);
    }


    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return the newest intent instead
        // of the launch one.
        setIntent(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to CZManager after the base class, so the SDK sees every activity
        // result this activity gets.
        CZManager.onActivityResult(requestCode, resultCode, data);
    }

    protected void onDestroy() {
        // The player is destroyed first, then the activity, and CZManager is told last.
        mUnityPlayer.destroy();
        super.onDestroy();
        CZManager.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();
    }

    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
    }

    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-critical level is forwarded; lower trim levels reach the base class
        // alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Multiple-key events go straight to UnityPlayer
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events skip normal view dispatch, while every other key event goes
        // through super first.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The player's injectEvent result is returned as the handled flag, so the base class
        // handling is bypassed for key-up events.
        return mUnityPlayer.injectEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumed are forwarded, and the player decides whether they count
        // as handled.
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        // Generic motion events, such as joystick or mouse input, follow the same route as
        // touches.
        return mUnityPlayer.injectEvent(event);
    }
}
