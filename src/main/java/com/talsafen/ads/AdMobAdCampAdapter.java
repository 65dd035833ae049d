/*
 * Wraps an ad SDK banner as a custom-event banner for the base class. getBannerView initializes
 * the SDK manager once per adapter, builds a BannerAdView for the placement, registers this
 * adapter as its listener and starts the request. The SDK then calls the listener methods, which
 * log and report the result through setAdLoad: true when the banner is displayed, false when
 * loading fails.
 */
package com.talsafen.ads;

import android.os.Build;
import android.view.View;

import ru.adcamp.ads.AdsManager;
import ru.adcamp.ads.BannerAdView;
import ru.adcamp.ads.ErrorType;

public class AdMobAdCampAdapter extends BaseCustomEventBanner implements BannerAdView.BannerAdViewListener {
	
	private String mPlaceId;
	/**
	 * Set after the first initialize call, so later getBannerView calls on the same adapter skip
	 * initializing the SDK manager again.
	 */
	private boolean mIsInit = false;
	private Boolean mLog = false;
	
	@Deprecated
	public AdMobAdCampAdapter() {
	
	}
	
	public AdMobAdCampAdapter( String placeId, Boolean log){
		mPlaceId = placeId;
		mLog = log;
	}


	@SuppressWarnings("deprecation")
	@Override
	protected View getBannerView() {
		super.getBannerView();
		try{
			// On API levels below 8 the try block does nothing and null is returned, so no banner
			// view is supplied.
			if(Build.VERSION.SDK_INT>=8){
				if( mIsInit == false ){
					// Инициализация при первом запуске
					AdsManager.getInstance().initialize( this.getContext(), mLog, 4 );
					mIsInit = true;
				}
				// Запрос баннера
				BannerAdView bannerView = new BannerAdView( getContext() );
				bannerView.setPlacementId( mPlaceId );
				bannerView.setBannerAdViewListener( this );
				bannerView.showAd();
				return bannerView;
		   }
		}catch(Exception e){
			// An exception from initialization or the request is logged, and the method then also
			// returns null.
			log("getView()",e.getMessage());
		}
		return null;
	}

	@Override
	protected void pause() {
		super.pause();
	}

	@Override
	protected void resume() {
		super.resume();
	}

	@Override
	protected void dismiss() {
		super.dismiss();
	}

	@Override
	public void onBannerClicked( BannerAdView bannerAdView, String somewhereName ) {
		log("onBannerClicked(" + somewhereName + ")");
	}

	@Override
	public void onBannerDisplayed( BannerAdView bannerAdView ) {
		// Баннер показан
		log("onBannerDisplayed()");
		setAdLoad( true );
	}

	@Override
	public void onLoadingStarted( BannerAdView bannerAdView ) {
		log("onLoadingStarted()");
	}
	
	@Override
	public void onLoadingFailed( BannerAdView bannerAdView, ErrorType errorType, String somewhereName ) {
		log("onLoadingFailed(" + errorType +")");
		setAdLoad( false );
	}
}
