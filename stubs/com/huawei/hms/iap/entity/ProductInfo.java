// Stand-in for Huawei IAP's ProductInfo: the getters the code reads. The stand-in store lists no
// products, so none is ever made.
package com.huawei.hms.iap.entity;

public abstract class ProductInfo {

    public abstract String getProductId();

    public abstract String getProductName();

    public abstract String getProductDesc();

    public abstract String getPrice();

    public abstract long getMicrosPrice();

    public abstract String getCurrency();

    public abstract String getSubPeriod();

    public abstract String getSubFreeTrialPeriod();

    public abstract String getSubSpecialPrice();

    public abstract String getSubSpecialPeriod();

    public abstract int getSubSpecialPeriodCycles();
}
