/*
 * Shows a grid of six fixed product codes, each with its own image, and starts ValsalixAPI.buy for
 * the tapped one, using the zoneId and orderId from the launching intent. The API helper is
 * requested in onCreate and reset with setHelper in onDestroy, and onActivityResult gives the
 * helper the first chance at each result. Unlike the login screens, this activity stays registered
 * as a ValsalixCallback from onCreate until onDestroy, so pay results still reach it while it is
 * paused. Back returns to CGSelectChannelActivity with the same zone and order ids.
 */
package com.valsalix.gcldth.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.valsalix.gcldth.adapter.OfficialPayAdapter;
import com.valsalix.gcldth.api.ValsalixAPI;
import com.valsalix.gcldth.api.ValsalixAPI.ValsalixCallback;
import com.valsalix.gcldth.api.ValsalixAPI.IsCreateGooglePlay;
import com.valsalix.gcldth.bean.SelectChannelBean;
import com.valsalix.gcldth.bean.UserInfoBean;
import com.valsalix.gcldth.util.NetWorkUtil;
import com.valsalix.gcldth.widget.CustomProgressDialog;
import com.drararex.cot.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Official Pay Activity
 */
public class CGOfficialPayActivity extends Activity implements ValsalixCallback {

	public static final String TAG = CGOfficialPayActivity.class.getName();

	private Button vCloseBtn;

	private Button vBackBtn;

	private GridView vOfficialPayGv;

	/**
	 * Read only from intent extras and null if the caller left them out; passed unchanged both to
	 * buy and back to CGSelectChannelActivity.
	 */
	private String zoneId;

	private String orderId;

	/**
	 * The adapter gets this same list, so its order is the grid order; onItemClick looks up the
	 * tapped entry by position.
	 */
	private List<SelectChannelBean> mSelectChannelBeans = new ArrayList<SelectChannelBean>();

