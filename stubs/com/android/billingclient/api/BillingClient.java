/*
 * Stand-in for the Play Billing Library class of the same name, for running without Google Play.
 * It holds the store: the products of stubs/store-products.properties and the user's purchases.
 * Every answer is posted to the main looper. A purchase flow is answered unpaid (USER_CANCELED)
 * unless a test has called payNextFlow.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store: product id -> price, and the purchases it holds for the user.
    public static final Map<String, String> storeProducts = new HashMap<>();
    public static final List<Purchase> storePurchases = new ArrayList<>();
    // Purchase state of the next flow's purchase; null answers the flow unpaid.
    private static Integer nextFlowPurchaseState = null;

    static {
        resetStore();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    // Test switch: the next purchase flow pays, with a purchase in this state.
    public static void payNextFlow(int purchaseState) {
        nextFlowPurchaseState = purchaseState;
    }

    public static void resetStore() {
        storePurchases.clear();
        nextFlowPurchaseState = null;
        storeProducts.clear();
        Properties products = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("/store-products.properties")) {
            products.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String sku : products.stringPropertyNames()) {
            storeProducts.put(sku, products.getProperty(sku));
        }
    }

    /**
     * The context is ignored here, while the library's builder binds to the Play Store service
     * with it.
     */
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

        /**
         * Unlike the library's build(), which throws without a listener or without
         * enablePendingPurchases, this one builds in any case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response " + responseCode);
    }

    private static Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : storePurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, whereas a real connection
     * can fail or drop; retries here run only when a caller invokes onBillingServiceDisconnected
     * directly.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        handler.post(() -> {
            List<SkuDetails> skuDetailsList = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                if (storeProducts.containsKey(sku)) {
                    skuDetailsList.add(new SkuDetails(sku, storeProducts.get(sku)));
                }
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), skuDetailsList);
        });
    }

    /**
     * The type argument is ignored, and every held purchase comes back, where the library returns
     * only purchases of the requested type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                new ArrayList<>(storePurchases)));
    }

    /**
     * No purchase screen is shown and the activity is unused; the result is always OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Integer purchaseState = nextFlowPurchaseState;
        nextFlowPurchaseState = null;
        handler.post(() -> {
            if (purchaseState == null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = new Purchase(params.getSkuDetails().getSku(), purchaseState,
                    UUID.randomUUID().toString());
            storePurchases.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        handler.post(() -> {
            Purchase purchase = findPurchase(params.getPurchaseToken());
            if (purchase == null) {
                listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
                return;
            }
            storePurchases.remove(purchase);
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> {
            Purchase purchase = findPurchase(params.getPurchaseToken());
            if (purchase == null) {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
                return;
            }
            purchase.acknowledged = true;
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        });
    }
}
