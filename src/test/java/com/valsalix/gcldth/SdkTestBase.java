/*
 * Base for the Robolectric tests. Before each test it starts an SdkServer, points the app's
 * serverUrl meta-data at that server's port and clears the recorded native messages. After each
 * test it stops the server and resets the SDK's static listeners and buy flag, so nothing carries
 * from one test to the next. Subclasses call startGame, often registerAccount, and then follow
 * screens with started. waitFor and waitForToast run the main looper between polls, because the
 * SDK's requests answer on other threads and post their results back.
 */
package com.valsalix.gcldth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.drararex.cot.R;
import com.valsalix.gcldth.api.ValsalixAPI;
import com.valsalix.gcldth.api.ValsalixIAPHelper;
import com.valsalix.gcldth.util.CryptogramUtil;
import com.valsalix.server.SdkServer;
import com.veldavia.gcld.channel.ShadowChannelManager;
import com.veldavia.gcld.tha.gcld;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The SDK's server stand-in on 127.0.0.1 and the game started against it, as a player starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChannelManager.class)
public abstract class SdkTestBase {

    protected SdkServer server;

    protected gcld game;

    @Before
    public void startServer() throws Exception {
        server = new SdkServer(0, "1001", "gcldth-app-key");
        server.start();
        // The port is read back after start, so the URL always names the port the server actually
        // got.
        setServerUrl("http://127.0.0.1:" + server.getPort() + "/");
        // sent is static and outlives each test, and tests compare the whole list, so it is
        // emptied here before any game starts.
        ShadowChannelManager.sent.clear();
    }

    @After
    public void stopServer() {
        server.stop();
        // mCallbacks and buyFlag are static in the SDK. Without this reset, a Recorder from one
        // test would keep hearing the next test, and a set buy flag would carry over into it.
        ValsalixAPI.mCallbacks.clear();
        ValsalixIAPHelper.buyFlag = 0;
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app's settings at another server. */
    protected static void setServerUrl(String url) {
        // Edits the installed package's meta-data in place, so code that reads serverUrl from its
        // meta-data after this call gets the new URL.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(
                context().getPackageName()).applicationInfo.metaData.putString("serverUrl", url);
    }

    /** Takes the device off the network. */
    protected static void cutNetwork() {
        // With no active network info the device counts as offline; the tests then expect the
        // net_error toast shown at once, before any request.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Starts the game; it is ready when the SDK's init answer shows. */
    protected gcld startGame() throws Exception {
        // setup takes the activity through create, start and resume. The init answer comes back
        // from another thread, so the method waits for the "succeed" toast before returning.
        game = Robolectric.buildActivity(gcld.class).setup().get();
        waitForToast("succeed");
        return game;
    }

    /** Registers and so logs in an e-mail account through the SDK. */
    protected void registerAccount(String userName, String password) throws Exception {
        ValsalixAPI.getInstance().register(userName, CryptogramUtil.encryptMD5(password), "1", "");
        waitForToast(context().getString(R.string.login_success));
        // The toast and the native messages are reset so that a caller's later waitForToast cannot
        // match this login_success, and its assertions on sent only see its own messages.
        ShadowToast.reset();
        ShadowChannelManager.sent.clear();
    }

    /** The activity that the given one started, created as the system would. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        // This takes the next started intent off the queue, so each intent can be read once. The
        // assertion fails if the activity first started a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the captured intent gives the new screen the extras its starter put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast counts; if it already holds the text from an earlier step,
                // the wait ends at once. That is why registerAccount resets the toasts.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Runs the main thread until the condition holds; requests run on their own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds with 25 ms sleeps allow at least about 10 seconds before the test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // Putting the last toast in the message shows which error the app showed instead.
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** A listener of the SDK that notes what it hears, e.g. "loginFail:msg". */
    protected static class Recorder implements ValsalixAPI.ValsalixCallback {

        /**
         * Entries in the order heard; for example payFail(1, "x") adds "payFail:1:x".
         */
        public final List<String> heard = new ArrayList<String>();

        public Recorder() {
            // It joins the listeners when it is built, so it hears only what happens after that.
            // stopServer drops it again.
            ValsalixAPI.addListener(this);
        }

        public void isInitSDKSuccess(boolean isSuccess) {
            heard.add("init:" + isSuccess);
        }

        public void paySuccess() {
            heard.add("paySuccess");
        }

        public void payFail(int errorCode, String msg) {
            heard.add("payFail:" + errorCode + ":" + msg);
        }

        public void loginSuccess() {
            heard.add("loginSuccess");
        }

        public void loginFail(String msg) {
            heard.add("loginFail:" + msg);
        }
    }
}
