/*
 * Puts a MAD banner view (AdStaticView) into an AdWhirl layout and drives its rotation. The
 * constructors build the view through createAdView, which also installs a listener that passes
 * view events on to an optional outer listener. Expand and resize events set the shared paused
 * flag, and the matching close events clear it. showMadBanner pushes the view into the layout,
 * then starts a background task that sleeps one cycle. While paused, that task blocks on the
 * "lock" monitor until setPaused(false) wakes it. Back on the UI thread it calls rollover only if
 * rotation has started and the view is attached.
 */
package com.mad.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.adwhirl.AdWhirlLayout;

import java.util.concurrent.Executors;

public class AdWhirlMadAdapter implements AdWhirlLayout.AdWhirlInterface 
{
	private String unusedText; 
	private Dimension adSize;
	private String partnerId;
	private String spaceId;
	private Context context;
	private AdWhirlLayout whirlLayout;
	
	private AdStaticView.AdListener listener = null;
	private AdRequest adRequest = null;
	private AdStaticView adView;
	private Boolean paused = false;
	private Boolean testMode = false;
	private Boolean debugMode = false;
	private Boolean firstShow = true; 

    /**
     * Test and debug modes keep their false defaults here.
     */
    public AdWhirlMadAdapter(AdWhirlLayout adwhirlView, Context context, Dimension adSize, String partnerId, String spaceId) 
    {
    	this.adSize = adSize;       
    	this.partnerId = partnerId;
    	this.spaceId = spaceId;
    	this.context = context;
    	this.whirlLayout = adwhirlView;
    	// Must come after the field assignments, because createAdView builds the view from adSize,
    	// partnerId, spaceId and the two mode flags.
    	this.createAdView();
    }
	
	public AdWhirlMadAdapter(AdWhirlLayout adwhirlView, Context context, Dimension adSize, String partnerId, String spaceId, boolean  testMode, boolean  debugMode )
    {
     
    	this.adSize = adSize;       
    	this.partnerId = partnerId;
    	this.spaceId = spaceId;
    	this.context = context;
    	this.whirlLayout = adwhirlView;
    	this.debugMode =  debugMode;
    	this.testMode = testMode;
    	
        this.createAdView();
    }
	
	public void setRequest(AdRequest request)
	{
		this.adRequest = request;
		// The view gets the request at once, and showMadBanner uses the same object on the first
		// show.
		this.adView.mRequest = this.adRequest;
	}
    
    /**
     * When a view already exists, its duration is carried over to the new view; a duration of 0 is
     * not copied. From the constructors adView is still null, so nothing is carried.
     */
    private void createAdView()
    {
    	long duration = 0;
    	if (this.adView != null)
    	{
    	    duration = this.adView.getDuration();
    	}
    	
        this.adView = new AdStaticView(context, this.adSize, this.partnerId, this.spaceId, this.testMode, this.debugMode );
        this.adView.setAdWhirlAdapter(this);
        if(duration != 0 )
        {
        	this.adView.setDuration(duration);
        }
        
        // The anonymous listener reads adapter.listener each time an event fires, so setListener
        // and clearListener take effect on a view that already exists.
        final AdWhirlMadAdapter adapter = this;
        this.adView.setListener(new AdStaticView.AdListener() {
        	@Override
			public final void onReady() 
        	{
        		if (adapter.listener != null) 
        		{
        			adapter.listener.onReady();
        		}
        	}
        	
        	@Override
			public final void onResize() {
				// Pausing here makes a rotation task that finishes its sleep block instead of
				// rotating away while the ad is resized or expanded.
				adapter.setPaused(true);
        		if (adapter.listener != null) {
        			adapter.listener.onResize();
        		}
        	}
        	
        	@Override
			public final void onExpand() 
        	{
        		adapter.setPaused(true);
        		if (adapter.listener != null) 
        		{
        			adapter.listener.onExpand();
        		}
        	}
        	
        	@Override
			public final void onResizeClose() 
        	{
        		// Unpausing wakes a rotation task that is blocked in waitOnLock.
        		adapter.setPaused(false);
        		if (adapter.listener != null) 
        		{
        			adapter.listener.onResizeClose();
        		}
        	}
        	
        	@Override
			public final void onExpandClose() 
        	{
        		adapter.setPaused(false);
        		if (adapter.listener != null) 
        		{
        			adapter.listener.onExpandClose();
        		}
        	}
        	
        	@Override
			public final void onClick() 
        	{
        		if (adapter.listener != null) 
        		{
        			adapter.listener.onClick();
        		}
        	}
        	
        	@Override
        	public final void onGetResponse(AdResponseStatus status)
        	{
        		if (adapter.listener != null)
        		{
        			adapter.listener.onGetResponse(status);
        		}
        	}
        	
        });
    }
    
    public final Long getDuration() { 
	    return adView.getDuration(); 
    }
    
