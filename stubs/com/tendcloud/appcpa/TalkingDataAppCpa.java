/*
 * Stand-in for the TalkingData ad-tracking SDK (no served version has these calls): it logs each
 * call under the tag "TalkingDataAppCpa" instead of sending it.
 */
package com.tendcloud.appcpa;

import android.content.Context;
import android.util.Log;

public class TalkingDataAppCpa {

    private static final String TAG = "TalkingDataAppCpa";

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init " + appId + " " + channelId);
    }

    public static void onLogin(String accountId) {
        Log.i(TAG, "login " + accountId);
    }

    public static void onRegister(String accountId) {
        Log.i(TAG, "register " + accountId);
    }

    public static void onPay(String accountId, String orderId, double amount, String currency) {
        Log.i(TAG, "pay " + accountId + " " + orderId + " " + amount + " " + currency);
    }

    public static void onCustEvent1() {
        Log.i(TAG, "custEvent1");
    }
}
