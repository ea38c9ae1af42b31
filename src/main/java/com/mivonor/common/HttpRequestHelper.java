/*
 * Sends a POST request on a new background thread and returns the reply to the caller's
 * ResponseCallback on the UI thread through ResponseHandler. Each attempt checks login first when
 * asked, builds the URL, writes the parameters from getUrlStr as a UTF-8 body and reads the whole
 * reply into a string. Any exception schedules the same request again three seconds later with one
 * fewer retry. A non-200 status or exhausted retries deliver the network-error text instead. The
 * callback's context must be an Activity, since every hand-off goes through runOnUiThread.
 */
package com.mivonor.common;

import android.app.Activity;
import android.os.Handler;

import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.login.LoginUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p> provides the request sending toolkit for the sdk, basically it is based on Java  httpURLConnection</p>
 */
public abstract class HttpRequestHelper {

    /**
     * 为该SDK提供请求发送工具包，基本上是基于Java HttpURLConnection
     * @param requestUrl ：请求的Url
     * @param checkLogin ：是否检查登录
     * @param params ：请求带的参数
     * @param callback   : 回调，标示响应成功和失败的方法
     */
    public static void sendRequest(final String requestUrl, final boolean checkLogin, final RequestParams params, final ResponseCallback callback) {
        // Starts with 3 retries: one first attempt plus up to three more, so at most four attempts
        // and three 3-second waits.
        sendRequest(requestUrl, checkLogin, params, callback, 3);
    }

    /**
     * @param retries ：出错后还可重试的次数
     */
    private static void sendRequest(final String requestUrl, final boolean checkLogin, final RequestParams params, final ResponseCallback callback, final int retries) {

        new Thread(new Runnable() {
            public final void run() {
                HttpURLConnection con = null;
                try {
                    // 需要登录但未登录
                    if (checkLogin && !LoginUtils.isLoggedIn(callback.context)) {
                        //取消对话框
                        callback.closeLoading();
                        //直接登出用户（登录界面须在主线程显示）
                        ((Activity) callback.context).runOnUiThread(() -> LoginUtils.logout(callback.context));
                        // The finally block still runs, but con is still null, so nothing is
                        // disconnected.
                        return;
                    }
                    //签名
                    RequestParams.getSign(params.getStringParameter());
                    //URL
                    URL detailUrl;
                    // Any URL without "http" in it is taken as a path on the configured server;
                    // for example, "api/oauth/token" becomes the server URL followed by that path.
                    if (!requestUrl.contains("http")) {
                        detailUrl = new URL(SdkConfig.getServerUrl() + requestUrl);
                    } else {
                        detailUrl = new URL(requestUrl);
                    }
                    //链接
                    con = (HttpURLConnection) detailUrl.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestProperty("SdkVersion", "1.0.0");
                    // The login info goes in the Authorization header on every request, even when
                    // checkLogin is false.
                    con.setRequestProperty("Authorization", LoginUtils.getLoginInfo(callback.context));
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    // Eight seconds without data throw an exception, which takes the retry path.
                    con.setReadTimeout(8000);
                    con.connect();

                    String urlStr = params.getUrlStr();
                    // The body is sent as UTF-8 after connect.
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
                    out.write(urlStr);
                    out.close();
                    // Only status 200 counts as a reply; any other status, 201 included, delivers
                    // the network-error text and is not retried.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        // The body is read in 512 KiB chunks until read returns -1.
                        final byte[] buffer = new byte[0x80000];
                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        while (true) {
                            final int byteCount = in.read(buffer);
                            if (byteCount < 0) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, byteCount);
                        }
                        // Decoded with the platform default charset, not the UTF-8 used for the
                        // request body.
                        final String response = byteArrayOutputStream.toString();
                        //回调
                        ((Activity) callback.context).runOnUiThread(new ResponseHandler(callback, response));
                    } else {
                        //网络错误，回调错误信息
                        ((Activity) callback.context).runOnUiThread(new ResponseHandler(callback, callback.context.getResources().getString( new ResourceHelper(callback.context).getStringId("newwork_error"))));
                    }

                } catch (Exception e) {
                    //重试次数用完后，回调错误信息
                    if (retries == 0) {
                        ((Activity) callback.context).runOnUiThread(new ResponseHandler(callback, callback.context.getResources().getString( new ResourceHelper(callback.context).getStringId("newwork_error"))));
                        // Retries are used up: the error text is delivered once and nothing more
                        // is scheduled.
                        return;
                    }
                    //出错后三秒重试
                    ((Activity) callback.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Retries 3 seconds later, up to three times, and shows a toast each
                            // time.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(callback.context,
                                            callback.context.getResources().getString( new ResourceHelper(callback.context).getStringId("newwork_error")));

                                    // Runs on the main thread after the delay and starts a fresh
                                    // background thread with retries one lower, counting 3, then
                                    // 2, 1, 0.
                                    sendRequest(requestUrl, checkLogin, params, callback, retries - 1);
                                }
                            }, 3000);
                        }
                    });
                } finally {
                    // Runs on every path, so the failed connection is closed before the retry
                    // fires.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();

    }

}
