/*
 * Process-wide SDK settings kept in static fields and shared by every caller without
 * synchronization. Most are written through setters and read back through getters. The default
 * channel, app name and server URL are package-private fields that SdkHelper.init writes directly;
 * they stay null until it runs, just as every other field keeps its default until set.
 */
package com.mivonor.utils;

/**
 * SDK运行时配置，全局静态保存
 */
public final class SdkConfig {
    private static String appId;
    private static String appKey;
    private static String clientId;
    private static String clientSecret;
    /**
     * Device details held only for callers to read back; nothing here fills them except their
     * setters.
     */
    private static String macAddress;
    private static String deviceId;
    private static String network;
    /**
     * 0 until setLanguageType is called.
     */
    private static int languageType;
    private static String packageName;
    private static String googlePayKey;
    private static String googleWebClientId;
    /**
     * The last order id passed to ApiRequests.payOrder, overwritten on every first submission and
     * every retry.
     */
    private static String currentOrder;
    /**
     * false until setDebugMode(true) is called.
     */
    private static boolean debugMode;
    /** 以下由SdkHelper从清单的meta-data读取 */
    static String defaultChannel;
    static String appName;
    static String serverUrl;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        SdkConfig.appId = appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        SdkConfig.appKey = appKey;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        SdkConfig.clientId = clientId;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static void setClientSecret(String clientSecret) {
        SdkConfig.clientSecret = clientSecret;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    public static void setMacAddress(String macAddress) {
        SdkConfig.macAddress = macAddress;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        SdkConfig.deviceId = deviceId;
    }

    public static String getNetwork() {
        return network;
    }

    public static void setNetwork(String network) {
        SdkConfig.network = network;
    }

    public static int getLanguageType() {
        return languageType;
    }

    public static void setLanguageType(int languageType) {
        SdkConfig.languageType = languageType;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void setPackageName(String packageName) {
        SdkConfig.packageName = packageName;
    }

    /** 谷歌支付公钥(Base64) */
    public static String getGooglePayKey() {
        return googlePayKey;
    }

    public static void setGooglePayKey(String googlePayKey) {
        SdkConfig.googlePayKey = googlePayKey;
    }

    /** 谷歌登录的WebClientId */
    public static String getGoogleWebClientId() {
        return googleWebClientId;
    }

    public static void setGoogleWebClientId(String googleWebClientId) {
        SdkConfig.googleWebClientId = googleWebClientId;
    }

    public static String getCurrentOrder() {
        return currentOrder;
    }

    public static void setCurrentOrder(String currentOrder) {
        SdkConfig.currentOrder = currentOrder;
    }

    /** 调试模式 */
    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        SdkConfig.debugMode = debugMode;
    }

    /**
     * null if the manifest has no cz_channel string or SdkHelper.init has not run.
     */
    public static String getDefaultChannel() {
        return defaultChannel;
    }

    public static String getAppName() {
        return appName;
    }

    /** 服务器地址，以"/"结尾 */
    public static String getServerUrl() {
        // Returns the manifest value unchanged; nothing here adds or checks the trailing slash.
        return serverUrl;
    }

    /**
     * Reads the same field as getServerUrl, so both return null before SdkHelper has loaded the
     * manifest.
     */
    public static String getBaseUrl() {
        return serverUrl;
    }
}
