/*
 * Stand-in for the AppsFlyer ad-tracking SDK (no served version has these calls): it logs each
 * event under the tag "AppsFlyerLib" instead of sending it.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    private static String currencyCode;

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.i(TAG, eventName + " " + eventValue + " " + currencyCode);
    }
}
