package ru.quavatia.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

/**
 * Ad view driven by string actions: "initAd" loads an ad, "startAd" shows a loaded one and
 * "stopAd" hides it. Results come back on the main thread through the Callback. The ad server of
 * this library is not part of the application, so "initAd" always ends in "AdError" (no ad).
 */
public class AdView extends View {
    private static final String TAG = "AdView";

    public boolean onDebug = false;
    public boolean fullScreenMode = false;
    /**
     * True once "initAd" has loaded an ad.
     */
    public boolean AdvLoaded = false;

    private Callback listener = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        super(context);
    }

    public void setOnApiListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * The view is ready at once; the listener hears init() on the main thread.
     */
    public void init() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.init();
            }
        });
    }

    public void api(String action) {
        api(action, new ArrayList<RequestParam>());
    }

    /**
     * May be called from any thread.
     */
    public void api(final String action, ArrayList<RequestParam> params) {
        if (onDebug)
            Log.d(TAG, "api(" + action + ", " + (params == null ? 0 : params.size()) + " params)");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ("initAd".equals(action)) {
                    AdvLoaded = false;
                    event("AdError", "No ad available");
                } else if ("startAd".equals(action)) {
                    if (AdvLoaded) {
                        setVisibility(View.VISIBLE);
                        event("AdStarted", "");
                    }
                } else if ("stopAd".equals(action)) {
                    setVisibility(View.GONE);
                }
            }
        });
    }

    private void event(String eventName, String eventValue) {
        if (onDebug)
            Log.d(TAG, eventName + ": " + eventValue);
        if (listener != null)
            listener.callback(eventName, eventValue);
    }
}
