/*
 * Keeps the logged-in user's id, token, expiry and refresh token in static fields, so every caller
 * and every instance share one set of values, and each setter overwrites it.
 */
package com.mivonor;

/**
 * 用于存取用户的信息，提供一些属性含数
 */
public class CZUser {
    /**
     * 用户ID
     */
    private static String uid;
    /**
     * 登录的令牌
     */
    private static String token;
    /**
     * 过期时间
     */
    private static String expires_in;
    /**
     * 刷新的令牌
     */
    private static String refresh_token;

    public static String getUid() {
        return uid;
    }

    public static void setUid(String uid) {
        CZUser.uid = uid;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        CZUser.token = token;
    }

    public static String getExpires_in() {
        return expires_in;
    }

    /**
     * The expiry is kept as the string it was given; nothing here converts or checks it.
     */
    public static void setExpires_in(String expires_in) {
        CZUser.expires_in = expires_in;
    }

    public static String getRefresh_token() {
        return refresh_token;
    }

    public static void setRefresh_token(String refresh_token) {
        CZUser.refresh_token = refresh_token;
    }

    /**
     * Reads the static fields, so every instance prints the same values, tokens included.
     */
    @Override
    public String toString() {
        return "CZUser{" +
                "uid='" + uid + '\'' +
                ", token='" + token + '\'' +
                ", expires_in='" + expires_in + '\'' +
                ", refresh_token='" + refresh_token + '\'' +
                '}';
    }
}
