/*
 * Holds the values a game passes in at startup: app and client identifiers with their keys, plus
 * an integer language type. It is a plain mutable bean with no checks, so each field stays null,
 * or zero for the language type, until its setter is called.
 */
package com.mivonor;

/**
 * 游戏初始化信息
 */
public class CZInitInfo {
    /**应用ID*/
    private String appId;
    /**应用密钥*/
    private String appKey;
    /**客户端ID*/
    private String clientId;
    /**客户端密钥*/
    private String clientSecret;
    /**语言类型*/
    private int languageType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * Returns 0 if the setter was never called.
     */
    public int getLanguageType() {
        return languageType;
    }

    public void setLanguageType(int languageType) {
        this.languageType = languageType;
    }
}
