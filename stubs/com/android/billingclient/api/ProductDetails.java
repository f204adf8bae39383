/*
 * Stand-in for Google Play Billing (billing services are not rebuilt here); see BillingClient.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
