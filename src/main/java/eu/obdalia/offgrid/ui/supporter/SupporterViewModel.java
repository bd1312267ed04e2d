/*
 * Gives the supporter screen one place to reach the app-wide billing helper and the local game
 * database, so the UI never calls either directly. Most methods forward a single call to the
 * billing object taken from the application singleton, either returning live product and purchase
 * lists or starting a purchase flow for a given activity. Two methods add logic: the
 * subscription-management link is built from an existing purchase, and subscription purchases
 * first look up a base plan id.
 */
package eu.obdalia.offgrid.ui.supporter;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

import java.util.List;

public class SupporterViewModel extends AndroidViewModel {
    public SupporterViewModel(@NonNull Application application) {
        super(application);
    }

    GameRoundData getGameData() {
        return Db.getInstance().getGameRoundData();
    }

    boolean hasBought(String productId) {
        return OffGridApplication.getInstance().getBilling().hasBought(productId);
    }

    ProductDetails getProductDetails(String productId) {
        return OffGridApplication.getInstance().getBilling().getProductDetails(productId);
    }

    /**
     * Returns null when no purchase is held for the product, so callers can skip the management
     * option; otherwise builds a Google Play subscriptions page address from the purchase's first
     * SKU and its package name.
     */
    String getHandleSubscriptionLink(@NonNull String productId) {
        Purchase existingSub = OffGridApplication.getInstance().getBilling().getPurchase(productId);
        if (existingSub == null) {
            return null;
        }

        return "https://play.google.com/store/account/subscriptions?sku="
                + existingSub.getSkus().get(0) + "&package=" + existingSub.getPackageName();
    }

    LiveData<List<ProductDetails>> getSubscriptionProductDetails() {
        return OffGridApplication.getInstance().getBilling().getSubsProductDetailsList();
    }

    LiveData<List<ProductDetails>> getInAppProductDetails() {
        return OffGridApplication.getInstance().getBilling().getInAppProductDetailsList();
    }

    LiveData<List<Purchase>> getInAppPurchases() {
        return OffGridApplication.getInstance().getBilling().getInAppPurchases();
    }

    LiveData<List<Purchase>> getSubsPurchases() {
        return OffGridApplication.getInstance().getBilling().getSubsPurchases();
    }

    void startBuyInApp(Activity activity, String productId) {
        OffGridApplication.getInstance().getBilling().launchInAppBillingFlow(activity, productId);
    }

    /**
     * Product details for this id must already be loaded and hold at least one subscription offer;
     * the base plan of the first offer is the one passed to the billing flow.
     */
    void startBuySub(Activity activity, String productId) {
        String planId = OffGridApplication.getInstance().getBilling().getProductDetails(productId)
                .getSubscriptionOfferDetails().get(0).getBasePlanId();

        OffGridApplication.getInstance().getBilling()
                .launchSubsBillingFlow(activity, productId, planId);
    }

    boolean hasFinishedAGameRound() {
        return Db.getInstance().hasFinishedAGameRound();
    }
}
