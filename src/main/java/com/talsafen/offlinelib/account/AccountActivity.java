/*
 * Play billing account screen. On create it takes the billing object from the application, or
 * makes its own. If a token exists and the user has no subscription, it connects and queries the
 * subscription products. Connection, product and purchase results arrive on billing callbacks and
 * are posted to the main thread, where they update the account fragment in content_frame.
 * processProducts turns each product's first offer into an InAppProduct, and the resulting tables
 * feed getInAppPurchases and buySubscription.
 */
package com.talsafen.offlinelib.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Account screen of the Google Play version: billing through the application's OneInAppBilling
 * (Google Play Billing). HwAccountActivity is the Huawei sibling.
 */
public class AccountActivity extends AccountActivityBase {
    /**
     * Product ids asked for in every query; only these can be shown or bought.
     */
    private static final String[] SUBSCRIPTIONS = {"com.talsafen.subs1", "com.talsafen.subs2"};

    private OneInAppBilling mBilling;
    /**
     * Both tables are keyed by product id and replaced whole by processProducts; until the first
     * successful query they are empty.
     */
    private Hashtable<String, InAppProduct> mProducts = new Hashtable<>();
    private Hashtable<String, ProductDetails> mProductDetails = new Hashtable<>();
    /**
     * Billing answers go to the page through the main looper, so they reach it after it is shown
     * even when the store answers at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBilling = ((PMTApplication) getApplication()).getBilling();
        // Without an application billing object, a private one is used.
        if (mBilling == null)
            mBilling = new OneInAppBilling();

        initFragment(savedInstanceState);
        // Products are offered only to a signed-in user; after a sign-in the base starts billing.
        if (getPromtToken() != null && !PromtPassportUtils.isSubscribed(this))
            startBilling();
    }

    private AccountFragmentBase getAccountFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null)
            return null;
        // Null until the fragment is in content_frame, so every caller checks it.
        return (AccountFragmentBase) fm.findFragmentById(R.id.content_frame);
    }

    private void clearErrors() {
        // Posted because it can be called from billing threads; the fragment is looked up when the
        // post runs.
        mHandler.post(new Runnable() {
            public void run() {
                AccountFragmentBase af = getAccountFragment();
                if (af != null)
                    af.clearErrors();
            }
        });
    }

    private void showNoConnection() {
        mHandler.post(new Runnable() {
            public void run() {
                AccountFragmentBase af = getAccountFragment();
                if (af != null)
                    af.showNoConnection();
            }
        });
    }

    /**
     * Also called by the base from the sign-in thread.
     */
    @Override
    public void startBilling() {
        clearErrors();
        // Connects first and queries products only on success; a failed connection just shows the
        // no-connection state.
        mBilling.startBilling(this, new OneInAppBilling.IComplete() {
            @Override
            public void onSuccess(Object data) {
                queryProducts();
            }

            @Override
            public void onFail() {
                showNoConnection();
            }
        });
    }

