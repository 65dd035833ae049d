// Stand-in for Huawei IAP's PurchaseIntentResult; the stand-in client never returns one.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public abstract class PurchaseIntentResult {

    public abstract Status getStatus();
}
