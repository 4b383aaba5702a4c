/*
 * Robolectric tests of the SDK's account paths against the local server: the login screen opened
 * from the game's panel, the register screen, the Facebook path through checkUserName, auto-login,
 * user info, request signing, and how the account and user helpers handle answers other than
 * success. Many tests first register an account and then clear the saved "footbalth_account"
 * preferences, so that only the path under test can fill them again. Results are read from toasts,
 * from those preferences, from the messages recorded by ShadowChannelManager and from a Recorder.
 */
package com.valsalix.gcldth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.drararex.cot.R;
import com.valsalix.gcldth.SdkTestBase;
import com.valsalix.gcldth.api.ValsalixAPI;
import com.valsalix.gcldth.api.ValsalixAccountHelper;
import com.valsalix.gcldth.api.ValsalixUserHelper;
import com.valsalix.gcldth.bean.GameBean;
import com.valsalix.gcldth.util.CryptogramUtil;
import com.veldavia.gcld.channel.ShadowChannelManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AccountTest extends SdkTestBase {

    /**
     * Used as both the user name and the e-mail. It contains an @ and is long enough to pass the
     * form checks that shorter or @-less names fail below.
     */
    private static final String NAME = "player@example.com";

    /**
     * The SDK saves the logged-in account here, and the tests read userId, userName, password and
     * accountType from it.
     */
    private static SharedPreferences account() {
        return context().getSharedPreferences("footbalth_account", Context.MODE_PRIVATE);
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private CGLoginActivity openLoginScreen() {
        // Tapping the panel's login button only queues the login activity, and started then builds
        // it from that intent.
        game.findViewById(R.id.login_view_btn).performClick();
        return started(game, CGLoginActivity.class);
    }

    private static void login(CGLoginActivity screen, String name, String password) {
        fill(screen, R.id.cg_login_username_et, name);
        fill(screen, R.id.cg_login_password_et, password);
        // Validation runs inside the click, so a refused field shows its toast at once. A valid
        // form sends a request whose answer arrives later.
        screen.findViewById(R.id.cg_login_btn).performClick();
    }

    @Test
    public void loginScreenLogsInAndTellsTheGame() throws Exception {
        startGame();
        registerAccount(NAME, "secret1");
        // The userId comes from the registration. Clearing the preferences afterwards means the
        // assertions below can only be met by the login screen.
        String userId = account().getString("userId", null);
        account().edit().clear().commit();

        CGLoginActivity screen = openLoginScreen();
        login(screen, NAME, "secret1");
        waitForToast(context().getString(R.string.login_success));

        // On success the login screen closes itself.
        assertTrue(screen.isFinishing());
        assertEquals(NAME, account().getString("userName", null));
        // The saved password is the MD5 of the typed one, the same form registerAccount sends.
        assertEquals(CryptogramUtil.encryptMD5("secret1"), account().getString("password", null));
        // The game gets exactly one native message, in this order: begin, state 1, channel 1001,
        // action login, the user id, end.
        assertEquals(Arrays.asList("begin", "state=1", "channelId=1001", "action=login",
                "userId=" + userId, "end"), ShadowChannelManager.sent);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        startGame();
        registerAccount(NAME, "secret1");
        account().edit().clear().commit();

        login(openLoginScreen(), NAME, "secret2");
        waitForToast(context().getString(R.string.account_pwd_error));
        // A refused login sends nothing to the game and saves no account.
        assertTrue(ShadowChannelManager.sent.isEmpty());
        assertNull(account().getString("userName", null));
    }

    @Test
    public void loginFormChecksEachField() throws Exception {
        startGame();
        CGLoginActivity screen = openLoginScreen();
        String[][] cases = {
                {"", "secret1", context().getString(R.string.user_name_empty_error)},
                {"a@b.c", "secret1", context().getString(R.string.user_name_length_error)},
                {"player.example.com", "secret1", context().getString(R.string.user_name_format_error)},
                {NAME, "", context().getString(R.string.user_password_empty_error)},
                {NAME, "12345", context().getString(R.string.user_password_length_error)}};
        for (String[] c : cases) {
            login(screen, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // With every field valid but no network, the form shows net_error and nothing reaches the
        // game.
        cutNetwork();
        login(screen, NAME, "secret1");
        assertEquals(context().getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowChannelManager.sent.isEmpty());
    }

    @Test
    public void registerScreenRegistersOnceAndGoesBack() throws Exception {
        startGame();
        CGLoginActivity loginScreen = openLoginScreen();
        loginScreen.findViewById(R.id.cg_register_user_btn).performClick();
        // The register button closes the login screen while it opens the register screen.
        assertTrue(loginScreen.isFinishing());
        CGRegisterActivity screen = started(loginScreen, CGRegisterActivity.class);
        // Each row holds a password, a confirmation and the toast expected. The last row's two
        // fields match, but at 5 characters the password fails its length check.
        String[][] cases = {
                {"secret1", "", context().getString(R.string.user_confirm_empty_error)},
                {"secret1", "12345", context().getString(R.string.user_confirm_length_error)},
                {"secret1", "secret2", context().getString(R.string.user_confirm_equal_error)},
                {"12345", "12345", context().getString(R.string.user_password_length_error)}};
        // The name is filled once and stays for every row; only the two password fields change.
        fill(screen, R.id.cg_register_username_et, NAME);
        for (String[] c : cases) {
            fill(screen, R.id.cg_register_password_et, c[0]);
            fill(screen, R.id.cg_register_confirm_et, c[1]);
            screen.findViewById(R.id.cg_register_btn).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        fill(screen, R.id.cg_register_confirm_et, "secret1");
        fill(screen, R.id.cg_register_password_et, "secret1");
        screen.findViewById(R.id.cg_register_btn).performClick();
        waitForToast(context().getString(R.string.login_success));
        assertTrue(screen.isFinishing());
        // A registration from this screen saves accountType "1", while the Facebook path below
        // saves "2".
        assertEquals("1", account().getString("accountType", null));

        // A second click with the same name now gets the server's "already registered" answer.
        screen.findViewById(R.id.cg_register_btn).performClick();
        waitForToast(context().getString(R.string.account_registered));

        screen.findViewById(R.id.cg_back_btn).performClick();
        // The back button opens the login screen again.
        started(screen, CGLoginActivity.class);
    }

    @Test
    public void facebookButtonOpensFacebookLogin() throws Exception {
        startGame();
        CGLoginActivity screen = openLoginScreen();
        screen.findViewById(R.id.cg_login_facebook_btn).performClick();
        // The Facebook button starts com.facebook.LoginActivity for a result rather than with a
        // plain start.
        assertEquals("com.facebook.LoginActivity",
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent()
                        .getClassName());
    }

    @Test
    public void facebookUserIsRegisteredThenLoggedIn() throws Exception {
        startGame();
        // The first checkUserName for a new name registers it and logs in.
        ValsalixAPI.getInstance().checkUserName("fb_42", "1234567890", "42");
        waitForToast(context().getString(R.string.login_success));
        assertEquals("2", account().getString("accountType", null));
        String userId = account().getString("userId", null);

        account().edit().clear().commit();
        ShadowToast.reset();
        // The same arguments a second time log in instead of registering again, which the
        // unchanged userId shows.
        ValsalixAPI.getInstance().checkUserName("fb_42", "1234567890", "42");
        waitForToast(context().getString(R.string.login_success));
        assertEquals(userId, account().getString("userId", null));

        // the name alone logs no one in
        account().edit().clear().commit();
        Recorder recorder = new Recorder();
        // The same name with another second argument is refused with account_pwd_error through
        // loginFail, and no userId is saved.
        ValsalixAPI.getInstance().checkUserName("fb_42", "0987654321", "42");
        waitFor(() -> recorder.heard.contains(
                "loginFail:" + context().getString(R.string.account_pwd_error)));
        assertNull(account().getString("userId", null));

        cutNetwork();
        ValsalixAPI.getInstance().checkUserName("fb_42", "1234567890", "42");
        // Offline, checkUserName shows net_error at once, so no waiting is needed.
        assertEquals(context().getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoLoginNeedsASavedAccount() throws Exception {
        startGame();
        game.findViewById(R.id.login_btn).performClick();
        // With no saved account, auto-login is refused at once with no_login_error.
        assertEquals(context().getString(R.string.no_login_error),
                ShadowToast.getTextOfLatestToast());

        registerAccount(NAME, "secret1");
        game.findViewById(R.id.login_btn).performClick();
        waitForToast(context().getString(R.string.login_success));
    }

    @Test
    public void userInfoShowsTheSavedName() throws Exception {
        startGame();
        game.findViewById(R.id.get_user_info_btn).performClick();
        // This text is a fixed string in the app, not a string resource.
        assertEquals("userName is empty", ShadowToast.getTextOfLatestToast());

        registerAccount(NAME, "secret1");
        game.findViewById(R.id.get_user_info_btn).performClick();
        assertEquals("userName=" + NAME, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusesAWrongSign() throws Exception {
        startGame();
        registerAccount(NAME, "secret1");
        // Initialising the SDK again with another key makes its signs wrong. The server refuses
        // them, and the SDK reports that as login_net_fail.
        ValsalixAPI.initSDK("http://127.0.0.1:" + server.getPort() + "/", 1001, "another-key", game);
        final Recorder recorder = new Recorder();
        ValsalixAPI.getInstance().autoLogin();
        waitFor(() -> recorder.heard.contains(
                "loginFail:" + context().getString(R.string.login_net_fail)));
    }

    @Test
    public void accountAnswersOtherThanSuccessFail() throws Exception {
        startGame();
        Recorder recorder = new Recorder();
        // The helpers are built directly and given raw answer text through execute, so no request
        // reaches the server.
        ValsalixAccountHelper account = new ValsalixAccountHelper(new GameBean("", 1001, ""),
                context());
        // operator is static and decides the failure text. "login" gives login_net_fail and
        // "register" gives register_net_fail, whether the answer is a code 500, empty or not JSON.
        ValsalixAccountHelper.operator = "login";
        account.execute("{\"code\":500,\"msg\":\"busy\"}");
        ValsalixAccountHelper.operator = "register";
        account.execute("{\"code\":500,\"msg\":\"busy\"}");
        ValsalixAccountHelper.operator = "login";
        account.execute("");
        ValsalixAccountHelper.operator = "register";
        account.execute("<html>");
        // The user helper instead passes on the server's msg for code 500 ("busy") and gives
        // parse_json_error for text that is not JSON.
        ValsalixUserHelper user = new ValsalixUserHelper(new GameBean("", 1001, ""), game);
        user.execute("{\"code\":500,\"msg\":\"busy\"}");
        user.execute("<html>");
        String login = "loginFail:" + context().getString(R.string.login_net_fail);
        String register = "loginFail:" + context().getString(R.string.register_net_fail);
        assertEquals(Arrays.asList(login, register, login, register, "loginFail:busy",
                "loginFail:" + context().getString(R.string.parse_json_error)), recorder.heard);
    }
}
