package com.mivonor.utils;

/**
 * SDK运行时配置，全局静态保存
 */
public final class SdkConfig {
    private static String token;
    private static String secretKey;
    private static String apiVersion;
    private static String secondaryKey;
    private static String accessToken;
    private static String clientId;
    private static String channelId;
    private static int mode;
    private static String adPackage;
    private static String userId;
    private static String signatureHash;
    private static String currentOrder;
    private static boolean sdkEnabled;
    /** 以下由SdkHelper从清单的meta-data读取 */
    static String defaultChannel;
    static String appName;
    static String serverUrl;

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        SdkConfig.token = token;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static void setSecretKey(String secretKey) {
        SdkConfig.secretKey = secretKey;
    }

    public static String getApiVersion() {
        return apiVersion;
    }

    public static void setApiVersion(String apiVersion) {
        SdkConfig.apiVersion = apiVersion;
    }

    public static String getSecondaryKey() {
        return secondaryKey;
    }

    public static void setSecondaryKey(String secondaryKey) {
        SdkConfig.secondaryKey = secondaryKey;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        SdkConfig.accessToken = accessToken;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        SdkConfig.clientId = clientId;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void setChannelId(String channelId) {
        SdkConfig.channelId = channelId;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        SdkConfig.mode = mode;
    }

    public static String getAdPackage() {
        return adPackage;
    }

    public static void setAdPackage(String adPackage) {
        SdkConfig.adPackage = adPackage;
    }

    /** 谷歌支付公钥(Base64) */
    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        SdkConfig.userId = userId;
    }

    /** 谷歌登录的WebClientId */
    public static String getSignatureHash() {
        return signatureHash;
    }

    public static void setSignatureHash(String signatureHash) {
        SdkConfig.signatureHash = signatureHash;
    }

    public static String getCurrentOrder() {
        return currentOrder;
    }

    public static void setCurrentOrder(String currentOrder) {
        SdkConfig.currentOrder = currentOrder;
    }

    /** 调试模式 */
    public static boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public static void setSdkEnabled(boolean sdkEnabled) {
        SdkConfig.sdkEnabled = sdkEnabled;
    }

    public static String getDefaultChannel() {
        return defaultChannel;
    }

    public static String getAppName() {
        return appName;
    }

    /** 服务器地址，以"/"结尾 */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getBaseUrl() {
        return serverUrl;
    }
}
