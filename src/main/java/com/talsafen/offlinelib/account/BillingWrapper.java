/*
 * Talks to Play billing through two channels: the bound IInAppBillingService for item details and
 * subscription buys, and a BillingClient for subscription purchase history. The constructor only
 * creates the ServiceConnection; nothing in this class binds it. When the service connects,
 * subscription support is probed at API 6 and then 5 to set _iBillingVersion, and startBilling
 * builds the BillingClient. Once its setup finishes, the subscription history is loaded into
 * _purchaseHistoryRecordList and the onConnected hook runs.
 */
package com.talsafen.offlinelib.account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingWrapper {
    ServiceConnection _serviceConnection;
    /**
     * Null until the service connects and again after it disconnects; getInAppPurchases and
     * buySubscription call it directly.
     */
    IInAppBillingService inAppBillingService;

    private static final int REQUEST_CODE_BUY = 1234;

    BillingClient _billingClient;

    Context _context;
    /**
     * Stays null until the history callback runs, then holds whatever list that callback passes,
     * possibly null.
     */
    private List<PurchaseHistoryRecord> _purchaseHistoryRecordList = null;

    /**
     * Purchase updates from the BillingClient are ignored; subscription buys go through the
     * service's buy intent, whose result reaches the activity under REQUEST_CODE_BUY.
     */
    PurchasesUpdatedListener _purchaseListener = new PurchasesUpdatedListener(){
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        }
    };

    /**
     * Stays 3 unless the service reports subscription support, a response of 0, at API 6 or 5.
     */
    int _iBillingVersion = 3;

    /**
     * Empty hook for subclasses; it runs after the history callback or when startBilling throws,
     * but not after a disconnect alone.
     */
    void onConnected(){
    }

    public BillingWrapper(Context context){
        _context = context;

        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                inAppBillingService = null;
            }

            @Override
            public void onServiceConnected(
                    ComponentName name,
                    IBinder service) {
                inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                try{
                    // API 6 is tried before 5; if both fail or throw, the version stays 3 and
                    // billing still starts.
                    if (inAppBillingService.isBillingSupported(6,_context.getPackageName(),"subs") == 0){
                        _iBillingVersion = 6;
                    }
                    else if (inAppBillingService.isBillingSupported(5,_context.getPackageName(),"subs") == 0){
                        _iBillingVersion = 5;
                    }
                }
                catch(java.lang.Exception e){
                }

                // Each connection of the service builds a new BillingClient and replaces
                // _billingClient.
                startBilling();
            }
        };
    }

    /**
     * Non-static inner class, so each instance belongs to a BillingWrapper; its fields are filled
     * from the store's JSON in getInAppPurchases.
     */
    public class InAppProduct
    {
        public String productId;
        public String price;
        public String storeName;
        public String storeDescription;
        public boolean isSubscription;
        public String currencyIsoCode;
        public int priceAmountMicros;
        public String freeTrialPeriod;
        public String subscriptionPeriod;
        public String introductoryPrice;
        public String introductoryPricePeriod;
        public String introductoryPriceCycles;

        public String getSku(){
            return productId;
        }

        String getType(){
            return isSubscription ? "subs" : "inapp";
        }
    }

    /**
     * Queries the service at API 3 for the given SKUs of one type and parses each returned JSON
     * string into an InAppProduct, keyed by productId. A missing required key throws
     * JSONException, and a repeated productId keeps the last entry.
     */
    Hashtable<String, InAppProduct> getInAppPurchases(String type, String ...skus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(skus));

        Bundle querySkus = new Bundle();

        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = inAppBillingService.getSkuDetails(3, _context.getPackageName(), type, querySkus);
        ArrayList<String> response = skuDetails.getStringArrayList("DETAILS_LIST");

        Hashtable<String, InAppProduct> products = new Hashtable<>();
        for (String thisResponse : response){
            JSONObject jobj=new JSONObject(thisResponse);

            InAppProduct iapResponse=new InAppProduct();
            iapResponse.productId=jobj.getString("productId");
            iapResponse.storeName=jobj.getString("title");
            iapResponse.storeDescription= jobj.getString("description");
            iapResponse.price=jobj.getString("price");
            iapResponse.isSubscription = jobj.getString("type").equals("subs");
            // Micros are the price times one million; for example "1990000" stands for 1.99 in
            // currency units.
            iapResponse.priceAmountMicros=Integer.parseInt(jobj.getString("price_amount_micros"));
            iapResponse.currencyIsoCode=jobj.getString("price_currency_code");

            // optString yields "" for a missing key, so all five optional fields become "" when
            // absent.
            iapResponse.freeTrialPeriod = jobj.optString("freeTrialPeriod");
            iapResponse.subscriptionPeriod = jobj.optString("subscriptionPeriod");
            iapResponse.introductoryPrice = jobj.optString("introductoryPrice", "");
            iapResponse.introductoryPricePeriod = jobj.optString("introductoryPricePeriod", "");
            iapResponse.introductoryPriceCycles = jobj.optString("introductoryPriceCycles", "");

            products.put(iapResponse.productId, iapResponse);
        }

        return products;
    }

    void getPurchaseHistory(PurchaseHistoryResponseListener listener){
        try {
            // Only subscription history is requested; if this throws, for instance before
            // _billingClient exists, the listener never runs and onConnected is not reached
            // through it.
            _billingClient.queryPurchaseHistoryAsync("subs", listener);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    void startBilling(){
        try {
            BillingClient.Builder builder;
            builder = BillingClient.newBuilder(_context.getApplicationContext());
            builder.setListener(_purchaseListener);
            builder.enablePendingPurchases();

            _billingClient = builder.build();

            _billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {

                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // History is requested whatever the setup result was, and onConnected runs as
                    // soon as the history callback returns, whatever its result.
                    getPurchaseHistory(new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                            _purchaseHistoryRecordList = purchaseHistoryRecordList;
                            onConnected();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If building or connecting throws, onConnected still runs, with the history left
            // null.
            onConnected();
        }
    }

    /**
     * Does nothing for a null profile; otherwise the profile's user_id, or "" when missing, is the
     * developer payload, and any failure, such as an unconnected service or a missing BUY_INTENT,
     * is printed and swallowed.
     */
    public void buySubscription(Activity activity, String productId, JSONObject profile){
        if (profile == null){
            return;
        }

        try {
            Bundle buyInt = inAppBillingService.getBuyIntent(3, _context.getPackageName(), productId,
                    "subs", profile.optString("user_id"));

            PendingIntent pendingIntent = buyInt.getParcelable("BUY_INTENT");
            // The three zeros are the flags mask, flag values and extra flags of
            // startIntentSenderForResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