	private CustomProgressDialog vPdDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cg_select_official_activity);

		Intent forwardIntent = getIntent();
		zoneId = forwardIntent.getStringExtra("zoneId");
		orderId = forwardIntent.getStringExtra("orderId");

		initView();

		// The value returned here is not kept; onActivityResult calls getHelper again to reach the
		// helper.
		ValsalixAPI.getInstance().getHelper(this);
		ValsalixAPI.safeAddListener(this);
	}

	/**
	 * When the helper reports that it handled the result, super.onActivityResult is skipped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!ValsalixAPI.getInstance().getHelper(this)
				.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ValsalixAPI.removeListener(this);
		ValsalixAPI.getInstance().setHelper();
	}

	@Override
	public void loginSuccess() {
	}

	@Override
	public void loginFail(String message) {
	}

	/**
	 * Posts code 2 after finish(), so the success toast is shown from mHandler, and case 2 also
	 * calls finish().
	 */
	@Override
	public void paySuccess() {
		dismissMPdDialog();
		finish();
		mHandler.sendEmptyMessage(2);
	}

	/**
	 * Type 0 closes the screen; any other type leaves the grid open for another try. Every failure
	 * shows the pay_fail toast.
	 */
	@Override
	public void payFail(int type, String message) {
		dismissMPdDialog();
		if (type == 0) {
			finish();
		}

		mHandler.sendEmptyMessage(3);
	}
	
	@Override
	public void isInitSDKSuccess(boolean isInit) {}

	/**
	 * Bound to the main thread like the field setup; only codes 2 and 3 are handled.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			case 2: // pay success
				Toast.makeText(CGOfficialPayActivity.this, R.string.pay_success,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 3: // pay fail
				Toast.makeText(CGOfficialPayActivity.this, R.string.pay_fail,
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	private void initView() {
		vCloseBtn = (Button) findViewById(R.id.cg_close_btn);
		vCloseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vBackBtn = (Button) findViewById(R.id.cg_back_btn);
		vBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes back one step by restarting channel selection with the same zoneId and
				// orderId extras, so the order context is kept.
				finish();
				Intent intent = new Intent(CGOfficialPayActivity.this,
						CGSelectChannelActivity.class);
				intent.putExtra("zoneId", zoneId);
				intent.putExtra("orderId", orderId);
				startActivity(intent);
			}
		});

		// Position follows insertion order: tapping position 0 buys "product_gcldth_gp1", and
		// position 5 buys "product_gcldth_gp6".
		SelectChannelBean selectChannelBean1 = new SelectChannelBean(
				"product_gcldth_gp1", R.drawable.cg_official_pay_99);
		mSelectChannelBeans.add(selectChannelBean1);

		SelectChannelBean selectChannelBean2 = new SelectChannelBean(
				"product_gcldth_gp2", R.drawable.cg_official_pay_499);
		mSelectChannelBeans.add(selectChannelBean2);

		SelectChannelBean selectChannelBean3 = new SelectChannelBean(
				"product_gcldth_gp3", R.drawable.cg_official_pay_999);
		mSelectChannelBeans.add(selectChannelBean3);

		SelectChannelBean selectChannelBean4 = new SelectChannelBean(
				"product_gcldth_gp4", R.drawable.cg_official_pay_1499);
		mSelectChannelBeans.add(selectChannelBean4);

		SelectChannelBean selectChannelBean5 = new SelectChannelBean(
				"product_gcldth_gp5", R.drawable.cg_official_pay_2499);
		mSelectChannelBeans.add(selectChannelBean5);

		SelectChannelBean selectChannelBean6 = new SelectChannelBean(
				"product_gcldth_gp6", R.drawable.cg_official_pay_4999);
		mSelectChannelBeans.add(selectChannelBean6);

		vOfficialPayGv = (GridView) findViewById(R.id.cg_official_pay_bottom_gv);
		OfficialPayAdapter officialPayAdapter = new OfficialPayAdapter(
				mSelectChannelBeans, this);
		vOfficialPayGv.setAdapter(officialPayAdapter);

		vOfficialPayGv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A purchase starts only when the network is up and getUserInfo() returns a user;
				// otherwise only a toast is shown and no dialog appears.
				if (!NetWorkUtil
						.isNetworkConnect(CGOfficialPayActivity.this)) {
					Toast.makeText(CGOfficialPayActivity.this,
							R.string.net_error, Toast.LENGTH_SHORT).show();
				} else {
					UserInfoBean userInfoBean = ValsalixAPI.getInstance()
							.getUserInfo();
					if (userInfoBean == null) {
						Toast.makeText(CGOfficialPayActivity.this,
								R.string.no_login_error, Toast.LENGTH_SHORT)
								.show();
					} else {
						showMPdDialog();
						ValsalixAPI
								.getInstance()
								.buy(mSelectChannelBeans.get(position).getCode(),
										zoneId, orderId,new IsCreateGooglePlay() {
											
											// notCreate hides the dialog when buy reports it,
											// without any pay callback being involved.
											@Override
											public void notCreate() {
												dismissMPdDialog();
											}
										});
					}
				}
			}
		});
	}

	/**
	 * show progress
	 */
	protected void showMPdDialog() {
		// Creates the dialog once and reuses it. The back key dismisses it without consuming the
		// event, and isShowing stops a second show().
		if (vPdDialog == null) {
			vPdDialog = CustomProgressDialog.createDialog(this);
			vPdDialog.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						dialog.dismiss();
					}
					return false;
				}
			});
		}
		if (!vPdDialog.isShowing()) {
			vPdDialog.show();
		}
	}

	/**
	 * hide progress
	 */
	protected void dismissMPdDialog() {
		// The null check allows this to be called from pay callbacks even if no dialog was ever
		// created.
		if (vPdDialog != null && vPdDialog.isShowing()) {
			vPdDialog.dismiss();
		}
	}
}
