// Stand-in for Huawei HMS Ads' AdParam and its Builder; ErrorCode holds the no-fill code the
// stand-in banner answers.
package com.huawei.hms.ads;

public class AdParam {

    public interface ErrorCode {
        int NO_AD = 3;
    }

    public static final class Builder {

        public AdParam build() {
            return new AdParam();
        }
    }
}
