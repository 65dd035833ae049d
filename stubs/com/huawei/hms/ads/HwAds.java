// Stand-in for Huawei HMS Ads' HwAds: initialising does nothing; request options are kept.
package com.huawei.hms.ads;

import android.content.Context;

public class HwAds {

    private static RequestOptions sRequestOptions = new RequestOptions();

    public static void init(Context context) {
    }

    public static RequestOptions getRequestOptions() {
        return sRequestOptions;
    }

    public static void setRequestOptions(RequestOptions requestOptions) {
        sRequestOptions = requestOptions;
    }
}
