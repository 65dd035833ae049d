// Stand-in for Huawei IAP's ProductInfoResult: the stand-in store knows no products.
package com.huawei.hms.iap.entity;

import java.util.ArrayList;
import java.util.List;

public class ProductInfoResult {

    public List<ProductInfo> getProductInfoList() {
        return new ArrayList<>();
    }
}
