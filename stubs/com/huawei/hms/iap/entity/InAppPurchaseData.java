// Stand-in for Huawei IAP's InAppPurchaseData: reads the purchase JSON the code hands it.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

    private final JSONObject mJson;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        mJson = new JSONObject(purchaseData);
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState", -1);
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getProductName() {
        return mJson.optString("productName");
    }

    public boolean isSubValid() {
        return mJson.optBoolean("subIsvalid");
    }
}
