// Stand-in for Google Mobile Ads' (19.x) CustomEventExtras: a map of extras by label.
package com.google.android.gms.ads.mediation.customevent;

import java.util.HashMap;

public final class CustomEventExtras {

    private final HashMap<String, Object> mExtras = new HashMap<>();

    public void setExtra(String label, Object value) {
        mExtras.put(label, value);
    }
}
