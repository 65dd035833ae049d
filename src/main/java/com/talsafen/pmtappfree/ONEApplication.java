/*
 * Application object that lazily builds one shared translation connector, starts in-app billing at
 * process start and configures analytics. onCreate runs the base setup first, then gives each
 * secondary process its own WebView storage, then launches billing, whose success refreshes the
 * login pane. getBilling returns null until onCreate has created the billing object.
 */
package com.talsafen.pmtappfree;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.offlinelib.account.OneInAppBilling;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public class ONEApplication extends PMTApplication
{
	private OneInAppBilling _billing;
	public static final String ACC_ID = "YOUR_ACCOUNT_ID";
	public static final String ACC_KEY = "YOUR_ACCOUNT_KEY";
	
	private final static int Eldorado = 0;
	private final static int Sviaznoy = 1;
	private final static int Maximus = 2;
	
	
	@Override
	public IPromtConnector getConnector(Context context)
	{
		// Created once and cached in the inherited field, so every later caller receives the same
		// connector whatever context it passes.
		if(_connector == null) {
			_connector = new ONEConnector(context, ACC_ID, ACC_KEY);
		}
		
		return _connector;
	}

	@Override
	public OneInAppBilling getBilling()
	{
		return _billing;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
        // From API 28 WebView refuses to share one data directory between processes, so any
        // process other than the main one gets its own suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

		_billing = new OneInAppBilling();
		_billing.startBilling(getApplicationContext(), new OneInAppBilling.IComplete() {
			
			@Override
			public void onSuccess(Object data) {
				PromtPassportUtils.updateLoginPane(getApplicationContext());
			}
			
			@Override
			public void onFail() {
			}
		});
	}
	
	
	@Override
	protected void initAppMetrica()
	{
		if (!isNeedAppMetrica())
			return;

		AppMetricaConfig.Builder builder = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");
		// The timeout is in seconds: 1800 ends a session after 30 minutes of inactivity.
		builder.withSessionTimeout(1800);

		AppMetrica.activate(getApplicationContext(), builder.build());
		AppMetrica.enableActivityAutoTracking(this);
	}

}
