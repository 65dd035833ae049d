/*
 * Loads a Yandex native ad into a caller-supplied NativeAdView and binds the ad's assets to views
 * found in the hosting Activity. createAd builds the instance: it stores the view and creates a
 * NativeAdLoader for the ad unit id read from a string resource. updateAd then hides the view and
 * requests an ad. The loader's callback passes a loaded ad to bindNativeAd, which wires each asset
 * view, picks a media view by ad type, and shows the ad view only if binding succeeds. A failed
 * load or bind is only logged, so the view stays hidden.
 */
package com.talsafen.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdMedia;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdType;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;
import com.yandex.mobile.ads.nativeads.template.appearance.BannerAppearance;
import com.yandex.mobile.ads.nativeads.template.appearance.NativeTemplateAppearance;

import java.util.HashMap;
import java.util.Map;

public class YandexNativeAd {

    /**
     * Log tag for load failures, bind errors and the type of each loaded ad.
     */
    private static final String SAMPLE_TAG = "NativeTemplatesExample";

    /**
     * Set by createNativeAdLoader and cast to Activity in bindNativeAd, so it must be an Activity
     * whose layout holds every asset view id used there.
     */
    private Context _context;

    /**
     * Ad unit id read from R.string.yandex_native_id; each request built by refreshNativeAd uses
     * it.
     */
    private String mAdId;
    private NativeAdLoader mNativeAdLoader;
    private NativeAdView mNativeAdView;
    NativeBannerView mNativeBannerView;

    /**
     * Attached to each loaded ad in bindNativeAd; all its callbacks are empty, so clicks,
     * impressions and leaving or returning to the app trigger nothing here.
     */
    private NativeAdEventListener mNativeAdEventListener = new NativeAdEventListener() {
        private void configureMediaView(final NativeAd nativeAd) {
            final NativeAdMedia media = nativeAd.getAdAssets().getMedia();
            if (media != null) {
                media.getAspectRatio();
            }
        }

        @Override
        public void onLeftApplication() { }

        @Override
        public void onReturnedToApplication() { }

        @Override
        public void onImpression(ImpressionData impressionData) { }

        @Override
        public void onAdClicked() { }
    };

    /**
     * Registered on the loader in createNativeAdLoader; a successful load goes straight to
     * bindNativeAd, and a failure only logs the error description.
     */
    private NativeAdLoadListener mNativeAdLoadListener = new NativeAdLoadListener() {

        @Override
        public void onAdFailedToLoad(final AdRequestError adRequestError) {
            Log.d(SAMPLE_TAG, adRequestError.getDescription());
        }

        @Override
        public void onAdLoaded(final NativeAd nativeAd) {
            bindNativeAd(nativeAd);
        }
    };

