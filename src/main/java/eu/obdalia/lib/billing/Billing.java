/*
 * Wraps a Play Billing client for one-time products and subscriptions. The constructor builds the
 * client and connects. Once setup reports OK, it queries product details for the subclass's in-app
 * and subscription lists, and the purchases of both types, and posts each result to its own
 * LiveData. Every successful purchase query hands its list to handlePurchases, which acknowledges
 * new purchases and then calls the handleAcknowledgedPurchase hook. The lookup methods read
 * whatever the LiveData currently hold. The launch methods need the product's details to be loaded
 * already.
 */
package eu.obdalia.lib.billing;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing for one-time products (in-app) and subscriptions. Product details and
 * purchases are fetched when the connection is ready and published as LiveData. Until the first
 * purchase query has returned, nothing counts as bought.
 */
public abstract class Billing {
    /**
     * The single client for this object's lifetime; connect() reuses it when onResume finds it not
     * ready.
     */
    private final BillingClient billingClient;
    /**
     * Written with postValue, since the billing callbacks may run off the main thread.
     */
    private final MutableLiveData<List<ProductDetails>> inAppProductDetailsList = new MutableLiveData<>();
    /**
     * Stays null until the first OK details query returns, and onResume uses that null to decide
     * whether to query again.
     */
    private final MutableLiveData<List<ProductDetails>> subsProductDetailsList = new MutableLiveData<>();
    /**
     * Each OK query replaces the whole list rather than merging into it, so a purchase that Play
     * no longer returns drops out of the lookups.
     */
    private final MutableLiveData<List<Purchase>> inAppPurchases = new MutableLiveData<>();
    private final MutableLiveData<List<Purchase>> subsPurchases = new MutableLiveData<>();

    /**
     * The listener gets purchases from launched billing flows; it re-queries both types instead of
     * using the list it is passed.
     */
    public Billing(Context applicationContext) {
        billingClient = BillingClient.newBuilder(applicationContext)
                .setListener((billingResult, purchases) -> {
                    // USER_CANCELED and errors change nothing. The query handles the new purchases,
                    // so they are acknowledged once.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                        queryPurchases();
                })
                .enablePendingPurchases()
                .build();
        // The product-list getters are called from the setup callback, not from this constructor.
        connect();
    }

    /**
     * Read again on every details query, including the ones onResume starts while a list is still
     * null.
     */
    protected abstract List<QueryProductDetailsParams.Product> getInAppProductListToFetch();

    /**
     * The subscription counterpart; its details also feed launchSubsBillingFlow's offer lookup.
     */
    protected abstract List<QueryProductDetailsParams.Product> getSubsProductListToFetch();

    /**
     * Called for every purchased and acknowledged purchase, also each time purchases are queried.
     */
    protected void handleAcknowledgedPurchase(Purchase purchase) {
    }

    /**
     * Consumes an in-app purchase so it can be bought again.
     */
    protected void consumePurchase(String purchaseToken) {
        // The consume result is ignored and only in-app purchases are re-queried; once that query
        // returns without the consumed purchase, hasBought for its product turns false.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (billingResult, token) -> queryPurchases(BillingClient.ProductType.INAPP, inAppPurchases));
    }

