// Stand-in for Play Billing 3.x (com.android.billingclient.api): not the library's code, written from
// this project's calls. There is no store behind it: nothing is ever paid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;

        /** The stand-in answers for any SKU asked, whatever its type. */
        public Builder setType(String skuType) {
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
