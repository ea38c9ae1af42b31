/*
 * Copies three SDK settings from the application's manifest meta-data into SdkConfig. init always
 * reads them again, while initialize skips the read once a load has succeeded, as a static flag
 * records.
 */
package com.mivonor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 读取游戏在AndroidManifest中以meta-data声明的SDK配置
 */
public final class SdkHelper {
    /**
     * Set only by a successful init; initialize checks it.
     */
    private static boolean loaded;

    /**
     * 读取服务器地址、渠道和应用名到SdkConfig
     */
    public static void init(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle leaves the SdkConfig fields untouched but still counts as
            // loaded.
            if (metaData != null) {
                // getString returns null for a missing key or for a value declared as a non-string
                // type.
                SdkConfig.serverUrl = metaData.getString("cz_server_url");
                SdkConfig.defaultChannel = metaData.getString("cz_channel");
                SdkConfig.appName = metaData.getString("cz_app_name");
            }
            loaded = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SdkHelper", "读取配置失败" + e.toString());
        }
    }

    /**
     * 尚未读取配置时读取
     */
    public static void initialize(Context context) {
        if (!loaded) {
            init(context);
        }
    }
}
