/*
 * Retries pending purchase records for the signed-in user. The constructor opens order_db, builds
 * the payment callback and starts a Handler loop that first fires after 100 ms and then every
 * minute. Each pass reads the uid from user_info and, if it is non-empty, sends every order_table
 * row for that uid to ApiRequests.payOrder with the shared callback. This class only reads rows,
 * so a row stays in the retry set on every pass.
 */
package com.mivonor.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.mivonor.common.ResponseCallback;
import com.mivonor.utils.ApiRequests;
import com.mivonor.utils.AppPreferences;
import com.mivonor.utils.googlepay.PaymentUtils;

/**
 * Title: DatabaseHelper
 * Description: 数据库使用封装帮助类
 */
public final class DatabaseHelper {

    static OrderDbHelper orderDbHelper;
    public static SQLiteDatabase database;
    static ResponseCallback responseCallback;
    public static Context context;


    public DatabaseHelper(Context context) {
        // The static context is overwritten by every instance, so init and the loop use the latest
        // one.
        this.context = context;
        init();
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one. Each instance starts its own independent loop.
        final Handler handler = new Handler();
        // 每分钟重新提交当前用户未处理的订单
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rescheduling first keeps the loop alive even if the query below throws.
                handler.postDelayed(this, 60 * 1000);
                if (database == null) {
                    init();
                }
                String uid = AppPreferences.getUid(DatabaseHelper.context);
                if (!TextUtils.isEmpty(uid)) {

                    Cursor cursor = null;
                    try {
                        cursor = database.query("order_table", null, "uid=?", new String[]{uid}, null, null, null);
                        while (cursor.moveToNext()) {
                            String purchaseData =cursor.getString(cursor.getColumnIndex("purchaseData"));
                            String dataSignature = cursor.getString(cursor.getColumnIndex("dataSignature"));
                            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
                            String orderAmount = cursor.getString(cursor.getColumnIndex("orderAmount"));
                            String payType = cursor.getString(cursor.getColumnIndex("payType"));

                            ApiRequests.payOrder(true, purchaseData, orderId, orderAmount, dataSignature, payType, responseCallback);
                        }

                    } catch (Exception e) {
                        Log.e("SqLiteDBUtils", "查询数据库出现问题" + e.toString());
                    }

                    // The cursor is closed outside the try, so it is released whether or not
                    // reading failed.
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }
        }, 100);
    }


    public static void init() {
        orderDbHelper = new OrderDbHelper(context);
        database = orderDbHelper.getWritableDatabase();
        responseCallback = PaymentUtils.payCallback(context);
    }
}
