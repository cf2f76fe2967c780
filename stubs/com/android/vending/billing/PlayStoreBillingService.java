/*
 * Stand-in for the Play Store's billing service on a phone whose player has paid for nothing:
 * billing is supported, nothing is owned, every buy request is refused and consuming what is not
 * owned fails. The start hands it in where the app binds the billing service.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final String tag = "PlayStoreBilling";
    private static final int resultOk = 0;
    private static final int resultBillingUnavailable = 3;
    private static final int resultItemUnavailable = 4;
    private static final int resultItemNotOwned = 8;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? resultOk : resultBillingUnavailable;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.i(tag, "buy request for " + sku + " refused");
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", resultItemUnavailable);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", resultOk);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return resultItemNotOwned;
    }
}
