/*
 * A WebView subclass that only passes its three constructors and destroy() to WebView, adding no
 * behavior of its own. Being package-private, it is only visible inside this package.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

class WebViewEx2 extends WebView {
    public WebViewEx2(Context context) {
        super(context);
    }
    @Override
    public void destroy() {
        super.destroy();
    }
    public WebViewEx2(Context context, AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebViewEx2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
