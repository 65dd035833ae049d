/*
 * Wraps one shared Google Play BillingClient for buying and checking in-app items, with the
 * results of a purchase delivered to a caller's Handler as ITEM_PURCHASED or ITEM_CANCELED. init
 * builds and connects the client. The buy methods look the item up and open the purchase screen,
 * and the store's answer reaches mPurchasesListener, which reads the Context and Handler that
 * launchPurchaseFlow left in static fields. getPurchaseDetails joins owned purchases with store
 * details for a list of SKUs. A purchase counts only if verifyDeveloperPayload accepts both its
 * RSA signature and its account id field.
 */
package com.talsafen.content.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.talsafen.content.R;
import com.talsafen.promtservicelib.PMTUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class InAppBilling{
    /**
     * Sent for every failure, not only a user cancel: a failed item lookup, an exception while
     * launching, a non-OK store answer or a purchase that fails verification.
     */
    private static final int ITEM_CANCELED = 1;

    private static BillingClient mHelper;
    public static final int ITEM_PURCHASED = 0;


    /**
     * One row per requested SKU; descr and price stay null when the store returned no details for
     * it, and isPurchase is true only for a verified purchase.
     */
    public static class PurchaseDetails {
        public PurchaseDetails(String id, String descr, String price, boolean isPurchase){
            this.id = id;

            if (descr != null)
                this.descr = descr.trim();

            this.price = price;
            this.isPurchase = isPurchase;
        }
        String id;
        String price;
        String descr;
        boolean isPurchase;
    }

    /**
     * Set by the setup callback, cleared by a disconnect and by close; together with mHelper it
     * decides whether init may skip reconnecting.
     */
    private static boolean mInitSuccess = false;

    // The billing library reports a finished purchase to its PurchasesUpdatedListener, not to
    // the buy call; the buy call leaves here whom to tell.
    private static Context mPurchaseContext;
    private static Handler mPurchaseHandler;

    /**
     * With the default Handler messages, the caller receives exactly one of the two codes for each
     * purchase screen, after which the pending handler is dropped, so a later update with no buy
     * in progress notifies nobody.
     */
    private static final PurchasesUpdatedListener mPurchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // Only the first purchase is checked; a null or empty list, as on a user cancel,
            // leaves purchase null, which verifyDeveloperPayload rejects, so the handler gets
            // ITEM_CANCELED.
            Purchase purchase = (purchases != null && !purchases.isEmpty()) ? purchases.get(0) : null;
            if (mPurchaseHandler != null) {
                mPurchaseHandler.sendEmptyMessage(
                        result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        verifyDeveloperPayload(mPurchaseContext, purchase) ? ITEM_PURCHASED : ITEM_CANCELED);
            }
            mPurchaseHandler = null;
        }
    };

    public static void init(Context context){
        init(context, null);
    }

    /**
     * Returns early only when a client exists and setup succeeded; a client still waiting for
     * setup, failed or disconnected is closed and replaced. isInitSuccess stays false until
     * onBillingSetupFinished arrives, so checking it right after this call returns false.
     */
    public static void init(Context context, final BillingClientStateListener listener){
        if (mHelper != null && mInitSuccess)
            return;

        close();

        // The shared listener is attached here, so every purchase result of this client goes to
        // mPurchasesListener.
        mHelper = BillingClient.newBuilder(context).setListener(mPurchasesListener).enablePendingPurchases().build();

        mHelper.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                mInitSuccess = result.getResponseCode() == BillingClient.BillingResponseCode.OK;

                if (listener != null)
                    listener.onBillingSetupFinished(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                mInitSuccess = false;

                if (listener != null)
                    listener.onBillingServiceDisconnected();
            }
        });
    }

    /**
     * Errors from endConnection are ignored; both fields are reset regardless, so the next init
     * builds a new client.
     */
    public static void close(){
        if (mHelper != null) {
            try {
                mHelper.endConnection();
            }
            catch (Exception e){
                //ничего не делаем
            }
        }

        mInitSuccess = false;
        mHelper = null;
    }

    public static boolean isInitSuccess(){
        return mInitSuccess;
    }

    public static final int RC_REQUEST = 10001; // Какое-то уникальное число

    /**
     * Returns false in every case, for null data, for any extras and when an exception is thrown.
     */
    public static boolean resultPurchase(int requestCode, int resultCode, Intent data){
        try {
            if (data != null) {
                data.getExtras();
            }

            // The purchase screen of the billing library answers to mPurchasesListener, never here.
            return false;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * The payload is the MD5 of the item name, which verifyDeveloperPayload later recomputes from
     * the purchase's first SKU: buying "x" sends md5("x"), and a purchase of SKU "x" carrying that
     * value is accepted.
     */
    public static void buyPurchase(final Activity activity, String itemName, final Handler handler){
        String payload;
        // Дополнительная строка, которая передаётся вместе с запросом покупки
        // и затем проверяется в verifyDeveloperPayload
        payload = PMTUtils.md5(itemName);

        // Only exceptions thrown synchronously land here, for example mHelper being null before
        // init; failures found later are reported by the lookup callback.
        try {
            launchPurchaseFlow(activity, itemName, BillingClient.SkuType.INAPP, payload, handler);
        }
        catch (Exception e){
            if (handler != null) {
                handler.sendEmptyMessage(ITEM_CANCELED);
            }
        }
    }

    /**
     * Unlike buyPurchase, the caller's userToken is sent as the payload unchanged; the outcome
     * still passes through mPurchasesListener and verifyDeveloperPayload.
     */
    public static void buySubscription(final Activity activity, String itemName, String userToken, final Handler handler){
        try {
            launchPurchaseFlow(activity, itemName, BillingClient.SkuType.SUBS, userToken, handler);
        }
        catch (Exception e){
            if (handler != null) {
                handler.sendEmptyMessage(ITEM_CANCELED);
            }
        }
    }

    /**
     * The item's store details are looked up first; the purchase screen opens only for an item
     * the store knows, and its answer goes to mPurchasesListener. The payload travels as the
     * obfuscated account id of the purchase.
     */
    private static void launchPurchaseFlow(final Activity activity, String itemName, String type, final String payload, final Handler handler) {
        mHelper.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(itemName)).setType(type).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                        // A non-OK result or a null or empty list sends ITEM_CANCELED straight to
                        // this call's handler and leaves any pending handler untouched; of several
                        // details only the first is used.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty()) {
                            // Stored just before launching, replacing any earlier pending buy,
                            // because the listener has no other way to find this caller.
                            mPurchaseContext = activity;
                            mPurchaseHandler = handler;
                            mHelper.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                                    .setSkuDetails(details.get(0)).setObfuscatedAccountId(payload).build());
                        }
                        else if (handler != null) {
                            handler.sendEmptyMessage(ITEM_CANCELED);
                        }
                    }
                });
    }

    /**
     * Blocks until the store has answered both queries, so it must not run on the UI thread.
     */
    public static List<PurchaseDetails> getPurchaseDetails(Context context, List<String> sku) throws InAppBillingException{
        // The result has one entry per requested SKU, in request order.
        List<PurchaseDetails> list = new ArrayList<PurchaseDetails>();

        final List<Purchase> purchases = new ArrayList<Purchase>();
        final List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
        // The two callbacks may run on another thread, so they write into these final holders, and
        // the latch of two releases the caller only after both have counted down.
        final boolean[] ok = {true, true};
        final CountDownLatch done = new CountDownLatch(2);

        try {
            mHelper.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                    ok[0] = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (list != null) purchases.addAll(list);
                    done.countDown();
                }
            });
            mHelper.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(sku).setType(BillingClient.SkuType.INAPP).build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                            ok[1] = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                            if (list != null) skuDetails.addAll(list);
                            done.countDown();
                        }
                    });
            // There is no timeout; the wait ends only when both callbacks have run.
            done.await();
        } catch (Exception e) {
            // Any exception, including an interrupted wait or mHelper being null before init, is
            // reported as InAppBillingException with no cause attached.
            throw new InAppBillingException();
        }
        // A non-OK answer from either query fails the whole call rather than returning partial
        // rows.
        if (!ok[0] || !ok[1]) {
            throw new InAppBillingException();
        }

        if (sku != null) {
            for (String key : sku) {
                String descr = null;
                String price = null;

                Purchase purchase = null;
                SkuDetails details = null;

                // When several purchases or details match a key, the last match wins.
                for (Purchase p : purchases) {
                    if (p.getSkus().contains(key))
                        purchase = p;
                }
                for (SkuDetails d : skuDetails) {
                    if (key.equals(d.getSku()))
                        details = d;
                }

                if (details != null) {
                    descr = details.getDescription();
                    price = details.getPrice();
                }

                // A SKU with no purchase passes null, which verifyDeveloperPayload turns into
                // false.
                list.add(new PurchaseDetails(key, descr, price, verifyDeveloperPayload(context, purchase)));
            }
        }
        return list;
    }

    /**
     * Accepts a purchase only when it is non-null, its signature verifies under the app's Play
     * key, and its account id field equals the MD5 of its first SKU; for example, a purchase of
     * "a" made through buyPurchase carries md5("a") and passes, while one with no account
     * identifiers fails.
     */
    static boolean verifyDeveloperPayload(Context context, Purchase purchase) {
        if (purchase == null || !verifySignature(context.getString(R.string.google_play_key), purchase)) {
            return false;
        }

        String payload = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null;

        if (payload == null) {
            return false;
        }

        String userId;

        // Only the first SKU of the purchase is compared.
        userId = purchase.getSkus().get(0);

        if (payload.equals(PMTUtils.md5(userId))){
            return true;
        }

        return false;
    }

    /**
     * As the v3 helper did with the key it was given: the purchase's data must carry the store's
     * RSA signature under the app's Play public key (base64); anything else is not a purchase.
     */
    private static boolean verifySignature(String base64PublicKey, Purchase purchase) {
        // Any failure in decoding the key, building it or verifying returns false, so a malformed
        // key makes every purchase fail verification.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the purchase's original JSON, taken as UTF-8 bytes.
            sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
