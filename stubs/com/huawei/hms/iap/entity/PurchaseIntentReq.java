// Stand-in for Huawei IAP's PurchaseIntentReq.
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {

    /**
     * The setters drop their values here, unlike HMS IAP, which keeps them for the request.
     */
    public void setPriceType(int priceType) {
    }

    public void setProductId(String productId) {
    }

    public void setDeveloperPayload(String developerPayload) {
    }
}
