package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * WebViewTouchListener
 * Dispatches a shift key press to the fragment's web view frame when a touch moves
 * more than 20 pixels from its starting point.
 */
class WebViewTouchListener implements View.OnTouchListener {

    private float lastTouchX;
    private float lastTouchY;
    final TranslatorFragment fragment;

    WebViewTouchListener(TranslatorFragment fragment) {
        this.fragment = fragment;
        lastTouchX = -1;
        lastTouchY = -1;
    }

    private boolean moved(MotionEvent event) {
        return Math.abs(event.getX() - lastTouchX) > 20
                || Math.abs(event.getY() - lastTouchY) > 20;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down event starts a new gesture, so it always sets the reference point.
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }

        boolean moved = moved(event);

        if (moved) {
            KeyEvent ok = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            ok.dispatch(fragment.webViewFrame);
        }

        // Each event becomes the reference for the next, so moves are measured between consecutive
        // events. After a move, the -1 reset makes the next non-down event at x = 300 count as
        // moved again.
        lastTouchX = moved ? -1 : event.getX();
        lastTouchY = moved ? -1 : event.getY();
        // Returning false leaves the touch to the view's own handling.
        return false;
    }
}
