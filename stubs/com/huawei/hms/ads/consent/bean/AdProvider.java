// Stand-in for Huawei HMS Ads' consent AdProvider; used only as a list element type.
package com.huawei.hms.ads.consent.bean;

public class AdProvider {
}
