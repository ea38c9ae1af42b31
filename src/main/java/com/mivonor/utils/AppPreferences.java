/*
 * Persists login state in two private SharedPreferences files: default_info holds the typed-in
 * account (username, usertype, password, devices_uid), and user_info holds session values copied
 * from a server JSON response plus a few flags. Every writer uses apply(), so a change is visible
 * in memory at once and reaches disk in the background. Call order matters across files:
 * saveUsername wipes default_info first, so savePassword and saveDevicesUid must come after it.
 * clearUserInfo ends a session by emptying user_info and blanking the stored password.
 */
package com.mivonor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivonor.common.DateFormatUtil;

import org.json.JSONObject;

/**
 * Title: AppPreferences
 * Description: 缓存工具在Sp文件中添加:类型用户信息的key缓存
 */

public final class AppPreferences {

    /**
     * 保存账号，并清除default_info中的其他数据
     */
    public static void saveUsername(Context context, String username) {
        SharedPreferences sp = context.getSharedPreferences("default_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The clear drops any password and devices_uid left from a previous account, and an Editor
        // applies clear() before its puts, so the new username and usertype survive.
        editor.clear();
        editor.putString("username", username);
        editor.putInt("usertype", 0);
        editor.apply();
    }

    public static void savePassword(Context context, String password) {
        SharedPreferences sp = context.getSharedPreferences("default_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", password);
        editor.apply();
    }

    public static void saveDevicesUid(Context context, String uid) {
        SharedPreferences sp = context.getSharedPreferences("default_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("devices_uid", uid);
        editor.apply();
    }

    //保存用户信息
    public static void saveUserInfo(Context context, JSONObject value) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        try {
            // Only keys present in the JSON are copied, so a response without refresh_token keeps
            // the old stored one rather than erasing it. If a getString throws, the remaining keys
            // are skipped, but those already put are still applied below.
            if (value.has("access_token")) {
                editor.putString("access_token", value.getString("access_token"));
            }
            if (value.has("token_type")) {
                editor.putString("token_type", value.getString("token_type"));
            }
            if (value.has("refresh_token")) {
                editor.putString("refresh_token", value.getString("refresh_token"));
            }
            if (value.has("uid")) {
                editor.putString("uid", value.getString("uid"));
            }
        } catch (Exception e) {

        }
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return pref.getString("access_token", "");
    }

    public static String getUid(Context context) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // An empty result means no session is stored; DatabaseHelper treats an empty uid as signed
        // out and skips its retry pass.
        return pref.getString("uid", "");
    }

    public static String getGoogleWebId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return pref.getString("google_web_id", "");
    }

    public static String getRefreshToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return pref.getString("refresh_token", "");
    }

    public static String getTokenType(Context context) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return pref.getString("token_type", "");
    }

    public static String getNoticeShowType(Context context) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Unlike the other getters, this one defaults to "0" rather than an empty string.
        return pref.getString("notice_show_type", "0");
    }

    public static void clearUserInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();

        // The password lives in default_info, which the clear above does not touch, so it is
        // blanked separately while the username is kept.
        AppPreferences.savePassword(context,"");
    }

    //保存activity开启标志位及关闭日期
    public static void saveActivityState(Context context, boolean open, String timestamp) {
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The flag is stored as the string "1" or "0" rather than a boolean, so readers must
        // compare text.
        editor.putString("open_activity", open ? "1" : "0");
        editor.putString("clost_activity_date", DateFormatUtil.formatTimestamp(timestamp));
        editor.apply();
    }

}
