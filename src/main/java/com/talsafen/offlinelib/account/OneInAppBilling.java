package com.talsafen.offlinelib.account;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing for the whole app: one BillingClient, connected when the application
 * starts. startBilling connects (or reuses the connection) and reads the user's subscription
 * history; the account screen then asks for the products and buys through the same client.
 * Where no store answers, every call ends in onFail / an error result, which counts as unpaid.
 */
public class OneInAppBilling implements PurchasesUpdatedListener {

    public interface IComplete {
        void onSuccess(Object data);

        void onFail();
    }

    private BillingClient _billingClient = null;

    /**
     * Subscriptions the user has bought at any time, as of the last startBilling.
     */
    private List<PurchaseHistoryRecord> _purchaseHistory = new ArrayList<>();

    /**
     * The screen that started the last purchase; it receives the purchase result.
     */
    private PurchasesUpdatedListener _purchaseListener = null;

    public OneInAppBilling() {
    }

    /**
     * On success IComplete.onSuccess receives the purchase history (a List of
     * PurchaseHistoryRecord). The callbacks come on the billing client's thread.
     */
    public void startBilling(Context context, final IComplete complete) {
        try {
            if (_billingClient == null) {
                _billingClient = BillingClient.newBuilder(context.getApplicationContext())
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
            }

            if (_billingClient.isReady()) {
                queryPurchaseHistory(complete);
                return;
            }

            _billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        complete.onFail();
                        return;
                    }
                    queryPurchaseHistory(complete);
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            complete.onFail();
        }
    }

    private void queryPurchaseHistory(final IComplete complete) {
        _billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            complete.onFail();
                            return;
                        }
                        _purchaseHistory = list != null ? list : new ArrayList<PurchaseHistoryRecord>();
                        complete.onSuccess(_purchaseHistory);
                    }
                });
    }

    public List<PurchaseHistoryRecord> getPurchaseHistory() {
        return Collections.unmodifiableList(_purchaseHistory);
    }

    /**
     * Asks the store for the subscriptions with the given ids. Call after startBilling succeeded.
     */
    public void queryProducts(List<String> productIds, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        _billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /**
     * Opens the store's purchase screen for the first offer of the subscription. The passport user
     * id goes with the purchase, so the purchase is tied to the account. The result arrives at
     * listener.onPurchasesUpdated.
     */
    public BillingResult buySubscription(Activity activity, ProductDetails product, String userId,
                                         PurchasesUpdatedListener listener) {
        _purchaseListener = listener;

        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product);
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty())
            params.setOfferToken(offers.get(0).getOfferToken());

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                .setObfuscatedAccountId(userId)
                .build();
        return _billingClient.launchBillingFlow(activity, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        PurchasesUpdatedListener listener = _purchaseListener;
        _purchaseListener = null;
        if (listener != null)
            listener.onPurchasesUpdated(billingResult, purchases);
    }
}
