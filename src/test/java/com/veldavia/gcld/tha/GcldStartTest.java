/*
 * Checks how the game starts. With the server up, init saves androidPayFlag "1" and shows the
 * panel, whose login button opens the login screen. With the server stopped, the toast reads
 * "failure". ConfigHelper reports init false for a code other than 200, an empty answer, non-JSON
 * and null.
 */
package com.veldavia.gcld.tha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;

import com.drararex.cot.R;
import com.valsalix.gcldth.SdkTestBase;
import com.valsalix.gcldth.activity.CGLoginActivity;
import com.valsalix.gcldth.api.ConfigHelper;
import com.valsalix.gcldth.bean.GameBean;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class GcldStartTest extends SdkTestBase {

    @Test
    public void startsTheSdkAndShowsThePanel() throws Exception {
        startGame();
        assertEquals("1", context().getSharedPreferences("footbalth_account", Context.MODE_PRIVATE)
                .getString("androidPayFlag", null));
        assertEquals("Login screen", ((Button) game.findViewById(R.id.login_view_btn)).getText());
        assertTrue(game.findViewById(R.id.pay_btn).isShown());

        game.findViewById(R.id.login_view_btn).performClick();
        started(game, CGLoginActivity.class);
    }

    @Test
    public void showsFailureWithoutServer() throws Exception {
        // The server is stopped before the activity is built, so the init request can never reach
        // it.
        server.stop();
        Robolectric.buildActivity(gcld.class).setup();
        waitForToast("failure");
    }

    @Test
    public void configAnswersOtherThan200Fail() throws Exception {
        // The Recorder exists before the helper runs, so each of the four answers adds one
        // "init:false".
        Recorder recorder = new Recorder();
        ConfigHelper helper = new ConfigHelper(new GameBean("", 1, ""), context());
        helper.execute("{\"code\":102,\"msg\":\"unknown app\"}");
        helper.execute("");
        helper.execute("<html>");
        helper.execute(null);
        assertEquals(Arrays.asList("init:false", "init:false", "init:false", "init:false"),
                recorder.heard);
    }
}
