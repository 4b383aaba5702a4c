/*
 * Sends a prepaid card's serial and PIN to the server for payment verification and reports the
 * result to the ValsalixAPI listeners, logging a success with TalkingData, Facebook and AppsFlyer.
 * verifyCardReceipt keeps the order id in mOrderId, signs a PayCardCheckBean and posts it, passing
 * this object as the reply callback; execute later reads mOrderId when logging the purchase. Every
 * failure path calls payFail with error code 0, so listeners can tell failures apart only by
 * message.
 */
package com.valsalix.gcldth.api;

import android.app.Activity;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.valsalix.gcldth.bean.GameBean;
import com.valsalix.gcldth.bean.PayCardCheckBean;
import com.valsalix.gcldth.bean.UserInfoBean;
import com.valsalix.gcldth.util.ConvertCurrency;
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

public class ValsalixCardHelper implements HttpConnectionUtil.HttpConnectionCallback {
	public static final String TAG = "ValsalixCardHelper";
	private GameBean mGameBean;
	private Activity mContext;
	private long rowId = -1;

	public ValsalixCardHelper(GameBean bean, Activity context) {
		mGameBean = bean;
		mContext = context;
	}

	/**
	 * 卡支付
	 * 
	 * @param zoneId
	 * @param orderId
	 * @param cardSerial
	 * @param cardPin
	 * @param payWay
	 * @param cardType
	 */
	public void verifyCardReceipt(String zoneId, String orderId,
			String cardSerial, String cardPin, String payWay, String cardType) {
		// Stored before the request so execute can tag the analytics events with the same order.
		mOrderId = orderId;
		// 生成url
		StringBuffer url = new StringBuffer(mGameBean.getUrl());
		url.append("verify/verifyCardPayment/");

		// 生成发送的参数实体
		PayCardCheckBean payCardBean = new PayCardCheckBean();
		// Needs a saved account, since getUserInfo returns null when none exists.
		payCardBean.setUserId(ValsalixAPI.getInstance().getUserInfo().getUserId());
		payCardBean.setAppId(String.valueOf(mGameBean.getAppId()));
		payCardBean.setGameZoneId(zoneId);
		payCardBean.setGameOrderId(orderId);
		payCardBean.setPayWay(payWay);
		payCardBean.setCardType(cardType);
		payCardBean.setCardNo(cardSerial);
		payCardBean.setPin(cardPin);

		StringBuffer sign = new StringBuffer();
		// The signed text is userId, appId, zone, order, payWay, cardType, card number and PIN,
		// then the app key, read back from the bean so it matches what is sent; userId "u", appId
		// 7, zone "z", order "o", payWay "p", type "t", card "c" and PIN "9" give "u7zoptc9" plus
		// the key.
		sign.append(payCardBean.getUserId());
		sign.append(payCardBean.getAppId());
		sign.append(payCardBean.getGameZoneId());
		sign.append(payCardBean.getGameOrderId());
		sign.append(payCardBean.getPayWay());
		sign.append(payCardBean.getCardType());
		sign.append(payCardBean.getCardNo());
		sign.append(payCardBean.getPin());
		sign.append(mGameBean.getAppKey());
		payCardBean.setSign(CryptogramUtil.encryptMD5(sign.toString()));

		// 转换为json
		Gson gson = new Gson();
		String jsonResult = gson.toJson(payCardBean);
		// 设置参数
		Map<String, String> paramMaps = new HashMap<String, String>();
		paramMaps.put("cardVerifyParam", jsonResult);

		HttpConnectionUtil conn = new HttpConnectionUtil();
		conn.asyncConnect(url.toString(), paramMaps, HttpConnectionUtil.HttpMethod.POST, this);
	}

	private String mOrderId;

	@Override
	public void execute(String msg) {
		try {
			if (msg != null && !msg.equals("")) {
				JSONObject jo = new JSONObject(msg);
				int code = jo.getInt("code");
				if (code == 200) {
					// 支付成功
					Double money = jo.getDouble("money");
					String currency = jo.getString("currency");

					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						callback.paySuccess();
					}
					
					UserInfoBean userInfo = ValsalixAPI.getInstance().getUserInfo();
					
					// 统计付费
					TalkingDataAppCpa.onPay(userInfo.getUserId(), mOrderId, ConvertCurrency.convert(currency, money), "USD");
					
					TalkingDataAppCpa.onCustEvent1();
					
					String eventName = "purchase";
					String eventValue = String.valueOf(ConvertCurrency.convert(currency, money));
					
					// Facebook 付费事件统计
					AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
					Bundle parameters = new Bundle();
					parameters.putString("fb_currency", "USD");
					parameters.putString("fb_content_type", "orderId");
					parameters.putString("fb_content_id", mOrderId);
					
					logger.logEvent("fb_mobile_purchase", parameters);
					AppsFlyerLib.setCurrencyCode("USD");
					AppsFlyerLib.sendTrackingWithEvent(mContext,
							eventName, eventValue);

				} else if (code == 306) {
					// 支付进行中
					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						// Code 306 means the payment is still in progress; it is still reported
						// through payFail, with a fixed message.
						callback.payFail(0, mContext.getString(R.string.order_ing));
					}

				} else {
					// 支付失败
					for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
						// The server's msg text is passed on; if msg is missing, the first
						// getString throws and every listener gets the parse-error text instead.
						callback.payFail(0, jo.getString("msg"));
					}
				}
			} else {
				// 响应为空
				for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
					callback.payFail(0, mContext.getString(R.string.parse_json_error));
				}
			}
		} catch (JSONException e) {
			for (ValsalixAPI.ValsalixCallback callback : ValsalixAPI.mCallbacks) {
				callback.payFail(0, mContext.getString(R.string.parse_json_error));
			}
			e.printStackTrace();
		}
	}

}
