/*
 * Reads facts about the running app. The current process name comes from matching this pid against
 * the running process list. The first signing certificate is digested and shown either as
 * colon-separated uppercase hex or as unwrapped Base64. Both digest methods share signatureDigest
 * and return an empty string when no certificate can be read.
 */
package com.mivonor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

/**
 * 应用信息：进程名与签名指纹
 */
public final class AppInfoUtils {

    /**
     * 当前进程名，取不到时为包名
     */
    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, so it is checked before the loop; with no match
        // the package name is returned instead.
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * 签名证书的SHA-1，冒号分隔的十六进制（谷歌控制台所需）
     */
    public static String getSha1Fingerprint(Context context) {
        byte[] digest = signatureDigest(context, "SHA1");
        if (digest == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // A colon goes before every byte but the first, so bytes 0x0A,0xFF give "0A:FF" and a
            // 20-byte SHA-1 gives 59 characters.
            if (hex.length() > 0) {
                hex.append(':');
            }
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * 签名证书SHA摘要的Base64（Facebook密钥散列）
     */
    public static String getKeyHash(Context context) {
        // Standard providers map "SHA" to SHA-1, so this hashes the same bytes as the fingerprint
        // but Base64-encodes them without line breaks.
        byte[] digest = signatureDigest(context, "SHA");
        return digest == null ? "" : Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    private static byte[] signatureDigest(Context context, String algorithm) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            // Only signatures[0] is hashed; a missing or empty array gives null, as any failure
            // does.
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            return MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
        } catch (Exception e) {
            Log.e("AppInfoUtils", "读取签名失败" + e.toString());
            return null;
        }
    }
}
