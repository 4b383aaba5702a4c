/*
 * Fetches the SDK's remote configuration and tells every registered ValsalixAPI callback whether
 * initialisation succeeded. initConfig sends a GET request through HttpConnectionUtil with this
 * object as the callback, so execute runs when the reply arrives. A reply with code 200 stores
 * androidPayFlag in the footbalth_account preferences and reports true. Any other code, an empty
 * or null reply, or a JSON error reports false.
 */
package com.valsalix.gcldth.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsalix.gcldth.bean.GameBean;
import com.valsalix.gcldth.util.DeviceUtil;
import com.valsalix.gcldth.util.HttpConnectionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigHelper implements HttpConnectionUtil.HttpConnectionCallback {

    private GameBean mGameBean;
    private Context mContext;

    public final static String TAG = "ConfigHelper";

    public ConfigHelper(GameBean gameBean, Context context) {
        mGameBean = gameBean;
        mContext = context;
    }

    public void initConfig() {

        StringBuffer urlSb = new StringBuffer(mGameBean.getUrl());
        Map<String, String> params = new HashMap<String, String>();
        // appId is sent twice, once as a GET parameter and once in the path below.
        params.put("appId", String.valueOf(mGameBean.getAppId()));
        // The base URL is used as given, so it needs its own trailing slash. With app id 7 and
        // version 1.2, the URL ends in client/config/configUrl/7/1.2/2.
        urlSb.append("client/config/configUrl/"+ String.valueOf(mGameBean.getAppId()) +"/"+DeviceUtil.getVersion(mContext)+"/2");

        HttpConnectionUtil httpConn = new HttpConnectionUtil();
        httpConn.asyncConnect(urlSb.toString(), params, HttpConnectionUtil.HttpMethod.GET, ConfigHelper.this);
    }

    @Override
    public void execute(String result) {
        JSONObject jsonObj;
        try {
            if (null != result && !result.equals("")) {
                jsonObj = new JSONObject(result);
                // getString throws JSONException when androidPayFlag is missing, so even a code of
                // 200 then ends in the catch and reports false.
                if (jsonObj.getInt("code") == 200) {
                    SharedPreferences pref = mContext.getSharedPreferences("footbalth_account", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("androidPayFlag", jsonObj.getString("androidPayFlag"));
                    // commit writes synchronously, so callbacks notified below can already read
                    // the stored flag.
                    editor.commit();
                    for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                        valsalixCallback.isInitSDKSuccess(true);
                    }
                } else {
                    for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                        valsalixCallback.isInitSDKSuccess(false);
                    }
                }
            } else {
                for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                    valsalixCallback.isInitSDKSuccess(false);
                }
            }
        } catch (JSONException e) {
            for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                valsalixCallback.isInitSDKSuccess(false);
            }
            e.printStackTrace();
        }
    }

}
