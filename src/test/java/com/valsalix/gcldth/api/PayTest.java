/*
 * Robolectric tests of paying. The pay button leads through the channel screen to the product
 * grid. A product tap needs the network, a login and a Play Store. A Google Play purchase then
 * goes through the signature check, consumption and verification by the server, with a retry at
 * the next start if the server did not answer. A billing service bound in-process for the Play
 * Store's bind intent records which tokens were consumed. Card charges and the helpers' handling
 * of bad answers are checked with a Recorder, and the tracking calls are checked through the log
 * lines they leave.
 */
package com.valsalix.gcldth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import com.android.vending.billing.IInAppBillingService;
import com.drararex.cot.R;
import com.valsalix.gcldth.SdkTestBase;
import com.valsalix.gcldth.activity.CGOfficialPayActivity;
import com.valsalix.gcldth.activity.CGSelectChannelActivity;
import com.valsalix.gcldth.util.DatabaseUtil;
import com.valsalix.gcldth.util.iab.IabResult;
import com.valsalix.gcldth.util.iab.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayTest extends SdkTestBase {

    /**
     * The purchase data handed back to the app; "token-1" is the token the consume step must
     * receive.
     */
    private static final String PURCHASE =
            "{\"productId\":\"product_gcldth_gp1\",\"purchaseToken\":\"token-1\"}";

    /** A Play Store billing service that sells and consumes whatever is asked. */
    static class Billing extends IInAppBillingService.Stub {

        final List<String> consumed = new ArrayList<String>();

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing API's OK code, so billing always counts as supported.
            return 0;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            // An empty PendingIntent. The tests only check that it was launched, then hand in the
            // purchase result themselves.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Kept so tests can tell which purchase was consumed and that a refused one never was.
            consumed.add(purchaseToken);
            return 0;
        }
    }

    /** Installs a Play Store billing service, which this machine has not. */
    private static Billing installBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        // Without a resolvable service for this intent, the app finds no Play Store and shows
        // please_install_google_play, as the product-tap test shows.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, info);
        Billing billing = new Billing();
        // Binding this intent hands over the Billing object itself as the binder.
        shadowOf(context()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }

    private Billing mBilling;

    /** Logged in, with a Play Store, a product tapped on the products screen. */
    private CGOfficialPayActivity buyWithGooglePlay() throws Exception {
        // The service is installed before the game starts, then a product is bought after logging
        // in.
        mBilling = installBilling();
        startGame();
        registerAccount("player@example.com", "secret1");
        CGOfficialPayActivity products = openProducts();
        tap(products, R.id.cg_official_pay_bottom_gv);
        return products;
    }

    private CGOfficialPayActivity openProducts() {
        game.findViewById(R.id.pay_btn).performClick();
        CGSelectChannelActivity channels = started(game, CGSelectChannelActivity.class);
        // The first channel in the grid leads to the official products screen.
        tap(channels, R.id.cg_select_pay_bottom_gv);
        assertTrue(channels.isFinishing());
        CGOfficialPayActivity products = started(channels, CGOfficialPayActivity.class);
        // Runs the tasks the products screen posted while it started, before its grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        return products;
    }

    /**
     * True only if some line under the tag equals msg exactly.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    private static void tap(Activity activity, int gridId) {
        GridView grid = (GridView) activity.findViewById(gridId);
        // Builds the view at position 0 and clicks it, so every tap picks the first item.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    @Test
    public void buyButtonLeadsToTheProducts() throws Exception {
        startGame();
        CGOfficialPayActivity products = openProducts();
        // The zoneId "123" and orderId "103" set up by the pay flow reach the products screen.
        // Back carries the same orderId to the channel screen.
        assertEquals("123", products.getIntent().getStringExtra("zoneId"));
        assertEquals("103", products.getIntent().getStringExtra("orderId"));
        assertEquals(6, ((GridView) products.findViewById(R.id.cg_official_pay_bottom_gv))
                .getAdapter().getCount());

        products.findViewById(R.id.cg_back_btn).performClick();
        assertTrue(products.isFinishing());
        assertEquals("103", started(products, CGSelectChannelActivity.class).getIntent()
                .getStringExtra("orderId"));
    }

    @Test
    public void productTapNeedsNetworkLoginAndGooglePlay() throws Exception {
        startGame();
        CGOfficialPayActivity products = openProducts();
        tap(products, R.id.cg_official_pay_bottom_gv);
        // The login is checked first. Once logged in, the missing Play Store is reported.
        assertEquals(context().getString(R.string.no_login_error),
                ShadowToast.getTextOfLatestToast());

        registerAccount("player@example.com", "secret1");
        tap(products, R.id.cg_official_pay_bottom_gv);
        assertEquals(context().getString(R.string.please_install_google_play),
                ShadowToast.getTextOfLatestToast());
        // The dialog shown for the tap is closed again when there is no Play Store.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        cutNetwork();
        tap(products, R.id.cg_official_pay_bottom_gv);
        // Offline, the tap gives net_error even though the player is logged in.
        assertEquals(context().getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseWithoutTheAppsSignatureIsRefused() throws Exception {
        CGOfficialPayActivity products = buyWithGooglePlay();
        Recorder recorder = new Recorder();
        // A launched intent sender shows that the purchase flow was started.
        assertTrue(shadowOf(products).getLastIntentSenderRequest() != null);

        tap(products, R.id.cg_official_pay_bottom_gv);
        // A second tap while a purchase is open is refused with pay_double_error.
        assertEquals(context().getString(R.string.pay_double_error),
                ShadowToast.getTextOfLatestToast());

        // This signature cannot verify, so the app ends the purchase with error -1003 and payFail
        // code 1. It consumes nothing and sets buyFlag back to 0.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl");
        shadowOf(products).callOnActivityResult(ValsalixIAPHelper.RC_REQUEST, Activity.RESULT_OK,
                result);
        waitForToast(context().getString(R.string.pay_fail));
        assertEquals(Arrays.asList("payFail:1:Error purchasing: Signature verification failed"
                + " (response -1003)"), recorder.heard);
        assertTrue(mBilling.consumed.isEmpty());
        assertEquals(0, ValsalixIAPHelper.buyFlag);
    }

    @Test
    public void consumedPurchaseIsVerifiedByTheServer() throws Exception {
        CGOfficialPayActivity products = buyWithGooglePlay();
        // mIAPUtil is read by reflection so that the purchase listener can be called directly, as
        // if the signature had verified.
        ValsalixIAPHelper iap = ReflectionHelpers.getField(ValsalixAPI.getInstance(), "mIAPUtil");

        // what follows a purchase whose signature verified
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
                new Purchase(PURCHASE, "c2ln/bmF0dXJl"));
        // The server does not yet count the purchase as paid: the token is still consumed, the
        // payment fails and the products screen closes.
        waitForToast(context().getString(R.string.pay_fail));
        assertEquals(Arrays.asList("token-1"), mBilling.consumed);
        assertTrue(products.isFinishing());

        // Once the server counts 100 THB as paid, the same purchase succeeds and the tracking log
        // shows 3.0 USD.
        server.setPaid(100, "THB");
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
                new Purchase(PURCHASE, "c2ln/bmF0dXJl"));
        waitForToast(context().getString(R.string.pay_success));
        assertEquals(0, ValsalixIAPHelper.buyFlag);
        waitFor(() -> logged("AppsFlyerLib", "purchase 3.0 USD"));
    }

    @Test
    public void purchaseTheServerDidNotAnswerIsVerifiedAtTheNextStart() throws Exception {
        buyWithGooglePlay();
        ValsalixIAPHelper iap = ReflectionHelpers.getField(ValsalixAPI.getInstance(), "mIAPUtil");
        // With the server stopped, the purchase is still consumed but fails. The order stays saved
        // and is sent again at the next start.
        server.stop();
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"),
                new Purchase(PURCHASE, "c2ln/bmF0dXJl"));
        waitForToast(context().getString(R.string.pay_fail));
        assertEquals(Arrays.asList("token-1"), mBilling.consumed);

        // Starts a new server and points the app at its new port. The Recorder is made before
        // startGame so that it hears the paySuccess of the retry.
        startServer();
        server.setPaid(100, "THB");
        Recorder recorder = new Recorder();
        startGame();
        waitFor(() -> recorder.heard.contains("paySuccess"));
        waitFor(() -> logged("AppsFlyerLib", "purchase 3.0 USD"));
        // Once the server verifies the saved order, it is removed from the database.
        assertTrue(DatabaseUtil.getInstance(context()).getOrders().isEmpty());
    }

    @Test
    public void cardChargeIsVerifiedByTheServer() throws Exception {
        startGame();
        registerAccount("player@example.com", "secret1");
        final Recorder recorder = new Recorder();
        // Each charge uses a new order id, "104" then "105". The unpaid server answers payFail
        // with code 0 and its own message.
        ValsalixAPI.getInstance().cardCharge("123", "104", "serial", "pin", "2", "truemoney");
        waitFor(() -> recorder.heard.contains("payFail:0:payment not confirmed"));

        server.setPaid(50, "THB");
        ValsalixAPI.getInstance().cardCharge("123", "105", "serial", "pin", "2", "truemoney");
        waitFor(() -> recorder.heard.contains("paySuccess"));
        String userId = ValsalixAPI.getInstance().getUserInfo().getUserId();
        // The 50 THB paid shows as 1.5 USD, together with the user id and order id, in the
        // tracking line.
        waitFor(() -> logged("TalkingDataAppCpa", "pay " + userId + " 105 1.5 USD"));
    }

    @Test
    public void payAnswersOtherThanSuccessFail() throws Exception {
        startGame();
        Recorder recorder = new Recorder();
        // The card helper is given raw answers: code 306 gives order_ing, code 500 passes on its
        // msg, and an empty answer gives parse_json_error.
        ValsalixCardHelper card = new ValsalixCardHelper(null, game);
        card.execute("{\"code\":306}");
        card.execute("{\"code\":500,\"msg\":\"card used\"}");
        card.execute("");
        ValsalixIAPHelper iap = new ValsalixIAPHelper(null, game);
        // With no billing service installed, setup fails and reports "payFail:1:Setup fail.".
        iap.getIab(game);
        // The flag is set so the test shows that a non-JSON answer sets it back to 0.
        ValsalixIAPHelper.buyFlag = 1;
        iap.execute("<html>");
        String orderIng = "payFail:0:" + context().getString(R.string.order_ing);
        String parseError = "payFail:0:" + context().getString(R.string.parse_json_error);
        assertEquals(Arrays.asList(orderIng, "payFail:0:card used", parseError,
                "payFail:1:Setup fail.", parseError), recorder.heard);
        assertEquals(0, ValsalixIAPHelper.buyFlag);
    }

    @Test
    public void initAdaReachesTalkingData() throws Exception {
        startGame();
        ValsalixAPI.getInstance().initAda(game);
        // The init line must match exactly, so any change to the configured id or the text after
        // it breaks this test.
        assertTrue(logged("TalkingDataAppCpa", "init YOUR_TALKINGDATA_APP_ID xlb"));
    }
}
