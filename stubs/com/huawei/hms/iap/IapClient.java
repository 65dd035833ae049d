// Stand-in for Huawei IAP's IapClient. It answers unpaid: the environment is ready, the store knows
// no products, the user owns no purchases, a purchase cannot be started (ORDER_STATE_CANCEL) and a
// purchase result reads as cancelled. Answers arrive on the main looper.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import e.d.c.a.g_2;

public class IapClient {

    private static final int ORDER_STATE_CANCEL = 60000;

    public interface PriceType {
        int IN_APP_SUBSCRIPTION = 2;
    }

    public g_2<IsEnvReadyResult> isEnvReady() {
        return new g_2<>(new IsEnvReadyResult(), null);
    }

    public g_2<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return new g_2<>(new ProductInfoResult(), null);
    }

    public g_2<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return new g_2<>(new OwnedPurchasesResult(), null);
    }

    public g_2<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return new g_2<>(null, new IapApiException(new Status(ORDER_STATE_CANCEL)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(ORDER_STATE_CANCEL);
    }
}
