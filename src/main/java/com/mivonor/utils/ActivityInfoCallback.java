/*
 * Handles the activity-info response. It parses the nested data object and uses the saved
 * user_info preferences to decide whether the activity dialog may show today. When the user has
 * paid, the dialog is allowed and time remains, it opens an ActivityDialog with SdkManager's
 * shared context and game info. Request failures are ignored.
 */
package com.mivonor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.mivonor.common.DateFormatUtil;
import com.mivonor.common.ResponseCallback;
import com.mivonor.dialog.ActivityDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动信息请求回调
 */
final class ActivityInfoCallback extends ResponseCallback {
    ActivityInfoCallback(Context context) {
        super(context, false);
    }

    @Override
    public void onSuccess(JSONObject json) {
        try {
            // The data field arrives as a JSON string rather than an object, so it is parsed a
            // second time.
            JSONObject jsonData = new JSONObject(json.getString("data"));
            boolean isPay = jsonData.getString("isPay").equals("1");
            boolean isShow = false;
            String serverTime = jsonData.getString("time");
            SharedPreferences sp = SdkManager.appContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            boolean activityStatus = sp.getString("open_activity","1").equals("1");//检测用户是否开启了活动弹框
            String currentTime = DateFormatUtil.formatTimestamp(serverTime);//当前服务器的本地化时间
            String dialogTime = sp.getString("clost_activity_date","0");//用户上次关闭活动的本地化时间
            // A closed dialog comes back only once the server date differs from the saved close
            // date. The code compares the first 11 characters of both formatted times: equal
            // prefixes keep the dialog hidden, and different prefixes enable it again. A saved
            // value of 11 characters or fewer keeps it hidden.
            if(!activityStatus && !dialogTime.equals("0")){//如果有关闭过活动
                if(dialogTime.length()>11){
                    //截取字符串 比较年月日看是否需要更新
                    String currentDate = currentTime.substring(0,11);
                    String dialogDate = dialogTime.substring(0,11);
                    if(!currentDate.equals(dialogDate)){
                        isShow = true;
                    }
                }
            }else{
                // Here the enabled flag decides alone, so a disabled flag with no saved close time
                // also gives false.
                isShow = activityStatus;
            }
            long time = Long.parseLong(jsonData.getString("time"));
            long remainingTime = Long.parseLong(jsonData.getString("remaining_time"));
            if (SdkConfig.isDebugMode()) {
                Toast.makeText(SdkManager.appContext,"hahha",Toast.LENGTH_SHORT).show();
            }
            // remaining_time must exceed time. For example, time 1000 and remaining_time 1600 give
            // 600 > 0 and the dialog shows, while equal values suppress it.
            if(isPay && isShow && remainingTime-time>0){
                new ActivityDialog(SdkManager.appContext,SdkManager.gameInfo,jsonData).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String msg) {

    }
}
