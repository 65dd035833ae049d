/*
 * Hosts an ad SDK banner view driven by a banner asker that downloads and refreshes banners. The
 * first getBannerView call builds the view, a request for the application id and a configured
 * asker, then starts the asker with onResume. Later calls reuse them, detach the view from its old
 * parent, and force a refresh only when no refresh delay was set. resume and pause forward to the
 * asker, dismiss clears banners and drops both objects so the next call starts over, and the
 * download listener reports the outcome via setAdLoad.
 */
package com.talsafen.ads;

import android.view.View;
import android.view.ViewGroup;

import ru.wapstart.plus1.sdk.Plus1BannerAsker;
import ru.wapstart.plus1.sdk.Plus1BannerDownloadListener;
import ru.wapstart.plus1.sdk.Plus1BannerView;
import ru.wapstart.plus1.sdk.Plus1Request;

public class AdMobWapStartAdapter extends BaseCustomEventBanner implements Plus1BannerDownloadListener,Plus1BannerView.OnShowListener {

	
	private int mAppId;
	private int mRefreshTimeOut = 0;				// Время показа баннера в секундах
	private Plus1BannerView mBannerView = null;
	private Plus1Request mBannerRequest = null;
	private Plus1BannerAsker mBannerAsker = null;
	
	@Deprecated
	public AdMobWapStartAdapter() {

	}
	
	public AdMobWapStartAdapter(int applicationId) {
		
		mAppId = applicationId;
	}
	
	/**
	 * Takes effect only if called before the asker is first created in getBannerView, because the
	 * delay is copied into it just once.
	 */
	public void setRefreshTimeOut(int delayInSeconds){
		
		mRefreshTimeOut = delayInSeconds;
	}
	
	@Override
	protected View getBannerView() {
		super.getBannerView();
		Plus1BannerView view = null;
		try{
			// A non-null asker means the view already exists, so it is only detached from any
			// previous parent and can then be added to a new one.
			if(mBannerAsker == null){
				mBannerView = new Plus1BannerView(getContext());
				mBannerView.enableAnimationFromBottom();
				mBannerView.addListener(this);
			}else if(mBannerView.getParent() instanceof ViewGroup){
				((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
			}
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mBannerView.setLayoutParams(layoutParams);

			if(mBannerAsker == null){		// Инициализируем при первом объявлении баннера
				// Создаем запрос
				if(mBannerRequest == null){
					mBannerRequest = Plus1Request.create().setApplicationId(mAppId);
				}
				mBannerAsker = new Plus1BannerAsker(mBannerRequest, mBannerView);
				mBannerAsker.setRefreshDelay(mRefreshTimeOut);
				mBannerAsker.setRefreshRetryNum(1);
				mBannerAsker.setRemoveBannersOnPause(false);
				mBannerAsker.disableAutoDetectLocation();
				mBannerAsker.setDisabledWebViewCorePausing(true);
				mBannerAsker.setDownloadListener(this);
				mBannerAsker.setCallbackUrl("promt://com.talsafen.translaterufree.ad");
				mBannerAsker.onResume();
			}else{
				// A manual refresh is issued only when no refresh delay was configured, that is,
				// when the delay is 0 seconds.
				if(mRefreshTimeOut == 0){					// Надо вызвать Рефреш
					mBannerAsker.refreshBanner();
				}
			}
			
			view = mBannerView;
		}catch(Exception e){
		}

		
		// Returns null if anything above threw, because view is assigned only after every step
		// succeeded.
		return view;
	}


	// Вызвыается при ошибке загрузки баннера
	@Override
	public void onBannerLoadFailed(Plus1BannerDownloadListener.LoadError error) {
		log("onBannerLoadFailed("+error+")");
		setAdLoad(false);
	}

	@Override
	public void resume() {
		super.resume();
		try{
			mBannerAsker.onResume();
		}catch(Exception e){
		}
	}

	@Override
	public void pause() {
		super.pause();
		try{
			mBannerAsker.onPause();
		}catch(Exception e){
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		try{
			if(mBannerView != null){
				mBannerView.removeAllBanners();
				mBannerView.removeAllViews();
			}
		}catch (Exception e){
		}
		mBannerAsker = null;
		mBannerView = null;
	}


	@Override
	public void onShow(Plus1BannerView banner) {
		log("onShow()");
	}

	@Override
	public void onBannerLoaded(String url, BannerAdType type) {
		log("onBannerLoaded("+url+", "+type+")");
		setAdLoad(true);
	}


}
