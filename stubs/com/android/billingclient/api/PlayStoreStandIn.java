// Stand-in for the Google Play Store behind Play Billing (host service, not rebuilt): holds the products
// (products.json beside this file) and the purchases paid but not yet consumed. Purchases answer unpaid
// unless a test's own call to setNextPurchasePaid() says otherwise.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {

    static final List<SkuDetails> products = new ArrayList<>();
    /** Paid, unconsumed purchases by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static boolean nextPurchasePaid;

    static {
        reset();
    }

    private PlayStoreStandIn() {
    }

    /** Back to the products of products.json, nothing owned, purchases unpaid. */
    public static void reset() {
        try (InputStream in = PlayStoreStandIn.class.getResourceAsStream("products.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String[] json = new String[list.length()];
            for (int i = 0; i < json.length; i++) {
                json[i] = list.getJSONObject(i).toString();
            }
            setProducts(json);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("products.json", e);
        }
        owned.clear();
        nextPurchasePaid = false;
    }

    /** Replaces the products the store holds; each is the JSON of one product, as in products.json. None empties the store. */
    public static void setProducts(String... productJson) {
        products.clear();
        for (String json : productJson) {
            products.add(new SkuDetails(json));
        }
    }

    /** The next purchase flow is paid: its listener gets one purchased Purchase. */
    public static void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }
}
