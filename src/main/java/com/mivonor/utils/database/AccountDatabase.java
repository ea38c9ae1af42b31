/*
 * Reads saved account/password pairs from account_table through static state shared by all
 * callers. The constructor must run once first, so that open() has a Context.
 */
package com.mivonor.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Title: AccountDatabase
 * Description: 数据库的简单封装操作类 <p/>
 */
public final class AccountDatabase {

    static OrderDbHelper dbHelper;

    public static SQLiteDatabase database;
    private static Context context;

    public AccountDatabase(Context context) {
        AccountDatabase.context = context;
        open();
    }

    /**
     * 打开数据库
     **/
    public static void open() {
        // Each call builds a new helper and connection, replacing the static ones.
        dbHelper = new OrderDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 查询account表中的所有账号和密码
     */
    public static Map getAccounts() {
        if (database == null) {
            // This lazy open only works after the constructor has stored the Context.
            open();
        }

        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = database.query("account_table", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // The map is keyed by account, so duplicate account rows collapse to the last one
                // read.
                map.put(cursor.getString(cursor.getColumnIndex("account")), cursor.getString(cursor.getColumnIndex("password")));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("SqLiteDBUtils", "查询数据库出现问题" + e.toString());
            if (cursor != null) {
                cursor.close();
            }
            // A failure yields null rather than an empty map, so callers must tell the two cases
            // apart.
            return null;
        }
        return map;
    }
}
