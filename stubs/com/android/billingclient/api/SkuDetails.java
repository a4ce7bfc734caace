// Stand-in for Google Play Billing's product details (host service, not rebuilt): one product of PlayStoreStandIn.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;
    private final JSONObject json;

    /**
     * Package-private, and a JSON parse failure throws IllegalArgumentException, unlike Play
     * Billing's public constructor, which throws JSONException.
     */
    SkuDetails(String originalJson) {
        this.originalJson = originalJson;
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(originalJson, e);
        }
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
