// Stand-in for the Yandex Mobile Ads SDK's NativeAd interface. The stand-in loader never delivers
// one.
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {

    void setNativeAdEventListener(NativeAdEventListener listener);

    NativeAdType getAdType();

    NativeAdAssets getAdAssets();

    void bindNativeAd(NativeAdViewBinder binder);
}
