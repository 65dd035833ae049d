// Stand-in for the WapStart Plus1 SDK's Plus1BannerDownloadListener, with the LoadError and
// BannerAdType types nested in it as the code expects.
package ru.wapstart.plus1.sdk;

public interface Plus1BannerDownloadListener {

    enum LoadError {
        DownloadFailed
    }

    enum BannerAdType {
    }

    void onBannerLoaded(String content, BannerAdType type);

    void onBannerLoadFailed(LoadError error);
}
