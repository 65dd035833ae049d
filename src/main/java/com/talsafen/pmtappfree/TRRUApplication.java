/*
 * Builds the translation connector lazily from ACC_ID and ACC_KEY, activates AppMetrica only when
 * isNeedAppMetrica allows, and initializes the AdMob SDK after the base onCreate. Activities reach
 * the connector through getConnector, which FIFAActivity calls from createConnector.
 */
package com.talsafen.pmtappfree;

import android.content.Context;

import com.talsafen.ads.AdMobLoader;
import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.yandex.metrica.PreloadInfo;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class TRRUApplication extends PMTApplication {

	/**
	 * Account credentials passed to TranslateRuConnector when the connector is first built.
	 */
	public static final String ACC_ID = "YOUR_ACC_ID";
	public static final String ACC_KEY = "YOUR_ACC_KEY";

    //AppMetrica
	private static final String API_KEY = "YOUR_APPMETRICA_API_KEY";
    private static final String REFERRER = "";
    private static final int SESSION_TIMEOUT = 1800;

	private static final int	Eldorado = 0;
	private static final int Sviaznoy = 1;
	private static final int Maximus = 2;

	// ----------------------------------------------------------------------
	@Override
	public IPromtConnector getConnector(Context context) {

		// The connector is built with the first caller's context and returned unchanged while
		// _connector stays set; the contexts of later callers are not used.
		if ( _connector == null )
			_connector = new TranslateRuConnector(context, ACC_ID,ACC_KEY);

		return _connector;
	}
	// ----------------------------------------------------------------------
	@Override
	protected void initAppMetrica()
	{
		// Skips analytics setup entirely when isNeedAppMetrica returns false. Otherwise a
		// 1800-second (30-minute) session timeout applies, and preload info is added only when
		// REFERRER is non-empty.
		if (!isNeedAppMetrica())
			return;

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
	// ----------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();

		// AdMob is initialized after the base application setup has finished.
		AdMobLoader.intializeAdmobSDK(this);
	}
	// ----------------------------------------------------------------------

}
