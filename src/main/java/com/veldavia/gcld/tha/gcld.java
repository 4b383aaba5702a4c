/*
 * Runs the Cocos2d-x Lua game and lays a small SDK panel over it, whose buttons call ValsalixAPI
 * login, user info and purchase. onCreate keeps the instance in a static field, adds the panel,
 * then sets up the platform, message box, crash handler and channel manager. The SDK reports back
 * through the ValsalixCallback methods. Login results are posted to mHandler, which on success
 * sends a login record to native code through ChannelManager, and onDestroy removes this activity
 * as the SDK listener.
 */
package com.veldavia.gcld.tha;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.valsalix.gcldth.api.ValsalixAPI;
import com.valsalix.gcldth.bean.UserInfoBean;
import com.drararex.cot.R;
import com.veldavia.common.platform.PlatformManager;
import com.veldavia.gcld.channel.ChannelManager;
import com.veldavia.gcld.helper.CrashHandler;
import com.veldavia.gcld.helper.MessageBox;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class gcld extends Cocos2dxActivity implements ValsalixAPI.ValsalixCallback,
        View.OnClickListener {

    public static final String TAG = gcld.class.getName();

    /**
     * Set to the current instance in every onCreate, so a new activity replaces the previous one.
     */
    public static gcld ac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ac = this;
        // Keeps the screen on while this window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The SDK panel over the game view.
        addContentView(View.inflate(this, R.layout.cg_test_activity, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each id must exist in cg_test_activity; if one is missing, findViewById returns null and
        // the setOnClickListener call throws.
        for (int id : new int[] {R.id.login_view_btn, R.id.login_btn, R.id.get_user_info_btn,
                R.id.pay_btn}) {
            findViewById(id).setOnClickListener(this);
        }

        PlatformManager.getInstance().init(this);

        MessageBox.setContext(getContext());
        MessageBox.setActivity(this);

        CrashHandler.setContext(getContext());

        ChannelManager.getInstance().initChannelManager(this, getContext());

    }

    /**
     * Cocos2dxActivity calls this to build its GL view, so the game renders through
     * LuaGLSurfaceView instead of the base view.
     */
    public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
        return new LuaGLSurfaceView(this);
    }

    static {
        // Runs once, when the class is first loaded, so the native library is in place before
        // onCreate.
        System.loadLibrary("cocos2dlua");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ValsalixAPI.removeListener(this); // sdk监听移除
    }


    @Override
    public void isInitSDKSuccess(final boolean flag) {
        runOnUiThread(new Runnable() {
            public void run() {
                ChannelManager.getInstance().setSdkFlag(flag);
                if (flag) {
                    Toast.makeText(gcld.this, "succeed", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(gcld.this, "failure", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void loginSuccess() {
        // Passes what=0 to mHandler, which then shows the toast and builds the native login record
        // on the handler's thread.
        mHandler.sendEmptyMessage(0);
    }

    @Override
    public void loginFail(String msg) {
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public void paySuccess() {

    }

    @Override
    public void payFail(int i, String s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_view_btn:
                ValsalixAPI.getInstance().showLoginView();
                break;
            case R.id.login_btn:
                ValsalixAPI.getInstance().autoLogin();
                break;
            case R.id.get_user_info_btn:
                UserInfoBean userInfoBean = ValsalixAPI.getInstance().getUserInfo();
                if (userInfoBean != null) {
                    Toast.makeText(this, "userName=" + userInfoBean.getUserName(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "userName is empty", Toast.LENGTH_SHORT).show();
                }
                break;
            // Of the registered buttons, only pay_btn reaches this branch, because the other three
            // ids have their own cases.
            default:
                ValsalixAPI.getInstance().startBuyPage("123","103");
                break;
        }
    }

    /**
     * 登陆回调处理
     */
    Handler mHandler = new Handler() {
        // A Handler built with no Looper argument is tied to the thread that constructs the
        // activity, so both cases run on that thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(gcld.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    // The record is sent as begin, then fields, then end: a success sends state=1,
                    // the channel id, action "login" and the SDK user id.
                    ChannelManager.nativeMessageBegin();
                    ChannelManager.nativeAddInt("state", 1);
                    ChannelManager.nativeAddString("channelId", ChannelManager.getInstance()
                            .getChannelId());
                    ChannelManager.nativeAddString("action", "login");
                    ChannelManager.nativeAddString("userId", ValsalixAPI.getInstance().getUserInfo()
                            .getUserId());
                    ChannelManager.nativeMessageEnd();
                    break;
                case 1:
                    Toast.makeText(gcld.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };
}
