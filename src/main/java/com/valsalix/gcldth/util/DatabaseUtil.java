/*
 * Keeps Google Play orders on disk in one SQLite table, so an order whose check did not finish
 * survives a restart. saveOrderInfo inserts a row keyed by the game order id, holding the
 * PayCheckBean as Gson JSON and the state. getOrders rebuilds the beans whose state is 0, and
 * updateOrderInfo and delete find rows by order id. One shared instance opens the database lazily
 * on the first read or write.
 */
package com.valsalix.gcldth.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.valsalix.gcldth.bean.OrderInfoBean;
import com.valsalix.gcldth.bean.PayCheckBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The local order table: each Google Play order with its receipt and state.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

    private static DatabaseUtil mInstance;

    public static synchronized DatabaseUtil getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept instead of the caller's, so the shared instance does
            // not hold on to an activity.
            mInstance = new DatabaseUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    private DatabaseUtil(Context context) {
        // Sets the database file name and schema version 1. onCreate runs only when the file does
        // not exist yet.
        super(context, "valsalix_order.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key or unique constraint. Saving the same order id twice gives
        // two rows, and updates and deletes touch every row with that id.
        db.execSQL("CREATE TABLE order_table (orderId TEXT, payBean TEXT, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveOrderInfo(OrderInfoBean orderInfo) {
        ContentValues values = new ContentValues();
        values.put("orderId", orderInfo.getPayBean().getGameOrderId());
        // The whole bean is stored as JSON. A null payBean has already thrown NullPointerException
        // on the line above.
        values.put("payBean", new Gson().toJson(orderInfo.getPayBean()));
        values.put("state", orderInfo.getState());
        getWritableDatabase().insert("order_table", null, values);
    }

    public void delete(String table, String column, String[] args) {
        // The column name becomes part of the WHERE clause and the values are bound. For example,
        // delete("order_table", "orderId", new String[]{id}) runs "orderId=?" with id.
        getWritableDatabase().delete(table, column + "=?", args);
    }

    /** The kept orders that are still to be checked (state 0). */
    public List<PayCheckBean> getOrders() {
        List<PayCheckBean> orders = new ArrayList<PayCheckBean>();
        Cursor cursor = getReadableDatabase().query("order_table", new String[]{"payBean"},
                "state=?", new String[]{"0"}, null, null, null);
        while (cursor.moveToNext()) {
            // Column 0 is payBean, the only column queried.
            orders.add(new Gson().fromJson(cursor.getString(0), PayCheckBean.class));
        }
        cursor.close();
        return orders;
    }

    public void updateOrderInfo(String orderId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Only rows whose orderId matches are updated, so an unknown id changes nothing.
        getWritableDatabase().update("order_table", values, "orderId=?", new String[]{orderId});
    }
}
