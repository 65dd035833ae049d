/*
 * Activates the AppMetrica analytics SDK with a session timeout of 1800 seconds (30 minutes), adds
 * preload info only when REFERRER is non-empty, and then turns on automatic activity tracking. It
 * inherits connector creation and ad SDK setup from TRRUApplication but, unlike that class, does
 * not consult isNeedAppMetrica before activating.
 */
package com.talsafen.pmtappfree;

import com.yandex.metrica.PreloadInfo;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class FIFAApplication extends TRRUApplication 
{
    //AppMetrica
    private static final String API_KEY = "YOUR_APPMETRICA_API_KEY";
    private static final String REFERRER = "";
    private static final int SESSION_TIMEOUT = 1800;
    // ----------------------------------------------------------------------
    @Override
    protected void initAppMetrica()
    {
        YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder(API_KEY)
                .withSessionTimeout(SESSION_TIMEOUT); //In seconds
        if(!REFERRER.isEmpty())
        {
            final PreloadInfo preloadInfo = PreloadInfo.newBuilder(REFERRER).build();
            YandexMetrica.activate(getApplicationContext(), configBuilder
                    .withPreloadInfo(preloadInfo)
                    .build());
        } else
        {
            YandexMetrica.activate(getApplicationContext(), configBuilder.build());
        }
        
        // app metrica: auto track activities
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
