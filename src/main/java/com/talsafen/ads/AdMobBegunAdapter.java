/*
 * Drives an ad SDK AdView through string commands. getBannerView creates the view, copies the
 * debug flag, registers this object as its Callback and calls the view's init. init(), part of the
 * Callback interface, sends the initAd command with the pad and block ids. When callback later
 * reports AdLoaded, the adapter sends startAd and reports success, and AdError reports failure.
 * resume and pause send startAd and stopAd, and dismiss stops the view and drops it.
 */
package com.talsafen.ads;

import android.view.View;

import java.util.ArrayList;

import ru.quavatia.adlib.AdView;
import ru.quavatia.adlib.Callback;
import ru.quavatia.adlib.RequestParam;

public class AdMobBegunAdapter extends BaseCustomEventBanner implements Callback {
	
	private String padId;
	private String blockId;
	
	@Deprecated
	public AdMobBegunAdapter() {
	
	}
	
	public AdMobBegunAdapter(String pad_id, String block_id) {
		
		padId = pad_id;
		blockId = block_id;
	}

	
	private static final String EVENT_LOADED = "AdLoaded";
	private static final String EVENT_ERROR = "AdError";
	private static final String EVENT_STARTED = "AdStarted";
	
	private static final String ACTION_INIT = "initAd";
	private static final String ACTION_STOP = "stopAd";
	private static final String ACTION_START = "startAd";
	
	private AdView mBegunView = null;
	
	@Override
	protected View getBannerView() {
		super.getBannerView();
		try{
			mBegunView = new AdView(getContext());
			mBegunView.onDebug = isDebugMode();
			mBegunView.setOnApiListener(this);
			mBegunView.init();
		}catch(Exception e){
			log("getView()",e.getMessage());
			return null;
		}
		return mBegunView;
	}

	@Override
	public void resume() {
		super.resume();
		try{
			// Exceptions are swallowed here, which also covers a null view after getBannerView
			// failed or dismiss already ran.
			mBegunView.api(ACTION_START);
		}catch(Exception e){
		}
	}

	@Override
	public void pause() {
		super.pause();
		try{
			mBegunView.api(ACTION_STOP);
		}catch(Exception e){
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		try{
			mBegunView.api(ACTION_STOP);
		}catch(Exception e){
		}
		mBegunView = null;
	}
	
	// ============================= Events ===================================
	@Override
	public void callback(String event, String msg) {
		log("callback("+event+")");
		try{
			// On AdLoaded the startAd command is sent before success is reported; AdStarted needs
			// no action.
			if(event.equals(EVENT_LOADED)){
				mBegunView.api(ACTION_START);
				setAdLoad(true);
			}else if(event.equals(EVENT_STARTED)){
			}else if(event.equals(EVENT_ERROR)){
				setAdLoad(false);
			}
		}catch(Exception e){
			log("callback() Exception: "+e);
		}
	}

	@Override
	public void init() {
		log("init()");
		try{
			ArrayList<RequestParam> al = new ArrayList<RequestParam>();
			RequestParam rp = new RequestParam();
			rp.name = "environmentVars";
			// With padId "12" and blockId "34" the value becomes "pad_id:12|block_id:34".
			rp.value = "pad_id:"+padId+"|block_id:"+blockId;
			al.add(rp);
			mBegunView.api(ACTION_INIT, al);
		}catch(Exception e){
				log("init() Exception: "+e);
		}
	}

}
