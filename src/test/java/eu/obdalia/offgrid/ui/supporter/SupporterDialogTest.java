/*
 * Tests the supporter dialog opened from the top bar. The first test runs with billing
 * unavailable: every buy button is disabled at alpha 0.2, prices read Unknown, and both spinners'
 * choices survive reopening. The second test swaps Billing's private billingClient field, by
 * reflection, for PlayBilling. PlayBilling is a BillingClient that answers each call at once with
 * fixed products and purchases, and records acknowledged tokens, consumed tokens and launched
 * flows. Each change in what is owned is followed by a pause and resume of the activity before the
 * dialog is read.
 */
package eu.obdalia.offgrid.ui.supporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import eu.obdalia.lib.billing.Billing;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.ui.events.EventsFragmentTest;

/**
 * SupporterDialog from the top bar, with billing unavailable (as here) and with products and
 * purchases that a test's Play billing reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SupporterDialogTest {
    /**
     * The eight buy buttons, in the order in which state(d, BUY) reports them.
     */
    static final int[] BUY = {R.id.supporter_storage_buy, R.id.supporter_compact_buy, R.id.supporter_range_buy,
            R.id.supporter_plan_buy, R.id.supporter_monthly_buy, R.id.supporter_monthly2_buy,
            R.id.supporter_donation2_buy, R.id.supporter_donation10_buy};
    /**
     * Response code 0 is the billing library's OK.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();
    final EventsFragmentTest t = new EventsFragmentTest();

    @Test
    public void withoutBillingNothingIsBoughtAndTheBonusChoiceIsStored() {
        t.round();
        SupporterDialog d = open();
        for (int id : BUY)
            assertEquals("1 0.2", state(d, id));
        assertEquals("Each upgrade is bought once and costs Unknown.", text(d, R.id.supporter_onetime_info));
        assertEquals("Unknown", text(d, R.id.supporter_donation10_info));
        // Choosing item 3 here and then item 1 below leaves range as the stored supporter upgrade.
        select(d, R.id.supporter_monthly_select, 3);
        select(d, R.id.supporter_monthly2_select, 1);
        assertEquals("range", Preferences.getStringUserPreference(d.getContext(), Constants.PREF_ACCOUNT, Constants.SUPPORTER_UPGRADE, ""));
        d.dismiss();
        d = open();
        // Reopening restores both spinners from the stored choices.
        assertEquals(3, ((Spinner) d.getDialog().findViewById(R.id.supporter_monthly_select)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) d.getDialog().findViewById(R.id.supporter_monthly2_select)).getSelectedItemPosition());
        // Without billing, no upgrade is counted for either choice.
        assertEquals(0, Db.getInstance().countUpgrades("range") + Db.getInstance().countUpgrades("storage"));
    }

    @Test
    public void showsWhatBillingReportsAndBuys() throws Exception {
        t.round();
        PlayBilling play = new PlayBilling();
        // Each one-time product costs 2,000,000 micros, which is EUR 2.
        for (String id : Constants.INAPP_IDS)
            play.products.add(details("{'productId':'" + id + "','type':'inapp','oneTimePurchaseOfferDetails':"
                    + "{'priceAmountMicros':2000000,'priceCurrencyCode':'EUR','formattedPrice':'EUR 2'}}"));
        // Each subscription has one monthly base plan (P1M) at 1,000,000 micros, which is EUR 1.
        // Its offer token is the product id.
        for (String id : Constants.SUBSCRIPTION_IDS)
            play.products.add(details("{'productId':'" + id + "','type':'subs','subscriptionOfferDetails':"
                    + "[{'basePlanId':'month','offerIdToken':'" + id + "','offerTags':[],'pricingPhases':"
                    + "[{'priceAmountMicros':1000000,'priceCurrencyCode':'EUR','formattedPrice':'EUR 1',"
                    + "'billingPeriod':'P1M','recurrenceMode':1}]}]}"));
        // Purchase tokens become t-<id>, as the acknowledged list below expects.
        play.own("upgrade_storage", "supporter_sub_1", "donation_2");
        Billing billing = OffGridApplication.getInstance().getBilling();
        // The field is private, so it is opened by reflection and set to the fake client before
        // the resume.
        Field client = Billing.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(billing, play);
        t.controller.pause().resume();
        EventsFragmentTest.idle();

        SupporterDialog d = open();
        // Traced in BUY order: storage and monthly are disabled because upgrade_storage and
        // supporter_sub_1 are owned. donation2 is enabled because donation_2 was consumed and
        // removed from owned. The other buttons are enabled at alpha 1.
        assertEquals("1 0.2 0 1.0 0 1.0 0 1.0 1 0.2 0 1.0 0 1.0 0 1.0", state(d, BUY));
        assertEquals("Each upgrade is bought once and costs EUR 2.", text(d, R.id.supporter_onetime_info));
        assertTrue(text(d, R.id.supporter_monthly_info).startsWith("Thank you for your support!"));
        assertTrue(text(d, R.id.supporter_monthly2_info).startsWith("EUR 1 per month."));
        assertEquals("EUR 2", text(d, R.id.supporter_donation2_info));
        // All three owned purchases are acknowledged in their owned order, each token once.
        assertEquals("[t-upgrade_storage, t-supporter_sub_1, t-donation_2]", play.acknowledged.toString());
        // consumeAsync also drops the donation from owned.
        assertTrue(play.consumed.contains("t-donation_2"));
        select(d, R.id.supporter_monthly_select, 1);
        // With the subscription owned, choosing item 1 on its spinner leaves two storage upgrades
        // counted.
        assertEquals(2, Db.getInstance().countUpgrades("storage"));

        d.getDialog().findViewById(R.id.supporter_compact_buy).performClick();
        d.getDialog().findViewById(R.id.supporter_monthly2_buy).performClick();
        // Each click launches one billing flow; the fake client counts it but makes nothing owned.
        assertEquals(2, play.launched);
        // Makes the compact upgrade owned, as a finished purchase would.
        play.own("upgrade_compact");
        // The purchase sheet covered the activity.
        t.controller.pause().resume();
        EventsFragmentTest.idle();
        // The bought compact upgrade disables its button.
        assertEquals("1 0.2", state(d, R.id.supporter_compact_buy));
        // upgrade_compact is counted under the key facDist.
        assertEquals(1, Db.getInstance().countUpgrades("facDist"));
    }

    /**
     * Clicks the top-bar button and idles so the dialog is shown, then finds the dialog by the tag
     * of its class name. The cast yields null if no dialog is shown.
     */
    SupporterDialog open() {
        MainActivity a = t.controller.get();
        a.findViewById(R.id.main_top_bar_supporter).performClick();
        EventsFragmentTest.idle();
        return (SupporterDialog) a.getSupportFragmentManager().findFragmentByTag(SupporterDialog.class.getName());
    }

    static void select(SupporterDialog d, int id, int pos) {
        ((Spinner) d.getDialog().findViewById(id)).setSelection(pos);
        EventsFragmentTest.idle();
    }

    /** Per button: 1 when disabled, else 0, and its alpha. */
    static String state(SupporterDialog d, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            View v = d.getDialog().findViewById(id);
            // Entries are joined with spaces in the order of ids.
            b.append(b.length() > 0 ? " " : "").append(v.isEnabled() ? 0 : 1).append(' ').append(v.getAlpha());
        }
        return b.toString();
    }

    static String text(SupporterDialog d, int id) {
        return ((TextView) d.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * ProductDetails has a non-public String constructor, so reflection builds it. Single quotes
     * are turned into double quotes so the test's JSON needs no escaping.
     */
    static ProductDetails details(String json) throws Exception {
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json.replace('\'', '"'));
    }

    /** Google Play's billing service as the test sets it up: its products and the purchases owned. */
    static class PlayBilling extends BillingClient {
        /**
         * Returned for every product query, whatever its parameters.
         */
        final List<ProductDetails> products = new ArrayList<>();
        /**
         * The purchases reported by queryPurchasesAsync; consumeAsync removes from this list.
         */
        final List<Purchase> owned = new ArrayList<>();
        final List<String> acknowledged = new ArrayList<>();
        final List<String> consumed = new ArrayList<>();
        /**
         * Number of launchBillingFlow calls.
         */
        int launched;

        /**
         * Each purchase gets token t-<id>, purchaseState 0, acknowledged false and an empty
         * signature.
         */
        void own(String... ids) throws Exception {
            for (String id : ids)
                owned.add(new Purchase("{\"productId\":\"" + id + "\",\"purchaseToken\":\"t-" + id
                        + "\",\"purchaseState\":0,\"acknowledged\":false,\"packageName\":\"eu.obdalia.offgrid\"}", ""));
        }

        @Override public boolean isReady() { return true; }
        /**
         * 2 is the billing library's CONNECTED state.
         */
        @Override public int getConnectionState() { return 2; }
        /**
         * Calls back at once, so setup finishes synchronously.
         */
        @Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(OK); }
        @Override public void endConnection() { }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
            l.onProductDetailsResponse(OK, products);
        }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
            // Hands out a copy, so a later consume does not change a list the app already holds.
            l.onQueryPurchasesResponse(OK, new ArrayList<>(owned));
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
            // Each token is recorded once, even if it is acknowledged again.
            if (!acknowledged.contains(p.getPurchaseToken()))
                acknowledged.add(p.getPurchaseToken());
            l.onAcknowledgePurchaseResponse(OK);
        }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            consumed.add(p.getPurchaseToken());
            // Consuming removes the purchase, so the next query no longer reports it.
            owned.removeIf(o -> o.getPurchaseToken().equals(p.getPurchaseToken()));
            l.onConsumeResponse(OK, p.getPurchaseToken());
        }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
            launched++;
            return OK;
        }
        /**
         * The remaining calls return OK or do nothing; the async ones never call their listener.
         */
        @Override public BillingResult isFeatureSupported(String f) { return OK; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return OK; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return OK; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return OK; }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
    }
}
