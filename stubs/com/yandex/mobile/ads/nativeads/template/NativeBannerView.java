// Stand-in for the Yandex Mobile Ads SDK's template NativeBannerView; used only as a field type.
package com.yandex.mobile.ads.nativeads.template;

import android.content.Context;
import android.util.AttributeSet;

import com.yandex.mobile.ads.nativeads.NativeAdView;

public class NativeBannerView extends NativeAdView {

    public NativeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
