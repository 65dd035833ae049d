/*
 * Shows a full-screen ad by driving an AdView and displaying it in a separate FullScreenActivity.
 * The constructor creates the view, and the view's init hook sends "initAd" with the request
 * params. Every AdView event is passed on to the user callback, then handled here: "AdLoaded"
 * wakes startAd's waiting thread through lock, "AdStarted" launches the activity on a new thread,
 * and error, close or click-through events finish that activity. startAd may be called before
 * loading completes, because its thread blocks until the ad reports it is loaded.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Display;

import java.util.ArrayList;

public class InterstitialAd {
    private Activity activity;
    private ArrayList<RequestParam> params;
    private FullScreenActivity	fullScreenActivity = null;
    private Object	lock = new Object();
    protected Callback cb;
    protected AdView ad;
	protected int orientation = 1;

    public InterstitialAd(Activity activity, ArrayList<RequestParam> params, boolean debug) {
        this.activity = activity;
        this.params = params;

		Display display = this.activity.getWindowManager().getDefaultDisplay();
		Integer width = display.getWidth();  // deprecated
		Integer height = display.getHeight();  // deprecated
		Float widthDpi = (float)width /height;

		// The value is 0 when the display is wider than tall and 1 otherwise; for example, 1920 by
		// 1080 gives a ratio of 1.78 and therefore 0, while 1080 by 1920 gives 1.
		this.orientation = (widthDpi > 1) ? 0 : 1 ;

        ad = new AdView(activity);
        ad.onDebug = debug;
        ad.fullScreenMode = true;

        ad.setOnApiListener( new Callback() {

          @Override
          public void init() {
            ad.api("initAd",params);
          }

          @Override
          public void callback(String eventName, String eventValue) {
            // пробрасываем наверх
            if ( cb!=null ) {
              cb.callback(eventName, eventValue);
            }
            
            if ( eventName.equals("AdLoaded") ) {
              synchronized(lock) {
                lock.notify();
              }
            }
            
            if ( eventName.equals("AdStarted") ) {
            	Thread createActivity = new Thread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(activity, FullScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    try {
                    	// Holding the shared monitor o while starting the activity lets wait()
                    	// release it until another thread calls notify on o. After that, fsa is
                    	// read; if it is set, this ad is attached to it and notify wakes the
                    	// waiting side.
                    	synchronized(FullScreenActivity.o) {
                    		activity.startActivity(intent);
                    		FullScreenActivity.o.wait();
                    		if ( FullScreenActivity.fsa != null ) {
                    			fullScreenActivity = FullScreenActivity.fsa;
                    			FullScreenActivity.fsa.iad = InterstitialAd.this;
                    			FullScreenActivity.o.notify();
                    		} else {
                    			if ( cb!=null ) {
                    				cb.callback("ActivityException", "Error! A bridge has been reverted with null-pointer object");
                    			}
                    		}
                    	}
                    } catch ( ActivityNotFoundException e ) {
                        if ( cb!=null ) {
                        
                            cb.callback("ActivityException", "Main activity not found!");
                        }
                    } catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
            	});
            	createActivity.start();
            }
            // fullScreenActivity stays null until the AdStarted thread stores it, so these events
            // finish nothing before then.
            if ( eventName.equals("AdError") && fullScreenActivity!= null) {
              fullScreenActivity.finish();
            }
            if ( eventName.equals("AdClose") && fullScreenActivity!= null) {
              fullScreenActivity.finish();
            }
            if ( eventName.equals("AdClickThru") && fullScreenActivity!= null) {
              fullScreenActivity.finish();
            }
          }
        
        });
        ad.init();
    }

    public void setCallback(Callback cb) {
        this.cb = cb;
    }

    public void startAd() {
      Thread tstartAd = new Thread ( new Runnable() {
        @Override public void run() {
          synchronized(lock) {
            // Waits only if loading has not already finished; the AdLoaded branch calls notify
            // under this same lock. api("startAd") then runs while the lock is still held.
            if ( !ad.AdvLoaded ) {
              try {
                lock.wait();
              } catch ( InterruptedException e) {
              }
            }
            ad.api("startAd");
          }
        }
      });
      tstartAd.start();
    }
}
