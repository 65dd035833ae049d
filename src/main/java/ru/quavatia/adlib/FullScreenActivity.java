package ru.quavatia.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the AdView of an InterstitialAd over the whole screen. On creation it hands itself to the
 * InterstitialAd thread waiting on o (through fsa) and waits until that thread has set iad.
 */
public class FullScreenActivity extends Activity {
    static final Object o = new Object();
    static FullScreenActivity fsa = null;

    InterstitialAd iad = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        synchronized (o) {
            fsa = this;
            o.notify();
            try {
                o.wait();
            } catch (InterruptedException e) {
            }
        }

        if (iad == null) {
            finish();
            return;
        }
        if (iad.ad.getParent() != null)
            ((ViewGroup) iad.ad.getParent()).removeView(iad.ad);
        setContentView(iad.ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
