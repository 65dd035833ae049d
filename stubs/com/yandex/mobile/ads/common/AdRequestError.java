// Stand-in for the Yandex Mobile Ads SDK's AdRequestError; the stand-in ads only ever answer
// NO_FILL.
package com.yandex.mobile.ads.common;

public class AdRequestError {

    public static final int NO_FILL = 4;

    private final int mCode;
    private final String mDescription;

    public AdRequestError(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
