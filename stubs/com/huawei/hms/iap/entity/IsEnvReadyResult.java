// Stand-in for Huawei IAP's IsEnvReadyResult.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
