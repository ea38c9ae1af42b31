/*
 * Defines the local SQLite database order_db.db3 at version 1. It creates order_table for purchase
 * records awaiting resubmission and account_table for saved credentials; AccountDatabase and
 * DatabaseHelper both open it through this helper.
 */
package com.mivonor.utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Title: OrderDbHelper
 * Description: 数据库管理工具  处理谷歌支付之后异常的订单
 */
public final class OrderDbHelper extends SQLiteOpenHelper {

    public OrderDbHelper(Context context) {
        super(context, "order_db.db3", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id and dataSignature is NOT NULL, so an insert missing purchaseData,
        // orderId, orderAmount, payType or uid fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS order_table(id integer primary key autoincrement," +
                    "purchaseData varchar(400) not null," +
                    "dataSignature varchar(400)," +
                    "orderId varchar(50) not null," +
                    "orderAmount varchar(50) not null," +
                    "payType varchar(20) not null," +
                    "uid varchar(40) not null);");
        db.execSQL("CREATE TABLE IF NOT EXISTS account_table(id integer primary key autoincrement," +
                "account varchar(20) not null," +
                "password varchar(20) not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys = 1;");
        }
    }
}
