/*
 * Drives one banner slot. createAd finds the container by resource id, adds an AdMob view sized
 * from dp to pixels, and sends a request, which can carry custom-event adapters as network extras.
 * A status field (DESTROY, CREATED, START, STOP), changed only through setStatus, orders the
 * lifecycle, and on a fresh loader it is the first resumeAd that builds the ad. A Timer
 * re-requests once enough time has passed since the last load result. A failure animates a
 * fallback view in and reloads at once. Load results arrive through the AdMob listener or, from
 * adapters, through AdResultListener.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdMobLoader implements AdResultListener
{
    /**
     * Lifecycle states; setStatus decides which moves between them are allowed.
     */
    protected enum EStatus {CREATED, START, STOP, DESTROY};

    private static final String LOG_TAG = AdMobLoader.class.getSimpleName();
    private static final boolean AD_TEST = false;
    /**
     * Evaluates to 50000 ms. It is the timer period, and less 15000 it gives the 35000 ms that
     * must pass after the last load result before a tick reloads.
     */
    private static final long AD_TIMEOUT = (60 * 50000) / 60;
    private static final AdSize AD_SIZE_BANNER =  AdSize.BANNER;
    /**
     * Banner size in dp; createAd multiplies it by screen density to get pixels.
     */
    public static final int AD_SIZE_WIDTH = AD_SIZE_BANNER.getWidth();
    public static final int AD_SIZE_HEIGHT = AD_SIZE_BANNER.getHeight();

    /**
     * Static, so every loader instance shares it, YandexAdLoader included; a null or empty
     * s_unitId makes createAd fall back to R.string.admob_unit_id.
     */
    static String s_unitId = "";
    static String s_appId = "";

    private AdView          adMobView;

    protected Activity      mActivity;
    private Timer           mTimer;
    /**
     * When true, requests carry no custom-event extras and the adapter enum is never called.
     */
    private boolean         mOnlyAdMob = false;

    /**
     * Starts at DESTROY, so the first resumeAd takes setStatus's DESTROY-to-START branch and ends
     * up in createAd.
     */
    protected EStatus       status = EStatus.DESTROY;
    protected int           mAdPlaceRes;
    protected View          mOfflineAd;
    /**
     * Mirrors whether the fallback view is showing; visibleOfflineAd compares against it to skip
     * switches that change nothing.
     */
    protected boolean       isVisibleOfflineAd;

    private AdRequest adRequest = null;
    /**
     * Wall-clock ms of the last load success, failure or resume, read and written only under
     * reqTimeLock; while it is still 0, any START tick passes the elapsed-time test.
     */
    long mAdReqTime = 0;

    Object reqTimeLock = new Object();

    /**
     * Each constant pairs an extras label with a custom-event adapter; the adapter stays null
     * until init, and until then pause, dismiss and resume return without doing anything.
     */
    private enum EADMOB_ADAPTERS
    {
        YANDEX("Yandex", null),
        ;

        private String            mLabel;

        private CustomEventBanner mAdapter;

        EADMOB_ADAPTERS(String label, CustomEventBanner adapter)
        {
            mLabel = label;
            mAdapter = adapter;
        }

        public void pause()
        {
            if (mAdapter == null)
                return;

            switch (this)
            {
            default:
                if (mAdapter instanceof BaseCustomEventBanner)
                    ((BaseCustomEventBanner)mAdapter).pause();
            }
        }

        public void dismiss()
        {
            if (mAdapter == null)
                return;

            switch (this)
            {
            default:
                if (mAdapter instanceof BaseCustomEventBanner)
                    ((BaseCustomEventBanner)mAdapter).dismiss();
            }
        }

        public void resume()
        {
            if (mAdapter == null)
                return;

            switch (this)
            {
            default:
                if (mAdapter instanceof BaseCustomEventBanner)
                    ((BaseCustomEventBanner)mAdapter).resume();
            }
        }

        /**
         * Инициализация адаптера.
         *
         * @param activity -- активность
         * @param mAdResultListener -- слушатель
         * @return всегда true
         */

        public boolean init(Activity activity, AdResultListener mAdResultListener)
        {
            boolean emulator = AD_TEST;
            switch (this)
            {
                case YANDEX:
                    // YANDEX builds a new adapter on every call, replacing the one createAd has
                    // just dismissed.
                    mAdapter = new AdMobYandexAdapter("YOUR_YANDEX_BLOCK_ID");
                    ((BaseCustomEventBanner)mAdapter).init(activity, mAdResultListener, emulator);
                    return true;
                default:
                    if (mAdapter != null)
                    {
                        if (mAdapter instanceof BaseCustomEventBanner)
                        {
                            ((BaseCustomEventBanner)mAdapter).init(activity, mAdResultListener, emulator);
                            return true;
                        }
                    }
            }

            return true;
        }
    }

    public static void intializeAdmobSDK(Context context) {
        intializeAdmobSDK(context, null, null);
    }

    /**
     * The app id falls back to R.string.admob_app_id when null or empty and is stored in s_appId.
     * The banner id goes into s_unitId as given, so the one-argument overload leaves it null and
     * createAd then reads the unit id from resources.
     */
    public static void intializeAdmobSDK(Context context, String AdmobAppId, String AdmobBannerId) {
        String AdmobUnitId = AdmobAppId;
        if (AdmobUnitId == null || AdmobUnitId.isEmpty()) {
            AdmobUnitId = context.getResources().getString(R.string.admob_app_id);
        }
        s_unitId = AdmobBannerId;
        s_appId = AdmobUnitId;

        MobileAds.initialize(context);
    }

    protected static void log(String message)
    {
        if (message != null)
            Log.d(LOG_TAG, message);
    }

    /**
     * Only stores its arguments; no view exists until createAd runs, directly or through resumeAd.
     */
    public AdMobLoader(Activity activity, int adPlaceRes, View ad)
    {
        mActivity = activity;

        mAdPlaceRes = adPlaceRes;
        mOfflineAd = ad;
    }

    public AdMobLoader(Activity activity, int adPlaceRes, View offlineAd, boolean onlyAdMob)
    {
        this(activity, adPlaceRes, offlineAd);
        mOnlyAdMob = onlyAdMob;
    }

    /**
     * Both outcomes stamp the request time, so the timer measures from the latest result.
     */
    private AdListener adListener = new AdListener()
    {
        public void onAdFailedToLoad(int errorCode)
        {
            updateReqTime();

            switch (errorCode)
            {
                case 0:
                    log("onAdFailedToLoad(ERROR_CODE_INTERNAL_ERROR)");
                    break;
                case 1:
                    log("onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST)");
                    break;
                case 2:
                    log("onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR)");
                    break;
                case 3:
                    log("onAdFailedToLoad(ERROR_CODE_NO_FILL)");
                    break;
                default:
                    log("onAdFailedToLoad(" + errorCode + ")");
                    break;
            }

            // onErrorAd stamps the time again, shows the fallback view and reloads at once.
            onErrorAd();
        }


        @Override
        public void onAdOpened() {
            log("onAdOpened()");
        }

        @Override
        public void onAdLoaded() {
            log("onAdLoaded()");
            updateReqTime();

            // Hides the fallback view with an animation, unless the loader is stopped or
            // destroyed.
            visibleOfflineAd(false);
        }
    };

    public void onAdClosed() {
    }

    /**
     * Returns without doing anything when there is no activity or no view with mAdPlaceRes.
     * Otherwise it builds, attaches and loads a new banner and starts the timer; any exception is
     * caught and only logged.
     */
    protected void createAd()
    {
        log("createAd()");
        if (mActivity == null)
            return;

        ViewGroup container = (ViewGroup) mActivity.findViewById(mAdPlaceRes);
        if (container == null)
            return;

        // CREATED is set before the view exists. The timer moves it to START on its first tick, 2
        // s after startTimer, and pauseAd moves it to START itself before stopping.
        setStatus(EStatus.CREATED);

        try {

            if (mOfflineAd != null)
            {
                // Records the fallback's current visibility so visibleOfflineAd's early-return
                // check starts from the real state.
                isVisibleOfflineAd = mOfflineAd.getVisibility() == View.VISIBLE;
            }

            // A view left from an earlier create or destroy is detached first, so the container
            // never holds two banners.
            if (adMobView != null)
                container.removeView(adMobView);
            adMobView = new AdView(mActivity);
            String AdmobUnitId = null;
            if (s_unitId != null && !s_unitId.isEmpty()) {
                AdmobUnitId = AdMobLoader.s_unitId;
            } else {
                // s_unitId wins when it is set; otherwise the unit id comes from resources.
                AdmobUnitId = mActivity.getString(R.string.admob_unit_id);
            }
            adMobView.setAdUnitId(AdmobUnitId);

            adMobView.setAdSize(AD_SIZE_BANNER);
            adMobView.setAdListener(adListener);
            adMobView.setVisibility(View.VISIBLE);

            float dpi = mActivity.getResources().getDisplayMetrics().density;
            // dp to px, truncated by the cast: for example, a 320-dp width at density 1.5 gives
            // 480 px.
            int width = (int) (AD_SIZE_WIDTH * dpi);
            int height = (int) (AD_SIZE_HEIGHT * dpi);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            adMobView.invalidate();
            container.addView(adMobView, layoutParams);

            if (mOnlyAdMob)
            {
                adRequest = new AdRequest.Builder().build();
            }
            else
            {
                CustomEventExtras networkExtras = new CustomEventExtras();
                // Each adapter is dismissed and then initialised with this loader as its listener;
                // when init succeeds, the adapter is stored in the extras under its label.
                for (EADMOB_ADAPTERS adapter : EADMOB_ADAPTERS.values())
                {
                    adapter.dismiss();
                    if (adapter.init(mActivity, this))
                        networkExtras.setExtra(adapter.mLabel, adapter.mAdapter);
                }

                for (EADMOB_ADAPTERS adapter : EADMOB_ADAPTERS.values())
                {
                    adapter.dismiss();
                    if (adapter.init(mActivity, this))
                        networkExtras.setExtra(adapter.mLabel, adapter.mAdapter);
                }

                adRequest = new AdRequest
                    .Builder()
                    .addNetworkExtras(networkExtras)
                    .build();
            }

            // adRequest is kept so that refreshAd can resend the same request later.
            adMobView.loadAd(adRequest);

            startTimer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("createAd() Exception: " + e.toString());
        }
    }


    /**
     * setStatus returns false when the loader is already started, and from DESTROY it calls
     * createAd itself, so the body below runs only for a move from CREATED or STOP.
     */
    public void resumeAd()
    {
        try
        {
            if (!setStatus(EStatus.START))
                return;

            log("resumeAd()");
            adMobView.resume();

            if (isVisibleOfflineAd && mOfflineAd != null)
            {
                mOfflineAd.invalidate();
            }

            if (!mOnlyAdMob)
            {
                for (EADMOB_ADAPTERS adapter : EADMOB_ADAPTERS.values())
                    adapter.resume();
            }

            // Resetting the stamp makes the next refresh wait the full 35000 ms after a resume.
            updateReqTime();
            startTimer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("resumeAd() Exception: " + e.toString());
        }
    }

    /**
     * setStatus refuses this when the loader is already stopped or destroyed. Otherwise the timer
     * stops first, then the adapters and the view are paused.
     */
    public void pauseAd()
    {
        try
        {
            // An ad still waiting for its first timer tick is paused like a started one.
            if (status == EStatus.CREATED)
                setStatus(EStatus.START);

            if (!setStatus(EStatus.STOP))
                return;

            log("pauseAd()");
            stopTimer();

            if (!mOnlyAdMob)
            {
                for (EADMOB_ADAPTERS adapter : EADMOB_ADAPTERS.values())
                    adapter.pause();
            }

            adMobView.pause();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("pauseAd() Exception: " + e.toString());
        }
    }

    /**
     * setStatus refuses only a second destroy. The view is destroyed but stays in the container
     * until the next createAd detaches it.
     */
    public void destroyAd()
    {
        try
        {
            if (!setStatus(EStatus.DESTROY))
                return;

            log("destroyAd()");
            stopTimer();

            if (!mOnlyAdMob)
            {
                for (EADMOB_ADAPTERS adapter : EADMOB_ADAPTERS.values())
                    adapter.dismiss();
            }

            adMobView.destroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("destroyAd() Exception: " + e.toString());
        }
    }

    /**
     * visible=true shows the fallback and makes the banner INVISIBLE, which keeps its layout
     * space. The call is ignored when the state would not change or when the loader is stopped or
     * destroyed.
     */
    private void visibleOfflineAd(boolean visible)
    {
        if (isVisibleOfflineAd == visible)
            return;

        if (status == EStatus.DESTROY || status == EStatus.STOP) {
            return;
        }
        log("visibleOfflineAd(" + visible + ")");
        isVisibleOfflineAd = visible;
        try {
            adMobView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

            if (mOfflineAd != null)
            {
                // The banner slides up and out while the fallback slides in from below, or the
                // reverse when the fallback is hidden.
                startAnimation(adMobView, !visible);
                startAnimation(mOfflineAd, visible);
                mOfflineAd.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("visibleOfflineAd() Exception: " + e.toString());
        }
    }

    /**
     * Offsets are fractions of the view's own height. up=true moves it from one height below into
     * place; up=false moves it from its place to one height above. fillAfter keeps the final
     * offset once the 500 ms end.
     */
    public static void startAnimation(View v, boolean up)
    {
        float fromYDelta = up ? 1 : 0;
        float toYDelta = up ? 0 : -1;

        try
        {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
            anim.setDuration(500);
            anim.setFillAfter( true );
            v.startAnimation(anim);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log(e.toString());
        }
    }

    public void setOfflineAd(View ad)
    {
        mOfflineAd = ad;
    }

    /**
     * Synchronized on the loader, the same monitor the timer tick holds. Returns false for a move
     * to the same state and for DESTROY to STOP. DESTROY to START does not set START: it calls
     * createAd, which sets CREATED, and then returns false.
     */
    protected synchronized boolean setStatus(EStatus status)
    {
        if (this.status == status)
            return false;

        if (this.status == EStatus.DESTROY && status == EStatus.STOP)
            return false;

        if (this.status == EStatus.DESTROY && status == EStatus.START)
        {
            createAd();
            return false;
        }

        this.status = status;
        return true;
    }

    protected long getReqTime()
    {
        synchronized (reqTimeLock)
        {
            return mAdReqTime;
        }
    }

    protected void updateReqTime()
    {
        synchronized (reqTimeLock)
        {
            mAdReqTime = System.currentTimeMillis();
        }
    }

    /**
     * Cancels any running timer first, so at most one is active. Ticks run on the Timer's own
     * thread, the first after 2000 ms and then every 50000 ms.
     */
    protected void startTimer()
    {
        if (mTimer != null)
            stopTimer();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                synchronized (AdMobLoader.this)
                {
                    if (AdMobLoader.this.status == EStatus.CREATED)
                    {
                        AdMobLoader.this.setStatus(EStatus.START);
                        Thread.currentThread().setName(LOG_TAG);
                    }
                }

                // Trace: with a result stamped at t, a tick at t+36000 gives 36000 > 35000, so
                // refreshAd runs; a tick at t+30000 waits for the next one.
                if (AdMobLoader.this.status == EStatus.START && System.currentTimeMillis() - AdMobLoader.this.getReqTime() > AD_TIMEOUT - 15000)
                {
                    AdMobLoader.this.refreshAd();
                }
            }
        }
        , 2000, AD_TIMEOUT);
    }

    protected void stopTimer()
    {
        if (mTimer == null)
            return;

        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
    }

    public EStatus getStatus() {
        return status;
    }

    /**
     * Called from the timer thread and from onErrorAd, so the load is posted to the UI thread; it
     * resends the stored adRequest and always returns true.
     */
    public boolean refreshAd()
    {
        try
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // отправляем повторный запрос владельцу отображения рекламы
                        adMobView.loadAd(adRequest);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        log("refreshAd() Exception: " + e.toString());
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("refreshAd() Exception: " + e.toString());
        }

        return true;
    }

    /**
     * Reached both from the AdMob failure callback and from adapters through setAdLoad(false); it
     * reloads at once instead of waiting for the timer.
     */
    @Override
    public void onErrorAd()
    {
        updateReqTime();

        log("onErrorAd()");
        visibleOfflineAd(true);

        // повторный запрос рекламы
        refreshAd();
    }

    /**
     * Reached from adapters through setAdLoad(true).
     */
    @Override
    public void onLoadAd()
    {
        visibleOfflineAd(false);
    }

    @Override
    public AdView getAdMobView() {
        return adMobView;
    }


    /**
     * Returns v and all of its descendants in breadth-first order: a root with children A and B,
     * where A holds C, yields [root, A, B, C].
     */
    protected List<View> getAllChildrenBFS(View v)
    {
        List<View> visited = new ArrayList<View>();
        List<View> unvisited = new ArrayList<View>();
        unvisited.add(v);

        while (!unvisited.isEmpty())
        {
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) child;
            final int childCount = group.getChildCount();
            for (int i=0; i<childCount; i++)
                unvisited.add(group.getChildAt(i));

        }

        return visited;
    }
}
