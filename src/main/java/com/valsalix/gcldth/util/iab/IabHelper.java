/*
 * Wraps the Play Store's in-app billing service, version 3, for one-time items. startSetup binds
 * the service and stores it in mService once connected. launchPurchaseFlow asks the service for a
 * buy intent and remembers the request code and listener. The activity must pass its
 * onActivityResult arguments to handleActivityResult, which checks the code, verifies the
 * signature and builds a Purchase, and consumeAsync then consumes that purchase on a worker
 * thread. Calls need this order: setup, wait for a successful setup result, buy, handle the
 * result, consume, and dispose when the activity ends.
 */
package com.valsalix.gcldth.util.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;

/**
 * Google Play in-app billing: binds the Play Store's billing service, buys and consumes items,
 * and accepts a purchase only when its signature verifies against the app's public key.
 */
public class IabHelper {

    public static final String TAG = "IabHelper";

    /**
     * Passed as the API version to every service call.
     */
    public static final int BILLING_API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Service response codes used here. Only 0 counts as success in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * A local code, negative unlike the service codes above, reported when a purchase's signature
     * does not verify.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    /**
     * Keys of the service's Bundles and of the purchase result Intent's extras.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private Context mContext;

    /**
     * The Base64 X.509 form of the app's public key, decoded on every verification.
     */
    private String mSignatureBase64;

    private boolean mDebugLog = false;

    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     * launchPurchaseFlow checks it first.
     */
    private IInAppBillingService mService;

    /**
     * Set only while a bind is held, so dispose unbinds only when a bind was made.
     */
    private ServiceConnection mServiceConn;

    /**
     * The request code and listener of the purchase in progress. The listener is cleared when its
     * result is handled.
     */
    private int mRequestCode;

    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service; the listener hears whether billing can be used. Without a Play
     * Store it hears at once that billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // bindService needs an explicit intent on current Android versions, so the Play Store
        // package is named.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // ServiceConnection callbacks run on the main thread, so the setup listener hears
                // its result there.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(BILLING_API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failed remote call counts as error code 6, which the listener sees as a
                    // failure.
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // With no service matching the intent, the bind is not tried at all. On either failure the
        // connection is dropped, so dispose does not unbind a connection that was never made.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Starts Google Play's buy screen for the item; its answer comes back through the
     * activity's onActivityResult to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        try {
            // Throwing here sends the not-connected case through the catch below, so the listener
            // hears error 6 and no NullPointerException escapes.
            if (mService == null) {
                throw new RemoteException("Billing service not connected");
            }
            Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION,
                    mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // getInt gives 0 when the key is missing, and 0 counts as OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku),
                        null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the buy screen starts, so handleActivityResult can match its result. A
            // second launch before the first result replaces both.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The screen's result reaches the activity's onActivityResult with this request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Unable to buy " + sku + ": " + e.getMessage()), null);
        }
    }

    /**
     * Takes the buy screen's result; false when the result is not the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no purchase is pending, is left
        // to the activity. For example, after a launch with 10001, a result coded 5 returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each purchase's listener fires once and a repeated
        // result returns false.
        mPurchaseListener = null;
        // A cancel becomes code 1 and every other failure becomes code 6. A result missing
        // RESPONSE_CODE reads as 0 and passes this check.
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR,
                    "Purchase not completed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        try {
            // The data is accepted only if it is signed by the key given to the constructor.
            // Otherwise the listener gets -1003 and no Purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                logDebug("Signature verification failed: " + purchaseData);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            // The Purchase is built inside the listener's argument list. If the JSON lacks a
            // purchaseToken, the JSONException skips this call and the catch reports error 6
            // instead.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                    "Purchase successful"), new Purchase(purchaseData, signature));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Unreadable purchase data"), null);
        }
        return true;
    }

    /**
     * Consumes the purchase off the main thread; the listener hears the result on the main
     * thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Built on the caller's thread but tied to the main looper, so results come back to the
        // main thread wherever consumeAsync is called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // The service identifies the purchase to consume by its token.
                    response = mService.consumePurchase(BILLING_API_VERSION,
                            mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getToken());
                // Hands the result to the main thread before the listener is called.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Afterwards mService is null, so launchPurchaseFlow reports that billing is not connected
     * until startSetup runs again. Any pending purchase's listener is dropped.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    // Whether the signature is the app's Google Play key's SHA1withRSA signature of the data.
    private boolean verifyPurchase(String data, String signature) {
        // Missing purchase data or a missing signature extra fails verification at once.
        if (data == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded from mSignatureBase64 on each call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Debug lines appear only after enableDebugLogging(true).
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
