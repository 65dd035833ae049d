// Stand-in for Huawei IAP's PurchaseResultInfo.
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {

    private final int mReturnCode;

    public PurchaseResultInfo(int returnCode) {
        mReturnCode = returnCode;
    }

    public int getReturnCode() {
        return mReturnCode;
    }

    /**
     * This always returns null here, unlike HMS IAP, which returns the purchase JSON after a
     * successful purchase.
     */
    public String getInAppPurchaseData() {
        return null;
    }
}
