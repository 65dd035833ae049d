/*
 * Shows a short popup at the bottom of an activity's window that announces new language packs or
 * updates; it slides away after ten seconds or closes when tapped. A fingerprint of the installed
 * content is built from the pack helper: directions and phrasebooks with their versions,
 * dictionaries, and the offline dictionary version. Tapping saves that fingerprint to shared
 * preferences, and later calls to show() stay silent while every current entry is already in the
 * saved list. The latest popup is kept in static fields, and close() leaves a flag that makes the
 * next show() return once without showing. All view work runs on the UI thread.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDictionaryInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PopupNotification {

    /**
     * Log tag and shared-preferences file name both come from the class's simple name.
     */
    private static final String LOG_TAG = PopupNotification.class.getSimpleName();

    public static final String PREF_NAME = PopupNotification.class.getSimpleName();

    /**
     * Задержка прежде чем закрыть всплывающее окно
     */
    public static final long DELAY_CLOSING = 10 * 1000l;

    /**
     * Параметр с последним списком контента
     */
    public static final String PREF_LIST_INFO = "listInfo";

    /**
     * Префикс параметра версии пакета
     */
    public static final String PREF_DIRECT_VERSION = "ver_";

    /**
     * Набор направлений
     */
    public static final String PREF_LIST_DIRECTIONS = "listDirections";

    /**
     * Root view and frame of the most recently created popup; each show() replaces them.
     */
    private static ViewGroup rootView;
    private static FrameLayout frame;

    /**
     * Set by every close() and consumed by the next show(), which clears it and returns, so a
     * close before a show suppresses exactly one popup.
     */
    private static boolean cancel;

    /**
     * Removes the current popup, swallowing any exception. With animation, removal waits for the
     * slide-down to end; if no animation is attached, it falls through to immediate removal.
     */
    public static void close(boolean animated) {

        try {

            cancel = true;

            if (rootView == null) return;
            if (frame == null) return;

            // Nothing happens when the frame is already detached or not visible.
            if (rootView.indexOfChild(frame) == -1)
                return;

            if (frame.getVisibility() != View.VISIBLE)
                return;

            Log.d(LOG_TAG, "close()");

            if (animated) {
                startAnimation(frame, false);
                // Captured locally so that a later show(), which replaces the static fields,
                // cannot make this callback remove the newer popup.
                final ViewGroup root = rootView;
                final FrameLayout f = frame;
                Animation anim = f.getAnimation();
                if (anim != null) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Posted so the view is removed after the animation callback returns,
                            // not during it.
                            root.post(new Runnable() {
                                @Override
                                public void run() {
                                    root.removeView(f);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    });
                    return;
                }
            }
            rootView.removeView(frame);
        }
        catch (Exception e) { }
    }

    /**
     * Builds entries "dt:<direction>_<version>", "pb:<phrasebook>_<version>" and "ed:<direction>",
     * plus "ed:<version>" for the offline dictionary. An exception keeps the entries gathered so
     * far, and an empty result becomes null.
     */
    private static List<String> getCurrentListInfo() {

        List<String> currInfo = new ArrayList<>();

        try {
            List<LanguagePackInfo> packs = LanguagePackHelper.getLangPacksList();
            if (packs != null) {
                for (LanguagePackInfo pack: packs) {
                    for (OfflineDirectionInfo dir: pack.getOfflineDirs()) {
                        currInfo.add(String.format("dt:%s_%s", dir.toString(), dir.getVersion()));
                        PhraseBookInfo pb = dir.getPhraseBook();
                        if (pb != null) currInfo.add(String.format("pb:%s_%s", pb.toString(), pb.getVersion()));
                        if (dir.hasDictionary()) currInfo.add(String.format("ed:%s", dir.toString()));
                    }
                }
            }
            OfflineDictionaryInfo dict = LanguagePackHelper.getDictionaryInfo();
            if (dict != null) currInfo.add(String.format("ed:%s", dict.getVersionAndURL().getVersion()));
        }
        catch (Exception e) { }

        return currInfo.isEmpty() ? null : currInfo;
    }

    /**
     * Decides whether the current content was already announced. Example: saved [a,b,c] with
     * current [a,b] returns true and the popup is suppressed, while current [a,d] returns false. A
     * missing saved list or any exception returns false, so the popup is shown.
     */
    private static boolean isNotificationRepeat(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String prevInfo = pref.getString(PREF_LIST_INFO, null);
            if (TextUtils.isEmpty(prevInfo)) return false;

            List<String> prevList = new ArrayList<>();
            // TextUtils.split takes a regular expression, so the pipe used by join is escaped
            // here.
            prevList.addAll(Arrays.asList(TextUtils.split(prevInfo, "\\|")));
            if (prevList.isEmpty()) return false;

            List<String> currInfo = getCurrentListInfo();
            // With no current content there is nothing new, so it counts as a repeat.
            if (currInfo == null) return true;
            if (currInfo.isEmpty()) return true;
            // More current entries than saved ones means something is new.
            if (currInfo.size() > prevList.size()) return false;

            for (String cinfo: currInfo) {
                boolean repeat = false;
                for (String pinfo: prevList) {
                    if (pinfo.equals(cinfo)) {
                        repeat = true;
                        break;
                    }
                }
                if (!repeat) return false;
            }
        }
        catch (Exception e) { return false; }

        return true;
    }

    /**
     * Called only from a tap on the popup; commit writes synchronously, and a null list leaves the
     * previous record untouched.
     */
    private static void saveNotification(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            List<String> curr = getCurrentListInfo();
            if (curr != null) pref.edit().putString(PREF_LIST_INFO, TextUtils.join("|", curr)).commit();
        }
        catch (Exception e) { }
    }

    /**
     * Guard order matters: the cancel flag is consumed before any other check, so even a call with
     * a null activity clears it.
     */
    public static void show(final Activity activity, LanguagePackHelper.EContentResult state) {

        try {
            if (cancel) {
                cancel = false;
                return;
            }

            if (activity == null) return;

            Window window = activity.getWindow();
            // Skips windows that are not active, e.g. when another window has focus.
            if (!window.isActive()) return;

            if (state == null) return;
            // None means there is nothing to announce.
            if (state == LanguagePackHelper.EContentResult.None) return;

            if (isNotificationRepeat(activity)) {
                return;
            }

            Log.d(LOG_TAG, "show(" + state + ")");

            // текст сообщения по результату
            final LanguagePackHelper.EContentResult state2 = state;

            // уведомление на активити
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // корневой контейнер
                        rootView = (ViewGroup)activity.getWindow().getDecorView().getRootView();

                        // создаем фрейм
                        frame = new FrameLayout(activity);

                        // задаем иерархию визуальных элементов
                        View popup = View.inflate(activity, R.layout.popup_notify, null);

                        // текст извещения
                        TextView label = (TextView)popup.findViewById(R.id.labelInfo);
                        // A tap closes the popup without animation, opens the content screen and
                        // records the current content so it is not announced again.
                        label.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close(false);
                                ContentActivity.start(activity);
                                saveNotification(activity);
                            }
                        });
                        // Updates are the default message; only the two new-pack results select
                        // other strings.
                        int msgId = R.string.popup_updates;
                        switch (state2) {
                            case NewLangPacksAndUpdates:
                                msgId = R.string.popup_new_lang_pack_and_updates;
                                break;
                            case NewLangPacks:
                                msgId = R.string.popup_new_lang_packs;
                                break;
                            default:
                                break;
                        }
                        label.setText(Html.fromHtml(activity.getString(msgId)));

                        // добавляем во фрейм
                        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // The popup is centered at the bottom, 100 pixels above the edge.
                        lps.gravity = Gravity.BOTTOM | Gravity.CENTER;
                        lps.bottomMargin = 100;

                        frame.addView(popup);
                        rootView.addView(frame, lps);

                        // анимация
                        startAnimation(frame, true);

                        // по таймеру убираем
                        final FrameLayout shownFrame = frame;
                        // Each popup gets its own timer, which cancels itself after its single
                        // run.
                        final Timer timer = new Timer(PopupNotification.class.getName());
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // Closes only if this timer's popup is still the current one,
                                    // so an older timer never closes a newer popup.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Обычное закрытие с анимацией
                                            if (frame == shownFrame)
                                                close(true);
                                        }
                                    });
                                }
                                catch(Exception e) { }
                                timer.cancel();
                            }
                        }, DELAY_CLOSING);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e) { }
    }

    /**
     * Slides the view vertically by its own height: in from one height below when visible, out to
     * one height below otherwise. Any exception is ignored.
     */
    public static void startAnimation(View view, boolean visible) {

        // Animators
        float startX=0, endX=0, startY=0, endY=0;

        // slide_up:
        if(visible) {
            startY = 1f;
            endY = 0f;
        }
        // end slide_up

        // slide_down
        else {
            startY = 0f;
            endY = 1f;
        }
        // end slide_down

        try {
            TranslateAnimation animator;
            animator = new TranslateAnimation(Animation.RELATIVE_TO_SELF, startX, Animation.RELATIVE_TO_SELF, endX, Animation.RELATIVE_TO_SELF, startY, Animation.RELATIVE_TO_SELF, endY);
            animator.setDuration(500);
            // Fill-after keeps the view at its final offset, so a slid-out popup stays off screen
            // until it is removed.
            animator.setFillAfter(true);
            view.startAnimation(animator);
        }
        catch (Exception e) {
        }
    }
}
