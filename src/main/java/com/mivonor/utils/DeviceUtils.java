/*
 * Collects device identifiers and builds a stable device uid. getDeviceUid first records the
 * network type and MAC address in SdkConfig. It then prefers the IMEI cached in deviceId, then the
 * uid saved in default_info. Otherwise it hashes the IMEI, Android id, serial and a Build-derived
 * UUID with SHA-1 into uppercase hex, and the result goes to AppPreferences. checkPhonePermission
 * asks once for READ_PHONE_STATE and reports completion through the Callback, either at once or
 * when its dialog is dismissed.
 */
package com.mivonor.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息获取
 */
public class DeviceUtils {

    /**
     * Cached IMEI shared by every call. Once it is non-empty, getImei returns it without checking
     * permission again, and getDeviceUid returns it directly.
     */
    private static String deviceId = null;

    /**
     * 生成唯一id
     *
     * @param ctx 上线文
     * @return DeviceUid
     */
    public static String getDeviceUid(Context ctx) {
        // With a null ctx only the network is set here; the later getImei and
        // getSharedPreferences calls still dereference ctx, so callers must pass a non-null
        // context.
        if(ctx != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            assert connectivityManager != null;
            // The wifi_ prefix depends only on whether a wifi NetworkInfo object exists, not on
            // whether it is connected.
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only reads the MAC address when none is set yet, so an address
            // set earlier by init is kept.
            if(SdkConfig.getMacAddress()==null || SdkConfig.getMacAddress().equals("")){
                SdkConfig.setMacAddress(getMacAddress());
            }
            if(wifi != null){
                SdkConfig.setNetwork("wifi_"+SdkConfig.getMacAddress());
            }else{
                SdkConfig.setNetwork("mobile_"+SdkConfig.getMacAddress());
            }
        }else{
            SdkConfig.setNetwork("mobile_"+SdkConfig.getMacAddress());
        }
        //已读取到IMEI则直接使用
        if (!TextUtils.isEmpty(getImei(ctx))) {
            return deviceId;
        }
        //上一次生成的，没有读取成功则生成唯一id
        String savedUid = ctx.getSharedPreferences("default_info", Context.MODE_PRIVATE).getString("devices_uid", "");
        if (!TextUtils.isEmpty(savedUid)) {
            return savedUid;
        }
            StringBuilder idSources = new StringBuilder();
            // 获取Imei
            String imei = getImei(ctx);
            // 获取AndroidId
            String androidId = getAndroidId(ctx);
            // 获取Serial
            String serial = getSerial();
            // 获取Build
            String build = getBuildUuid().replace("-", "");
            // Each present source is followed by a pipe. For example, IMEI A, Android id B, no
            // serial and build UUID C give "A|B|C"; the build part gets no trailing pipe.
            if (imei != null && imei.length() > 0) {
                idSources.append(imei).append("|");
            }
            if (androidId != null && androidId.length() > 0) {
                idSources.append(androidId).append("|");
            }
            if (serial != null && serial.length() > 0) {
                idSources.append(serial).append("|");
            }
            if (build.length() > 0) {
                idSources.append(build);
            }

            // idSources is never empty here because the build UUID is always appended, so the
            // random UUID below is reached only if hashing or hex conversion fails.
            if (idSources.length() > 0) {
                try {
                    // digestSha1 returns an empty array if SHA-1 fails, and bytesToHex turns that
                    // into an empty string, so the length check sends that case on to the random
                    // UUID.
                    byte[] sha1 = digestSha1(idSources.toString());
                    String uid = bytesToHex(sha1);
                    if (uid != null && uid.length() > 0) {
                        //保存需要上传的设备id
                        AppPreferences.saveDevicesUid(ctx,uid);
                        return uid;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //随机UUID生成
            String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
            Log.e("aaaa", "来到了这里3:"+savedUid);
            //保存需要上传的设备id
            AppPreferences.saveDevicesUid(ctx,uuid);
            return uuid;

    }


    public static String getModel() {
        return Build.MODEL;
    }
    /**
     * 生成设备唯一编号
     *
     * @param ctx 上下文
     * @return IMEI号
     */
    private static String getImei(Context ctx) {
        // Returns the cached id when present, or else reads TelephonyManager.getDeviceId if
        // READ_PHONE_STATE is granted. Below API 23 the permission is treated as granted. A null
        // from getDeviceId is returned as null. Any exception, or a denied permission, yields the
        // empty string. Both paths that return an id also pass it to
        // AppPreferences.saveDevicesUid.
        String imei = "";
        try {
            if (!TextUtils.isEmpty(deviceId)){
                AppPreferences.saveDevicesUid(ctx,deviceId);
                return deviceId;
            }
            int hasPermission = PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            }
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

                assert tm != null;
                deviceId = tm.getDeviceId();
                AppPreferences.saveDevicesUid(ctx,deviceId);
                return deviceId;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imei;
    }

    /**
     * 获取设备的AndroidId
     *
     * @param ctx 上下文
     * @return AndroidId
     */
    public static String getAndroidId(Context ctx) {
        try {
            // Returns the secure-settings ANDROID_ID, or the empty string if the lookup throws.
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * 获取Mac地址
     *
     * @return mac值
     */
    public static String getMacAddress() {
        // Returns null when the lookup throws, which happens when no usable IPv4 address exists,
        // because macSerial stays null. Returns the empty string when the interface has no
        // hardware address. getDeviceUid treats both results as unset, while SdkManager.init skips
        // only null.
        String macSerial = null;
        try {
            InetAddress inetAddress = getLocalInetAddress();
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
            byte[] macByte = networkInterface.getHardwareAddress();
            if(macByte == null){
                return "";
            }
            StringBuffer mac = new StringBuffer();
            for (int i = 0; i < macByte.length; i++) {
                if (i != 0) {
                    mac.append(':');
                }
                // Each byte is masked to 0-255 and padded to two hex digits, where 0 + str
                // concatenates a leading zero. For example, byte 0x0A gives "a", then "0a", then
                // "0A" after uppercasing, and the bytes are joined with colons.
                String str = Integer.toHexString(macByte[i] & 0xFF);
                mac.append(str.length() == 1 ? 0 + str : str);
            }
            macSerial = mac.toString().toUpperCase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

    /**
     * Completion signal for checkPhonePermission; SdkManager uses it to send its start-up
     * requests.
     */
    public interface Callback {
        void onFinish();
    }

    /**
     * 检查是否获得设备状态权限
     *
     * @param context  上下文
     * @param callback 回调
     */
    public static void checkPhonePermission(final Context context, final Callback callback) {
        // The prompt appears at most once while the read_phone_state flag stays stored, because
        // the flag is written right after show. Later calls go straight to onFinish, even if the
        // user declined.
        try {
            final ResourceHelper resHelper = new ResourceHelper(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                int hasPermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                boolean hasChecked = !TextUtils.isEmpty(context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("read_phone_state", ""));
                if (!hasChecked && hasPermission != PackageManager.PERMISSION_GRANTED){
                    new AlertDialog.Builder(context)
                            .setMessage(context.getResources().getString(resHelper.getStringId("login_permission_msg")))
                            .setPositiveButton(context.getResources().getString(resHelper.getStringId("login_permission_sure")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 9000);
                                        }
                                    })
                            .setNegativeButton(context.getResources().getString(resHelper.getStringId("login_permission_cancel")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    })
                            .setCancelable(false)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    callback.onFinish();
                                }
                            }).show();
                    SharedPreferences.Editor editor = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                    editor.putString("read_phone_state", "1");
                    editor.apply();
                }else{
                    callback.onFinish();
                }
            }else{
                callback.onFinish();
            }
        } catch (Exception ex) {
            // Any exception, such as a missing string resource whose id resolves to 0, still calls
            // onFinish so start-up continues.
            callback.onFinish();
        }
    }

    /**
     * Walks the interfaces and returns the first address that is not loopback and contains no
     * colon, which is the first non-loopback IPv4 address. ip is reset to null after each rejected
     * address, so finishing without a match returns null.
     */
    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {                             // 遍历所用的网络接口
                NetworkInterface ni = interfaces.nextElement();              // 得到每一个网络接口绑定的所有IP
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    ip = addresses.nextElement();
                    if (!ip.isLoopbackAddress() && !ip.getHostAddress().contains(":"))
                        break;
                    else
                        ip = null;
                }
                if (ip != null) break;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    private static String getSerial() {
        try {
            return Build.SERIAL;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * 生成Build序列号
     *
     * @return uuid
     */
    private static String getBuildSerial() {
        // 主板名称
        String board = Build.BOARD.length() % 10 + "";
        // 系统定制商
        String brand = Build.BRAND.length() % 10 + "";
        // 设备名
        String device = Build.DEVICE.length() % 10 + "";
        // 硬件名称
        String hardware = Build.HARDWARE.length() % 10 + "";
        // 版本号ID
        String buildId = Build.ID.length() % 10 + "";
        // 手机型号
        String model = Build.MODEL.length() % 10 + "";
        // 产品名称
        String product = Build.PRODUCT.length() % 10 + "";
        // 硬件序列号
        String serial = Build.SERIAL.length() % 10 + "";

        // Builds a 10-digit string: "35" followed by the last decimal digit of eight Build field
        // lengths. For example, a 12-character BOARD contributes 2. Only lengths are used, so
        // different field values with matching lengths give the same string.
        return "35" + board + brand + device
                + hardware + buildId + model
                + product + serial;
    }

    /**
     * 根据Build信息生成UUID
     *
     * @return uuid
     */
    private static String getBuildUuid() {
        try {
            String serial = getBuildSerial();
            // The high 64 bits come from the hash of the digit string and the low 64 bits from the
            // serial's hash, so identical Build data always yields the same UUID.
            UUID uuid = new UUID(serial.hashCode(), Build.SERIAL.hashCode());
            return uuid.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private static byte[] digestSha1(String value) {
        try {
            // Returns the 20-byte SHA-1 of the UTF-8 text, or an empty array on any failure.
            final MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            final byte[] bytes = value.getBytes("UTF-8");
            digest.update(bytes);
            return digest.digest();
        } catch (Exception ignored) {
        }
        return "".getBytes();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            String hex = Integer.toHexString(aByte & 0xFF);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }
        // The locale only affects case mapping; hex letters a-f uppercase the same in any locale.
        return sb.toString().toUpperCase(Locale.CHINA);
    }
}
