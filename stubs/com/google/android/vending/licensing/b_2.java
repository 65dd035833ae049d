// Stand-in for the Play Licensing library's LicenseChecker, under the obfuscated name b_2 that the
// first commit uses. No licence server can be reached here and no key is checked: every check is
// refused as NOT_LICENSED, answered on the main looper.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class b_2 {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public b_2(Context context, Policy policy, String encodedPublicKey) {
    }

    /** checkAccess(callback). */
    public synchronized void h(final s2.c_2 callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.licenseInvalid(Policy.NOT_LICENSED, "NOT_LICENSED");
            }
        });
    }

    /** onDestroy(): drops an answer not yet delivered. */
    public synchronized void o() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
