/*
 * Decides whether to log a user in or register them by asking the server whether a name is taken.
 * checkUserName stores the name, password and third-party id, then posts the name. In execute,
 * code 200 with exists equal to 1 calls ValsalixAPI login, and any other exists value calls
 * register with the same credentials plus the third-party id. Other codes and unreadable JSON
 * report loginFail to every callback. The stored fields are shared, so a reply always uses the
 * values from the latest checkUserName call.
 */
package com.valsalix.gcldth.api;

import android.app.Activity;

import com.valsalix.gcldth.bean.GameBean;
import com.valsalix.gcldth.util.HttpConnectionUtil;
import com.drararex.cot.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValsalixUserHelper implements HttpConnectionUtil.HttpConnectionCallback {
    private GameBean mGameBean;

    private String newPassword;
    private String newName;
    private String newThirdId;

    private Activity mContext;

    public ValsalixUserHelper(GameBean gameBean, Activity context) {
        mGameBean = gameBean;
        mContext = context;
    }

    public void checkUserName(String newName,String newPassword,String newThirdId) {

        this.newName = newName;
        this.newPassword = newPassword;
        this.newThirdId = newThirdId;

        StringBuffer urlSb = new StringBuffer(mGameBean.getUrl());
        urlSb.append("user/checkName/");
        StringBuffer userSb = new StringBuffer();
        // Builds the checkParam JSON by hand; for the name a"b it becomes {"userName":"a\"b"}.
        userSb.append("{\"userName\":");
        // quoted and escaped so the name cannot break the JSON
        userSb.append(JSONObject.quote(newName));
        userSb.append("}");
        Map<String, String> paramMaps = new HashMap<String, String>();
        paramMaps.put("checkParam", userSb.toString());

        HttpConnectionUtil httpConn = new HttpConnectionUtil();
        httpConn.asyncConnect(urlSb.toString(), paramMaps, HttpConnectionUtil.HttpMethod.POST, ValsalixUserHelper.this);
    }

    @Override
    public void execute(String result) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(result);
            if (jsonObj.getInt("code")==200){
                if (jsonObj.getInt("exists") == 1) {
                    // Both login and register get the literal "2" as their third argument, along
                    // with the name and password stored by checkUserName.
                    ValsalixAPI.getInstance().login(newName,newPassword, "2");
                
                } 
				else {
					ValsalixAPI.getInstance().register(newName, newPassword, "2", newThirdId);
                }
            } 
			else {
			// The server's msg goes to loginFail; if msg is missing, getString throws and the
			// catch reports parse_json_error instead.
			for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
					valsalixCallback.loginFail(jsonObj.getString("msg"));
				}
			}
        } catch (JSONException e) {
            for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                valsalixCallback.loginFail(mContext.getString(R.string.parse_json_error));
            }
            e.printStackTrace();
        }
    }

}
