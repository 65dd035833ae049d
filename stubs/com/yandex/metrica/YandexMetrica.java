// Stand-in for the Yandex Metrica SDK's YandexMetrica: activation and auto-tracking do nothing,
// nothing is reported anywhere.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
