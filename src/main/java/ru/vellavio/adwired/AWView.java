/*
 * Displays advertising banners inside an Android layout. A request fetches a banner from the core
 * on a background thread and posts it back through a Handler. bannerShow then builds a WebView and
 * places it by banner type: inline in this layout, in a PopupWindow, or as a separate window added
 * through the WindowManager. When the banner page finishes loading, the code starts auto-hide and
 * close-button timers and reports an impression. Taps open either a menu or an advanced
 * full-display WebView window, and adwired: links in either WebView become actions reported to the
 * core. The current banner, its views, popup, timers and place id live in shared fields, so
 * commonRequest calls hide before a new banner is built.
 */
package ru.vellavio.adwired;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdOrientation;
import ru.vellavio.adwired.banner.AdType;
import ru.vellavio.adwired.client.submitter.user.info.AdUserInfo;
import ru.vellavio.adwired.events.OnNoBannerListener;
import ru.vellavio.adwired.events.OnStartListener;
import ru.vellavio.adwired.events.OnStopListener;
import ru.vellavio.adwired.menu.AdMenuElement;
import ru.vellavio.adwired.menu.CallbackElement;
import ru.vellavio.adwired.menu.EmailElement;
import ru.vellavio.adwired.menu.GPSElement;
import ru.vellavio.adwired.menu.LinkElement;
import ru.vellavio.adwired.menu.PhoneElement;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.AWResources;
import ru.vellavio.adwired.utilites.Utilites;

