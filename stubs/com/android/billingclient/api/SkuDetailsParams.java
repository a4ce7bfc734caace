// Stand-in for Google Play Billing's product-query parameters (host service, not rebuilt).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {

    List<String> skus = new ArrayList<>();

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        /** The stand-in store holds in-app products only. */
        public Builder setType(String skuType) {
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
