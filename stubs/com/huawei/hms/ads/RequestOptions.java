// Stand-in for Huawei HMS Ads' RequestOptions and its Builder.
package com.huawei.hms.ads;

public class RequestOptions {

    public Builder toBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setNonPersonalizedAd(Integer nonPersonalizedAd) {
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions();
        }
    }
}
