/*
 * Shows a dialog for one-time upgrades, two subscriptions and two donations, backed by an
 * activity-scoped SupporterViewModel that holds purchases and product details. onCreateView binds
 * all views, sets texts that never change, loads and saves the two subscription upgrade choices
 * through account preferences, and wires each buy button to a purchase call with a fixed product
 * id. Four LiveData observers call update(), which refreshes prices, enables or dims buy buttons,
 * and turns a subscription's info into a management link once that subscription is bought. The
 * viewsInitialized flag keeps update() from touching views before onCreateView has bound them.
 */
package eu.obdalia.offgrid.ui.supporter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProductDetails;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.OffGridDialog;

import java.util.ArrayList;
import java.util.List;

/** Dialog for buying upgrades, subscriptions and donations. */
public class SupporterDialog extends OffGridDialog {

    /**
     * Assigned in onCreateView; every other method reads purchase state and product details
     * through it.
     */
    private SupporterViewModel supporterViewModel;

    /**
     * Set to true only after every field view has been found, and checked by update() before it
     * touches any view.
     */
    boolean viewsInitialized = false;

    /** Products */
    TextView productsTitle;
    TextView productsInfo;
    TextView storageInfo;
    TextView storageBuy;
    TextView compactInfo;
    TextView compactBuy;
    TextView rangeInfo;
    TextView rangeBuy;
    TextView planInfo;
    TextView planBuy;
    /** Monthly support */
    TextView monthlyTitle;
    Spinner monthlySelect;
    TextView monthlyInfo;
    TextView monthlyBuy;
    Spinner monthly2Select;
    TextView monthly2Info;
    TextView monthly2Buy;
    /** Donations */
    TextView donationsTitle;
    TextView donationsInfo;
    TextView donation2Info;
    TextView donation2Buy;
    TextView donation10Info;
    TextView donation10Buy;

