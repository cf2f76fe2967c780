package com.velrarel.ludomania;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it, read from its signed purchase data.
 */
public class Purchase {
    final String token;
    private final String sku;
    private final String developerPayload;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.sku = json.getString("productId");
        this.token = json.optString("purchaseToken");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
