/*
 * Supplies a banner view from an ad SDK to the custom-event base class. getBannerView creates a
 * full-size AWView, attaches this adapter as its start, stop and no-banner listener, then requests
 * the ad for the placement. onStart reports a successful load and onNoBanner a failed one via
 * setAdLoad, while dismiss drops the stored view reference.
 */
package com.talsafen.ads;

import android.view.View;
import android.view.ViewGroup;

import ru.vellavio.adwired.AWView;
import ru.vellavio.adwired.events.OnNoBannerListener;
import ru.vellavio.adwired.events.OnStartListener;
import ru.vellavio.adwired.events.OnStopListener;

public class AdMobAdWiredAdapter extends BaseCustomEventBanner implements OnStartListener, OnStopListener, OnNoBannerListener {

	/**
	 * The placement identifier is a single char, passed unchanged to AWView.request.
	 */
	private char mPlaceId;
	private AWView mAWView;
	
	@Deprecated
	public AdMobAdWiredAdapter() {

	}
	
	public AdMobAdWiredAdapter(char placeId) {
		
		mPlaceId = placeId;
	}
	
	@Override
	protected View getBannerView() {
		super.getBannerView();
		try{
			mAWView = new AWView(getContext());
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			mAWView.setLayoutParams(layoutParams);
			mAWView.setOnStartListener(this);
			mAWView.setOnStopListener(this);
			mAWView.setOnNoBannerListener(this);
			if (mAWView != null) {
				mAWView.request(mPlaceId);
			}
		}catch(Exception e){
			log("getView()",e.getMessage());
			// A failure during creation or the request returns null rather than a partly set-up
			// view.
			return null;
		}
		return mAWView;
	}

	@Override
	protected void resume() {
		super.resume();
	}
	@Override
	protected void pause() {
		super.pause();
	}


	@Override
	protected void dismiss() {
		super.dismiss();
		mAWView = null;
	}
	

    @Override
    public void onStart() {
        log("onStart()");
        setAdLoad(true);
    }

    @Override
    public void onStop() {
        log("onStop()");
    }

	@Override
	public void onNoBanner() {
        log("onNoBanner()");
		setAdLoad(false);
	}
    
	
	int reqCount = 0;
}
