/*
 * Validates an email-style user name and password, then logs in through the shared ValsalixAPI
 * singleton, sending only the MD5 hash of the password. A second path opens a Facebook session,
 * fetches the current Graph user and passes a "fb_"-prefixed id to checkUserName. The activity is
 * registered as a ValsalixCallback only between onResume and onPause. loginSuccess closes the
 * screen, and loginFail sends its message through mHandler to show a toast. A progress dialog is
 * shown before each request, and either callback dismisses it.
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
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.drararex.cot.R;

/**
 * Login Activity
 */
public class CGLoginActivity extends Activity implements ValsalixCallback {

	public static final String TAG = CGLoginActivity.class.getName();

	/**
	 * Stays null until showMPdDialog first runs, then is reused; dismissMPdDialog checks for null
	 * because a callback can arrive before any dialog exists.
	 */
	private CustomProgressDialog vPdDialog;

	private Button vBackBtn;

	private EditText vLoginUserNameEt;

	private EditText vLoginPasswordEt;

	private Button vLoginBtn;

	private Button vRegisterBtn;

	private Button vLoginFacebookBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cg_login_activity);

		initView();

		// Makes sure an active Session exists before any button can call facebookLogin;
		// onActivityResult calls getActiveSession() without a null check, so this must happen in
		// onCreate.
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this);
			Session.setActiveSession(session);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with removeListener in onPause, so ValsalixAPI results reach this activity only
		// while it is in the foreground.
		ValsalixAPI.safeAddListener(this);
		AppEventsLogger.activateApp(this,
				getString(R.string.facebook_SiegeGrazingLandThailand_app_id));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result of the Facebook login screen opened by openActiveSession, so the
		// session can finish its state change and run the StatusCallback in facebookLogin.
		Session.getActiveSession()
				.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		ValsalixAPI.removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the token and unsets the active session, so the next onCreate creates a fresh
		// Session instead of reusing this one.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}

	@Override
	public void loginSuccess() {
		dismissMPdDialog();
		finish();
	}

	@Override
	public void loginFail(String message) {
		dismissMPdDialog();
		// Uses what = 1, the only code handleMessage acts on; the message text becomes the toast,
		// so a null message would make msg.obj.toString() throw.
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
	 * Created while the activity's fields are set up, so it is bound to the main thread and
	 * handleMessage runs there; any code other than 1 is ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			case 1: // login fail
				Toast.makeText(CGLoginActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	private void initView() {
		vLoginUserNameEt = (EditText) findViewById(R.id.cg_login_username_et);
		vLoginPasswordEt = (EditText) findViewById(R.id.cg_login_password_et);

		vBackBtn = (Button) findViewById(R.id.cg_login_back_btn);
		vBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vRegisterBtn = (Button) findViewById(R.id.cg_register_user_btn);
		vRegisterBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CGLoginActivity.this,
						CGRegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});

		vLoginFacebookBtn = (Button) findViewById(R.id.cg_login_facebook_btn);
		vLoginFacebookBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				facebookLogin();
			}
		});

		vLoginBtn = (Button) findViewById(R.id.cg_login_btn);
		vLoginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both values are trimmed before they are checked, so "  abc  " counts as 3
				// characters.
				String userName = vLoginUserNameEt.getText().toString().trim();
				String password = vLoginPasswordEt.getText().toString().trim();

				if (userName.equals("")) {
					Toast.makeText(CGLoginActivity.this,
							R.string.user_name_empty_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (userName.length() < 6) {
					Toast.makeText(CGLoginActivity.this,
							R.string.user_name_length_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (!StringUtil.emailFormat(userName)) {
					Toast.makeText(CGLoginActivity.this,
							R.string.user_name_format_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (password.equals("")) {
					Toast.makeText(CGLoginActivity.this,
							R.string.user_password_empty_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (password.length() < 6) {
					Toast.makeText(CGLoginActivity.this,
							R.string.user_password_length_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (!NetWorkUtil.isNetworkConnect(CGLoginActivity.this)) {
					Toast.makeText(CGLoginActivity.this, R.string.net_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The dialog stays up until loginSuccess or loginFail dismisses it, or until the
				// back key closes it; "1" is passed to login unchanged.
				showMPdDialog();
				ValsalixAPI.getInstance().login(userName,
						CryptogramUtil.encryptMD5(password), "1");

				// Clears the password right after the request is sent, whatever the result will
				// be; the user name is kept for a retry.
				vLoginPasswordEt.setText("");
			}
		});
	}

	/**
	 * Facebook Login
	 */
	private void facebookLogin() {

		// Passing true lets the Facebook login UI appear, and its result comes back through
		// onActivityResult. The callback can run on every state change, but the Graph request is
		// made only once the session is open.
		Session.openActiveSession(this, true, new StatusCallback() {
			@Override
			public void call(final Session session, SessionState state,
					Exception exception) {
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									// A null user skips checkUserName. In both cases the token is
									// then cleared, so every press of the Facebook button starts a
									// fresh login. An id of 12345 is sent as "fb_12345", with the
									// raw id as the third argument.
									if (user != null) {
										ValsalixAPI.getInstance().checkUserName(
												"fb_" + user.getId(),
												"1234567890", user.getId());
									}
									session.closeAndClearTokenInformation();
								}
							});
				}
			}
		});
	}

	/**
	 * Builds the dialog only once. The back key dismisses it, but the listener returns false so
	 * the key is not consumed, and the isShowing check stops a second show().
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

	protected void dismissMPdDialog() {
		if (vPdDialog != null && vPdDialog.isShowing()) {
			vPdDialog.dismiss();
		}
	}
}
