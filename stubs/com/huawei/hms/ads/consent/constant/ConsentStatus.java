// Stand-in for Huawei HMS Ads' consent ConsentStatus: only the status the stand-in answers.
package com.huawei.hms.ads.consent.constant;

public enum ConsentStatus {
    UNKNOWN
}
