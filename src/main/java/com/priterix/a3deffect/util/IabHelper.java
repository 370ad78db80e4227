/*
 * Connects the app to the store's billing service and runs three jobs: a setup check, a price
 * query and a purchase. startSetup binds and, once connected, sets mSetupDone from
 * isBillingSupported; until then queryInventoryAsync and launchPurchaseFlow answer at once with
 * -1008. Both claim mAsyncOperation through flagStartAsync and release it through flagEndAsync,
 * which is why dispose refuses to unbind while one is pending. The price query runs on its own
 * thread and reports on the main thread. The purchase ends only when the Activity forwards its
 * result to handleActivityResult, which checks the request code, the store's codes and
 * verifyPurchase.
 */
package com.priterix.a3deffect.util;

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

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, prices, purchases. Each
 * purchase must carry a signature that verifies against the app's public key, or it fails.
 * Only one async operation (inventory query or purchase flow) runs at a time.
 */
public class IabHelper {
    /**
     * The non-negative codes are read from the store's bundles and result intents. The negative
     * ones are produced only inside this class; for example, -1003 comes from a failed
     * verifyPurchase.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    Context mContext;
    String mSignatureBase64;
    /**
     * Set in onServiceConnected, and cleared on disconnect and in dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * True only when isBillingSupported returned 0.
     */
    boolean mSetupDone = false;
    /** Name of the async operation under way, or null. */
    String mAsyncOperation = null;
    /**
     * Together with mPurchaseListener, this identifies the purchase flow that handleActivityResult
     * may answer. A non-null listener marks a flow that is still waiting for its answer.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context lets bindService and unbindService use one context that does not
        // depend on the Activity that built the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds to the billing service; the listener learns whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the interface is dropped; the connection object stays, so dispose can still
                // unbind it.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // The default covers a null interface, which asInterface returns when the binder
                // has no local IInAppBillingService. That case counts as unsupported.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only 0 completes setup. For example, a response of 3 leaves mSetupDone false, so
                // later queries and purchases report -1008.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "In-app billing is not supported."));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService rejects implicit service intents on newer Android versions; naming the
        // package makes this intent explicit.
        intent.setPackage("com.android.vending");
        // When the bind fails, the listener is called synchronously. Clearing the connection stops
        // dispose from unbinding something that was never bound.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the billing service. It throws while an async operation runs, whose callback
     * is still to come.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Uses the same lock as flagStartAsync and flagEndAsync, so the check sees their latest
        // write.
        synchronized (this) {
            if (mAsyncOperation != null)
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
        }
        // The connection is null after a failed bind or an earlier dispose.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for the details of the in-app SKUs off the main thread; the listener gets
     * them on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // This early exit sets no flag and passes a null inventory.
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        // Throws before any thread starts, so a rejected call leaves nothing running.
        flagStartAsync("refresh inventory");
        // The handler is built here, on the caller's thread, but bound to the main looper, so the
        // listener always runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response = BILLING_RESPONSE_RESULT_OK;
                try {
                    // With querySkuDetails false or a null SKU list, no call is made and an empty
                    // inventory is reported as OK.
                    if (querySkuDetails && moreItemSkus != null)
                        response = querySkuDetails(inv, moreItemSkus);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException | RuntimeException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory (querying prices of items).");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener may start
                        // another operation.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Bundle takes only an ArrayList for string lists, hence the copy.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
        // A bundle without RESPONSE_CODE counts as OK.
        int response = details.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null)
            return IABHELPER_BAD_RESPONSE;
        for (String json : list) {
            JSONObject o = new JSONObject(json);
            // Entries are keyed by productId, and a repeated id overwrites the earlier one. SKUs
            // the store omits get no entry: querying font_v1 and allproduct_v1 when only font_v1
            // is known leaves hasDetails("com.priterix.a3deffect.allproduct_v1") false.
            inv.mSkuMap.put(o.getString("productId"), new SkuDetails(o.getString("price")));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the store's buy screen for the SKU. Its answer must come back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        // The flag is set before the remote call. Every failure path below releases it, while
        // success keeps it until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            // A missing code counts as OK, but OK without a BUY_INTENT is turned into -1002 below.
            int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                // Both are stored before the buy screen starts, so the answer can be matched even
                // if it arrives quickly.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The answer arrives in act's onActivityResult, which must pass it to
                // handleActivityResult; until then the operation stays claimed.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A store code other than OK passes through unchanged; for example, 3 yields an
            // IabResult of 3.
            failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the store's answer to the purchase flow. Returns false when the request code is not
     * the flow's; otherwise the purchase listener hears of success only for a purchase that the
     * store reported OK and whose signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or an answer with no flow waiting, leaves the helper's state
        // untouched.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clearing the listener first means a second delivery with the same code returns false.
        mPurchaseListener = null;
        flagEndAsync();
        // Null data counts as error 6, and missing codes count as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Cancellation is checked first, so RESULT_CANCELED wins even when the response code is 0.
        // Either form of cancellation becomes -1005.
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "IAB returned null purchaseData or dataSignature"), null);
        } else if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
        } else {
            try {
                // The SKU comes from the signed purchase data, not from the SKU that was
                // requested.
                String sku = new JSONObject(purchaseData).getString("productId");
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /** SHA1withRSA over the purchase data against the base64 X.509 public key; false on any fault. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            // The key text is base64-decoded and read as an X.509 SubjectPublicKeyInfo RSA key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact string received, so the UTF-8 bytes of that string
            // are verified without parsing it.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The check and the claim happen under one lock, so two threads can't both start an operation.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
    }

    /**
     * The flag is cleared unconditionally, whichever operation held it.
     */
    synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }
}
