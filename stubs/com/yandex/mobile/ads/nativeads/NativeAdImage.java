// Stand-in for the Yandex Mobile Ads SDK's NativeAdImage.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdImage {

    int getWidth();

    int getHeight();
}
