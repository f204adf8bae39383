/*
 * Stand-in for Google Play Billing (billing services are not rebuilt here); see BillingClient.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }
}
