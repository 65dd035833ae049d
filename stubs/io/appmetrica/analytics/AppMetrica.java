// Stand-in for the AppMetrica SDK's AppMetrica: activation and auto-tracking do nothing, nothing
// is reported anywhere.
package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;

public final class AppMetrica {

    public static void activate(Context context, AppMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
