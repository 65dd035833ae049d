// Stand-in for the Yandex Mobile Ads SDK's NativeAdAssets: only the media and image getters.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdAssets {

    NativeAdMedia getMedia();

    NativeAdImage getImage();
}
