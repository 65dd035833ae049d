// Stand-in for Huawei HMS Ads' consent Consent. No consent server is reached here: an update
// answers on the main looper that no consent is needed.
package com.huawei.hms.ads.consent.inter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;

import java.util.ArrayList;

public class Consent {

    private static final Consent INSTANCE = new Consent();

    public static Consent getInstance(Context context) {
        return INSTANCE;
    }

    public void requestConsentUpdate(final ConsentUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(ConsentStatus.UNKNOWN, false, new ArrayList<AdProvider>());
            }
        });
    }
}
