// Stand-in for the Yandex Mobile Ads SDK's NativeAdViewBinder and its Builder. The stand-in loader
// never delivers an ad, so nothing is ever bound to these views.
package com.yandex.mobile.ads.nativeads;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class NativeAdViewBinder {

    public static final class Builder {

        public Builder(NativeAdView nativeAdView) {
        }

        public Builder setAgeView(TextView view) { return this; }

        public Builder setBodyView(TextView view) { return this; }

        public Builder setCallToActionView(Button view) { return this; }

        public Builder setDomainView(TextView view) { return this; }

        public Builder setFeedbackView(ImageView view) { return this; }

        public Builder setIconView(ImageView view) { return this; }

        public Builder setMediaView(MediaView view) { return this; }

        public Builder setPriceView(TextView view) { return this; }

        public Builder setReviewCountView(TextView view) { return this; }

        public Builder setSponsoredView(TextView view) { return this; }

        public Builder setTitleView(TextView view) { return this; }

        public Builder setWarningView(TextView view) { return this; }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder();
        }
    }
}
