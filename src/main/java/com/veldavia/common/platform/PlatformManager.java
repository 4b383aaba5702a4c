/*
 * A lazily created single instance that stores the game's activity once init is called.
 */
package com.veldavia.common.platform;

import android.app.Activity;

/**
 * Holds the activity that hosts the game for the platform's calls.
 */
public class PlatformManager {

    private static PlatformManager mInstance;

    private Activity mActivity;

    /**
     * Created on the first call and returned on every later one.
     */
    public static PlatformManager getInstance() {
        if (mInstance == null) {
            mInstance = new PlatformManager();
        }
        return mInstance;
    }

    /**
     * A later call replaces the stored activity.
     */
    public void init(Activity activity) {
        mActivity = activity;
    }
}
