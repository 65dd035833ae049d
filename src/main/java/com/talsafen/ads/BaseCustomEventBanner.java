/*
 * Base for custom-event banner adapters. It stores the context, debug flag and AdResultListener
 * passed to init, and turns changes of a load flag into onLoadAd or onErrorAd calls on that
 * listener. Its mediation callbacks have empty bodies, and so do the pause, resume and dismiss
 * hooks that AdMobLoader's adapter enum calls; subclasses can override them.
 */
package com.talsafen.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class BaseCustomEventBanner implements CustomEventBanner
{
    private static final String TAG = BaseCustomEventBanner.class.getSimpleName();

    public static final String VIEW_TAG = "CustomEventBanner";

    private boolean mDebug      = false;
    /**
     * Starts true, so a setAdLoad(true) before any failure reports nothing.
     */
    private boolean mAdLoad     = true;
    private Context mContext    = null;

    protected AdResultListener mAdResultListener = null;


    public boolean isDebugMode()
    {
        return mDebug;
    }

    public void setDebugMode(boolean mode)
    {
        this.mDebug = mode;
    }

    public void init(Context context, AdResultListener mAdResultListener, boolean debug)
    {
        this.mContext = context;
        this.mAdResultListener = mAdResultListener;
        this.mDebug = debug;
    }

    public Context getContext()
    {
        return mContext;
    }

    public boolean isAdLoad()
    {
        return mAdLoad;
    }

    /**
     * Notifies only on a change: true calls onLoadAd, false calls onErrorAd, and nothing is sent
     * while there is no listener.
     */
    public void setAdLoad(boolean load)
    {
        this.log("setAdLoad(" + load + ")");

        if (mAdLoad != load)
        {
            this.log("setAdLoad(" + load + ")");
            mAdLoad = load;

            if (mAdResultListener != null)
            {
                if (mAdLoad)
                    mAdResultListener.onLoadAd();
                else
                    mAdResultListener.onErrorAd();
            }
        }
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String s,
            AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle)
    {

    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    protected View getBannerView()
    {
        this.log("getBannerView()");
        return null;
    }

    CustomEventBannerListener _listener = null;

    protected CustomEventBannerListener getAdListener()
    {
        return _listener;
    }

    protected void setAdListener(CustomEventBannerListener listener)
    {
        this._listener = listener;
    }

    protected void pause()
    {

    }

    protected void resume()
    {

    }

    protected void dismiss()
    {
    }

    /**
     * Same as the three-argument init with debug mode off.
     */
    public void init(Context activity, AdResultListener listener)
    {
        init(activity, listener, false);
    }

    /**
     * The body is empty, so every log call in this class writes nothing unless a subclass
     * overrides it.
     */
    public void log(String message, String tag)
    {
    }

    public void log(String message)
    {
        log(message, null);
    }
}
