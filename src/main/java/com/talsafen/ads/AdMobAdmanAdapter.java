/*
 * Adapts a legacy AdMob custom-event banner request to a myTarget banner component.
 * requestBannerAd builds a JSON slot parameter, stores the legacy listener, and wraps a non-null
 * legacy request in the newer MediationAdRequest interface. The _myTargeListener callbacks forward
 * load success or failure to the stored legacy listener and record the result through setAdLoad.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.PinkiePie;
import com.google.ads.b_2;
import com.google.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.my.target.Tracer;
import com.my.target.ads.mediation.MyTargetAdmobCustomEventBanner;

import java.util.Date;
import java.util.Set;

@SuppressWarnings("deprecation")
public class AdMobAdmanAdapter extends BaseCustomEventBanner {
	MyTargetAdmobCustomEventBanner _myTargetBanner = null;
	/**
	 * Static, so every constructor that takes a slot id overwrites the value shared by all adapter
	 * instances; it stays 0 if only the no-argument constructor was used.
	 */
	static int mSlotId;

	@Deprecated
	public AdMobAdmanAdapter() {
		_myTargetBanner = new MyTargetAdmobCustomEventBanner();
	}

	public AdMobAdmanAdapter(int slotId, String viewid) {
		mSlotId = slotId;
		_myTargetBanner = new MyTargetAdmobCustomEventBanner();
	}

	public AdMobAdmanAdapter(int slotId, String viewid, boolean debug) {
		this(slotId, viewid);
		// Tracer.enabled is a static flag, so this switches tracing for the whole process, not
		// just this adapter.
		Tracer.enabled = debug;
	}

	@Override
	public void dismiss() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	com.google.ads.mediation.customevent.CustomEventBannerListener _listener = null;

	public void requestBannerAd(final com.google.ads.mediation.customevent.CustomEventBannerListener listener,
			Activity activity, String url, String serverParyameters, b_2 size, final MediationAdRequest request,
			Object customEventExtra) {
		String jsonParameter = "";
		// A non-empty server value wins, so "12345" gives {"slotId":"12345"}; otherwise the shared
		// slot id, e.g. 678, gives {"slotId":"678"}.
		if (serverParyameters != null && !serverParyameters.isEmpty()) {
			jsonParameter = String.format("{\"slotId\":\"%s\"}", serverParyameters);
		} else
			jsonParameter = String.format("{\"slotId\":\"%d\"}", mSlotId);

		// The myTarget callbacks read this field when they fire, so it must be set before any of
		// them run.
		this._listener = listener;

		// wrap proxy MediationAdRequest
		com.google.android.gms.ads.mediation.MediationAdRequest wrapRequest = null;
		if (request != null) {
			// Only keywords, location, birthday and testing come from the legacy request;
			// child-directed treatment and gender are fixed at 0, and designed-for-families is
			// false.
			wrapRequest = new com.google.android.gms.ads.mediation.MediationAdRequest() {

				@Override
				public int taggedForChildDirectedTreatment() {
					return 0;
				}

				@Override
				public boolean isTesting() {
					return request.isTesting();
				}

				@Override
				public boolean isDesignedForFamilies() {
					return false;
				}

				@Override
				public Set<String> getKeywords() {
					return request.getKeywords();
				}

				@Override
				public int getGender() {
					return 0;
				}

				@Override
				public Location getLocation() {
					return request.getLocation();
				}

				@Override
				public Date getBirthday() {
					return request.getBirthday();
				}
			};
		}

		if (_myTargetBanner != null) {
			MyTargetAdmobCustomEventBanner banner = _myTargetBanner;
			CustomEventBannerListener bannerListener = _myTargeListener;
			AdSize bannerSize = AdSize.BANNER;
			Bundle extras = new Bundle();
			PinkiePie.DianePie();
		}
	}

	CustomEventBannerListener _myTargeListener = new CustomEventBannerListener() {

		@Override
		public void onAdOpened() {
			// NOP
		}

		@Override
		public void onAdLoaded(View view) {
			_listener.onReceivedAd(view);
			setAdLoad(true);
		}

		@Override
		public void onAdLeftApplication() {
			// NOP
		}

		@Override
		public void onAdFailedToLoad(int errCode) {
			// The error code is dropped because the legacy failure callback takes no arguments.
			_listener.onFailedToReceiveAd();
			setAdLoad(false);
		}

		@Override
		public void onAdClosed() {
			// NOP
		}

		@Override
		public void onAdClicked() {
			// NOP
		}
	};

}