    private void queryProducts() {
        mBilling.queryProducts(Arrays.asList(SUBSCRIPTIONS), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                // On failure the products of an earlier query stay in place.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                    showNoConnection();
                    return;
                }
                processProducts(list);
                mHandler.post(new Runnable() {
                    public void run() {
                        onConnected();
                    }
                });
            }
        });
    }

    /**
     * The last pricing phase of the first offer is the regular price; a free phase before it is
     * the trial, a paid one the introductory price.
     */
    private void processProducts(List<ProductDetails> list) {
        // Filled in fresh tables and swapped in at the end, so the fields hold either the old set
        // or the complete new one.
        Hashtable<String, InAppProduct> products = new Hashtable<>();
        Hashtable<String, ProductDetails> details = new Hashtable<>();
        for (ProductDetails pd : list) {
            InAppProduct det = new InAppProduct();
            det.productId = pd.getProductId();
            det.storeName = pd.getName();
            det.storeDescription = pd.getDescription();
            det.isSubscription = true;
            det.payProvider = getPayProvider();
            det.freeTrialPeriod = "";
            det.introductoryPrice = "";
            det.introductoryPricePeriod = "";
            det.introductoryPriceCycles = "";

            List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
            // A product without an offer or a pricing phase is left out of both tables, so it
            // cannot be bought.
            if (offers == null || offers.isEmpty())
                continue;
            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            if (phases.isEmpty())
                continue;
            // For example, phases [free for P1W, 0.99 for P1M × 3, 4.99 for P1M] give price 4.99
            // per P1M, freeTrialPeriod P1W, and introductory price 0.99 per P1M for 3 cycles.
            ProductDetails.PricingPhase regular = phases.get(phases.size() - 1);
            det.price = regular.getFormattedPrice();
            det.priceAmountMicros = (int) regular.getPriceAmountMicros();
            det.currencyIsoCode = regular.getPriceCurrencyCode();
            det.subscriptionPeriod = regular.getBillingPeriod();
            // Covers every phase but the last; if several are free or several are paid, the later
            // one overwrites the fields.
            for (int i = 0; i < phases.size() - 1; i++) {
                ProductDetails.PricingPhase phase = phases.get(i);
                if (phase.getPriceAmountMicros() == 0) {
                    det.freeTrialPeriod = phase.getBillingPeriod();
                } else {
                    det.introductoryPrice = phase.getFormattedPrice();
                    det.introductoryPricePeriod = phase.getBillingPeriod();
                    det.introductoryPriceCycles = Integer.toString(phase.getBillingCycleCount());
                }
            }
            products.put(det.productId, det);
            details.put(det.productId, pd);
        }
        mProducts = products;
        mProductDetails = details;
    }

    @Override
    public void buySubscription(String productId) {
        JSONObject user = getPromtToken();
        ProductDetails product = mProductDetails.get(productId);

        // Nothing happens and nothing is reported when there is no token or the product was not in
        // the last query.
        if (user == null || product == null)
            return;

        // The token's user_id goes with the purchase; optString gives an empty string when it is
        // missing.
        BillingResult result = mBilling.buySubscription(this, product, user.optString("user_id"), new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
                mHandler.post(new Runnable() {
                    public void run() {
                        onPurchaseResult(billingResult, purchases);
                    }
                });
            }
        });
        // A launch that fails at once is reported here on the calling thread; otherwise the result
        // comes through the listener.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            onPurchaseResult(result, null);
    }

    private void onPurchaseResult(BillingResult billingResult, List<Purchase> purchases) {
        AccountFragmentBase af = getAccountFragment();
        if (af == null)
            return;

        int code = billingResult.getResponseCode();
        // Only the first purchase in PURCHASED state is reported; a list with none, such as one
        // with only pending purchases, ends in onPurchaseFailed.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) {
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED || p.getProducts().isEmpty())
                    continue;
                String productId = p.getProducts().get(0);
                InAppProduct v = new InAppProduct();
                v.productId = productId;
                // Falls back to the product id when the product is not in the last query.
                v.storeName = mProducts.containsKey(productId) ? mProducts.get(productId).storeName : productId;
                v.payProvider = getPayProvider();
                af.onPurchaseSucceeded(v);
                return;
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel by the user shows no error.
            return;
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An owned subscription opens the store's subscription page instead of showing an
            // error.
            showUserSubscriptions();
            return;
        }
        af.onPurchaseFailed();
    }

    private void showUserSubscriptions() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getSubscriptionsUrl()));
        startActivity(i);
    }

    @Override
    public String getSubscriptionsUrl() {
        return "https://play.google.com/store/account/subscriptions?package=" + getPackageName();
    }

    @Override
    public boolean isOldSubscription(String product) {
        // True when any history record lists the product, compared ignoring case.
        for (PurchaseHistoryRecord record : mBilling.getPurchaseHistory()) {
            for (String id : record.getProducts()) {
                if (product.equalsIgnoreCase(id))
                    return true;
            }
        }
        return false;
    }

    @Override
    public List<PurchaseHistoryRecord> getPurchaseHistory() {
        return mBilling.getPurchaseHistory();
    }

    @Override
    protected Hashtable<String, InAppProduct> getInAppPurchases(String promoProdId, String... consumedIds) {
        // The arguments are not used; the products of the last successful query are returned.
        return mProducts;
    }

    @Override
    protected String getPayProvider() {
        return "Google";
    }
}
