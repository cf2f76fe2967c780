/*
 * Billing service binder for tests that answers every call as a working Play Store would for a
 * player who has paid. own, getPurchases and consumePurchase share the set of owned tokens: own
 * adds a token, getPurchases lists every token still held, consumePurchase removes it.
 * getBuyIntent only records the sku asked for, so a purchase exists only after own.
 */
package com.velrarel.ludomania;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Test helper: a Play Store whose player has paid; it sells every item and consumes what is owned. */
class PaidPlayStore extends IInAppBillingService.Stub {
    /**
     * Each token is "token-" plus the sku, which lets getPurchases get the sku back. Owning one
     * sku twice keeps a single token.
     */
    final Set<String> ownedTokens = new HashSet<String>();
    /**
     * Skus in the order getBuyIntent was asked for them, repeats kept.
     */
    final ArrayList<String> buyRequests = new ArrayList<String>();

    /** A purchase of sku as the store reports it, now owned. */
    Purchase own(String sku) throws Exception {
        String token = "token-" + sku;
        ownedTokens.add(token);
        return new Purchase(purchaseData(sku, token));
    }

    static String purchaseData(String sku, String token) {
        // Same JSON for own and getPurchases, so a Purchase built from either carries the same
        // product, token and payload.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"PLauYDloOMaaDN0i0A\"}";
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Recorded before answering; nothing becomes owned here.
        buyRequests.add(sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String token : ownedTokens) {
            // Strips the prefix back off, e.g. "token-x" gives sku "x". Every entry gets the same
            // fixed signature string.
            data.add(purchaseData(token.substring("token-".length()), token));
            signatures.add("c2lnbmVkIGJ5IHRoZSBzdG9yZQ==");
        }
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // 0 when the token was held and is now gone; a second consume of the same token returns 8.
        return ownedTokens.remove(purchaseToken) ? 0 : 8;
    }
}
