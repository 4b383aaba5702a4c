/*
 * Keeps one context in a static field; each call to setContext replaces the one held before.
 */
package com.veldavia.gcld.helper;

import android.content.Context;

/**
 * Holds the context that crash reports are made in.
 */
public class CrashHandler {

    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }
}
