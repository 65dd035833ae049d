/*
 * Runs subscription billing for the account screen through Huawei in-app purchases, unless the
 * user is already subscribed. Connecting first checks that the purchase environment is ready.
 * onConnected then fetches the two subscription products and the user's owned subscriptions,
 * stores them in mProducs and the static history list, and tells the account fragment in
 * content_frame that billing is connected. A failure either starts a resolution flow that returns
 * under IAP_RESOLUTION and reconnects on success, or shows the no-connection state.
 * buySubscription opens the payment screen under request code 1234, and onActivityResult turns
 * that result into a success, a failure or a jump to the subscriptions page.
 */
package com.talsafen.pmtappfree;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.talsafen.offlinelib.account.AccountActivityBase;
import com.talsafen.offlinelib.account.AccountFragmentBase;
import com.talsafen.offlinelib.account.InAppProduct;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import e.d.c.a.e_2;
import e.d.c.a.f_2;
import e.d.c.a.g_2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class HwAccountActivity extends AccountActivityBase {
    /**
     * Products from the latest product query, keyed by product ID. processProducts replaces the
     * whole table and getInAppPurchases returns it as it stands.
     */
    Hashtable<String, InAppProduct> mProducs = new Hashtable<>();
    IapClient mClient;

    /**
     * Raw purchase-data JSON strings from the latest owned-purchases query. The field is static,
     * so it outlives this activity instance, and it stays null until the first query succeeds.
     */
    private static List<String> _purchaseHistoryList;
    /**
     * Request code for resolution flows started by handleIapException, which lets onActivityResult
     * tell them apart from purchase results that come back under 1234.
     */
    private static int IAP_RESOLUTION = 6000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribed users skip billing here, so mClient stays null unless startBilling is called
        // later.
        if (!PromtPassportUtils.isSubscribed(this))
            connectIapClient();
        initFragment(savedInstanceState);
    }

    private void connectIapClient() {
        // The fragment's earlier error is cleared first so that a retry starts from a clean
        // screen. Errors from this attempt are reported again through handleIapException.
        clearErrors();

        // Create the Huawei in-app purchases client.
        mClient = Iap.getIapClient(this);

        // Check whether the IAP environment is ready.
        g_2<IsEnvReadyResult> isEnvReadyTask;
        isEnvReadyTask = mClient.isEnvReady();

        // Wait for the success response of the Huawei mobile service API.
        isEnvReadyTask.a(new f_2<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                // A ready environment leads straight into the product and history queries.
                onConnected();
            }
        });
        // Wait for the failure response of the Huawei mobile service API.
        isEnvReadyTask.a(new e_2() {
            @Override
            public void onFailure(Exception e) {
                handleIapException(e);
            }
        });
    }

    /**
     * Shared failure handler. An IapApiException whose status carries a resolution launches that
     * resolution and returns, which skips showNoConnection. Any other exception, a status without
     * a resolution, or a failed launch falls through to the no-connection state.
     */
    private void handleIapException(Exception e) {
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            Status status = apiException.getStatus();
            if (status.hasResolution()) {
                try {
                    // Let the user resolve the problem, the result arrives in onActivityResult.
                    status.startResolutionForResult(HwAccountActivity.this, IAP_RESOLUTION);
                    return;
                } catch (IntentSender.SendIntentException exp) {
                }
            }
        }
        showNoConnection();
    }

    /**
     * Pay Product Information Request
     */
    private ProductInfoReq createProductInfoReq() {
        // Asks for the two fixed subscription IDs, and processProducts builds one entry for each
        // product the store returns.
        ProductInfoReq req = new ProductInfoReq();
        // Subscription products.
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add("com.talsafen.subs1");
        productIds.add("com.talsafen.subs2");
        req.setProductIds(productIds);
        return req;
    }

    /**
     * Builds a subscription purchase request for one product ID with a fixed developer payload.
     */
    private static PurchaseIntentReq createPurchaseIntentReq(String productId, String userId) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        // Subscription purchase.
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        // Set the product ID of the in-app payment.
        req.setProductId(productId);
        req.setDeveloperPayload("test1");
        return req;
    }

    /**
     * Request for the subscriptions owned by the user.
     */
    private static OwnedPurchasesReq createOwnedPurchasesReq() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        // Starts the query without a continuation token, and onConnected reads only the single
        // result that comes back.
        req.setContinuationToken(null);
        return req;
    }

    /**
     * Returns the fragment in content_frame cast to AccountFragmentBase, or null when there is no
     * fragment manager or no fragment there. When it is null, clearErrors and showNoConnection
     * simply do nothing.
     */
    private AccountFragmentBase getAccoutFragment() {
        AccountFragmentBase af = null;

        FragmentManager fm = getSupportFragmentManager();
        if (fm == null)
            return af;
        af = (AccountFragmentBase) fm.findFragmentById(R.id.content_frame);
        return af;
    }

    private void clearErrors() {
        AccountFragmentBase af = getAccoutFragment();
        if (af != null)
            af.clearErrors();
    }

    private void showNoConnection() {
        AccountFragmentBase af = getAccoutFragment();
        if (af != null)
            af.showNoConnection();
    }

    @Override
    public void startBilling() {
        connectIapClient();
    }

    @Override
    protected void onConnected() {
        // Set products to be queried.
        final ProductInfoReq req = createProductInfoReq();
        // Obtain the product details displayed on the client APP, including the product price
        // and the local price currency.
        g_2<ProductInfoResult> task = mClient.obtainProductInfo(req);
        task.a(new f_2<ProductInfoResult>() {
            @Override
            public void onSuccess(final ProductInfoResult productInfoResult) {
                // Get history
                final OwnedPurchasesReq ownedPurchasesReq = createOwnedPurchasesReq();
                g_2<OwnedPurchasesResult> ownedPurchasesTask = mClient.obtainOwnedPurchases(ownedPurchasesReq);
                ownedPurchasesTask.a(new f_2<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        // History is stored before the fragment is notified, so isOldSubscription
                        // already sees it when onBillingConnected runs.
                        _purchaseHistoryList = result.getInAppPurchaseDataList();
                        processProducts(productInfoResult);

                        FragmentManager fm = getSupportFragmentManager();
                        if (fm == null) {
                            showNoConnection();
                            return;
                        }

                        AccountFragmentBase af = (AccountFragmentBase) fm.findFragmentById(R.id.content_frame);

                        if (af != null)
                            af.onBillingConnected();
                        else
                            showNoConnection();

                    }
                });
                ownedPurchasesTask.a(new e_2() {
                    @Override
                    public void onFailure(Exception e) {
                        handleIapException(e);
                    }
                });
            }
        });

        // Handle the failure.
        task.a(new e_2() {
            @Override
            public void onFailure(Exception e) {
                handleIapException(e);
            }
        });
    }

    @Override
    public String getSubscriptionsUrl() {
        // Returns the store's subscriptions link from string resources.
        return new StringBuilder(getString(R.string.app_galery_subs)).toString();
    }

    @Override
    public boolean isOldSubscription(String product) {
        if (_purchaseHistoryList == null)
            return false;
        for (String json : _purchaseHistoryList) {
            try {
                InAppPurchaseData data = new InAppPurchaseData(json);
                int result = data.getPurchaseState();
                if (product.equalsIgnoreCase(data.getProductId()))
                    return true;
            } catch (Exception ex) {
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the user's subscription list through the pay-scheme URI, handled by another app on the
     * device.
     */
    private void showUserSubscriptions() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("pay://com.huawei.hwid.external/subscriptions").buildUpon().build();
        i.setData(uri);
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the payment screen launched by buySubscription.
        if (requestCode == 1234) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm == null)
                return;

            AccountFragmentBase af = (AccountFragmentBase) fm.findFragmentById(R.id.content_frame);

            PurchaseResultInfo info = mClient.parsePurchaseResultInfoFromIntent(data);
            int rCode = info.getReturnCode();
            // Return code 0 parses the purchase data. A valid subscription is reported as a
            // success with provider Huawei, and a parse error is reported as a failure. Return
            // code 60051 opens the subscriptions page instead, and any other code is reported as a
            // failure.
            if (rCode == 0) {
                try {
                    InAppPurchaseData p = new InAppPurchaseData(info.getInAppPurchaseData());
                    if (p.isSubValid()) {
                        InAppProduct v = new InAppProduct();
                        v.productId = p.getProductId();
                        v.storeName = p.getProductName();
                        v.payProvider = "Huawei";
                        af.onPurchaseSucceeded(v);
                    }
                } catch (Exception ex) {
                    af.onPurchaseFailed();
                }
            } else if (rCode == 60051)
                showUserSubscriptions();
            else
                af.onPurchaseFailed();
        } else if (requestCode == IAP_RESOLUTION) {
            // A missing returnCode extra defaults to 1 and so counts as a failure. Only 0 retries
            // the connection.
            int returnCode = data.getIntExtra("returnCode", 1);
            if (returnCode == 0)
                connectIapClient();
            else
                showNoConnection();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void buySubscription(String productId) {
        // With no user token, no purchase is started.
        JSONObject user = getPromtToken();

        if (user == null)
            return;

        final PurchaseIntentReq req = createPurchaseIntentReq(productId, user.optString("user_id"));
        g_2<PurchaseIntentResult> task = mClient.createPurchaseIntent(req);
        task.a(new f_2<PurchaseIntentResult>() {
            @Override
            public void onSuccess(final PurchaseIntentResult purchaseIntentResult) {
                try {
                    // Open the payment screen, the result arrives in onActivityResult.
                    Status status = purchaseIntentResult.getStatus();
                    status.startResolutionForResult(HwAccountActivity.this, 1234);
                } catch (Exception exp) {
                }
            }
        });

        task.a(new e_2() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    private void processProducts(ProductInfoResult productInfoResult) {
        // A fresh table is built on each call, so products from an earlier query are not kept.
        // getInAppPurchases returns whichever table is current.
        mProducs = new Hashtable<>();
        Hashtable<InAppProduct, Integer> details = new Hashtable<>();
        for (ProductInfo details_prod : productInfoResult.getProductInfoList()) {
            InAppProduct det = new InAppProduct();
            det.productId = details_prod.getProductId();
            det.storeName = details_prod.getProductName();
            det.storeDescription = details_prod.getProductDesc();
            det.price = details_prod.getPrice();
            det.isSubscription = true;
            // The cast keeps the value exact only up to Integer.MAX_VALUE micros, about 2147
            // currency units. For example, a price of 9.99 arrives as 9990000 micros and passes
            // through unchanged.
            det.priceAmountMicros = (int) details_prod.getMicrosPrice();
            det.currencyIsoCode = details_prod.getCurrency();
            // This field and the two introductory-price strings below turn a null from the store
            // into an empty string.
            det.freeTrialPeriod = details_prod.getSubFreeTrialPeriod() != null ?
                    details_prod.getSubFreeTrialPeriod() : "";
            det.subscriptionPeriod = details_prod.getSubPeriod();
            det.introductoryPrice = details_prod.getSubSpecialPrice() != null ?
                    details_prod.getSubSpecialPrice() : "";
            det.introductoryPricePeriod = details_prod.getSubSpecialPeriod() != null ?
                    details_prod.getSubSpecialPeriod() : "";
            // The cycle count is stored as text, so 3 becomes "3".
            det.introductoryPriceCycles = Integer.toString(details_prod.getSubSpecialPeriodCycles());
            mProducs.put(det.productId, det);
        }
    }

    @Override
    protected Hashtable<String, InAppProduct> getInAppPurchases(String promoProdId,
                                                                String... consumedIds) {
        return mProducs;
    }

    @Override
    protected String getPayProvider() {
        return "Huawei";
    }
}
