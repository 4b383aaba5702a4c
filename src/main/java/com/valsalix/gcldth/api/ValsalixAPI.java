/*
 * Holds a single process-wide entry point that a game uses for accounts, Google Play billing and
 * card payments. initSDK builds the instance, which creates one GameBean with the server URL, app
 * id and key, and hands it with the Activity to each helper; getInstance then returns that
 * instance and throws until initSDK has run. Network work (login, register, card charge, user-name
 * check) starts on a new thread for each call, and results come back only through the static
 * mCallbacks listeners, which the helpers loop over. Account details persist in the
 * "footbalth_account" preferences file, written by ValsalixAccountHelper and read back by
 * getUserInfo.
 */
package com.valsalix.gcldth.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.valsalix.gcldth.activity.CGLoginActivity;
import com.valsalix.gcldth.activity.CGSelectChannelActivity;
import com.valsalix.gcldth.bean.GameBean;
import com.valsalix.gcldth.bean.UserInfoBean;
import com.valsalix.gcldth.util.NetWorkUtil;
import com.valsalix.gcldth.util.iab.IabHelper;
import com.drararex.cot.R;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.util.ArrayList;
import java.util.List;

/**
 * ValsalixAPI类
 */
public class ValsalixAPI {

	/**
	 * Set only by initSDK; every helper that calls getInstance depends on it, so initSDK must run
	 * first.
	 */
	private static ValsalixAPI mInstance;

	private Activity mContext;

	private GameBean mGameBean;

	private ConfigHelper mConfigHelper;

	private ValsalixAccountHelper mAccountUtil;

	private ValsalixIAPHelper mIAPUtil;

	private ValsalixUserHelper mUserUtil;
	private ValsalixCardHelper mCardUtil;

	/**
	 * Shared by all helpers, which loop over it to report init, login and payment results; being
	 * static, listeners can be added before initSDK.
	 */
	public static List<ValsalixCallback> mCallbacks = new ArrayList<ValsalixCallback>();

	public static ValsalixAPI getInstance() {
		if (mInstance == null) {
			throw new RuntimeException("ValsalixAPI was already destroyed");
		}
		return mInstance;
	}

	public static void initSDK(String serverUrl, int appId, String appKey,
			Activity context) {
		// Replaces any earlier instance; listeners already in mCallbacks stay because the list is
		// static.
		mInstance = new ValsalixAPI(serverUrl, appId, appKey, context);
		// purchases that the server did not answer are checked again
		mInstance.mIAPUtil.resendOrders();
	}

	public ValsalixAPI(String serverUrl, int appId, String appKey,
			Activity context) {

		mContext = context;
		mGameBean = new GameBean(serverUrl, appId, appKey);

		mConfigHelper = new ConfigHelper(mGameBean, mContext);
		// Config loading runs on its own thread, so the account, IAP, user and card helpers below
		// are built while it may still be in progress.
		initSDK();

		mAccountUtil = new ValsalixAccountHelper(mGameBean, mContext);
		mIAPUtil = new ValsalixIAPHelper(mGameBean, mContext);

		mUserUtil = new ValsalixUserHelper(mGameBean, mContext);
		mCardUtil = new ValsalixCardHelper(mGameBean, mContext);
	}

	/**
	 * 初始化
	 */
	private void initSDK() {
		new Thread(new Runnable() {
			public void run() {
				mConfigHelper.initConfig();
			}
		}).start();
	}

	public IabHelper getHelper(Activity context) {
		return mIAPUtil.getIab(context);
	}

	public void setHelper() {
		mIAPUtil.setIab();
	}

	public void startBuyPage(final String zoneId, final String orderId) {
		Intent intent = new Intent(mContext, CGSelectChannelActivity.class);
		intent.putExtra("zoneId", zoneId);
		intent.putExtra("orderId", orderId);
		mContext.startActivity(intent);
	}

	/**
	 * 初始化ada
	 * 
	 * @param context
	 */
	public void initAda(Activity context) {
		TalkingDataAppCpa.init(context, "YOUR_TALKINGDATA_APP_ID",
				"xlb");
	}

