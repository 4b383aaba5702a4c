/*
 * Keeps a context and an activity in two static fields, each set by its own setter, so setting one
 * leaves the other as it was.
 */
package com.veldavia.gcld.helper;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the context and activity that the game's message boxes show in.
 */
public class MessageBox {

    private static Context mContext;

    private static Activity mActivity;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }
}
