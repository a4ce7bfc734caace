// Stand-in for Google Play Billing's consume parameters (host service, not rebuilt).
package com.android.billingclient.api;

public class ConsumeParams {

    String purchaseToken;

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike Play Billing's, this build accepts a missing purchase token.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
