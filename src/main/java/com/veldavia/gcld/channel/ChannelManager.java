/*
 * Reads the app's manifest meta-data, records its channel id, and starts the SDK with the server
 * URL, app id and app key found there, after registering the host activity as the SDK's listener.
 * The native methods send a message to the game in the order begin, one add call per field, end.
 */
package com.veldavia.gcld.channel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valsalix.gcldth.api.ValsalixAPI;

/**
 * Starts the SDK with the settings of the manifest and passes its results to the game.
 */
public class ChannelManager {

    private static ChannelManager mInstance;

    private String mChannelId;

    private boolean mSdkFlag;

    public static ChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelManager();
        }
        return mInstance;
    }

    /**
     * The activity must implement ValsalixAPI.ValsalixCallback, or the cast below throws
     * ClassCastException.
     */
    public void initChannelManager(Activity activity, Context context) {
        Bundle settings;
        try {
            // GET_META_DATA is needed, otherwise metaData comes back null.
            settings = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // String.valueOf accepts either a number or a text value from the manifest. A missing key
        // gives "null".
        mChannelId = String.valueOf(settings.get("channelId"));
        // the listener goes first, so that it hears the answer of the config request
        ValsalixAPI.addListener((ValsalixAPI.ValsalixCallback) activity);
        // appId must be an integer meta-data value, because Bundle.getInt returns 0 for a missing
        // or non-integer key.
        ValsalixAPI.initSDK(settings.getString("serverUrl"), settings.getInt("appId"),
                settings.getString("appKey"), activity);
    }

    public void setSdkFlag(boolean flag) {
        mSdkFlag = flag;
    }

    public String getChannelId() {
        return mChannelId;
    }

    // The game's side of a message: begun, filled field by field, then ended.
    public static native void nativeMessageBegin();

    public static native void nativeAddInt(String key, int value);

    public static native void nativeAddString(String key, String value);

    public static native void nativeMessageEnd();
}
