// Stand-in for the WapStart Plus1 SDK's Plus1BannerView: a plain container; the stand-in asker never
// puts a banner in it.
package ru.wapstart.plus1.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class Plus1BannerView extends FrameLayout {

    public interface OnShowListener {
        void onShow(Plus1BannerView view);
    }

    public Plus1BannerView(Context context) {
        super(context);
    }

    public void enableAnimationFromBottom() {
    }

    public void addListener(OnShowListener listener) {
    }

    public void removeAllBanners() {
        removeAllViews();
    }
}
