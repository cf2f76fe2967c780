/*
 * Wraps the in-app billing service in calls whose listeners run on the main thread through one
 * Handler. startSetup has to connect first: until onServiceConnected stores mService, inventory
 * queries, purchases and consumes all report errorServiceUnavailable. A purchase happens in two
 * halves. launchPurchaseFlow gets a buy intent and records its request code and listener. The
 * activity then forwards its onActivityResult to handleActivityResult, which checks the signature
 * and reports to that listener. Inventory queries page through the owned in-app items and then the
 * subscriptions, keeping only purchases whose signatures verify.
 */
package com.velrarel.ludomania;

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

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the Play Store's billing service (API version 3). The helper binds to the
 * service, asks it what the player owns, for buy intents and to consume purchases, and accepts a
 * purchase only when its signature verifies against the app's public key. Listeners are called on
 * the main thread.
 */
public class IabHelper {
    /**
     * Passed with every service call; setup checks in-app support at this version.
     */
    static final int billingApiVersion = 3;
    /**
     * Codes 0 and 1 are the service's own. The negative codes below are made by this helper for
     * failures it detects itself, such as a thrown RemoteException or a bad signature.
     */
    static final int responseOk = 0;
    static final int responseUserCanceled = 1;
    static final int errorRemoteException = -1001;
    static final int errorBadResponse = -1002;
    static final int errorVerificationFailed = -1003;
    static final int errorSendIntentFailed = -1004;
    static final int errorServiceUnavailable = -1005;
    static final String itemTypeInApp = "inapp";
    static final String itemTypeSubs = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so the posted query and consume work, including their blocking
     * service calls, runs on the main thread after the current message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared on disconnect or dispose. Every operation checks
     * it for null before calling the service.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    // the pending purchase flow, if any
    private int mRequestCode;
    /**
     * Non-null only from the moment a buy intent is about to start until its result is handled or
     * starting fails. Together with mRequestCode, it is how handleActivityResult recognises its
     * own result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so the helper does not hold on to the activity that
        // created it.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service. The listener hears the result of isBillingSupported when the
     * service connects, or errorServiceUnavailable when binding is refused.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(errorServiceUnavailable, "Billing service unavailable");
                } else {
                    try {
                        // Only the in-app item type is checked. The service's code is passed on
                        // unchanged, so any non-zero code makes setup a failure.
                        int response = mService.isBillingSupported(billingApiVersion, mContext.getPackageName(), itemTypeInApp);
                        result = new IabResult(response, response == responseOk ? "Setup successful" : "Billing not supported");
                    } catch (RemoteException e) {
                        result = new IabResult(errorRemoteException, "Billing service failed during setup");
                    }
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returning false means no connection will ever arrive. The connection is
        // dropped so dispose skips unbindService, and the failure is posted so the listener still
        // runs after startSetup returns, as on the success path.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(errorServiceUnavailable, "Billing service unavailable"));
                }
            });
        }
    }

    /**
     * A second call finds mServiceConn null and only clears the fields again. Dropping
     * mPurchaseListener makes handleActivityResult ignore a purchase result that arrives later.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Subscriptions are queried only if the in-app query succeeds, and both fill one Inventory. On
     * any failure the listener gets the failing result and a null inventory rather than a partial
     * one.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory, itemTypeInApp);
                if (result.isSuccess()) {
                    result = queryPurchases(inventory, itemTypeSubs);
                }
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    /**
     * Each getPurchases call returns one page and possibly a continuation token, and the loop asks
     * again with that token until none comes back. A non-zero response returns at once, leaving
     * the earlier pages' purchases in the inventory. That is harmless only because the caller then
     * discards it.
     */
    private IabResult queryPurchases(Inventory inventory, String itemType) {
        if (mService == null) {
            return new IabResult(errorServiceUnavailable, "Billing service unavailable");
        }
        String continueToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(billingApiVersion, mContext.getPackageName(), itemType, continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != responseOk) {
                    return new IabResult(response, "Error refreshing inventory");
                }
                ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Index i of the data list pairs with index i of the signature list. For example,
                // three data strings with two signatures cannot be paired, so the whole query
                // fails.
                if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
                    return new IabResult(errorBadResponse, "Bad inventory response");
                }
                for (int i = 0; i < purchaseData.size(); i++) {
                    // a purchase whose signature does not verify is left out
                    if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                        // Purchases are keyed by SKU, so a later one with the same SKU replaces
                        // the earlier one. A JSONException here ends the whole query with
                        // errorBadResponse.
                        inventory.addPurchase(new Purchase(purchaseData.get(i)));
                    }
                }
                // The first request passes null to get the first page. A null token from the
                // service marks the last page and ends the loop.
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null);
        } catch (RemoteException e) {
            return new IabResult(errorRemoteException, "Billing service failed");
        } catch (JSONException e) {
            return new IabResult(errorBadResponse, "Bad purchase data");
        }
        return new IabResult(responseOk, "Inventory refreshed");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        launchPurchaseFlow(act, sku, itemTypeInApp, requestCode, listener, payload);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        launchPurchaseFlow(act, sku, itemTypeSubs, requestCode, listener, payload);
    }

    /**
     * Failures before the purchase screen starts call the listener at once. Otherwise the outcome
     * comes later, only if the activity passes its onActivityResult to handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(errorServiceUnavailable, "Billing service unavailable"), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(billingApiVersion, mContext.getPackageName(), sku, itemType, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != responseOk) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the screen starts, so the result can be matched whenever it comes
            // back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(errorSendIntentFailed, "Failed to send intent"), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(errorRemoteException, "Billing service failed"), null);
        }
    }

    /**
     * Returns true when the result belongs to the pending purchase flow, after handing its outcome
     * to that flow's listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or with no purchase pending, returns false so the
        // activity handles it itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a repeated result with the same request code is ignored.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(errorBadResponse, "No purchase data"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as success, so the outcome then depends on resultCode and
        // the signature check.
        int response = data.getIntExtra("RESPONSE_CODE", responseOk);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(responseUserCanceled, "Purchase canceled"), null);
        } else if (resultCode != Activity.RESULT_OK || response != responseOk) {
            // For example, RESULT_OK with response 7 reports 7. A resultCode that is neither OK
            // nor CANCELED, with response 0, reports errorBadResponse, so a failed flow never
            // carries success code 0.
            listener.onIabPurchaseFinished(new IabResult(response == responseOk ? errorBadResponse : response, "Purchase failed"), null);
        } else if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
            // Missing data or a missing signature fails the same way as a signature that does not
            // match.
            listener.onIabPurchaseFinished(new IabResult(errorVerificationFailed, "Signature verification failed"), null);
        } else {
            try {
                listener.onIabPurchaseFinished(new IabResult(responseOk, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(errorBadResponse, "Bad purchase data"), null);
            }
        }
        return true;
    }

    /**
     * Runs on the next main-thread turn and consumes by the purchase's token. The listener always
     * gets the purchase back, null included, with the service's code or one of the helper's
     * errors.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                if (mService == null || purchase == null) {
                    result = new IabResult(errorServiceUnavailable, "Nothing to consume");
                } else {
                    try {
                        int response = mService.consumePurchase(billingApiVersion, mContext.getPackageName(), purchase.token);
                        result = new IabResult(response, response == responseOk ? "Consumed" : "Error consuming");
                    } catch (RemoteException e) {
                        result = new IabResult(errorRemoteException, "Billing service failed");
                    }
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** RSA with SHA1 over the purchase data, the public key given as Base64 X.509. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // The key is decoded and parsed again on every call. Any exception, such as bad Base64, a
        // malformed key or an unknown algorithm, returns false and counts as a mismatch.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, so the string must be
            // verified as received, before it is parsed.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
