// Stand-in for the Yandex Mobile Ads SDK's BannerAppearance and its Builder.
package com.yandex.mobile.ads.nativeads.template.appearance;

public final class BannerAppearance {

    public static final class Builder {

        public Builder setBackgroundColor(int backgroundColor) {
            return this;
        }

        public BannerAppearance build() {
            return new BannerAppearance();
        }
    }
}
