/*
 * Adapts the base screen activity to Huawei Mobile Services. It turns off a push-sales preference
 * before the base setup, initialises Huawei ads with non-personalized requests only, and reads the
 * advertising ID off the main thread. The account screen opens HwAccountActivity and analytics go
 * through HwTracker. Banner ads are added to the adOnlineParent container, and a successful load
 * removes the offline ad.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;
import com.huawei.hms.ads.consent.inter.Consent;
import com.huawei.hms.ads.consent.inter.ConsentUpdateListener;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.io.IOException;
import java.util.List;

public class HwTRRUActivity extends TRRUActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preference is saved with commit, which writes synchronously, before the base setup
        // in super.onCreate runs.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREF_PUSH_SALES", false);
        editor.commit();

        super.onCreate(savedInstanceState);

        HwAds.init(this);
        // The advertising ID lookup runs on its own thread so that onCreate does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOaid(HwTRRUActivity.this);
            }
        }).start();

        // Request non-personalized ads only.
        HwAds.setRequestOptions(HwAds.getRequestOptions().toBuilder().setNonPersonalizedAd(1).build());
    }

    @Override
    protected void showAccountActivity(boolean finishAfterLogin) {
        try {
            getPackageManager().getInstallerPackageName(getPackageName());

            Intent aas = new Intent(getApplicationContext(), HwAccountActivity.class);
            // Passes the close-after-login flag on to the account screen, which is started for a
            // result under request code 12823.
            aas.putExtra("CLOSE_AFTER_LOGIN", finishAfterLogin);
            startActivityForResult(aas, 12823);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initTracker() {
        Tracker.init(new HwTracker(this), this);
    }

    private void checkConsentStatus() {
        Consent consent = Consent.getInstance(this);
        consent.requestConsentUpdate(new ConsentUpdateListener() {
            @Override
            public void onSuccess(ConsentStatus consentStatus, boolean isNeedConsent, List<AdProvider> adProviders) {
            }

            @Override
            public void onFail(String s) {
            }
        });
    }

    @Override
    public void createAd() {
        // No banner is created when isMWMode returns true.
        if (isMWMode())
            return;
        try {
            BannerView bannerView = new BannerView(this);
            bannerView.setAdId("x4nb8pyrwi");
            BannerAdSize bannerAdSize = BannerAdSize.BANNER_SIZE_320_50;
            bannerView.setBannerAdSize(bannerAdSize);
            AdParam adParam = new AdParam.Builder().build();
            // The banner reloads itself every 30 seconds while it is shown.
            bannerView.setBannerRefresh(30);
            bannerView.setAdListener(adListener);
            bannerView.loadAd(adParam);

            // The ad size is in dp, so it is scaled by display density: at a density of 2.0,
            // 320x50 becomes 640x100 pixels.
            float px_dpi = getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    (int) (bannerAdSize.getWidth() * px_dpi), (int) (bannerAdSize.getHeight() * px_dpi));
            ViewGroup parent = findViewById(R.id.adOnlineParent);
            parent.addView(bannerView, params);
        } catch (Exception exception) {
        }
    }

    /**
     * Only a successful load triggers anything: it removes the offline ad so the two do not show
     * at the same time.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            destroyOfflineAd();
        }

        @Override
        public void onAdFailed(int errorCode) {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdLeave() {
        }

        @Override
        public void onAdClosed() {

        }
    };

    /**
     * Fetches the advertising ID info only to make the call; the result is dropped and an
     * IOException is ignored.
     */
    public static void getOaid(Context context) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
        }
    }

    @Override
    public void showAd() {
        boolean isSubscribed = PromtPassportUtils.isSubscribed(this);
        // For subscribed users, or when the QA switch is set, the ad containers are left
        // unchanged.
        if (isSubscribed || QA_DisableAd)
            return;

        ViewGroup groupAdv = findViewById(R.id.adLayout);
        if (groupAdv != null)
            groupAdv.setVisibility(View.VISIBLE);

        ViewGroup viewGroup = findViewById(R.id.native_template);
        if (viewGroup != null)
            viewGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void destroyAd() {
        try {
            // Removes every banner from adOnlineParent. If the container is missing, the call ends
            // early.
            ViewGroup parent = findViewById(R.id.adOnlineParent);
            if (parent == null)
                return;
            parent.removeAllViews();
        } catch (Exception ee) {
        }
    }
}