    /**
     * Called by the load listener for each loaded ad, always binding into the same mNativeAdView.
     */
    private void bindNativeAd(NativeAd nativeAd){
        nativeAd.setNativeAdEventListener(mNativeAdEventListener);

        final NativeAdType nativeAdType = nativeAd.getAdType();
        Log.d(SAMPLE_TAG, nativeAdType.getValue());

        final NativeAdViewBinder.Builder nativeViewBinderBuilder = new NativeAdViewBinder.Builder(mNativeAdView);
        final NativeAdViewBinder nativeAdViewBinder;
        // Each asset view is looked up by id in the Activity layout and cast before the try block
        // below, so a view of the wrong type throws ClassCastException out of this method.
        nativeViewBinderBuilder.setAgeView(((TextView)((Activity)_context).findViewById(R.id.age)))
                .setBodyView(((TextView)((Activity)_context).findViewById(R.id.body)))
                .setCallToActionView(((Button)((Activity)_context).findViewById(R.id.call_to_action)))
                .setDomainView(((TextView)((Activity)_context).findViewById(R.id.domain)))
                .setFeedbackView(((ImageView)((Activity)_context).findViewById(R.id.feedback)))
                .setIconView(((ImageView)((Activity)_context).findViewById(R.id.icon)))
                .setPriceView(((TextView)((Activity)_context).findViewById(R.id.price)))
                .setReviewCountView(((TextView)((Activity)_context).findViewById(R.id.review_count)))
                .setSponsoredView(((TextView)((Activity)_context).findViewById(R.id.sponsored)))
                .setTitleView(((TextView)((Activity)_context).findViewById(R.id.title)))
                .setWarningView(((TextView)((Activity)_context).findViewById(R.id.warning)));

        // App-install ads draw media into the view with id media_app, and every other ad type uses
        // id media; for app-install ads the image size is only logged.
        if (nativeAdType != NativeAdType.APP_INSTALL) {
            nativeViewBinderBuilder.setMediaView(((MediaView) ((Activity) _context).findViewById(R.id.media)));
        }else{
            NativeAdMedia nativeAdMedia = nativeAd.getAdAssets().getMedia();

            NativeAdImage image = nativeAd.getAdAssets().getImage();

            if (image != null) {
                int height = image.getHeight();
                int width = image.getWidth();

                Log.d("YandexNativeAd",String.format("Image h: %d, w: %d", height, width));
            }

            if (nativeAdMedia != null) {
                nativeAdMedia.getAspectRatio();
            }
            nativeViewBinderBuilder.setMediaView(((MediaView) ((Activity) _context).findViewById(R.id.media_app)));
        }

        nativeAdViewBinder = nativeViewBinderBuilder.build();
        // Any exception from binding is logged and leaves the view in the GONE state set by
        // refreshNativeAd; only a successful bind makes it visible.
        try {
            nativeAd.bindNativeAd(nativeAdViewBinder);
            mNativeAdView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.d(SAMPLE_TAG,e.getMessage());
        }
    }


    /**
     * Returns null when adView is null or the ad unit id resource is empty, so callers must check
     * the result; a non-null adView that is not a NativeAdView throws ClassCastException. No ad is
     * requested until updateAd is called.
     */
    public static YandexNativeAd createAd(final Context context, View adView){
        if(adView == null) return null;

        String yandexNativeId = context.getResources().getString(R.string.yandex_native_id);

        if(yandexNativeId == null || yandexNativeId.isEmpty()) return null;

        YandexNativeAd ad = new YandexNativeAd();
        ad.mNativeAdView = (NativeAdView)adView;
        ad.createNativeAdLoader(context, yandexNativeId);
        return ad;
    }

    /**
     * Stores the id and context and registers the load listener, which must be in place before
     * refreshNativeAd calls loadAd.
     */
    private void createNativeAdLoader(final Context context, String adId) {
        mAdId = adId;
        mNativeAdLoader = new NativeAdLoader(context);
        _context = context;
        mNativeAdLoader.setNativeAdLoadListener(mNativeAdLoadListener);


        final NativeTemplateAppearance templateAppearance = new NativeTemplateAppearance.Builder()
                .withBannerAppearance(new BannerAppearance.Builder()
                        .setBackgroundColor(Color.argb(0xFF,0xEF,0xEF,0xEF))
                        .build())
                .build();
    }

    /**
     * Applies the same id check as createAd, so true means createAd returns an instance for any
     * non-null NativeAdView.
     */
    public static boolean isSupported(Context context){
        String yandexNativeId = context.getResources().getString(R.string.yandex_native_id);

        return yandexNativeId != null && !yandexNativeId.isEmpty();
    }

    /**
     * The view stays hidden from here until bindNativeAd binds the new ad. The request asks for a
     * preferred size of 300 wide by 160 high, both passed as strings.
     */
    private void refreshNativeAd() {
        mNativeAdView.setVisibility(View.GONE);
        // Double-brace initialization creates an anonymous HashMap subclass holding the two size
        // parameters.
        final Map<String, String> parameters = new HashMap<String, String>(){{
            put("preferable-height", "160");
            put("preferable-width", "300");
        }};

        final NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder(mAdId)
                .setParameters(parameters)
                .build();
        mNativeAdLoader.loadAd(nativeAdRequestConfiguration);
    }


    /**
     * Does nothing on an instance whose loader or view was never set; each call starts a new load
     * whose result replaces what the view showed.
     */
    public void updateAd() {
        if(mNativeAdLoader == null || mNativeAdView == null) return;
        refreshNativeAd();
    }

}
