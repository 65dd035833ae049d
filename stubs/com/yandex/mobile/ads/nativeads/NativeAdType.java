// Stand-in for the Yandex Mobile Ads SDK's NativeAdType: only the type the code compares with.
package com.yandex.mobile.ads.nativeads;

public enum NativeAdType {
    APP_INSTALL("app");

    private final String mValue;

    NativeAdType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
