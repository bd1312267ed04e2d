/*
 * Checks Billing's lookups through the app's Billing instance under Robolectric. Before any
 * purchase list is loaded, nothing is bought and nothing is found. Then lists are posted directly
 * into the purchase LiveData. The test confirms that hasBought counts only purchased items of
 * either type and that getPurchase returns the very object stored.
 */
package eu.obdalia.lib.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** A purchase as Play returns it; purchaseState 4 is pending. */
    private static Purchase purchase(String productId, int state) throws JSONException {
        // Builds a Purchase from JSON in the shape Play returns, with an empty signature; state 0
        // is purchased.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t-" + productId + "\",\"acknowledged\":true}", "");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void nothingIsBoughtUntilAQueryReturnsAPurchase() throws JSONException {
        Billing billing = OffGridApplication.getInstance().getBilling();
        // Runs the main-looper tasks queued so far, so the test reads whatever values they set
        // before the first checks.
        shadowOf(Looper.getMainLooper()).idle();
        for (String id : Constants.INAPP_IDS)
            assertFalse(billing.hasBought(id));
        for (String id : Constants.SUBSCRIPTION_IDS)
            assertFalse(billing.hasBought(id));
        // With no details or purchase list loaded, both lookups fall through to null.
        assertNull(billing.getProductDetails("upgrade_range"));
        assertNull(billing.getPurchase("upgrade_range"));

        // Fed by the test where the purchase queries post their results
        Purchase range = purchase("upgrade_range", 0);
        ((MutableLiveData<List<Purchase>>) billing.getInAppPurchases())
                .postValue(Arrays.asList(range, purchase("upgrade_plan", 4)));
        ((MutableLiveData<List<Purchase>>) billing.getSubsPurchases())
                .postValue(Collections.singletonList(purchase("supporter_sub_2", 0)));
        // postValue delivers on the main looper, so the lookups see the lists only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(billing.hasBought("upgrade_range"));
        assertSame(range, billing.getPurchase("upgrade_range"));
        // "upgrade_plan" is listed but pending (state 4), so hasBought is false.
        assertFalse(billing.hasBought("upgrade_plan"));
        assertFalse(billing.hasBought("upgrade_storage"));
        // A subscription purchase counts too, because hasBought reads both lists.
        assertTrue(billing.hasBought("supporter_sub_2"));
        assertFalse(billing.hasBought("supporter_sub_1"));
    }
}
