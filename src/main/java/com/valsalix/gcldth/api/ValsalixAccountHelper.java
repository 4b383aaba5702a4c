/*
 * Builds signed login and registration requests for the game server and turns the server's JSON
 * reply into listener calls, saved credentials and analytics events. login and register fill a
 * UserCheckBean, sign it, send it as a POST form field and pass this object as the reply callback;
 * execute then handles the reply. The static operator field links the two halves: each request
 * sets it to "login" or "register", execute reads it to pick failure texts and tracking events,
 * and the finally block clears it. A success writes the account into the same preferences file
 * that ValsalixAPI.getUserInfo reads.
 */
package com.valsalix.gcldth.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.valsalix.gcldth.bean.GameBean;
import com.valsalix.gcldth.bean.UserCheckBean;
import com.valsalix.gcldth.bean.UserInfoBean;
import com.valsalix.gcldth.util.CryptogramUtil;
import com.valsalix.gcldth.util.HttpConnectionUtil;
import com.facebook.AppEventsLogger;
import com.google.gson.Gson;
import com.drararex.cot.R;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValsalixAccountHelper implements HttpConnectionUtil.HttpConnectionCallback {

	public static final String TAG = "ValsalixAccountHelper";

	private GameBean mGameBean;

	private Context mContext;

	/**
	 * Empty when no reply is being awaited; because it is static, every instance shares one value.
	 */
	public static String operator;

	public ValsalixAccountHelper(GameBean gameBean, Context context) {
		mGameBean = gameBean;
		mContext = context;
		ValsalixAccountHelper.operator = "";
	}

	/**
	 * 用户登录请求
	 * 
	 * @param userName
	 * @param password
	 * @param accountType
	 */
	public void login(final String userName, final String password,
			final String accountType) {
		operator = "login";
		// 生成url
		StringBuffer url = new StringBuffer(mGameBean.getUrl());
		url.append("user/login/");

		// 生成发送的参数实体
		UserCheckBean userCheck = new UserCheckBean();
		userCheck.setAppId(String.valueOf(mGameBean.getAppId()));
		userCheck.setUserName(userName);
		userCheck.setPassword(password);
		userCheck.setRegisterPhone("2");
		userCheck.setUserType("");
		userCheck.setAccountType(accountType);
		userCheck.setThirdId("");
		userCheck.setCountry("");

		// 生成签名
		StringBuffer sign = new StringBuffer();
		// The signed text joins the values set on the bean in a fixed order, then the app key:
		// appId, userName, password, "2", userType "", accountType, thirdId "", country "". With
		// appId 7, user "a", password "b" and account type "1" the hashed text is "7ab21" followed
		// by the key; the empty strings add nothing but keep the order parallel to register.
		sign.append(String.valueOf(mGameBean.getAppId()));
		sign.append(userName);
		sign.append(password);
		sign.append("2");
		sign.append("");
		sign.append(accountType);
		sign.append("");
		sign.append("");
		sign.append(mGameBean.getAppKey());
		userCheck.setSign(CryptogramUtil.encryptMD5(sign.toString()));

		// 转换为json
		Gson gson = new Gson();
		String jsonResult = gson.toJson(userCheck);

		// 设置参数
		Map<String, String> paramMaps = new HashMap<String, String>();
		paramMaps.put("loginParam", jsonResult);

		HttpConnectionUtil conn = new HttpConnectionUtil();
		conn.asyncConnect(url.toString(), paramMaps, HttpConnectionUtil.HttpMethod.POST, this);
	}

	/**
	 * 新用户注册
	 * 
	 * @param userName
	 * @param password
	 * @param accountType
	 * @param thirdId
	 */
	public void register(String userName, String password, String accountType,
			String thirdId) {
		operator = "register";
		// 生成url
		StringBuffer url = new StringBuffer(mGameBean.getUrl());
		url.append("user/register/");

		// 生成发送的参数实体
		UserCheckBean userCheck = new UserCheckBean();
		userCheck.setAppId(String.valueOf(mGameBean.getAppId()));
		userCheck.setUserName(userName);
		userCheck.setPassword(password);
		userCheck.setRegisterPhone("2");
		userCheck.setUserType("0");
		userCheck.setAccountType(accountType);
		userCheck.setThirdId(thirdId);
		userCheck.setCountry("");

		// 生成签名
		StringBuffer sign = new StringBuffer();
		// Same order as login but with userType "0" and the caller's thirdId: appId 7, "a", "b",
		// type "1" and thirdId "x" give "7ab201x" plus the key.
		sign.append(String.valueOf(mGameBean.getAppId()));
		sign.append(userName);
		sign.append(password);
		sign.append("2");
		sign.append("0");
		sign.append(accountType);
		sign.append(thirdId);
		sign.append("");
		sign.append(mGameBean.getAppKey());
		userCheck.setSign(CryptogramUtil.encryptMD5(sign.toString()));

		// 转换为json
		Gson gson = new Gson();
		String jsonResult = gson.toJson(userCheck);

		// 设置参数
		Map<String, String> paramMaps = new HashMap<String, String>();
		paramMaps.put("registerParam", jsonResult);

		HttpConnectionUtil conn = new HttpConnectionUtil();
		conn.asyncConnect(url.toString(), paramMaps, HttpConnectionUtil.HttpMethod.POST, this);
	}

	@Override
	public void execute(String msg) {
		try {
			// A null or empty body is treated as a network failure in the else branch, without
			// parsing.
			if (msg != null && !msg.equals("")) {
				JSONObject jo = new JSONObject(msg);
				int code = jo.getInt("code");
				if (code == 200) {
					// 登录成功,保存用户信息至本地
					SharedPreferences sp = mContext.getSharedPreferences(
							"footbalth_account", mContext.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					// Each getString runs before commit, so a reply missing any of the four fields
					// throws JSONException and nothing is saved; commit writes synchronously,
					// which the getUserInfo read below relies on.
					editor.putString("userId", jo.getString("userId"));
					editor.putString("userName", jo.getString("userName"));
					editor.putString("password", jo.getString("password"));
					editor.putString("accountType", jo.getString("accountType"));
					editor.commit();
					// Listeners get loginSuccess for a successful registration as well as a login.
					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						callback.loginSuccess();
					}

					UserInfoBean userInfo = ValsalixAPI.getInstance()
							.getUserInfo();

					// operator still holds the request type here because it is only cleared in
					// finally.
					if (operator.equals("login")) {
						TalkingDataAppCpa.onLogin(userInfo.getUserId());

						AppsFlyerLib.sendTrackingWithEvent(mContext,
								"login", "");

					} else {
						
						TalkingDataAppCpa.onRegister(userInfo.getUserId());
						
						String eventName = "registration";
						String eventValue = "";
						AppsFlyerLib.sendTrackingWithEvent(mContext,
								eventName, eventValue);
						
						// Facebook 注册事件统计
						AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
						Bundle parameters = new Bundle();
						parameters.putString("fb_registration_method", userInfo.getUserId());
						
						logger.logEvent("fb_mobile_complete_registration", parameters);
					}

				} else if (code == 201) {
					// 密码错误
					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						// Codes 201 and 101 send the same message whether the request was a login
						// or a register, unlike the fallback branch.
						callback.loginFail(mContext.getString(R.string.account_pwd_error));
					}

				} else if (code == 101) {
					// 账号已注册
					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						callback.loginFail(mContext.getString(R.string.account_registered));
					}

				} else {
					// 未知错误
					if (operator.equals("login")) {

						// Any other code maps to a generic message chosen by request type.
						for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
							callback.loginFail(mContext.getString(R.string.login_net_fail));
						}

					} else {
						for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
							callback.loginFail(mContext.getString(R.string.register_net_fail));
						}
					}
				}
			} else {
				if (operator.equals("login")) {
					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						callback.loginFail(mContext.getString(R.string.login_net_fail));
					}
				} else {
					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						callback.loginFail(mContext.getString(R.string.register_net_fail));
					}
				}
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing code or account field ends here with the same
			// per-request message as an empty reply.
			if (operator.equals("login")) {
				for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
					callback.loginFail(mContext.getString(R.string.login_net_fail));
				}
			} else {
				for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
					callback.loginFail(mContext.getString(R.string.register_net_fail));
				}
			}
			e.printStackTrace();
		} finally {
			// Runs for every outcome, including exceptions other than JSONException, so the next
			// request starts with an empty operator.
			ValsalixAccountHelper.operator = "";
		}
	}

}
