/*
 * Shows one message popup at a time at the bottom of an activity's window and removes it on tap or
 * when its timer fires. show checks a static isShowing flag under the class lock. On the UI thread
 * it then inflates popup_notify into a new FrameLayout, adds that to the window's root view and
 * slides it in with startAnimation. The static frame and rootView record the current popup so
 * close can find and remove it, and close clears isShowing so the next show can proceed. A tap on
 * the text closes the popup first and then calls the caller's listener.
 */
package com.talsafen.offlinelib;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PopupMsg
{
    /**
     * The container most recently built by show; the timer compares against it to tell whether its
     * own popup is still the current one.
     */
    private static FrameLayout frame = null;
    private static ViewGroup rootView = null;
    public static final long DELAY_CLOSING = 10_000;
    /**
     * Raised only while close runs and cleared again in its finally block; a show that sees it
     * raised clears it and returns without showing anything.
     */
    private static boolean cancel = false;

    /**
     * Each guard returns early when nothing is attached and visible to remove, but the finally
     * block still runs, so isShowing and cancel are reset even then. Exceptions from removing the
     * view are swallowed.
     */
    public static void close(boolean withAnim)
    {
        try {
            cancel = true;
            if(rootView == null) return;
            if(frame == null) return;
            if(rootView.indexOfChild(frame) == -1) return;
            if(frame.getVisibility() != View.VISIBLE) return;

            if(withAnim)
                startAnimation(frame,false);

            rootView.removeView(frame);
        }
        catch (Exception e)
        {
        }
        finally {
            isShowing = false;
            cancel = false;
        }
    }

    private static boolean isShowing = false;
    /**
     * Returns without effect when the activity is null, its window is not active, or a popup is
     * already showing. msgResId names a string resource that is read as HTML; onClick may be null.
     */
    public static void show(final Activity activity, int msgResId, final View.OnClickListener onClick)
    {
        try
        {
            if(cancel)
            {
                cancel = false;
                return;
            }
            if(activity == null) {
                return;
            }
            if(activity.getWindow().isActive() == false)
            {
                return;
            }

            // The check and the set happen together under the class lock, so of two concurrent
            // calls only one proceeds; the flag stays set until close runs.
            synchronized (PopupMsg.class) {
                if(isShowing) return;
                isShowing = true;
            }

            // View work has to run on the UI thread, so the rest is posted there, which lets show
            // itself be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        isShowing = true;
                        rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                        frame = new FrameLayout(activity);

                        View popup = View.inflate(activity, R.layout.popup_notify, null);
                        {
                            TextView tv;
                            tv = (TextView)popup.findViewById(R.id.labelInfo);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    close(false);
                                    if(onClick != null) {
                                        onClick.onClick(v);
                                    }
                                }
                            });
                            // The string resource is parsed as HTML, so markup in it is rendered
                            // as styled text.
                            tv.setText(Html.fromHtml(activity.getString(msgResId)));
                        }
                        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        // Layout margins are in pixels, so the popup sits 250 px above the bottom
                        // edge whatever the screen density.
                        p.bottomMargin = 250;

                        frame.addView(popup);
                        // Attaching the frame to the decor view's root makes it float over the
                        // activity's content without the activity's own layout holding it.
                        rootView.addView(frame,p);
                        startAnimation(frame,true);

                        // The timer thread only waits. close() touches views, so it is posted back
                        // to the UI thread after DELAY_CLOSING (10 000 ms = 10 s). If the popup
                        // was already closed or replaced by a newer one, nothing is closed.
                        final FrameLayout shownFrame = frame;
                        final Timer timer = new Timer(PopupMsg.class.getName());
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(frame == shownFrame)
                                                close(true);
                                        }
                                    });
                                }
                                catch (Exception ex)
                                {
                                }
                                finally {
                                    // Cancels the timer so its thread ends after this single run,
                                    // whether or not posting to the UI thread succeeded.
                                    timer.cancel();
                                }

                            }
                        }, DELAY_CLOSING);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }


            });
        }
        catch(Exception e)
        {
        }
    }
    /**
     * Slides v vertically by its own height over 500 ms. Sliding in goes from a Y delta of 1, one
     * full height below, up to 0, its resting place; sliding out does the reverse. setFillAfter
     * keeps the view at the end position once the animation finishes.
     */
    public static void startAnimation(View v, boolean slideIn)
    {
        float fromYDelta,toYDelta;
        if(!slideIn) {
            fromYDelta = 0;
            toYDelta = 1;
        }
        else
        {
            fromYDelta = 1;
            toYDelta = 0;
        }
        try {
            TranslateAnimation ta = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, fromYDelta,
                    Animation.RELATIVE_TO_SELF, toYDelta
            );
            ta.setDuration(500);
            ta.setFillAfter(true);
            v.startAnimation(ta);
        }
        catch (Exception e)
        {
        }
    }
}