    /**
     * Called from the constructor and again from onResume whenever the client is not ready.
     */
    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a failed setup nothing is queried and every LiveData keeps its value; the
                // client stays not ready, so the next onResume calls connect again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnected on the next onResume.
            }
        });
    }

    private void queryProductDetails() {
        queryProductDetails(getInAppProductListToFetch(), inAppProductDetailsList);
        queryProductDetails(getSubsProductListToFetch(), subsProductDetailsList);
    }

    /**
     * One async query per product type; the two results arrive independently and in no fixed
     * order.
     */
    private void queryProductDetails(List<QueryProductDetailsParams.Product> products, MutableLiveData<List<ProductDetails>> result) {
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, list) -> {
                    // A failed query leaves the previous list, or null, in place, and a null list
                    // makes onResume retry.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        result.postValue(list);
                });
    }

    /**
     * Runs both types, so one call can trigger the hook for in-app and subscription purchases
     * alike.
     */
    private void queryPurchases() {
        queryPurchases(BillingClient.ProductType.INAPP, inAppPurchases);
        queryPurchases(BillingClient.ProductType.SUBS, subsPurchases);
    }

    private void queryPurchases(String productType, MutableLiveData<List<Purchase>> result) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, list) -> {
                    // The list is posted and handled in the same callback, so the hook may run
                    // before the main thread delivers the posted list and before the lookups see
                    // it.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        result.postValue(list);
                        handlePurchases(list);
                    }
                });
    }

    /**
     * Acknowledges purchased purchases that are not yet acknowledged, then calls the hook.
     * Pending purchases wait.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Any state other than PURCHASED, such as pending, is skipped until a later query sees
            // the purchase completed.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            // An already acknowledged purchase reaches the hook at once, and again on every later
            // query.
            if (purchase.isAcknowledged())
                handleAcknowledgedPurchase(purchase);
            else
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(),
                        billingResult -> {
                            // If acknowledging fails, the hook is not called; the purchase stays
                            // unacknowledged, so the next query tries again.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                handleAcknowledgedPurchase(purchase);
                        });
        }
    }

    public void onResume() {
        // The setup callback itself queries details and purchases, so returning here avoids
        // queries on a client that is not ready.
        if (!billingClient.isReady()) {
            connect();
            return;
        }
        queryPurchases();
        // Loaded details are never refreshed here; only a list still null from a failed or pending
        // query is fetched again.
        if (inAppProductDetailsList.getValue() == null || subsProductDetailsList.getValue() == null)
            queryProductDetails();
    }

    /**
     * Needs both the product id and the PURCHASED state; for example, a pending purchase listing
     * "upgrade_plan" gives false.
     */
    public boolean hasBought(String productId) {
        for (Purchase purchase : both(inAppPurchases, subsPurchases))
            if (purchase.getProducts().contains(productId)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return true;
        return false;
    }

    /**
     * Null while the details are not loaded.
     */
    public ProductDetails getProductDetails(String productId) {
        // In-app details come first, so if an id appears in both lists the in-app details are
        // returned.
        for (ProductDetails details : both(inAppProductDetailsList, subsProductDetailsList))
            if (details.getProductId().equals(productId))
                return details;
        return null;
    }

    /**
     * The in-app or subscription purchase that lists the product, or null.
     */
    public Purchase getPurchase(String productId) {
        // Unlike hasBought, this ignores the purchase state, so a pending purchase is returned
        // too.
        for (Purchase purchase : both(inAppPurchases, subsPurchases))
            if (purchase.getProducts().contains(productId))
                return purchase;
        return null;
    }

    /**
     * The loaded values of both lists; an unloaded list adds nothing.
     */
    private static <T> List<T> both(LiveData<List<T>> inApp, LiveData<List<T>> subs) {
        // A fresh list on every call, so callers who change it do not touch the stored lists.
        List<T> all = new ArrayList<>();
        if (inApp.getValue() != null)
            all.addAll(inApp.getValue());
        if (subs.getValue() != null)
            all.addAll(subs.getValue());
        return all;
    }

    /**
     * These getters return the mutable fields typed as LiveData; values arrive through postValue,
     * so observers receive them on the main thread.
     */
    public LiveData<List<ProductDetails>> getInAppProductDetailsList() {
        return inAppProductDetailsList;
    }

    public LiveData<List<ProductDetails>> getSubsProductDetailsList() {
        return subsProductDetailsList;
    }

    public LiveData<List<Purchase>> getInAppPurchases() {
        return inAppPurchases;
    }

    public LiveData<List<Purchase>> getSubsPurchases() {
        return subsPurchases;
    }

    /**
     * Takes the details from getProductDetails, so call this only once the in-app details list
     * holds productId.
     */
    public void launchInAppBillingFlow(Activity activity, String productId) {
        launchBillingFlow(activity, BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(getProductDetails(productId)).build());
    }

    /**
     * Buys the subscription's offer of the base plan, preferring the base offer (no offer id).
     */
    public void launchSubsBillingFlow(Activity activity, String productId, String basePlanId) {
        ProductDetails details = getProductDetails(productId);
        // If no offer matches basePlanId, the token stays null and is passed to the builder as is.
        String offerToken = null;
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            // The first matching offer is taken, and any later matching offer without an offer id
            // replaces it. For example, with offers (m, intro), (m, no id) and (y, no id) and
            // basePlanId m, the token of (m, no id) is used.
            if (offer.getBasePlanId().equals(basePlanId) && (offerToken == null || offer.getOfferId() == null))
                offerToken = offer.getOfferToken();
        }
        launchBillingFlow(activity, BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).setOfferToken(offerToken).build());
    }

    /**
     * One product per flow; the outcome comes back through the purchases listener set in the
     * constructor.
     */
    private void launchBillingFlow(Activity activity, BillingFlowParams.ProductDetailsParams params) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params)).build());
    }
}
