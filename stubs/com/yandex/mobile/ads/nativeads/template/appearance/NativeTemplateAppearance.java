// Stand-in for the Yandex Mobile Ads SDK's NativeTemplateAppearance and its Builder.
package com.yandex.mobile.ads.nativeads.template.appearance;

public final class NativeTemplateAppearance {

    public static final class Builder {

        public Builder withBannerAppearance(BannerAppearance bannerAppearance) {
            return this;
        }

        public NativeTemplateAppearance build() {
            return new NativeTemplateAppearance();
        }
    }
}