	/**
	 * 显示登录界面
	 */
	public void showLoginView() {
		Intent intent = new Intent(mContext, CGLoginActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * 获取已注册的用户信息
	 */
	public UserInfoBean getUserInfo() {
		// Reads the four fields saved on a code-200 server reply; an empty userName means nothing
		// has been saved, so null is returned and callers must check for it, as autoLogin does.
		SharedPreferences sp = mContext.getSharedPreferences("footbalth_account",
				mContext.MODE_PRIVATE);
		String userId = sp.getString("userId", "");
		String userName = sp.getString("userName", "");
		String password = sp.getString("password", "");
		String accountType = sp.getString("accountType", "");
		if (userName.equals("")) {
			return null;
		} else {
			UserInfoBean userInfo = new UserInfoBean(userId, userName,
					password, accountType);
			return userInfo;
		}
	}
	
	public void cardCharge(final String zoneId,
			final String orderId, final String cardSerial, final String cardPin, final String payWay, final String cardType) {
		new Thread(new Runnable() {
			public void run() {
				mCardUtil.verifyCardReceipt(zoneId, orderId, cardSerial, cardPin, payWay, cardType);
			}
		}).start();
	}

	/**
	 * 玩家帐号登录
	 * 
	 * @param userName
	 * @param password
	 * @param accountType
	 */
	public void login(final String userName, final String password,
			final String accountType) {
		new Thread(new Runnable() {
			public void run() {
				mAccountUtil.login(userName, password, accountType);
			}
		}).start();
	}

	/**
	 * 玩家注册
	 * 
	 * @param userName
	 * @param password
	 * @param accountType
	 * @param thirdId
	 */
	public void register(final String userName, final String password,
			final String accountType, final String thirdId) {
		new Thread(new Runnable() {
			public void run() {
				mAccountUtil.register(userName, password, accountType, thirdId);
			}
		}).start();
	}

	/**
	 * 自动登录
	 */
	public void autoLogin() {
		// Reuses the saved credentials, so this only sends a request after an earlier successful
		// login or register; otherwise a toast is shown and no listener is called.
		UserInfoBean user = getUserInfo();
		if (user == null) {
			Toast.makeText(mContext, R.string.no_login_error, Toast.LENGTH_SHORT).show();
		} else {
			login(user.getUserName(), user.getUserPassword(),
					user.getAccountType());
		}
	}

	/**
	 * 获取IABHelper
	 * 
	 * @return IABHelper
	 */
	public IabHelper getHelper() {
		return mIAPUtil.getIab();
	}

	/**
	 * 支付
	 * 
	 * @param productId
	 * @param zoneId
	 * @param orderId
	 * @param cgplay
	 */
	public void buy(String productId, String zoneId,
			String orderId, IsCreateGooglePlay cgplay) {
		mIAPUtil.buy(productId, zoneId, orderId, cgplay);
	}

	/**
	 * 校验用户名是否合法
	 * 
	 */
	public void checkUserName(final String userName, final String password,
			final String thirdId) {
		// Connectivity is checked on the calling thread before any thread starts, so an offline
		// call only shows a toast and reaches no listener.
		if (!NetWorkUtil.isNetworkConnect(mContext)) {
			Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				mUserUtil.checkUserName(userName, password, thirdId);
			}
		}).start();
	}
	
	/**
	 * 注册回调
	 * 
	 * @param listener
	 */
	public static void addListener(ValsalixCallback listener) {
		// contains compares with equals, so adding the same listener twice keeps one entry and it
		// is notified once per event.
		if (!mCallbacks.contains(listener)) {
			mCallbacks.add(listener);
		}
	}

	/**
	 * 安全注册回调
	 * 
	 * @param listener
	 */
	public static void safeAddListener(ValsalixCallback listener) {
		// Same effect as addListener; it adds no checks of its own.
		addListener(listener);
	}

	/**
	 * 移除回调
	 * 
	 * @param listener
	 */
	public static void removeListener(ValsalixCallback listener) {
		mCallbacks.remove(listener);
	}

	/**
	 * 回调接口
	 * 
	 */
	public interface ValsalixCallback {
		public void isInitSDKSuccess(boolean isSuccess);

		public void paySuccess();

		public void payFail(int errorCode, String msg);

		public void loginSuccess();

		public void loginFail(String msg);
	}

	public interface IsCreateGooglePlay {

		public void notCreate();

	}
}
