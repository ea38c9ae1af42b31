/*
 * Builds the parameters for a backend request. The constructor preloads device and app fields from
 * SdkConfig, and callers then add their own string or file values. getUrlStr and getSign join the
 * key-sorted string parameters into key=value& text, and that text is signed with the app key by
 * MD5.
 */
package com.mivonor.common;

import android.os.Build;

import com.mivonor.utils.SdkConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RequestParams {

    /**
     * Kept sorted by key, so the query string and the signing input list parameters in the same
     * order.
     */
    private TreeMap<String, String> stringParams;

    private Map<String, List<File>> fileParams;

    public RequestParams() {
        addBodyParameter("sdk_type", "android");
        addBodyParameter("app_id", SdkConfig.getAppId());
        addBodyParameter("channel", SdkConfig.getDefaultChannel());
        addBodyParameter("device_id", SdkConfig.getDeviceId());

        addBodyParameter("model", Build.BRAND + " " + Build.MODEL);
        addBodyParameter("packageName", SdkConfig.getPackageName());
        // The network parameter carries the app name when one is set, and uses
        // SdkConfig.getNetwork() only when the app name is null or empty.
        if (SdkConfig.getAppName() == null||SdkConfig.getAppName().equals("")){
            addBodyParameter("network",SdkConfig.getNetwork());
        }else {
            addBodyParameter("network",SdkConfig.getAppName());
        }
        // A language type of 100 is sent as "3"; any other value is sent as its decimal text.
        if (SdkConfig.getLanguageType()==100) {
            addBodyParameter("language", "3");
        }else {
            addBodyParameter("language", String.valueOf(SdkConfig.getLanguageType()));
        }
    }

    /**
     * Null keys or values are dropped silently. A later value for an existing key replaces the
     * earlier one, so callers can override the constructor defaults.
     */
    public void addBodyParameter(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if(stringParams==null){
            stringParams=new TreeMap<>();
        }
        if(!stringParams.containsKey(key)) {
            stringParams.put(key, value);
        }

        if(stringParams.containsKey(key)) {
            stringParams.put(key, value);
        }

    }





    public void addBodyParameter(String key, List<File> value) {
        if(value != null){
            if(fileParams==null){
                fileParams=new HashMap<>();
            }
            fileParams.put(key,value);
        }
    }

    public TreeMap<String,String> getStringParameter(){
        return stringParams;

    }

    public Map<String, List<File>> getFileParameter(){
        return fileParams;
    }

    public String getUrlStr() {
        StringBuffer getParams = new StringBuffer();
        for(String key : stringParams.keySet()){
            getParams.append(key+"="+ stringParams.get(key)+"&");
        }
        getParams.append("sign="+getSign(stringParams));
        return getParams.toString();
    }

    public static String getSign(TreeMap<String ,String > map) {
        StringBuffer signStr = new StringBuffer();
        for(String key : map.keySet()){
            signStr.append(key+"="+ map.get(key)+"&");
        }
        signStr.append("key="+ SdkConfig.getAppKey());
        return Md5Util.md5(signStr.toString()).toLowerCase();
    }
}
