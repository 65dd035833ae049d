// Stand-in for the AdCamp SDK's AdsManager: initialising does nothing.
package ru.adcamp.ads;

import android.content.Context;

public class AdsManager {

    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, boolean log, int logLevel) {
    }
}
