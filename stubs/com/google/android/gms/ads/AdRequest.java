// Stand-in for Google Mobile Ads' AdRequest and its Builder.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public Builder addNetworkExtras(CustomEventExtras networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
