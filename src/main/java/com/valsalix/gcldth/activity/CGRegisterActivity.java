/*
 * Validates a new account's email-style user name, password and confirmation, then calls
 * ValsalixAPI.register with the MD5 hash of the password. It is registered as a ValsalixCallback
 * only between onResume and onPause. Register results come back through the login callbacks:
 * loginSuccess closes the screen, and loginFail shows the message as a toast through mHandler.
 * Back returns to CGLoginActivity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valsalix.gcldth.api.ValsalixAPI;
import com.valsalix.gcldth.api.ValsalixAPI.ValsalixCallback;
import com.valsalix.gcldth.util.CryptogramUtil;
import com.valsalix.gcldth.util.NetWorkUtil;
import com.valsalix.gcldth.util.StringUtil;
import com.valsalix.gcldth.widget.CustomProgressDialog;
import com.drararex.cot.R;

/**
 * Register Activity
 */
public class CGRegisterActivity extends Activity implements ValsalixCallback {

	public static final String TAG = CGRegisterActivity.class.getName();

	/**
	 * Stays null until the first register request, and is then reused for later attempts.
	 */
	private CustomProgressDialog vPdDialog;

	private EditText vUserNameEt;

	private EditText vPasswordEt;

	private EditText vConfirmEt;

	private Button vBackBtn;

	private Button vRegisterBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cg_register_activity);

		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with removeListener in onPause, so results reach this screen only while it is in
		// the foreground.
		ValsalixAPI.safeAddListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ValsalixAPI.removeListener(this);
	}

	@Override
	public void loginSuccess() {
		dismissMPdDialog();
		finish();
	}

	@Override
	public void loginFail(String message) {
		// Uses what = 1, the only code mHandler handles; the text must be non-null, because
		// handleMessage calls toString on it.
		dismissMPdDialog();
		Message msg = new Message();
		msg.what = 1;
		msg.obj = message;
		mHandler.sendMessage(msg);
	}

	@Override
	public void paySuccess() {
	}

	@Override
	public void payFail(int type, String message) {
	}
	
	@Override
	public void isInitSDKSuccess(boolean isInit){
		
	}

	/**
	 * Created with the activity's fields, so it runs on the main thread; codes other than 1 are
	 * ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			case 1: // login fail
				Toast.makeText(CGRegisterActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	private void initView() {
		vUserNameEt = (EditText) findViewById(R.id.cg_register_username_et);
		vPasswordEt = (EditText) findViewById(R.id.cg_register_password_et);
		vConfirmEt = (EditText) findViewById(R.id.cg_register_confirm_et);

		vBackBtn = (Button) findViewById(R.id.cg_back_btn);
		vBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes first, then opens CGLoginActivity, so the two screens replace each
				// other instead of stacking.
				finish();
				Intent intent = new Intent(CGRegisterActivity.this,
						CGLoginActivity.class);
				startActivity(intent);
			}
		});

		vRegisterBtn = (Button) findViewById(R.id.cg_register_btn);
		vRegisterBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// All three inputs are trimmed, so surrounding spaces count neither for length nor
				// for the equality check.
				String userName = vUserNameEt.getText().toString().trim();
				String password = vPasswordEt.getText().toString().trim();
				String confirm = vConfirmEt.getText().toString().trim();

				// The first failing check wins: empty name, name under 6, not emailFormat, empty
				// password, password under 6, empty confirmation, confirmation under 6, mismatch,
				// then no network. For example, "secret1" against "secret2" passes every length
				// check and fails only at the equality test.
				if (userName.equals("")) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_name_empty_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (userName.length() < 6) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_name_length_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (!StringUtil.emailFormat(userName)) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_name_format_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (password.equals("")) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_password_empty_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (password.length() < 6) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_password_length_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (confirm.equals("")) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_confirm_empty_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (confirm.length() < 6) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_confirm_length_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (!password.equals(confirm)) {
					Toast.makeText(CGRegisterActivity.this,
							R.string.user_confirm_equal_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (!NetWorkUtil.isNetworkConnect(CGRegisterActivity.this)) {
					Toast.makeText(CGRegisterActivity.this, R.string.net_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				showMPdDialog();
				// "1" and "" are passed to register unchanged; the input fields are not cleared
				// here, so a failed attempt can be retried as typed.
				ValsalixAPI.getInstance().register(userName,
						CryptogramUtil.encryptMD5(password), "1", "");
			}
		});
	}

	/**
	 * Builds the dialog once. Back dismisses it but returns false, and the isShowing check avoids
	 * a second show().
	 */
	protected void showMPdDialog() {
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
	 * The null check covers a callback that arrives before any request has created the dialog.
	 */
	protected void dismissMPdDialog() {
		if (vPdDialog != null && vPdDialog.isShowing()) {
			vPdDialog.dismiss();
		}
	}
}
