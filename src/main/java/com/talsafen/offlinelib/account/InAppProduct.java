package com.talsafen.offlinelib.account;

/**
 * One product of a store, as the account screen shows and buys it. payProvider names the store
 * that sold it ("Google", "Huawei"), as the passport reports it for the user's subscription.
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
    public String payProvider;

    public String getSku(){
        return productId;
    }
}