/**
 * JavaScript is enabled on both the banner WebView and the advanced WebView, which this annotation
 * keeps lint from flagging.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AWView extends RelativeLayout {

    /**
     * onStart fires when a request returns a banner, onStop each time selfRemove runs, and
     * onNoBanner when a request returns null; any of them may be null, and every call site checks
     * before calling.
     */
    private OnStartListener onStartListener;
    private OnStopListener onStopListener;
    private OnNoBannerListener onNoBannerListener;
    /**
     * Obtained in init and used to fetch banners, submit user info and report every action for
     * placeId.
     */
    private AWCore core;
    /**
     * Used only for CUSTOM banners: created by showCustom, moved and sized by
     * setCustomBannerSettings, and dismissed by customHide.
     */
    private PopupWindow popup;
    /**
     * bannerHide leaves this field set, so close and cancel actions reported right after hiding
     * still carry the banner.
     */
    private AdBanner banner;
    /**
     * Created anew for each shown banner and set back to null by bannerHide, which is how later
     * callbacks tell that the banner is gone.
     */
    private WebView bannerView;
    private RelativeLayout bannerLayout;
    /**
     * advancedBannerShow replaces these on each call; advancedBannerHide detaches the layout from
     * the window manager but keeps the references.
     */
    private WebView advancedView;
    private ProgressBar advancedProgress;
    private RelativeLayout advancedLayout;
    /**
     * Place id of the most recent accepted request, stored in commonRequest and sent with every
     * action reported to the core.
     */
    private char placeId;
    /**
     * Both timers are started from BannersClient.onPageFinished and cancelled by removeTimers
     * during every bannerHide.
     */
    private Timer autohideTimer;
    private Timer closeButtonTimer;
    private BannerRequestThread bannerRequestThread;
    private WindowManager windowManager;

    /**
     * Back first steps back through the advanced view's own history and closes the window only
     * when there is nothing left to go back to. Returning true consumes every key event, including
     * ACTION_UP and keys other than Back.
     */
    private View.OnKeyListener m_AdvancedOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && advancedView != null) {
                    if (advancedView.canGoBack()) {
                        advancedView.goBack();
                    } else {
                        advancedBannerHide();
                    }
                }
            }
            return true;
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view.
     * BannerRequestThread posts here, so bannerShow and the listeners run on that thread rather
     * than on the request thread. msg.obj is null when no banner was found.
     */
    private Handler onRequestComplete = new Handler() {
        public void handleMessage(Message msg) {
            AdBanner banner = (AdBanner) msg.obj;

            //если баннер не получен, вызываем метод onNoBanner
            if (banner == null) {
                if (onNoBannerListener != null)
                    onNoBannerListener.onNoBanner();
            } else if (onStartListener != null) {
                onStartListener.onStart();
            }

            // Also called with null, in which case isCorrectBanner rejects it and nothing is
            // shown.
            bannerShow(banner);
        }
    };

    /**
     * Both public request forms go through commonRequest; the one-argument form passes empty
     * keywords.
     */
    public void request(char placeId, String keyWords) {
        commonRequest(placeId, keyWords);
    }

    public void request(char placeID) {
        commonRequest(placeID, "");
    }

    /**
     * Прекращает показ баннера, если такой показывается
     */
    public void hide() {
        // Removes the inline, popup or fullscreen banner first, then the advanced window; each
        // method handles its own already-hidden case.
        bannerHide();
        advancedBannerHide();

    }

    /**
     * Wraps the given values, together with the view's context, in an AdUserInfo and hands it to
     * the core; no field of this view changes.
     */
    public void submitUserInfo(String name, String number, int age, int male, int arpu) {
        AdUserInfo info = new AdUserInfo(getContext(), name, number, age, male, arpu);
        core.submitUserInfo(info);
    }

    public void setOnStartListener(OnStartListener listener) {
        onStartListener = listener;
    }

    public void setOnStopListener(OnStopListener listener) {
        onStopListener = listener;
    }

    public void setOnNoBannerListener(OnNoBannerListener listener) {
        onNoBannerListener = listener;
    }

    /**
     * Called from every constructor, so core and windowManager are set before any request or show.
     */
    private void init(Context context) {
        core = AWCore.getInstance(context);
        windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    public AWView(Context context) {
        super(context);
        init(context);
    }

    public AWView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AWView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state

        return super.onSaveInstanceState();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // changed is true when the view's size or position changed, for example after a rotation;
        // the banner's content and visibility are then re-evaluated for the new rotation.
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            changeBannerOrientation();
        }
    }

    private void changeBannerOrientation() {
        // The javascript: URL is pushed into both WebViews so that the loaded page can switch its
        // image to the current orientation.
        String orientationScript = getOrientationScript();

        if (!Utilites.isEmptyString(orientationScript)) {
            if (bannerView != null)
                bannerView.loadUrl(orientationScript);
            if (advancedView != null)
                advancedView.loadUrl(orientationScript);

            // CUSTOM banners get their popup repositioned. Other types only toggle the banner
            // layout's visibility by whether the AdOrientation for the current rotation is
            // allowed. If several entries match, the last one decides; if none matches, visibility
            // is left unchanged.
            if (bannerLayout != null && banner != null) {
                if (banner.getType() == AdType.CUSTOM) {
                    setCustomBannerSettings();
                } else {

                    int rotation = Utilites.getScreenRotation(getContext());
                    for (AdOrientation bannerOrientation : banner.getOrientations()) {
                        if (bannerOrientation.getRotation() == rotation)//ориентация для текущего поворота экрана
                        {
                            int visibility = (bannerOrientation.isAllowed()) ? View.VISIBLE : View.INVISIBLE;
                            bannerLayout.setVisibility(visibility);
                            bannerLayout.invalidate();
                            invalidate();

                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the rotation to the argument for the page's AWImageChange function: rotations 0 and 180
     * give AWPortrait, 90 and 270 give AWLandscape, and any other value gives an empty string.
     * Example: ROTATION_90 yields javascript:AWImageChange("AWLandscape").
     */
    private String getOrientationScript() {
        int rotation = Utilites.getScreenRotation(getContext());
        String bannerOrientation = "";
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                bannerOrientation = "AWPortrait";
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                bannerOrientation = "AWLandscape";
                break;
        }

        String orientationScript = "javascript:AWImageChange(\"" + bannerOrientation + "\")";
        return orientationScript;
    }

    private void commonRequest(char placeID, String keyWords) {
        // On the first call a thread object is created only so that isAlive can be queried. An
        // unstarted thread reports not alive, so the first request goes through. While an earlier
        // request thread is still running, a new request is ignored, together with its place id
        // and keywords.
        if (bannerRequestThread == null) {
            bannerRequestThread = new BannerRequestThread(placeID, "");
        }
        if (!bannerRequestThread.isAlive()) {
            this.placeId = placeID;
            // Hiding before the thread starts clears the previous banner's views, popup, window
            // and timers, so bannerShow builds on empty fields.
            hide();
            bannerRequestThread = new BannerRequestThread(placeID, keyWords);
            bannerRequestThread.start();
        }
    }

    private void bannerHide() {
        // Type-specific teardown happens only when a banner was shown. STANDART needs nothing
        // beyond selfRemove because its layout is a child of this view. Timers are always
        // cancelled and the view references cleared, so a second call finds null references and
        // skips the teardown.
        if (bannerView != null && banner != null) {
            selfRemove();
            AdType type = banner.getType();
            switch (type) {
                case FULLSCREEN:
                    fullscreenHide();
                    break;
                case CUSTOM:
                    customHide();
                    break;
            }
        }
        removeTimers();

        bannerView = null;
        bannerLayout = null;
    }

    /**
     * Called for every banner type, so onStop also fires when a fullscreen or custom banner is
     * hidden.
     */
    private void selfRemove() {
        this.removeAllViews();
        setVisibility(View.INVISIBLE);
        invalidate();
        if (onStopListener != null)
            onStopListener.onStop();
    }

    /**
     * WindowManager.removeView throws IllegalArgumentException when the view is not attached to
     * it, for example if addView in showFullscreen failed; the exception is logged and hiding
     * continues.
     */
    private void fullscreenHide() {
        if (windowManager != null) {
            try {
                if (bannerLayout != null) {
                    bannerLayout.removeAllViews();
                    bannerLayout.setVisibility(View.INVISIBLE);
                    bannerLayout.invalidate();
                }
                windowManager.removeView(bannerLayout);

            } catch (IllegalArgumentException e) {
                AWLog.getInstance().writeErrorLine(e);
            }
        }
    }

    /**
     * The layout is emptied before the popup is dismissed; without a popup, nothing is done here.
     */
    private void customHide() {
        if (popup != null) {
            if (bannerLayout != null) {
                bannerLayout.removeAllViews();
                bannerLayout.setVisibility(View.INVISIBLE);
                bannerLayout.invalidate();
            }
            popup.dismiss();
        }
    }

    /**
     * Timer.cancel discards tasks that have not yet run, so a pending auto-hide or close-button
     * task is dropped. Nulling the fields lets the next onPageFinished create fresh timers.
     */
    private void removeTimers() {
        if (autohideTimer != null) {
            autohideTimer.cancel();
            autohideTimer = null;
        }
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer.purge();
            closeButtonTimer = null;
        }
    }

    /**
     * A banner is shown only when this view has a parent whose own visibility is VISIBLE;
     * ancestors further up are not checked.
     */
    private boolean isVisibleParent() {
        return getParent() != null && ((View) getParent()).getVisibility() == View.VISIBLE;
    }

    /**
     * A banner qualifies when it is non-null, has non-empty content for the current rotation and
     * has a type other than UNDEFINED, so the switch in bannerShow never sees UNDEFINED.
     */
    private boolean isCorrectBanner(AdBanner bannerToShow) {
        int rotation = Utilites.getScreenRotation(getContext());
        return bannerToShow != null && !Utilites.isEmptyString(bannerToShow.getContent(rotation)) && bannerToShow.getType() != AdType.UNDEFINED;
    }

    private void setBannerViewSettings() {
        // A new WebView is built for each shown banner; id 99 anchors the close button's
        // ALIGN_RIGHT and ALIGN_TOP rules in ShowCloseButtonTask.
        bannerView = new WebView(getContext());
        bannerView.setId(99);
        //автоматически на все переход будет возвращать тру, а это значит, что обработчика нажатия вызываться не будет
        //пришлось вынести клики в главный обработчик
        bannerView.setWebViewClient(new BannersClient(getContext()));
        bannerView.setVerticalScrollBarEnabled(false);
        bannerView.setHorizontalScrollBarEnabled(false);
        bannerView.setDrawingCacheEnabled(false);
        bannerView.setScrollbarFadingEnabled(false);
        bannerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        bannerView.clearCache(true);
        bannerView.setInitialScale(1);
        bannerView.setPadding(0, 0, 0, 0);
        // Color value 0 is fully transparent ARGB, so whatever lies behind shows through the
        // banner page's empty areas.
        bannerView.setBackgroundColor(0);

        WebSettings settings = bannerView.getSettings();
        // JavaScript is needed for the AWImageChange calls made from changeBannerOrientation.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    private void showCustom() {
        // bannerView fills bannerLayout; the final popup size comes from setCustomBannerSettings.
        RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        bannerLayout.addView(bannerView, bannerLayoutParams);

        // The popup is shown at 0,0 and immediately moved. It must be assigned before
        // setCustomBannerSettings, which calls popup.update directly.
        popup = new PopupWindow(this);
        popup.setContentView(bannerLayout);
        popup.showAtLocation(bannerLayout, Gravity.NO_GRAVITY, 0, 0);
        setCustomBannerSettings();
    }

    private int getStatusBarHeight(Display display) {
        int result = 0;

        if (getResources() != null) {
            getResources().getIdentifier("status_bar_height", "dimen", "android");
        } else if ((display.getWidth() == 240) && (display.getHeight() == 320)) {
            result = 20;
        } else if ((display.getWidth() == 320) && (display.getHeight() == 480)) {
            result = 25;
        } else if ((display.getWidth() >= 480) && (display.getHeight() >= 800)) {
            result = 25;
        }
        return result;
    }

    private void showFullscreen() {
        if (getContext() != null) {
            WindowManager wm;

            wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // задаю РАЗМЕР и ТИП окна
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    display.getWidth(), display.getHeight(),
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSPARENT);
            // The window covers the full display size, is centred, and uses FLAG_FULLSCREEN.
            params.gravity = Gravity.CENTER;
            params.alpha = 1.0f;
            //Разметка для блока баннер
            RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight());
            // анимируем баннер
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            // The layout animation fades the children in from alpha 0 to 1 over 500 ms after a 500
            // ms delay, so the banner is fully visible about one second after being added.
            anim.setDuration(500);
            anim.setStartOffset(500); //500мсек
            LayoutAnimationController controller = new LayoutAnimationController(anim);
            bannerLayout.setLayoutAnimation(controller);
            // добавляю на экран новую вью в модальном окне
            try {
                // Any exception while attaching is logged and the banner stays unattached;
                // bannerShow still loads the content into bannerView afterwards.
                bannerLayout.addView(bannerView, bannerLayoutParams);
                windowManager.addView(bannerLayout, params);
            } catch (Exception e) {
                AWLog.getInstance().writeErrorLine(e);
            }
        }
    }

    private void showStandart() {
        if (getContext() != null) {
            WindowManager wm;

            wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            int rotation = Utilites.getScreenRotation(getContext());
            // The image size for the current rotation drives the inline banner's height.
            int width = banner.getImageWidth(rotation);
            int height = banner.getImageHeight(rotation);
            Log.e("adwired", "width = " + width);
            Log.e("adwired", "height = " + height);
            Log.e("adwired", "disp width = " + display.getWidth());
            // Scales the image's aspect ratio to the display width. Example: a 320×50 image on a
            // 480-px-wide display gives 480*50/320 = 75. The float cast keeps the division from
            // truncating early. The value is used only when both sizes are positive; otherwise
            // both layouts wrap their content.
            int bannerHeight = Math.round((float) display.getWidth() * height / width);
            Log.e("adwired", "height = " + bannerHeight);
            //Разметка для блока баннер
            RelativeLayout.LayoutParams bannerLayoutParams;
            if (width > 0 && height > 0) {
                bannerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight);
            } else {
                bannerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            getLayoutParams();
            {
                RelativeLayout.LayoutParams parentLayoutParams;
                if (width > 0 && height > 0)
                    parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight);
                else
                    parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // добавляю на экран новую вью в стандартном окне
                bannerLayout.addView(bannerView, bannerLayoutParams);
                // The banner layout becomes a child of this view. The view itself, possibly left
                // INVISIBLE by an earlier selfRemove, is then made visible.
                addView(bannerLayout, parentLayoutParams);
                setVisibility(View.VISIBLE);
                invalidate();
            }
        }
    }

    private void bannerShow(AdBanner bannerToShow) {
        // When the parent is hidden or the banner is rejected, nothing changes, not even the
        // banner field.
        if (isVisibleParent() && isCorrectBanner(bannerToShow)) {
            if (getContext() != null) {
                // Assigned before any view setup because the show methods and WebView clients read
                // the field.
                banner = bannerToShow;
                setBannerViewSettings();
                // Direct-interaction banners get no touch listener, so taps reach the page and its
                // links go through BannersClient. For all other banners, every touch is consumed
                // by onBannerTouchListener.
                if (!banner.isDirectInteraction())
                    bannerView.setOnTouchListener(new onBannerTouchListener());

                // A fresh container is created before the switch because each show method adds
                // bannerView into it.
                bannerLayout = new RelativeLayout(getContext());
                switch (banner.getType()) {
                    case FULLSCREEN:
                        showFullscreen();
                        break;
                    case CUSTOM:
                        showCustom();
                        break;
                    case STANDART:
                        showStandart();
                        break;
                }
                //Загружаю контент баннера
                int rotation = Utilites.getScreenRotation(getContext());
                // Content loads only after the views are placed. When the page finishes,
                // BannersClient.onPageFinished starts the timers and reports the impression.
                bannerView.loadDataWithBaseURL(null, banner.getContent(rotation), "text/html", "utf-8", null);
            }
        }
    }

    private void setCustomBannerSettings() {
        // Applies each allowed orientation entry for the current rotation. Margins are percentages
        // of the display size; banner width and height are passed as given. Example: marginLeft 10
        // and marginTop 20 on a 480×800 display give x = 10*480/100 = 48 and y = 20*800/100 = 160.
        // Multiplying before dividing keeps integer precision. When several entries match, the
        // last update wins.
        final ArrayList<AdOrientation> orientations = banner.getOrientations();
        int rotation = Utilites.getScreenRotation(getContext());
        Display display = windowManager.getDefaultDisplay();
        //нашли кастомный банер, изменяем параметры всплывающего окна
        boolean find = false;
        for (AdOrientation orientation : orientations) {
            if (orientation.getRotation() == rotation && orientation.isAllowed())//ориентация для текущего поворота экрана
            {
                popup.update(orientation.getMarginLeft() * display.getWidth() / 100, orientation.getMarginTop() * display.getHeight() / 100, orientation.getBannerWidth(), orientation.getBannerHeight());
                find = true;
            }
        }
        // With no allowed entry, the popup shrinks to zero size at the origin instead of being
        // dismissed, so a later rotation can enlarge it again.
        if (!find)//банер на данную ориентацию не показывается
            popup.update(0, 0, 0, 0);
    }

    private void adwiredTagProcessing(String url, Context context, boolean isAdvanced) {
        // Handles URLs of the form adwired:command;argument. The prefix check is case-sensitive,
        // while command names are compared ignoring case. Example: adwired:tel;123 splits into
        // params ["adwired:tel", "123"] and command ["adwired", "tel"], building a PhoneElement
        // with "123".
        if (url.startsWith("adwired")) {
            String[] params = url.split(";");
            String[] command = params[0].split(":");

            if (command.length > 1 && command[0].trim().equalsIgnoreCase("adwired")) {
                AdMenuElement menuElement = null;
                // close and cancel hide whichever side sent the link, advanced window or main
                // banner, then report CLOSURE or CANCELED. The banner field survives bannerHide,
                // so the report still carries it.
                if (command[1].equalsIgnoreCase("close")) {
                    if (isAdvanced)
                        advancedBannerHide();
                    else
                        bannerHide();
                    core.sendAction(placeId, banner, AdAction.CLOSURE);
                } else if (command[1].equalsIgnoreCase("cancel")) {
                    if (isAdvanced)
                        advancedBannerHide();
                    else
                        bannerHide();
                    core.sendAction(placeId, banner, AdAction.CANCELED);
                } else if (command[1].equalsIgnoreCase("http")) {
                    LinkElement olme = new LinkElement(context, params[1]);
                    olme.setType("http");
                    menuElement = olme;
                } else if (command[1].equalsIgnoreCase("callback")) {
                    menuElement = new CallbackElement(context, params[1]);
                } else if (command[1].equalsIgnoreCase("mailto")) {
                    menuElement = new EmailElement(context, params[1]);
                } else if (command[1].equalsIgnoreCase("tel")) {
                    menuElement = new PhoneElement(context, params[1]);
                } else if (command[1].equalsIgnoreCase("map")) {
                    menuElement = new GPSElement(context, params[1]);
                } else if (command[1].equalsIgnoreCase("video")) {
                    LinkElement olme = new LinkElement(context, params[1]);
                    olme.setType("video");
                    menuElement = olme;
                }
                // The action returned by the element's onClick is what gets reported; an unknown
                // command leaves menuElement null and reports nothing.
                if (menuElement != null) {
                    core.sendAction(placeId, banner, menuElement.onClick());
                }
            }
        }
    }

    private void advancedBannerShow() {
        try {
            // Only banners flagged advanced that also have advanced content open a window. Any
            // exception while building it is logged, and the window may not appear.
            if (banner != null && windowManager != null && banner.isAdvanced() && banner.getAdvancedContent() != null) {
                //создаю модальное окно показа
                final Context context = getContext();
                if (context != null) {
                    //создаю веб-вью
                    advancedView = new WebView(context);
                    advancedView.setBackgroundColor(Color.WHITE);
                    //подключаю слушателя на переходы в ней
                    advancedView.setWebViewClient(new AdvancedBannersClient(context));
                    //делаю его активным
                    WebSettings settings = advancedView.getSettings();
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    settings.setJavaScriptEnabled(true);

                    advancedView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    advancedView.setScrollbarFadingEnabled(false);
                    advancedView.setInitialScale(30);
                    settings.setSupportZoom(false);

                    //слушатель ключей нажатых
                    advancedView.setOnKeyListener(m_AdvancedOnKeyListener);
                    //загружаю контент рекламы в нее
                    advancedView.setVisibility(View.GONE);//что б он не моргал при загрузке
                    // The content passes through makeDiv, which forces a viewport matching the
                    // display width before loading.
                    advancedView.loadDataWithBaseURL(null, makeDiv(banner.getAdvancedContent()), "text/html", "utf-8", null);
                    //настриваю лайоуты для вью и прогресс бара
                    LayoutParams advBannerlayoutParam = new LayoutParams(Utilites.getDisplaySize(getContext()).x, Utilites.getDisplaySize(getContext()).y);
                    advancedView.setMinimumHeight(Utilites.getDisplaySize(getContext()).y);
                    advancedView.setMinimumWidth(Utilites.getDisplaySize(getContext()).x);
                    // id 77 anchors the close button's ALIGN_RIGHT and ALIGN_TOP rules.
                    advancedView.setId(77);
                    //progress bar
                    advancedProgress = new ProgressBar(getContext());
                    LayoutParams progressLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    progressLP.addRule(RelativeLayout.CENTER_IN_PARENT);
                    advancedProgress.setVisibility(View.GONE);//что б он не моргал при загрузке
                    //основной лайоут
                    advancedLayout = new RelativeLayout(getContext());
                    advancedLayout.addView(advancedView, advBannerlayoutParam);
                    advancedLayout.addView(advancedProgress, progressLP);
                    //кнопка закрыть
                    ImageView advancedButton = new ImageView(getContext());
                    advancedButton.setBackgroundResource(android.R.drawable.btn_dialog);
                    // This button removes only the advanced window; the main banner stays on
                    // screen.
                    advancedButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            advancedBannerHide();
                        }
                    });
                    LayoutParams just = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    just.addRule(RelativeLayout.ALIGN_RIGHT, advancedView.getId());
                    just.addRule(RelativeLayout.ALIGN_TOP, advancedView.getId());
                    advancedLayout.addView(advancedButton, just);

                    // The window covers the display size, and FLAG_FORCE_NOT_FULLSCREEN keeps the
                    // status bar visible.
                    WindowManager.LayoutParams p = new WindowManager.LayoutParams(Utilites
                            .getDisplaySize(getContext()).x, Utilites.getDisplaySize(getContext()).y,
                            WindowManager.LayoutParams.TYPE_APPLICATION,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSPARENT);
                    p.gravity = Gravity.CENTER;
                    windowManager.addView(advancedLayout, p);
                    // The opened action is reported only after addView returns, because an
                    // exception jumps straight to the catch.
                    if (banner != null && core != null)
                        core.sendAction(placeId, banner, AdAction.ADVANCED_IS_OPENED);
                    // The view stays GONE while its content starts loading and is made visible
                    // only after the window is attached.
                    advancedView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
    }

    /**
     * If a viewport meta tag is found, every match is replaced by a fixed viewport carrying the
     * display width, and the content is not wrapped. The pattern needs literal spaces around '='
     * and ignores case. Its greedy .* stops at line breaks, so a match runs to the last '>' on
     * that line.
     */
    private String makeDiv(String htmlContent) {
        //включить скейл только с параметрами по умолчанию
        String viewPortPattern = "<meta name = \"viewport\".*>";
        String viewport = String.format("<meta name=\"viewport\" content=\"width=%d, " + "initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>", Utilites.getDisplaySize(getContext()).x);
        Pattern pattern = Pattern.compile(viewPortPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlContent);
        String div;
        int lenght = htmlContent.length();
        if (matcher.find()) {
            div = matcher.replaceAll(viewport);
        } else {
            // Without a viewport tag, the new viewport goes just before an existing <head>. If
            // there is no <head> but there is an <html>, a head, viewport and "<head/>" block goes
            // before <html>. Otherwise that block is prepended.
            String head = "<head>";
            int ihead = htmlContent.indexOf(head);
            if (ihead >= 0) {
                div = htmlContent.substring(0, ihead) + viewport + htmlContent.substring(ihead, lenght);
            } else {
                String html = "<html>";
                int ihtml = htmlContent.indexOf(html);
                if (ihtml >= 0) {
                    div = htmlContent.substring(0, ihtml) + head + viewport + "<head/>" + htmlContent.substring(ihtml, lenght);
                } else {
                    div = head + viewport + "<head/>" + htmlContent;
                }
            }

            // The result is then wrapped in the AdWrap div, placed before an existing doctype or
            // after a newly prepended one. Example: "<p>x</p>" at width 480 becomes "<!DOCTYPE
            // html><div id="AdWrap" style="position:relative"><head><meta name="viewport"
            // content="width=480, ..."/><head/><p>x</p></div>".
            String doctype = "<!DOCTYPE html>";
            int idoctype = div.indexOf(doctype);
            String insertDiv = "<div id=\"AdWrap\" style=\"position:relative\">";
            int divLenght = div.length();
            if (idoctype >= 0)
                div = div.substring(0, idoctype) + insertDiv + div.substring(idoctype, divLenght) + "</div>";
            else
                div = doctype + insertDiv + div + "</div>";
        }


        return div;

    }

    /**
     * The references are kept, so a second call finds the layout no longer attached; removeView
     * then throws, and the exception is logged.
     */
    private void advancedBannerHide() {
        if (windowManager != null && advancedLayout != null) {
            try {
                windowManager.removeView(advancedLayout);
            } catch (Exception e) {
                AWLog.getInstance().writeErrorLine(e);
            }
        }
    }

    /**
     * Scheduled by onPageFinished after the automatic closing time; it hides the whole banner
     * without reporting an action, unlike the close button.
     */
    class HideTimerTask extends MainThreadTimerTask {

        @Override
        public void executeInMainThread() {
            bannerHide();
        }
    }

    /**
     * Adds the close button after the configured delay. If the banner was hidden in the meantime,
     * bannerLayout is null and nothing is added.
     */
    class ShowCloseButtonTask extends MainThreadTimerTask {

        @Override
        public void executeInMainThread() {
            if (bannerLayout != null && banner != null) {
                ImageView closeButton = new ImageView(getContext());
                switch (banner.getType()) {
                    case FULLSCREEN:
                        closeButton.setBackgroundResource(android.R.drawable.btn_dialog);
                        break;
                    default:
                        closeButton.setBackgroundResource(android.R.drawable.presence_offline);
                        break;
                }
                RelativeLayout.LayoutParams blp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                DisplayMetrics dm = new DisplayMetrics();
                if (getContext() != null) {
                    WindowManager man = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
                    man.getDefaultDisplay().getMetrics(dm);

                    blp.width = ((int) dm.density + 1) * 30;
                    blp.height = ((int) dm.density + 1) * 30;

                    // Size is (int) density plus one, times 20 for inline banners or 25 for custom
                    // and fullscreen ones. Example: density 1.5 truncates to 1, giving 2*20 = 40
                    // px or 2*25 = 50 px. Both branches anchor the button to bannerView's
                    // top-right corner.
                    if (banner.getType() != AdType.CUSTOM && banner.getType() != AdType.FULLSCREEN) {
                        blp.addRule(ALIGN_RIGHT, bannerView.getId());
                        blp.addRule(ALIGN_TOP, bannerView.getId());

                        blp.width = ((int) dm.density + 1) * 20;
                        blp.height = ((int) dm.density + 1) * 20;
                        bannerLayout.addView(closeButton, blp);
                    } else {
                        blp.addRule(ALIGN_RIGHT, bannerView.getId());
                        blp.addRule(ALIGN_TOP, bannerView.getId());

                        blp.width = ((int) dm.density + 1) * 25;
                        blp.height = ((int) dm.density + 1) * 25;
                        bannerLayout.addView(closeButton, blp);
                    }

                    // CLOSURE is reported before hiding, while bannerView and the layout still
                    // exist.
                    closeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            core.sendAction(placeId, banner, AdAction.CLOSURE);
                            bannerHide();
                        }
                    });
                }
            }
        }
    }

    private class AdvancedBannersClient extends WebViewClient {

        private Context context;

        public AdvancedBannersClient(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Null-checked because the progress bar is created after this client is attached and
            // after loading has begun.
            if (advancedProgress != null)
                advancedProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (advancedProgress != null)
                advancedProgress.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // adwired URLs are processed and consumed. Other URLs fall back to the default, which
            // returns false and lets the advanced WebView navigate itself.
            if (url != null && banner != null && core != null) {
                adwiredTagProcessing(url, context, true);
            }
            if (url != null && url.startsWith("adwired"))
                return true;
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class BannersClient extends WebViewClient {
        private Context context;

        public BannersClient(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (bannerView != null && banner != null) {
                // Timers start only for closeable banners, with times given in seconds. Example:
                // 2.5 becomes 2500 ms. Auto-hide is scheduled only for a positive closing time,
                // while the close-button task is always scheduled for closeable banners. The
                // impression is reported on every page finish, closeable or not.
                if (banner.isCloseable()) {
                    if (banner.getAutomaticClosingTime() > 0) {
                        autohideTimer = new Timer("AdWired autohide delay");
                        autohideTimer.schedule(new HideTimerTask(), (long) (banner.getAutomaticClosingTime() * 1000));
                    }
                    closeButtonTimer = new Timer("AdWired close button delay");
                    closeButtonTimer.schedule(new ShowCloseButtonTask(), (long) (banner.getCloseButtonAppearDelay() * 1000));
                }
                core.sendAction(placeId, banner, AdAction.IMPRESSION);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // For non-adwired URLs, a Yes/No dialog is shown. Yes opens the URL with ACTION_VIEW
            // through the stored context, and any failure there is logged. The method always
            // returns true, so the banner WebView never navigates itself.
            super.shouldOverrideUrlLoading(view, url);
            if (url != null && banner != null && core != null) {
                adwiredTagProcessing(url, context, false);
            }
            if (url != null && url.startsWith("adwired"))
                return true;

            if (getContext() != null) {
                AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                AWResources res = AWResources.getInstance(getContext());
                ad.setTitle(res.open_link_title);
                ad.setMessage(res.open_link_message);
                ad.setPositiveButton(res.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(browserIntent);
                        } catch (Exception e) {
                            AWLog.getInstance().writeErrorLine(e);
                        }
                    }
                });
                ad.setNegativeButton(res.dialog_no, null);
                AlertDialog al = ad.create();
                al.show();
            }

            return true;
        }
    }

    /**
     * Acts only on ACTION_UP. A non-advanced banner shows its menu for the place id if one exists;
     * an advanced banner opens the advanced window. Returning true for every event keeps all
     * touches from the WebView.
     */
    private class onBannerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (banner != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Context context = getContext();
                    if (!banner.isAdvanced()) {
                        AlertDialog menu = banner.getMenuForContext(context, placeId);
                        if (menu != null) {
                            menu.show();
                        }
                    } else {
                        advancedBannerShow();
                    }
                }
            }

            return true;
        }
    }

    private class BannerRequestThread extends Thread {

        private char m_PlaceId;
        private String m_keyWords;

        public BannerRequestThread(char placeId, String keyWords) {
            m_PlaceId = placeId;
            m_keyWords = keyWords;
            setName("AWBannerRequestThread");
        }

        @Override
        public void run() {
            // With no Runnable, super.run does nothing. The fetch runs off the view's thread, and
            // its result, which may be null, is logged and sent as the Message obj to
            // onRequestComplete.
            super.run();
            AdBanner banner = core.getBannerForPid(m_PlaceId, m_keyWords);
            AWLog.getInstance().isBannerSelected(banner);
            //теперь сообщу главному потоку о том, что получил
            Message msg = new Message();
            msg.obj = banner;
            onRequestComplete.sendMessage(msg);
        }
    }
}