    public static SupporterDialog newInstance() {
        return new SupporterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the same view model instance and its purchase data outlive
        // this dialog and are shared with other users of the activity.
        supporterViewModel = new ViewModelProvider(getActivity()).get(SupporterViewModel.class);
        OffGridApplication app = OffGridApplication.getInstance();
        View vw = inflater.inflate(R.layout.dialog_supporter, container, false);

        productsTitle = vw.findViewById(R.id.supporter_onetime_title);
        productsInfo = vw.findViewById(R.id.supporter_onetime_info);
        storageInfo = vw.findViewById(R.id.supporter_storage_info);
        storageBuy = vw.findViewById(R.id.supporter_storage_buy);
        compactInfo = vw.findViewById(R.id.supporter_compact_info);
        compactBuy = vw.findViewById(R.id.supporter_compact_buy);
        rangeInfo = vw.findViewById(R.id.supporter_range_info);
        rangeBuy = vw.findViewById(R.id.supporter_range_buy);
        planInfo = vw.findViewById(R.id.supporter_plan_info);
        planBuy = vw.findViewById(R.id.supporter_plan_buy);
        // Checked only here at view creation; update() never changes the plan row's visibility.
        if (supporterViewModel.hasFinishedAGameRound()) {
            // Hide the plan option after the first finished game round.
            planInfo.setVisibility(View.GONE);
            planBuy.setVisibility(View.GONE);
        }

        monthlyTitle = vw.findViewById(R.id.supporter_monthly_title);
        monthlySelect = vw.findViewById(R.id.supporter_monthly_select);
        monthlyInfo = vw.findViewById(R.id.supporter_monthly_info);
        monthlyBuy = vw.findViewById(R.id.supporter_monthly_buy);
        monthly2Select = vw.findViewById(R.id.supporter_monthly2_select);
        monthly2Info = vw.findViewById(R.id.supporter_monthly2_info);
        monthly2Buy = vw.findViewById(R.id.supporter_monthly2_buy);

        donationsTitle = vw.findViewById(R.id.supporter_donations_title);
        donationsInfo = vw.findViewById(R.id.supporter_donations_info);
        donation2Info = vw.findViewById(R.id.supporter_donation2_info);
        donation2Buy = vw.findViewById(R.id.supporter_donation2_buy);
        donation10Info = vw.findViewById(R.id.supporter_donation10_info);
        donation10Buy = vw.findViewById(R.id.supporter_donation10_buy);

        Button closeBtn = vw.findViewById(R.id.account_close);

        // Set before observers are registered and before the final update() call, so the first
        // update can already fill the views.
        viewsInitialized = true;

        // Init static texts once, so they need not be reset on update.
        // Product
        ((TextView)vw.findViewById(R.id.supporter_title)).setText(app.getLocalizedString(R.string.supporterTitle));
        ((TextView)vw.findViewById(R.id.supporter_info)).setText(app.getLocalizedString(R.string.supporterInfo));
        // These texts depend only on localized strings and fixed format arguments, so update()
        // does not rewrite them.
        storageInfo.setText(app.getLocalizedString(R.string.upgradeStorage)
        +"\n"+app.getLocalizedString(R.string.upgradeStorageInfo, 10));
        storageBuy.setText(app.getLocalizedString(R.string.supporterBuy));
        compactInfo.setText(app.getLocalizedString(R.string.upgradeCompact)
        +"\n"+app.getLocalizedString(R.string.upgradeCompactInfo, 10));
        compactBuy.setText(app.getLocalizedString(R.string.supporterBuy));
        rangeInfo.setText(app.getLocalizedString(R.string.upgradeRange)
        +"\n"+app.getLocalizedString(R.string.upgradeRangeInfo, 20));
        rangeBuy.setText(app.getLocalizedString(R.string.supporterBuy));
        planInfo.setText(app.getLocalizedString(R.string.upgradePlan)
        +"\n"+app.getLocalizedString(R.string.upgradePlanInfo));
        planBuy.setText(app.getLocalizedString(R.string.supporterBuy));
        // Monthly
        monthlyBuy.setText(app.getLocalizedString(R.string.supporterSubscribe));
        monthly2Buy.setText(app.getLocalizedString(R.string.supporterSubscribe));
        // Donations
        donation2Buy.setText(app.getLocalizedString(R.string.supporterDonate));
        donation10Buy.setText(app.getLocalizedString(R.string.supporterDonate));
        // Titles
        productsTitle.setText(app.getLocalizedString(R.string.supporterProductsTitle));
        monthlyTitle.setText(app.getLocalizedString(R.string.supporterSubscriptionTitle));
        donationsTitle.setText(app.getLocalizedString(R.string.supporterDonationsTitle));
        donationsInfo.setText(app.getLocalizedString(R.string.supporterDonationsInfo));

        // bottom
        closeBtn.setText(app.getLocalizedString(R.string.dialogClose));

        // Setup supporter upgrade spinners; option values match the spinner positions.
        final String[] supporterUpgradeOptions = { "", "storage", "facDist", "range"  };
        // The prompt plus three upgrades line up with supporterUpgradeOptions, so spinner position
        // 1 means "storage", 2 "facDist", 3 "range", and position 0 maps to the empty string.
        List<String> upgradeText = new ArrayList<String>();
        upgradeText.add(app.getLocalizedString(R.string.upgradeSelect));
        upgradeText.add(app.getLocalizedString(R.string.upgradeStorage));
        upgradeText.add(app.getLocalizedString(R.string.upgradeCompact));
        upgradeText.add(app.getLocalizedString(R.string.upgradeRange));
        // Each spinner gets its own adapter, though both show the same option texts.
        ArrayAdapter<String> upgradeAdapter1 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, upgradeText);
        upgradeAdapter1.setDropDownViewResource(R.layout.og_simple_spinner_dropdown_item);
        monthlySelect.setAdapter(upgradeAdapter1);
        ArrayAdapter<String> upgradeAdapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, upgradeText);
        upgradeAdapter2.setDropDownViewResource(R.layout.og_simple_spinner_dropdown_item);
        monthly2Select.setAdapter(upgradeAdapter2);

        // Select the stored supporter upgrades.
        String supporterUpgrade = Preferences.getStringUserPreference(getContext(), Constants.PREF_ACCOUNT, Constants.SUPPORTER_UPGRADE, "");
        // Matches the stored string against the option values; for example "range" selects
        // position 3, while an unknown value leaves the spinner at its default position.
        for (int i=0; i<4; i++) {
            if (supporterUpgradeOptions[i].equals(supporterUpgrade)) {
                monthlySelect.setSelection(i);
            }
        }
        supporterUpgrade = Preferences.getStringUserPreference(getContext(), Constants.PREF_ACCOUNT, Constants.SUPPORTER_UPGRADE2, "");
        for (int i=0; i<4; i++) {
            if (supporterUpgradeOptions[i].equals(supporterUpgrade)) {
                monthly2Select.setSelection(i);
            }
        }

        // When purchases or product details change, there is something to update in the dialog.
        supporterViewModel.getInAppPurchases().observe(getViewLifecycleOwner(), purchases->update());
        // Observers tied to the view lifecycle stop when the dialog's view is destroyed; the
        // lambda argument is ignored and update() rereads all state from the view model.
        supporterViewModel.getSubsPurchases().observe(getViewLifecycleOwner(), purchases->update());
        supporterViewModel.getSubscriptionProductDetails().observe(getViewLifecycleOwner(), purchases->update());
        supporterViewModel.getInAppProductDetails().observe(getViewLifecycleOwner(), purchases->update());

        // Buttons
        monthlyBuy.setOnClickListener(v -> {
            // The two subscriptions use startBuySub, while upgrades and donations below use
            // startBuyInApp with their own product ids.
            supporterViewModel.startBuySub(getActivity(), "supporter_sub_1");
        });
        monthly2Buy.setOnClickListener(v -> {
            supporterViewModel.startBuySub(getActivity(), "supporter_sub_2");
        });
        storageBuy.setOnClickListener(v -> {
            supporterViewModel.startBuyInApp(getActivity(), "upgrade_storage");
        });
        compactBuy.setOnClickListener(v -> {
            supporterViewModel.startBuyInApp(getActivity(), "upgrade_compact");
        });
        rangeBuy.setOnClickListener(v -> {
            supporterViewModel.startBuyInApp(getActivity(), "upgrade_range");
        });
        planBuy.setOnClickListener(v -> {
            supporterViewModel.startBuyInApp(getActivity(), "upgrade_plan");
        });
        donation2Buy.setOnClickListener(v -> {
            supporterViewModel.startBuyInApp(getActivity(), "donation_2");
        });
        donation10Buy.setOnClickListener(v -> {
            supporterViewModel.startBuyInApp(getActivity(), "donation_10");
        });

        // Store the selected supporter upgrade in the preferences
        monthlySelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes supporterUpgradeOptions directly, so choosing the prompt row stores
                // an empty string.
                Preferences.setStringUserPreference(getContext(), Constants.PREF_ACCOUNT, Constants.SUPPORTER_UPGRADE, supporterUpgradeOptions[pos], false);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        monthly2Select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Preferences.setStringUserPreference(getContext(), Constants.PREF_ACCOUNT, Constants.SUPPORTER_UPGRADE2, supporterUpgradeOptions[pos], false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        closeBtn.setOnClickListener(v -> {
            dismiss();
        });

        // Fills the price and button state right away with whatever the view model holds now,
        // before any observer fires.
        update();

        return vw;
    }

    /** Update buy button depending on state. */
    void updateBuyButton(String productId, TextView buyButton) {
        // A bought product's button is always disabled and dimmed to 0.2 alpha; otherwise
        // availability depends on whether product details have loaded.
        if (supporterViewModel.hasBought(productId)) {
            buyButton.setEnabled(false);
            buyButton.setAlpha(0.2f);
        } else {
            updateBuyButtonIgnoreBought(productId, buyButton);
        }
    }

    /** Update buy button state without considering whether bought.
     * Used for donations, which can be bought several times. */
    void updateBuyButtonIgnoreBought(String productId, TextView buyButton) {
        // Without product details there is nothing to buy yet, so the button stays dimmed and
        // disabled until details arrive and an observer calls update() again.
        if (supporterViewModel.getProductDetails(productId) != null) {
            buyButton.setAlpha(1.0f);
            buyButton.setEnabled(true);
        } else {
            buyButton.setAlpha(0.2f);
            buyButton.setEnabled(false);
        }
    }

    void update() {
        // Observers or callers may run this before onCreateView has bound the views; it returns
        // without effect then.
        if (!viewsInitialized) return; // called before the views are set up
        OffGridApplication app = OffGridApplication.getInstance();

        ProductDetails storage = supporterViewModel.getProductDetails("upgrade_storage");
        // Any product whose details have not loaded shows the localized unknown text instead of a
        // price; the storage price is then formatted into the products info text.
        String priceStorage = storage!=null
                ? storage.getOneTimePurchaseOfferDetails().getFormattedPrice()
                : app.getLocalizedString(R.string.generalUnknown);
        productsInfo.setText(app.getLocalizedString(R.string.supporterProductsInfo, priceStorage));

        // One-time upgrades and subscriptions are disabled once bought; donations below can be
        // repeated, so only product details decide their state.
        updateBuyButton("upgrade_storage", storageBuy);
        updateBuyButton("upgrade_compact", compactBuy);
        updateBuyButton("upgrade_range", rangeBuy);
        updateBuyButton("upgrade_plan", planBuy);

        updateBuyButton("supporter_sub_1", monthlyBuy);
        updateBuyButton("supporter_sub_2", monthly2Buy);
        updateBuyButtonIgnoreBought("donation_2", donation2Buy);
        updateBuyButtonIgnoreBought("donation_10", donation10Buy);
        // If already subscribed, the info shows a link to subscription management instead of the price.
        if (supporterViewModel.hasBought("supporter_sub_1")) {
            // Make info column a link to subscription management.
            SpannableStringBuilder buf = new SpannableStringBuilder();
            buf.append(app.getLocalizedString(R.string.supporterThanks)).append("\n");
            // Marks where the link text begins, so only the subscription text after the thanks
            // line becomes clickable.
            int startSpan = buf.length();
            buf.append(app.getLocalizedString(R.string.supporterSubscription));
            ClickableSpan clickableBuySub = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    openLink(supporterViewModel.getHandleSubscriptionLink("supporter_sub_1"));
                }
            };
            // The span covers from startSpan to the current end, that is the whole subscription
            // text just appended.
            buf.setSpan(clickableBuySub, startSpan, buf.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            monthlyInfo.setText(buf);
            // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan,
            // and the link would not respond.
            monthlyInfo.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ProductDetails subMonth = supporterViewModel.getProductDetails("supporter_sub_1");
            // The shown price is the formatted price of the first pricing phase of the first
            // subscription offer.
            String priceMonthly = subMonth!=null
                    ? subMonth.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()
                    : app.getLocalizedString(R.string.generalUnknown);
            monthlyInfo.setText(app.getLocalizedString(R.string.supporterSubscriptionInfo, priceMonthly));
        }
        if (supporterViewModel.hasBought("supporter_sub_2")) {
            // Make info column a link to subscription management.
            SpannableStringBuilder buf = new SpannableStringBuilder();
            buf.append(app.getLocalizedString(R.string.supporterThanks)).append("\n");
            int startSpan = buf.length();
            buf.append(app.getLocalizedString(R.string.supporterSubscription));
            ClickableSpan clickableBuySub = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    openLink(supporterViewModel.getHandleSubscriptionLink("supporter_sub_2"));
                }
            };
            buf.setSpan(clickableBuySub, startSpan, buf.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            monthly2Info.setText(buf);
            monthly2Info.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ProductDetails subMonth2 = supporterViewModel.getProductDetails("supporter_sub_2");
            String priceMonthly2 = subMonth2!=null
                    ? subMonth2.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()
                    : app.getLocalizedString(R.string.generalUnknown);
            monthly2Info.setText(app.getLocalizedString(R.string.supporterSubscriptionInfo, priceMonthly2));
        }
        ProductDetails donation2Prod = supporterViewModel.getProductDetails("donation_2");
        String priceDonation2 = donation2Prod!=null
                ? donation2Prod.getOneTimePurchaseOfferDetails().getFormattedPrice()
                : app.getLocalizedString(R.string.generalUnknown);
        // Donation info shows only the formatted price or the unknown text, with no other wording.
        donation2Info.setText(priceDonation2);
        ProductDetails donation10Prod = supporterViewModel.getProductDetails("donation_10");
        String priceDonation10 = donation10Prod!=null
                ? donation10Prod.getOneTimePurchaseOfferDetails().getFormattedPrice()
                : app.getLocalizedString(R.string.generalUnknown);
        donation10Info.setText(priceDonation10);
    }

    void openLink(String link) {
        // Opens the link in any app that handles ACTION_VIEW for the parsed URI.
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // If starting the activity throws, for example when no app can handle the link, the
        // exception is caught and a localized message with the link is queued instead of letting
        // the dialog crash.
        try {
            startActivity(intent);
        }
        // Handle errors
        catch (Exception ex) {
            String sMessage = OffGridApplication.getInstance().getLocalizedString(R.string.messageString, "Your device could not handle web page link: "+link+", that is a bit odd.", 0);
            Message msg = new Message(sMessage);
            MessageQueue.addMessage(msg);
        }
    }

    /** Window animation style for this dialog. */
    @Override
    protected int getWindowAnimationStyle() {
        // Chooses the window animation style resource used when this dialog opens and closes.
        return R.style.DialogFromSupporterButtonAnimation;
    }
}
