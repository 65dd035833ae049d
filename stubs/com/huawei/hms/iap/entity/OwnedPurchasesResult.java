// Stand-in for Huawei IAP's OwnedPurchasesResult: nothing is owned.
package com.huawei.hms.iap.entity;

import java.util.ArrayList;
import java.util.List;

public class OwnedPurchasesResult {

    public List<String> getInAppPurchaseDataList() {
        return new ArrayList<>();
    }
}
