/*
 * Runs a Google Play in-app purchase from launch to server verification and reports the outcome to
 * every ValsalixAPI callback. getIab(Activity) creates the IabHelper and starts its asynchronous
 * setup, and success sets mFlag. buy launches the purchase flow, the finished purchase is
 * consumed, and a successful consume verifies the receipt on a new thread. verifyAndroidReceipt
 * signs the order, keeps it in DatabaseUtil and posts it, and execute handles the server's reply.
 * The static buyFlag refuses new purchases until one of these steps ends the current one, and
 * productId, zoneId and orderId are shared fields read by the later steps.
 */
package com.valsalix.gcldth.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.valsalix.gcldth.bean.GameBean;
import com.valsalix.gcldth.bean.OrderInfoBean;
import com.valsalix.gcldth.bean.PayCheckBean;
import com.valsalix.gcldth.bean.UserInfoBean;
import com.valsalix.gcldth.util.ConvertCurrency;
import com.valsalix.gcldth.util.CryptogramUtil;
import com.valsalix.gcldth.util.DatabaseUtil;
import com.valsalix.gcldth.util.HttpConnectionUtil;
import com.valsalix.gcldth.util.iab.IabHelper;
import com.valsalix.gcldth.util.iab.IabResult;
import com.valsalix.gcldth.util.iab.Inventory;
import com.valsalix.gcldth.util.iab.Purchase;
import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.google.gson.Gson;
import com.drararex.cot.R;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValsalixIAPHelper implements HttpConnectionUtil.HttpConnectionCallback {
    private GameBean mGameBean;
    private String productId;
    private String zoneId;
    private String orderId;

    /**
     * initIabHelper replaces this with the activity it is given, so later toasts, preferences and
     * database calls use that activity.
     */
    private Activity mContext;

    public static final String TAG = "ValsalixIAPHelper";

    /**
     * Request code passed to launchPurchaseFlow to identify this purchase's activity result.
     */
    public static final int RC_REQUEST = 10001;

    // The helper object
    private IabHelper mHelper;

    /**
     * True only after IabHelper setup reported success; buy refuses to launch a purchase while it
     * is false.
     */
    private boolean mFlag = false;

    private long rowId = -1;

    // 1: purchase in progress, 0: idle
    public static int buyFlag = 0;

    public ValsalixIAPHelper(GameBean gameBean,Activity context) {
        this.mGameBean = gameBean;
        this.mContext = context;
    }

    /**
     * Returns null until getIab(Activity) has run, and again after setIab or a failed setup.
     */
    public IabHelper getIab() {
        return mHelper;
    }

    /**
     * Setup is asynchronous, so the returned helper is not usable yet; mFlag becomes true only
     * when its listener reports success.
     */
    public IabHelper getIab(Activity context) {
        if (mHelper == null)
            initIabHelper(context);
        return mHelper;
    }

    /**
     * Disposes and drops the helper, so the next getIab(Activity) call builds and sets up a new
     * one.
     */
    public void setIab() {
        if(mHelper!=null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
				Log.i(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");
				List<String> prodIds = new ArrayList<String>();
				prodIds.add("testfootball12");
				prodIds.add("testfootball13");
				prodIds.add("testx01");
				for (String prodId : prodIds) {
					Log.d(TAG, "premiumPurchase start");
					Purchase premiumPurchase = inventory.getPurchase(prodId);
					Log.d(TAG, "premiumPurchase end" + premiumPurchase);
					if (premiumPurchase != null) {
						Log.d(TAG, "We have gas. Consuming it.");
					}
				}
			}
		}
	};

    private void initIabHelper(Activity context) {
        this.mContext = context;
        String base64EncodedPublicKey = context.getString(R.string.google_play_SiegeGrazingLandThailand_app_key);

        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mFlag = true;
                } else {
                    // On failure the helper is dropped, so getIab(Activity) will build a new one.
                    // Callbacks get payFail with code 1, the code this class uses for Google Play
                    // side failures.
                    mFlag = false;
                    mHelper = null;
                    for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                        valsalixCallback.payFail(1, "Setup fail.");
                    }
                }
            }
        });

    }

    public void buy(String productId,String zoneId,String orderId, ValsalixAPI.IsCreateGooglePlay isCreateGooglePlay) {
        this.productId = productId;
        this.zoneId = zoneId;
        this.orderId = orderId;
        // A purchase is already running, so the new one is refused with a toast, although the
        // fields above already hold its values.
        if (buyFlag == 1) {
            Toast.makeText(mContext, R.string.pay_double_error, Toast.LENGTH_SHORT).show();
        } else if (mFlag) {
            // This is set before launching so that a second request is refused; every failure path
            // and every server reply resets it to 0.
            buyFlag = 1;
            mHelper.launchPurchaseFlow(mContext, this.productId, RC_REQUEST, mPurchaseFinishedListener);
        } else {
        	// Setup has not succeeded, so the caller learns through notCreate that no purchase was
        	// started.
        	isCreateGooglePlay.notCreate();
            Toast.makeText(mContext,R.string.please_install_google_play, Toast.LENGTH_SHORT).show();
        }
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            // On failure nothing was bought, so buyFlag is reset here; otherwise it stays 1
            // through consume and verification.
            if (result.isFailure()) {
                for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                    valsalixCallback.payFail(1, "Error purchasing: " + result);
                }
                buyFlag = 0;
                return;
            }

            // A consumable must be consumed before Google Play allows the same product to be
            // bought again. The receipt is kept in the database afterwards, so the consumed
            // purchase can still be verified.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
                // verify the consumed purchase with the server off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The purchase's original JSON becomes signatureData and its signature
                        // follows; the request is built and sent from this background thread.
                        verifyAndroidReceipt(purchase.getOriginalJson(), purchase.getSignature());
                    }
                }).start();

            } else {
                // A failed consume also reports code 1 and ends the purchase.
                for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                    valsalixCallback.payFail(1, "Error purchasing: " + result);
                }
                buyFlag = 0;
                return;
            }

        }
    };

    /*
     * Sends the purchase receipt to the server for verification
	 */
    public void verifyAndroidReceipt(String signatureData, String signature) {

        StringBuffer urlSb = new StringBuffer(mGameBean.getUrl());
        urlSb.append("verify/verifyPayment/");

        SharedPreferences pref = mContext.getSharedPreferences("footbalth_account", Activity.MODE_PRIVATE);
        // userId is read from the footbalth_account preferences and is sent empty when none is
        // stored.
        String userId = pref.getString("userId", "");
        PayCheckBean payBean = new PayCheckBean();
        payBean.setUserId(userId);
        payBean.setAppId(String.valueOf(mGameBean.getAppId()));
        payBean.setProductId(this.productId);
        payBean.setGameZoneId(zoneId);
        payBean.setReceipt("");
        payBean.setGameOrderId(orderId);
        payBean.setPayWay("1");
        // Every slash in the signature is replaced with the literal text valsalix before it is
        // signed and sent.
        payBean.setSignature(signature.replaceAll("/", "valsalix"));
        payBean.setSignatureData(signatureData);

        // The sign is the MD5 of these fields joined in this fixed order and followed by the app
        // key. For userId u1, appId 7 and productId p1, the text starts u17p1. Any field changed
        // after this point no longer matches the sign sent with it.
        StringBuffer md5Str = new StringBuffer();
        md5Str.append(payBean.getUserId());
        md5Str.append(payBean.getAppId());
        md5Str.append(payBean.getProductId());
        md5Str.append(payBean.getGameZoneId());
        md5Str.append(payBean.getReceipt());
        md5Str.append(payBean.getGameOrderId());
        md5Str.append(payBean.getPayWay());
        md5Str.append(payBean.getSignature());
        md5Str.append(payBean.getSignatureData());
        md5Str.append(mGameBean.getAppKey());
        payBean.setSign(CryptogramUtil.encryptMD5(md5Str.toString()));
        // Gson serialises the whole bean, sign included, and it is sent as the single verifyParam
        // form value.
        String jsonStr = new Gson().toJson(payBean);
        Map<String, String> paramMaps = new HashMap<String, String>();
        paramMaps.put("verifyParam", jsonStr);

        // kept until the server answers, so that a consumed purchase is not lost
        insertOneOrderData(payBean);
        // The reply arrives in execute, which deletes the kept order as soon as it reads a JSON
        // code.
        HttpConnectionUtil httpConn = new HttpConnectionUtil();
        httpConn.asyncConnect(urlSb.toString(), paramMaps, HttpConnectionUtil.HttpMethod.POST, ValsalixIAPHelper.this);
    }

    // Sends again, off the main thread, each kept order that the server has not answered
    void resendOrders() {
        // Stored beans are sent exactly as saved, with their original sign, so nothing is
        // re-signed here. Each order overwrites the shared orderId before its request is sent, and
        // execute reads that field when it deletes a row and when it reports analytics.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (PayCheckBean payBean : DatabaseUtil.getInstance(mContext).getOrders()) {
                    orderId = payBean.getGameOrderId();
                    Map<String, String> paramMaps = new HashMap<String, String>();
                    paramMaps.put("verifyParam", new Gson().toJson(payBean));
                    HttpConnectionUtil httpConn = new HttpConnectionUtil();
                    httpConn.asyncConnect(mGameBean.getUrl() + "verify/verifyPayment/", paramMaps,
                            HttpConnectionUtil.HttpMethod.POST, ValsalixIAPHelper.this);
                }
            }
        }).start();
    }


    /**
     * Keeps the signed bean with state 0 in DatabaseUtil, so a consumed purchase survives until a
     * reply deletes it.
     */
    private void insertOneOrderData(PayCheckBean payBean) {

        OrderInfoBean orderInfoBean = new OrderInfoBean();
        orderInfoBean.setPayBean(payBean);
        orderInfoBean.setState(0);

        DatabaseUtil.getInstance(mContext).saveOrderInfo(orderInfoBean);
    }

    @Override
    public void execute(String result) {
        JSONObject jsonObj;
        try {
            if (null != result && !result.equals("")) {
                jsonObj = new JSONObject(result);
                int code = jsonObj.getInt("code");
                // This runs as soon as a code is parsed, whatever its value. Only an empty reply
                // or one without a readable code leaves the order stored for resendOrders.
                deleteOrder();

                if (code == 200) {
                    for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                        valsalixCallback.paySuccess();
                    }
                    // money and currency are read only for code 200. ConvertCurrency.convert turns
                    // them into the amount reported in USD to TalkingData and AppsFlyer.
                    Double money = jsonObj.getDouble("money");
                    String currency = jsonObj.getString("currency");
                    // get uid
                    UserInfoBean userInfo = ValsalixAPI.getInstance().getUserInfo();
                    //TD_CPA Pay
                    TalkingDataAppCpa.onPay(userInfo.getUserId(), this.orderId, ConvertCurrency.convert(currency, money), "USD");
                    TalkingDataAppCpa.onCustEvent1();
                    // FaceBook
                    AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                    Bundle parameters = new Bundle();
                    parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
                    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "orderId");
                    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, this.orderId);
                    logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, parameters);
                    // AppsFlyer
                    AppsFlyerLib.setCurrencyCode("USD");
                    AppsFlyerLib.sendTrackingWithEvent(mContext, "purchase", ConvertCurrency.convert(currency, money) + "");
                } else if (code == 306) {
                    for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                        valsalixCallback.payFail(0, mContext.getString(R.string.order_ing));
                    }
                } else {
                    for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                        // Any other code passes the server's msg through; a missing msg throws
                        // into the catch.
                        valsalixCallback.payFail(0, jsonObj.getString("msg"));
                    }
                }
            } else {
                for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                    valsalixCallback.payFail(0, mContext.getString(R.string.parse_json_error));
                }
            }
        } catch (JSONException e) {
            for (ValsalixAPI.ValsalixCallback valsalixCallback : ValsalixAPI.mCallbacks) {
                valsalixCallback.payFail(0, mContext.getString(R.string.parse_json_error));
            }
            e.printStackTrace();
        } finally {
            // finally runs on every path, so buyFlag returns to 0 after any reply, including an
            // empty or unreadable one.
            buyFlag = 0;
        }
    }

    // Delete order
    private void deleteOrder() {
        // Deletes rows of order_table whose orderId matches the current orderId field.
        DatabaseUtil.getInstance(mContext).delete(
                "order_table",
                "orderId",
                new String[]{orderId});
    }

    // Update order
    private void updateOrder() {
        DatabaseUtil.getInstance(mContext).updateOrderInfo(orderId, 2);
    }

}