    public final void setDuration(final Long milliseconds) { 
	    adView.setDuration(milliseconds); 
    }
    
    public final void setListener(AdStaticView.AdListener listener) { 
    	this.listener = listener; 
    }
    
    public final void clearListener() { 
    	this.listener = null; 
    }
    
    public String getSpaceId() {
    	return this.adView.getSpaceId();
    }

    public void setSpaceId(String spaceId) {
    	this.adView.setSpaceId(spaceId);
    }

    public String getPartnerId() {
    	return this.adView.getPartnerId();
    }

    public void setPartnerId(String partnerId) {
    	this.adView.setPartnerId(partnerId);;
    }
    
    public boolean isTestmode() {
		return testMode;
	}

    /**
     * The flag is stored even when there is no view yet, so a later createAdView builds the view
     * with it.
     */
    public void setTestmode(boolean mTestmode) {
		this.testMode = mTestmode;
		if(this.adView != null )
		{
		    this.adView.setTestmode(mTestmode);	
		}
	}
    
	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean mDebug) 
	{
		this.debugMode = mDebug;
		if(this.adView != null )
		{
		    this.adView.setDebugMode(mDebug);	
		}
	}
    
    public boolean isCurrentlyAnimated()
    {
    	return adView.isCurrentlyAnimated();
    }

    @Override
    public void adWhirlGeneric() {
    }
    
    /**
     * Acts only when the value changes. Pausing only sets the flag, which the task checks after
     * its sleep; unpausing also notifies every waiter on the shared "lock" literal, and that
     * literal is one interned object for all instances.
     */
    public void setPaused(boolean shouldPause) {
    	if(!paused.equals(shouldPause))
    	{
        	paused = shouldPause;
        	if (!paused)
        	{
        		// wake up the rotation task waiting in waitOnLock()
        		synchronized ("lock")
        		{
        			"lock".notifyAll();
        		}
        	}
    	}
    }

    public boolean isPaused()
    {
    	return paused;
    }

    
	/**
	 * Called while the caller already holds the "lock" monitor. wait releases it until notifyAll,
	 * and an interrupt just ends the wait.
	 */
	private static void waitOnLock() {
		synchronized ("lock") 
		{
			try 
			{
				"lock".wait();
			} 
			catch (InterruptedException e) {

			}
		}
	}

    /**
     * Rotates only when adView is currently a direct child of whirlLayout.
     */
    protected final void rolloverIfDetached() {
		if (adView.getParent() == whirlLayout) {
			whirlLayout.rollover();
		}
    }
    
    public void showMadBanner()
    {
		// A default request is built once and reused on later calls.
		if (adRequest == null)
		{
			adRequest = new AdRequest.Builder().getRequest();
		}
		
		// First call: push the view and start its banners. Later calls never call showBanners
		// again.
		if(firstShow == true)
		{
			firstShow = false;
			
		    whirlLayout.pushSubView(adView);
		    adView.showBanners(adRequest);	
		}
		else
		{
    	    // If rotation has not started, hand straight over to the next network with no timer
    	    // task.
    	    if(adView.getmBannersRotationStarts() == false)
    	    {
    		    whirlLayout.rollover();
    		    return;
    	    }
    	    else 
    	    {
    		    whirlLayout.pushSubView(adView);
    	    }
		}

		final AdWhirlMadAdapter adapter = this;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
        {
            @Override
            protected Void doInBackground(Void... arguments) 
            {
                return rotateAfterCycle();
            }

            @Override
            protected void onPostExecute(Void args)
            {
            	// Runs on the UI thread after the sleep and any pause wait have ended.
            	rolloverIfReady();
            }

            private Void rotateAfterCycle()
            {
        	    try 
            	{
        	    	// cycleTime is in seconds, e.g. 45 gives 45000 ms; 0 or a negative value keeps
        	    	// the 30000 ms default.
        	    	int sleep = 30000;
                    if (adapter.whirlLayout.extra.cycleTime > 0) 
                    {
                	    sleep = adapter.whirlLayout.extra.cycleTime * 1000;
                    }
                    Thread.sleep(sleep);
                } 
            	catch (InterruptedException e) 
            	{
                    Log.w(AdWhirlMadAdapter.class.getSimpleName(), "Waiting next rotateAd interrupted: " + e.getMessage());
                }
            	
            	// If the ad is paused once the sleep ends, the background thread blocks here until
            	// setPaused(false) notifies it.
            	synchronized ("lock")
            	{
            		if (adapter.paused) 
            			waitOnLock();
            	}
            	return null;
            }
            
            private void rolloverIfReady()
			{
				if(adView.getmBannersRotationStarts() == true && adView.mIsAttached == true)
				{
					whirlLayout.rollover();
				}
			}
        };
        // On API 11 and later, each call gets its own new cached pool rather than the default
        // AsyncTask executor.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
        	task.executeOnExecutor(Executors.newCachedThreadPool());
        } else {
        	task.execute();
        }
    }
}
