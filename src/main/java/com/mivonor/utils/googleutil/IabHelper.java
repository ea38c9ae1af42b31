/*
 * A client for version 3 of Google Play in-app billing, working through the bound billing service.
 * startSetup must have connected the service first; until then the other operations throw
 * IllegalStateException. A single mAsyncInProgress flag allows one operation at a time. A query or
 * consume calls the service on the caller's thread, then posts its listener to the main looper and
 * clears the flag there. A purchase keeps the flag set until handleActivityResult gets the
 * matching request code. A purchase is accepted only if its data verifies against the app's Base64
 * RSA public key.
 */
package com.mivonor.utils.googleutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play应用内支付(v3)客户端：绑定Google Play的支付服务，查询、购买与消耗商品，
 * 并用应用的公钥校验每笔购买的签名
 */
public class IabHelper {
    /**
     * 0 and 3 are codes the billing service returns; the negative codes are the ones this helper
     * sets for its own failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so listeners passed through finishAsync run on the UI thread
     * whatever thread started the operation.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mAsyncInProgress;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and package lookups use the application context, not the caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * 绑定支付服务；没有服务应答时报告支付不可用
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is stored so dispose can unbind it later.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        // Any non-zero response becomes the result code, so the listener sees
                        // isFailure.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Billing v3 not supported.");
                    } catch (Exception e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug("Setup: " + result);
                // Service connection callbacks arrive on the main thread, so the listener runs
                // there.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With mService cleared, later operations throw IllegalStateException until a
                // reconnect sets it again.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Newer Android versions reject implicit service intents in bindService, so the package is
        // set.
        intent.setPackage("com.android.vending");
        // If binding cannot start, the listener is told at once on the calling thread and
        // onServiceConnected never fires.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        // Refuses while any operation is pending, including a purchase still waiting for
        // handleActivityResult.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation is in progress.");
        }
        // Unbinds only if a service actually connected. Every field is cleared afterwards, so
        // reusing the helper needs startSetup again.
        if (mServiceConn != null && mService != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * 查询已拥有的购买（签名校验通过的）
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before any work if busy or not set up; from here the flag stays set until the
        // posted callback runs.
        startAsync();
        final Inventory inventory = new Inventory();
        IabResult result;
        try {
            // A null continuation token asks for owned purchases from the start of the list.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK || data == null || signatures == null) {
                // An OK code with a missing list is reported as IABHELPER_BAD_RESPONSE, so the
                // listener never gets success without data; other codes pass through.
                result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                        "Error refreshing inventory (querying owned items).");
            } else {
                for (int i = 0; i < data.size(); i++) {
                    // The data and signature lists are paired by index. Purchases that fail
                    // verification are left out and only logged, and the overall result is still
                    // success.
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        // Purchase parses the JSON. A parse error jumps to the catch, which fails
                        // the whole query, and the listener gets whatever was added so far.
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                    } else {
                        logDebug("Purchase signature verification failed: " + data.get(i));
                    }
                }
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }
        } catch (Exception e) {
            // Every exception here, remote or not, is reported as IABHELPER_REMOTE_EXCEPTION.
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
        }
        final IabResult finalResult = result;
        // Failures too are delivered through the main looper, after the flag is cleared.
        finishAsync(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inventory);
            }
        });
    }

    /**
     * 消耗一笔购买，使商品可再次购买
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync();
        IabResult result;
        try {
            // The purchase token says which purchase to consume; once consumed, the item no longer
            // appears in owned-purchase queries.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (Exception e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
        }
        final IabResult finalResult = result;
        finishAsync(new Runnable() {
            @Override
            public void run() {
                // Unlike the other operations, this one accepts a null listener.
                if (listener != null) {
                    listener.onConsumeFinished(purchase, finalResult);
                }
            }
        });
    }

    /**
     * 打开Google Play的购买界面，结果由handleActivityResult处理
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        startAsync();
        try {
            // extraData is passed to Play as the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // On an immediate failure the flag is cleared here and the listener is called
                // directly, not through the handler.
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are kept so handleActivityResult can match the result;
            // the flag stays set meanwhile.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The caller's activity must pass its onActivityResult on to handleActivityResult, or
            // the flag is never cleared and later operations throw.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /**
     * 处理购买界面的返回；不是本次购买的请求码时返回false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no purchase is pending, are left for
        // the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        mAsyncInProgress = false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so a purchase reports only once.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, leaving resultCode and the signature check
        // to decide.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A non-OK Play response is passed through. When Play said OK but the activity did
            // not, a cancel becomes IABHELPER_USER_CANCELLED and any other result code becomes
            // IABHELPER_UNKNOWN_PURCHASE_RESPONSE; for example RESULT_CANCELED with response 0
            // gives -1005.
            int code = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : code,
                    "Purchase not completed."), null);
            return true;
        }
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku"), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
        } catch (Exception e) {
            // A JSON parse error from Purchase is reported as a bad response.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * 用应用的Base64公钥校验购买数据的SHA1withRSA签名
     */
    boolean verifyPurchase(String purchaseData, String signature) {
        // Null or empty data or signature fails without trying to verify.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded on every call; a malformed key makes every check fail through the
            // catch.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so that string must
            // reach this method unmodified.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification error: " + e);
            return false;
        }
    }

    private void startAsync() throws IabAsyncInProgressException {
        // Checked first, so a busy helper reports IabAsyncInProgressException even if the service
        // has since dropped.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Another async operation is in progress.");
        }
        if (mService == null) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        mAsyncInProgress = true;
    }

    private void finishAsync(final Runnable report) {
        // The flag is cleared inside the posted runnable just before the report, so the listener
        // can start the next operation from its callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                report.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }

    /**
     * Checked exception thrown when an operation starts or dispose is called while another
     * operation is still pending.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is never null, but is empty or partly filled on failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * info is null whenever result is a failure.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
