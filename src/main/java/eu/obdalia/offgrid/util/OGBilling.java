/*
 * Supplies the shared Billing base class with the products to query: one in-app entry per id in
 * Constants.INAPP_IDS and one subscription entry per id in Constants.SUBSCRIPTION_IDS. It also
 * decides what happens to a purchase once it is acknowledged. The two donation products are
 * consumed, and anything else is left as it is.
 */
package eu.obdalia.offgrid.util;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import eu.obdalia.lib.billing.Billing;
import eu.obdalia.offgrid.Constants;

import java.util.ArrayList;
import java.util.List;

public class OGBilling extends Billing {

    public OGBilling(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected List<QueryProductDetailsParams.Product> getInAppProductListToFetch() {
        // An empty id array yields an empty list, so no in-app products are queried.
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : Constants.INAPP_IDS) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        return list;
    }

    @Override
    protected List<QueryProductDetailsParams.Product> getSubsProductListToFetch() {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : Constants.SUBSCRIPTION_IDS) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        return list;
    }

    @Override
    protected void handleAcknowledgedPurchase(Purchase purchase) {
        // If it is a donation, consume it so it can be purchased again
        if (purchase.getProducts().get(0).equals("donation_2")
                || purchase.getProducts().get(0).equals("donation_10")) {
            consumePurchase(purchase.getPurchaseToken());
        }
    }
}
