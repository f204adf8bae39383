/*
 * Stand-in for Google Play Billing's BillingClient (billing services are not rebuilt here). It
 * plays a store on this device: setup answers OK; it keeps the purchases made and not yet
 * consumed; product details name the product asked for. launchBillingFlow pays nothing (the user
 * cancels) unless a test's own call to payNextPurchase() told it to complete the next one; a
 * test's call to failNextConsume() makes the next consume fail, as when the store can't be reached.
 * Answers reach the listeners on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The store's purchases that are owned and not yet consumed, shared by every client. */
    private static final List<Purchase> OWNED = Collections.synchronizedList(new ArrayList<Purchase>());
    private static final AtomicBoolean PAY_NEXT = new AtomicBoolean();
    private static final AtomicBoolean FAIL_CONSUME = new AtomicBoolean();

    /** For tests only: the next billing flow completes as a paid purchase. */
    public static void payNextPurchase() {
        PAY_NEXT.set(true);
    }

    /** For tests only: the next consume fails and its purchase stays owned. */
    public static void failNextConsume() {
        FAIL_CONSUME.set(true);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> list = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) {
            list.addAll(OWNED);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.purchaseToken;
        if (FAIL_CONSUME.getAndSet(false)) {
            main.post(() -> responseListener.onConsumeResponse(result(BillingResponseCode.ERROR), token));
            return;
        }
        boolean consumed = false;
        synchronized (OWNED) {
            for (Purchase p : OWNED) {
                if (p.getPurchaseToken().equals(token)) {
                    consumed = OWNED.remove(p);
                    break;
                }
            }
        }
        final int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(result(code), token));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            list.add(new ProductDetails(p.productId));
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!PAY_NEXT.getAndSet(false)) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        final Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("productId", details.getProductId());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            json.put("purchaseTime", System.currentTimeMillis());
            purchase = new Purchase(json.toString(), "");
        } catch (JSONException e) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        OWNED.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }
}
