/*
 * Drives a translator screen: a source text box, language and topic spinners, and a web view that
 * shows the translated HTML. Text arrives by typing, clipboard, share intents, speech or saved
 * history entries; typed, pasted and shared text goes to onTranslateClickHandler, which hands it
 * to the helper, and the answer returns through onTranslateResult, which records a history entry
 * and renders it with updateTranslation. A lazily built connector, guarded by a static lock, holds
 * the active direction and template, and spinner listeners are detached around every code-driven
 * spinner change so those changes are not routed to onSpinnersItemSelected. onInitUI must run
 * first because it binds the views, preferences and helper the other handlers use, and onInitApp
 * then fills the spinners. Flings on the cards clear the result or step through a snapshot of the
 * history queue.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.account.AccountActivity;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtJavaScript;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.tts.PromtTTS;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

/**
 * Abstract base: subclasses supply the spinners, swap button, adapters, background colours and
 * full-screen handling, and newInstance picks the tablet or phone subclass by screen class.
 */
public abstract class TranslatorFragment extends BaseFragment implements IPromtServiceListener, IPromtActivityHelperCallback {
    private static final String TAG = "TranslatorFragment";
    /**
     * When an incoming intent carries this extra with VALUE_EXTRA_TRANSLATE, getExternalSendTo
     * logs a notification-open event instead of an external-share event; translation starts in
     * both cases.
     */
    public static final String EXTRA_TRANSLATE = "com.talsafen.offline.extra.TRANSLATE";
    public static final int VALUE_EXTRA_TRANSLATE = 1;
    protected static final int PROVIDER_TAG = 1;
    /**
     * Static, so shared by every instance: onConfigurationChanged clears it so the next onResume
     * skips the clipboard read, onResume sets it back to true after init, and onInitUI clears it
     * when it already consumed an external intent.
     */
    public static boolean enableClipboardCopy = true;

    /**
     * Holds null until onInitUI has passed its network and data-location checks, so callers
     * reached earlier get null.
     */
    public SharedPreferences getPerferences() {
        return this.prefsUser;
    }
    /**
     * Static lock that serialises lazy creation in getConnector and closing in onDestroy across
     * all instances of this class.
     */
    private static final Object connectorLock = new Object();

    public boolean isOfflineDictionaryAllowed() {
        return true;
    }

    public boolean isOfflineDictionaryExists(int src, int trg) {
        return OfflineDictionaryController.checkDictByDir(getContext(), src, trg);
    }

    /**
     * Offline use needs a subscription; after that it is on when the PREF_OFFLINE_TRANS setting is
     * anything other than "1" (its default), or when there is no network. Example: subscribed,
     * setting "1" and online gives false; the same while offline gives true.
     */
    public boolean isOfflineDictionaryEnabled() {
        if (!PromtPassportUtils.isSubscribed(getContext())) return false;

        SharedPreferences sp = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",
          Context.MODE_PRIVATE);

        return !sp.getString("PREF_OFFLINE_TRANS", "1").equalsIgnoreCase("1") ||
          !PMTNetUtils.isNetworkConnected(getContext());
    }

    /**
     * Reports false only when an installation object exists and is empty, or when fetching it
     * throws; a null installation object counts as installed.
     */
    public boolean isOfflineDictionaryInstalled() {
        try {
            IOfflineDictionaryInstallation offlineDictionaryInstallation = PMTApplication.getOfflineDictionaryInstallation();
            if (offlineDictionaryInstallation != null && offlineDictionaryInstallation.isEmpty()) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void showOfflineDictionarySettings() {
        ContentActivity.start(getContext(), getSourceLangID(), getTargetLangID());
    }

    @Override
    public Object getOfflineDictionarySync() {
        return  PMTApplication.getOfflineDictionarySync();
    }

    protected boolean isNeedWebViewScroll() {
        return true;
    }

    /**
     * Writes a static field on PMTActivityHelper, so the setting reaches every helper instance,
     * not only this fragment's.
     */
    public void setVisibleLinkEDToResult(boolean param) {
        PMTActivityHelper.LINK_ED_VISIBLE = param;
    }

    private PMTActivityHelper helper = null;
    private IPromtConnector connector_ = null;
    /**
     * Set while setSourceText writes the box, so the text watcher skips highlightSource for that
     * code-driven change.
     */
    private boolean mBlockTextChanged = false;
    /**
     * Whether the last completed result was a single word, set in onTranslateResult and read
     * through isWordTranslation.
     */
    private boolean mIsWordTranslation = false;

    /**
     * Returns the same connector object, cast to this interface; a connector that does not
     * implement it makes the cast throw.
     */
    public IForvoConnector getForvoConnector() {
        return (IForvoConnector) getConnector();
    }

    @Override
    public IOfflineDictionary getOfflineDictionary() {
        if (!PromtPassportUtils.isSubscribed(getContext())) return null;

        return PMTApplication.getOfflineDictionary();
    }

    /**
     * Builds the connector on first use under connectorLock and registers this fragment as its
     * listener. If creation throws, the error is logged, null is returned and the next call tries
     * again, so callers must cope with a null connector.
     */
    @Override
    public IPromtConnector getConnector() {
        synchronized (connectorLock) {
            if (connector_ == null) {
                try {
                    connector_ = createConnector();
                    connector_.setListner(this);
                } catch (Exception exception) {
                    Log.d("TranslationFragment", "getConnector - Exception: " + exception.toString());

                }
            }
            return connector_;
        }
    }

    @Override
    public PMTActivityHelper getHelper() {
        return helper;
    }

    /**
     * The host activity must be a PMTProjActivityBase; any other host makes the cast throw.
     */
    @Override
    public PromtTTS getTTS(Activity activity, TextToSpeech.OnInitListener speakTextOnInitListener) {
        PMTProjActivityBase a = (PMTProjActivityBase) activity;
        return a.getTTs(speakTextOnInitListener);
    }

    /**
     * Delegates to the host activity, which must be a PMTProjActivityBase; called only from
     * getConnector when no connector exists yet.
     */
    protected IPromtConnector createConnector() throws PromtServiceException {
        PMTProjActivityBase parent = (PMTProjActivityBase) getActivity();
        return parent.createConnector();
    }

    protected ActionBar getActionBar() {
        return ((DrawerMenuActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Each adapter factory runs at most once per fragment, from the lazy getters
     * getSrcSpinnerAdapter, getTrgSpinnerAdapter and getTopicsSpinnerAdapter.
     */
    protected abstract ToolbarSpinnerAdapter CreateSrcSpinnerAdapter();

    protected abstract ToolbarSpinnerAdapter CreateTrgSpinnerAdapter();

    protected abstract ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter();

    private ViewFlipper  mViewFlipper;


    /**
     * Empty here; onInitUI and onConfigurationChanged call it with the fragment's root view.
     */
    private void onTabletRightMarginChange(View aView)
    {
    }

    /**
     * Left fling: drops the entry opened from an intent, empties source and result, rebuilds the
     * history snapshot at position 0, then slides the result layout out over 500 ms and sets it
     * GONE only when the animation ends, so it stays drawn while it moves.
     */
    protected void onSwipeLeft() {
        _curHistoryElement = null;
        clearTextFields(true);
        clearHistoryBuf();
        setActionMode(ActionMode.Normal);
        Animation outAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.out_left);
        outAnimation.setDuration(500);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.layoutResult).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.layoutResult).startAnimation(outAnimation);
    }

    private void onSwipeUp() {
    }

    /**
     * Opens the result in a separate full-screen text activity without the auto-close flag.
     */
    protected void ToggleTrgFullScreen() {
        ToggleTrgFullScreen(false);
    }

    /**
     * Runs on the UI thread. The bundle carries the share text (null when no entry is current), an
     * "autoclose" value of "1" only when requested, and the current orientation; the activity is
     * started with request code 289. Any failure is only printed.
     */
    protected void ToggleTrgFullScreen(final boolean autoClose) {
        runOnUiThread(new Runnable() {


            public void run() {
            try{
                Bundle bundle = new Bundle();
                bundle.putString("target", getText4Share());
                if (autoClose)
                        bundle.putString("autoclose", "1");
                bundle.putInt("orientation", getResources().getConfiguration().orientation);
                Intent intent = new Intent(getActivity(), ShowTextActivity.class);
                intent.putExtras(bundle);
                Tracker.eventShowScreen(getActivity(), Tracker.Screen.FullScreen.name());
                startActivityForResult(intent, 289);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            }
        });

    }

    /**
     * Text used by share, copy, speak and full screen: the joined shareText arguments found in the
     * entry's HTML, or the entry's short translation when none are found; null when there is no
     * current entry.
     */
    private String getText4Share()
    {
        HistoryElement elem = getCurHistoryElement();
        if(elem == null) return null;

        String text = getCopyAndShareText(elem.translation);
        if (text.isEmpty())
            text = elem.short_translation;

        return text;
    }

    /**
     * Collects the argument of every javascript:shareText('...') link that ends with the closing
     * quote and >. For href="javascript:shareText('Hi\nyou')"> with \n written as backslash and n,
     * group 1 is 'Hi\nyou'), each ') becomes a line break, the leading quote is cut and the
     * backslash-n becomes a real line break, giving Hi, break, you, break. Pieces from several
     * links are appended in order; no match gives an empty string.
     */
    private String getCopyAndShareText(String html)
    {
        String text = "";
        Pattern MY_PATTERN = Pattern.compile("\"javascript:shareText\\(('(.*?)'\\))\">");
        Matcher m = MY_PATTERN.matcher(html);
        while (m.find()) {

            String s = m.group(1);
            if(s.endsWith("')"))
                s = s.replace("')", "\n");
            if(s.startsWith("'"))
                s = s.substring(1);
            s = s.replace("\\n", "\n");
            text = text + s;
        }

        return text;
    }
    /**
     * An entry set from an intent wins; otherwise the snapshot is read from its end, position 0
     * being its last element. Example: 5 entries at position 1 give index 5 - 1 - 1 = 3; null once
     * the position reaches the length.
     */
    protected HistoryElement getCurHistoryElement() {

        if (_curHistoryElement != null)
            return _curHistoryElement;

        return getHistoryArray().length > mHistoryPosition ? getHistoryArray()[mHistory.length - mHistoryPosition - 1] : null;

    }

    /**
     * Lets subclasses set the flag that stops the text watcher from highlighting the source on the
     * next edits.
     */
    protected void BlockTextChanged(boolean set_block) {
        mBlockTextChanged = set_block;
    }

    /**
     * Right fling: advances one slot in the history snapshot and does nothing at the end. The main
     * content slides out, the entry is shown with -1 so showHistoryItem keeps the position just
     * advanced, and the content then slides back in from the left, each leg 500 ms.
     */
    protected void onSwipeRight() {
        _curHistoryElement = null;
        HistoryElement he = getNextHistoryElement();
        if (he == null) return;

        Animation outAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.out_right);
        outAnimation.setDuration(500);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showHistoryItem(he, -1);
                Animation inAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.in_left);
                inAnimation.setDuration(500);
                inAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                findViewById(R.id.layoutMainContent).startAnimation(inAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.layoutMainContent).startAnimation(outAnimation);
    }

    protected void onSwipeDown() {
    }

    /**
     * Filled lazily by the getters below, so each spinner keeps one adapter instance for the
     * fragment's life.
     */
    ToolbarSpinnerAdapter mSA_Src, mSA_Trg, mSA_Topics;


    protected ToolbarSpinnerAdapter getSrcSpinnerAdapter() {
        if (mSA_Src == null)
            mSA_Src = CreateSrcSpinnerAdapter();

        return mSA_Src;
    }

    protected ToolbarSpinnerAdapter getTrgSpinnerAdapter() {
        if (mSA_Trg == null)
            mSA_Trg = CreateTrgSpinnerAdapter();


        return mSA_Trg;
    }

    protected ToolbarSpinnerAdapter getTopicsSpinnerAdapter() {
        if (mSA_Topics == null)
            mSA_Topics = CreateTopicsSpinnerAdapter();

        return mSA_Topics;
    }

    protected abstract Spinner getSpinnerInDir();

    protected abstract Spinner getSpinnerOutDir();

    protected abstract Spinner getSpinnerTopics();

    protected abstract ImageButton getSwapButton();

    protected abstract int getSourceViewBgColor();

    protected abstract int getTargetViewBgColor();

    /**
     * Normal and Highlighted are requested by touch, IME-back, clear and keyboard handlers;
     * Unknown is only the starting value.
     */
    protected enum ActionMode {Unknown, Normal, Highlighted}

    /**
     * The card last touched or focused; changes pass through setActiveCard so onSetActiveCard
     * fires only on an actual change.
     */
    protected enum ActiveCard {Unknown, Src, Trg}

    /**
     * Trimmed copy of the last text written by setSourceText; this is what gets sent for
     * translation and what getSource reports.
     */
    private String textSource;
    private FloatingActionButton fabTranslate;

    @Override
    public String getSource(){
        return textSource;
    }

    /**
     * The body is empty here, so in this class mActionMode keeps its initial Unknown value;
     * setSrcFullScreen reads that value.
     */
    protected void setActionMode(ActionMode mode) {


    }

    protected ActionMode getActionMode() {
        return mActionMode;
    }

    private void setActiveCard(ActiveCard newActiveCard) {
        if (mActiveCard == newActiveCard)
            return;

        mActiveCard = newActiveCard;

        onSetActiveCard(mActiveCard);
    }

    protected void onSetActiveCard(ActiveCard newActiveCard) {
    }

    /**
     * Converts density-independent pixels with the display density; at density 2.0, 16 dp gives 32
     * px.
     */
    protected float Dip2Pixels(int dip) {
        Resources r = getContext().getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return px;
    }

    protected ActionMode mActionMode = ActionMode.Unknown;
    protected ActiveCard mActiveCard = ActiveCard.Unknown;

    protected abstract boolean isTrgFullScreen();

    protected abstract void setTrgFullScreen(boolean fullScreen);

    protected abstract void startTutorial();

    /**
     * Identifies which spinner fired so onSpinnersItemSelected can branch on it.
     */
    enum EControl {SPINNER_TPL, SPINNER_IN_DIR, SPINNER_OUT_DIR}

    public SharedPreferences prefsUser;
    /**
     * Set at the end of onInitApp's UI pass; until then onResume skips the clipboard check.
     */
    private boolean isInitApp = false;
    /**
     * Analytics values refreshed by fillTrackParams right before each Tracker event that takes
     * them.
     */
    String userDir;
    String template;
    String src, trg;

    /**
     * Private and only set here, so it stays true; it is the first gate of the clipboard
     * auto-paste condition.
     */
    private boolean isPasteText = true;
    /**
     * Gate for onTranslateClickHandler: true means text is waiting to be translated. It is cleared
     * when a request starts and set again by edits, by a start that throws, and by
     * onTranslateResult from its isComplete flag, so one request is not sent twice.
     */
    private boolean isCompleteTranslation = false;
    protected Spinner spinnerInDir;
    protected Spinner spinnerOutDir;
    protected Spinner spinnerTpl;
    private ImageButton ibTranslate;
    private ImageButton ibMic;
    private ImageButton ibClrText;
    protected ImageButton ibPhoto;
    protected ImageButton ibSwap;
    protected EditTextEx edText;
    protected WebViewEx webViewFrame;

    /**
     * Both ids are written with commit, which writes synchronously; updateTemplates calls this on
     * every template refresh.
     */
    public void saveBothLangToPref(int inLan, int outLang) {
        SharedPreferences.Editor ed = prefsUser.edit();

        ed.putInt("PREF_IN_LANG", inLan);
        ed.putInt("PREF_OUT_LANG", outLang);
        ed.commit();
    }

    private void saveInLangToPref(int inLang) {
        SharedPreferences.Editor ed = prefsUser.edit();

        ed.putInt("PREF_IN_LANG", inLang);
        ed.commit();
    }

    private void saveOutLangToPref(int outLang) {
        SharedPreferences.Editor ed = prefsUser.edit();

        ed.putInt("PREF_OUT_LANG", outLang);
        ed.commit();
    }

    /**
     * Saved source language id, or def when none has been stored yet.
     */
    private int loadInLangToPref(int def) {

        return prefsUser.getInt("PREF_IN_LANG", def);
    }

    private int loadOutLangToPref(int def) {

        return prefsUser.getInt("PREF_OUT_LANG", def);
    }

    /**
     * The saved template id lives under PREF_TPL_2; def is returned when nothing is stored.
     */
    private String loadTplPref(String def) {
        return prefsUser.getString("PREF_TPL_2", def);
    }

    private void saveTplPref(String tplID) {
        SharedPreferences.Editor ed = prefsUser.edit();
        ed.putString("PREF_TPL_2", tplID);
        ed.commit();
    }

    GestureDetectorCompat mGestDetector;

    /**
     * Picks the tablet or phone subclass from the screen class reported by PMTUtils.isTablet.
     */
    public static TranslatorFragment newInstance(Context contex)
    {
        if(PMTUtils.isTablet(contex))
        {
            return new TranslatorFragmentTablet();
        }
        else
        {
            return  new TranslatorFragmentPhone();
        }
    }

    /**
     * HTML of the result on screen, exposed to subclasses by getTargetHtm and reset to empty when
     * the result view is cleared.
     */
    private String mTargetHtml = "";

    /**
     * Offset back from the end of the snapshot; 0 addresses its last element.
     */
    private int mHistoryPosition = 0;
    /**
     * Snapshot of the history queue, rebuilt lazily after clearHistoryBuf; swipes walk this array
     * without reloading history.
     */
    HistoryElement[] mHistory = null;
    /**
     * Queue the snapshot was copied from; the favourite toggle saves this queue back to history
     * after flipping an entry's flag.
     */
    Queue<HistoryElement> mHistoryQ = null;
    /**
     * Entry opened from a history or favourites intent; while set it overrides the snapshot
     * lookup, and swipes and new results clear it.
     */
    HistoryElement _curHistoryElement = null;
    View mPrevView = null;

    /**
     * Loads the queue and copies it into an array on the first call after a reset, resetting the
     * position to 0; later calls return the same array.
     */
    HistoryElement[] getHistoryArray() {
        if (mHistory == null) {
            mHistoryQ = History.get().getElements(getActivity());
            mHistory = new HistoryElement[mHistoryQ.size()];
            mHistoryQ.toArray(mHistory);
            mHistoryPosition = 0;
        }
        return mHistory;
    }

    private void setHistoryView(HistoryElement histElem) {
        if (mPrevView == null)
            mPrevView = getActivity().getLayoutInflater().inflate(R.layout.translation_card, null);
    }

    /**
     * Advances only while another slot remains: with 3 entries the position goes 0, 1, 2, after
     * which null is returned and the position stays put.
     */
    HistoryElement getNextHistoryElement() {
        getHistoryArray();
        int mHistoryArrSize = getHistoryArray().length;
        HistoryElement res = null;
        if (mHistoryArrSize > mHistoryPosition + 1) {
            ++mHistoryPosition;
            res = getCurHistoryElement();
        }
        return res;
    }

    /**
     * Null is ignored. The text is trimmed and written with mBlockTextChanged set, so the watcher
     * still runs and marks the text as pending but does not highlight the source.
     */
    private void setSourceText(final String srcText) {
        if (srcText == null) return;
        textSource = srcText.trim();
        mBlockTextChanged = true;
        Log.d(TAG, "setSourceText - 1");
        edText.setText(textSource);
        Log.d(TAG, "setSourceText - 2");
        mBlockTextChanged = false;
    }

    protected void setEditText(final String srcText) {
        edText.setText(srcText);
    }

    /**
     * Records the clip as seen before asking, so the same clip is not offered again even if the
     * popup is dismissed; only a tap pastes it.
     */
    private void checkClipboardPaste(final String clipText) {
        prefsUser.edit().putString("PREF_LAST_CLIPBOARD_TEXT", clipText).commit();
        PopupMsg.show(getActivity(), R.string.clipboard_text_request2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyTextFromClipboard(clipText);
            }
        });
    }

    /**
     * Pastes the clip as the new source, clears the old result and history position and logs the
     * paste length. Plain text is translated at once; a clip that is a URL after lower-casing is
     * only highlighted.
     */
    private void copyTextFromClipboard(String clipText) {
        prefsUser.edit().putString("PREF_LAST_CLIPBOARD_TEXT", clipText).commit();

        setSourceText(clipText);
        clearTextFields(false);

        clearHistoryBuf();
        fillTrackParams();
        Tracker.eventBufferInsert(clipText.length(), template, src, trg, userDir);
        if (!PMTNetUtils.isURL(clipText.toLowerCase(Locale.getDefault())))
        {
            isCompleteTranslation = true;
            onTranslateClickHandler(null);
        }
        else
            highlightSource(true);
    }

    /**
     * Only for the fragment the user sees. With setting "2" (the default) the clip is taken only
     * when the box is empty; with "1" or "4" it is taken regardless. A clip equal to the box text
     * or to the last seen clip is skipped; otherwise "4" asks first and any other setting pastes
     * at once. Example: setting "2" with "abc" in the box does nothing.
     */
    public void setClipboardText() {

        if (!getUserVisibleHint()) return;

        try {

            if (isPasteText && (edText.getText().length() == 0
                    && prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("2") == 0
                    || prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("1") == 0
                    || prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").equalsIgnoreCase("4"))) {
                String clipText = PMTUtils.getClipboardText(getContext(), false);

                if (clipText != null && clipText.length() > 0) {
                    if (clipText.equals(edText.getText().toString()))
                        return;

                    if (clipText.compareTo(prefsUser.getString("PREF_LAST_CLIPBOARD_TEXT", "")) != 0)
                        if (prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").equalsIgnoreCase("4"))
                            checkClipboardPaste(clipText);
                        else
                            copyTextFromClipboard(clipText);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forces the snapshot to be rebuilt from the current history, so entries added since the last
     * build are included.
     */
    protected void clearHistoryBuf() {
        mHistoryPosition = 0;
        mHistory = null;
        getHistoryArray();
    }

    /**
     * Stops speech, blanks the result web view, hides the result header and forgets the stored
     * HTML; the source text is cleared only when clr_src is true.
     */
    protected void clearTextFields(boolean clr_src) {
        if (clr_src) {
            setSourceText("");
        }
        TTSEngine.speakStop();

        webViewFrame.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body></body></html>","text/html", "utf-8");
        View layoutResHeader = findViewById(R.id.layoutResHeader);
        if(layoutResHeader != null) {
            layoutResHeader.setVisibility(View.GONE);
        }
        mTargetHtml = "";
    }

    /**
     * Runs only when text is pending and the box is not empty. It clears the old result, hides the
     * keyboard, rewrites the source through setSourceText so the trimmed text is sent, and clears
     * the pending flag before calling the helper. A RuntimeException restores the flag so another
     * tap can retry.
     */
    public void onTranslateClickHandler(View v) {
        try {
            if (isCompleteTranslation && edText.getText().toString().length() > 0) {

                clearTextFields(false);
                clearHistoryBuf();

                hideKeyboard();
                setSourceText(edText.getText().toString());
                isCompleteTranslation = false;
                helper.translate(textSource, isVisible());
            }
        } catch (RuntimeException e) {
            isCompleteTranslation = true;
        }

    }

    /**
     * Listener callback after the direction changes. On the UI thread it syncs the helper and
     * topic list with listeners detached, then shows the mic and source-speak buttons only when
     * the new source language supports them, and refreshes offline and photo state.
     */
    @Override
    public void onChangeDirection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                highlightSource(true);
                setEnableSpinnersListener(false);
                helper.changeDirection(getConnector().getActiveDirection());
                updateTemplates(getSourceLangID(), getTargetLangID());
                setEnableSpinnersListener(true);

                int Id = getConnector().getActiveDirection().left;
                ibMic.setVisibility(PMTProjActivityBase.isEnableRecognize(Slid.FromId(Id)) ? View.VISIBLE : View.INVISIBLE);

                ImageView speakSrc = (ImageView) findViewById(R.id.ibSpeakSrc);
                if (speakSrc != null)
                    speakSrc.setVisibility(TTSEngine.isLangAvailable(Id) ? View.VISIBLE : View.INVISIBLE);

                updateOfflineMode();
                updatePhoto(Id);
            }
        });
    }

    /**
     * Listeners stay detached for the swap and template refresh; the target adapter is handed to
     * the helper's swap. A RuntimeException skips the rest but the listeners are still
     * re-attached. Translation reruns only when PREF_AUTO_TR_LANG_CHANGED is true, its default
     * being false.
     */
    public void onSwapDirection(View v) {
        setEnableSpinnersListener(false);
        try {
            helper.SwapDirection(getTrgSpinnerAdapter());
            updateTemplates(getSourceLangID(), getTargetLangID());
            onChangeDirection();
            if (prefsUser.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false)) {
                onTranslateClickHandler(null);
            }
            fillTrackParams();
            Tracker.eventLangRevert(template, src, trg, userDir);

        } catch (RuntimeException e) {

        }
        setEnableSpinnersListener(true);
    }

    /**
     * userDir comes from the saved language ids (0 when none is saved) while src and trg come from
     * the live spinners, each reduced to a language code; template is the connector's active one.
     */
    private void fillTrackParams() {
        userDir =
                PMTUtils.getLocaleToDirId(prefsUser.
                        getInt("PREF_IN_LANG", 0)).getLanguage() +
                "-" +
                PMTUtils.getLocaleToDirId(prefsUser.
                getInt("PREF_OUT_LANG", 0)).getLanguage();

        template = getTplCode();
        src = PMTUtils.getLocaleToDirId(getSourceLangID()).getLanguage();
        trg = PMTUtils.getLocaleToDirId(getTargetLangID()).getLanguage();
    }

    /**
     * Breadth-first walk that returns the root and every descendant, parents before children; a
     * view that is not a group gives a one-element list.
     */
    private List<View> getAllChildrenBFS(View v) {
        List<View> visited = new ArrayList<>();
        List<View> unvisited = new ArrayList<>();
        unvisited.add(v);

        while (!unvisited.isEmpty()) {
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup))
                continue;
            ViewGroup group = (ViewGroup) child;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
                unvisited.add(group.getChildAt(i));
        }

        return visited;
    }

    /**
     * Showing brings the button layer to the front first. If the layer already has the asked
     * visibility nothing else happens; otherwise it fades for 350 ms and VISIBLE or GONE is
     * applied only when the fade ends. The layout must contain R.id.layoutFab.
     */
    protected void showFAB(boolean show)
    {
        View v = findViewById(R.id.layoutFab);

        if(show) v.bringToFront();

        if(v.getVisibility() == View.VISIBLE && show || v.getVisibility() == (View.GONE) && !show)
            return;

        Animation anim = AnimationUtils.loadAnimation(getContext(), show ?
                R.anim.abc_fade_in : R.anim.abc_fade_out);
        anim.setDuration(350);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View v = findViewById(R.id.layoutFab);

                if(v != null)
                   v.setVisibility(show ? View.VISIBLE : View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Focus counts only when the box has text. The delimiter under the box then takes the active
     * colour at 3 dp, otherwise the normal colour at 2 dp; the source card becomes active only
     * with focus, and the floating translate button follows the same flag.
     */
    protected void highlightSource(Boolean focus)
    {
            focus &= (edText.getText().length() > 0);

            View viewDelim = findViewById(R.id.edTextToolsDelimeter);

            if (viewDelim != null) {
                viewDelim.setBackgroundColor(getResources().getColor(focus ? R.color.translation_fragment_delimeter_active_color : R.color.translation_fragment_delimeter_color));

                int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        focus ? 3 : 2,
                        getResources().getDisplayMetrics()
                );
                ViewGroup.LayoutParams layoutParams = viewDelim.getLayoutParams();
                layoutParams.height = pixels;
                viewDelim.setLayoutParams(layoutParams);
            }

            if (focus)
                setActiveCard(ActiveCard.Src);

            showFAB(focus);
    }

    /**
     * Restores a saved entry. When the connector lists no output languages for its source, or no
     * input languages for its target, an install dialog is shown and false returned. Otherwise
     * text, direction, topic and result are restored with listeners detached, and a position other
     * than -1 replaces the snapshot position. Exceptions are printed and give false.
     */
    protected boolean showHistoryItem(HistoryElement he, int history_position)
    {
        if (he == null)
            return false;

        boolean res = false;
        try {

            ArrayList<Integer> outLangs = getConnector().getOutputLangs(he.srcId);
            ArrayList<Integer> inLangs = getConnector().getInputLangs(he.trgId);

            if(outLangs.size() == 0 || inLangs.size() == 0){
                PMTUtils.Direction dir = new PMTUtils.Direction(he.srcId, he.trgId);
                ContentActivity.showInstallDialog(getContext(), dir.getTitle(getResources()));
            }
            else{
                isCompleteTranslation = true;
                hideKeyboard();
                setSourceText(he.key);
                setEnableSpinnersListener(false);
                getConnector().setActiveDirection(he.srcId, he.trgId, false);
                helper.changeDirection(getConnector().getActiveDirection());
                helper.fillTeplateList(he.srcId, he.trgId, he.template, getTopicsSpinnerAdapter());
                getConnector().setActiveTpl(he.template);
                setEnableSpinnersListener(true);
                updateTranslation(he);
                if (history_position != -1)
                    mHistoryPosition = history_position;
                getConnector().setTrTextUrl(he.url);
                res = true;
                setActiveCard(ActiveCard.Trg);
                showFAB(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public boolean getHistoryItem(Intent inIntent) {
        return getHistoryItem(inIntent, false);
    }

    /**
     * history_position stays -1 only when there are no extras; with extras but no "pos" key
     * Bundle.getInt gives 0. The entry read from favourites or history is kept in
     * _curHistoryElement so share and favourite act on it.
     */
    public boolean getHistoryItem(Intent inIntent, boolean fromFavorite) {

        if (inIntent == null)
            return false;

        int history_position = -1;

        try {
            Bundle extras = inIntent.getExtras();
            if (extras != null)
                history_position = extras.getInt("pos");
        } catch (Exception e) {}

        History history = fromFavorite ? Favorites.get() : History.get();
        try {
            _curHistoryElement = history.getElement(getContext(), inIntent);
            if (_curHistoryElement != null) {
                return showHistoryItem(_curHistoryElement, history_position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles the launching intent: shared text starts a translation, history and favourites
     * actions restore an entry, and a view intent with speech results opens the result chooser.
     * Returns true once one of these actions is recognised with its data, which onInitUI uses to
     * skip auto-paste.
     */
    public boolean getExternalSendTo(Intent intent) {
        if (intent == null)
            return false;

        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_SEND)) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text == null)
                    return false;
                SourceLogsHandler.setSourceLog(SourceLogs.EXTERNAL_APP);
                setSourceText(text);
                isCompleteTranslation = true;
                // Both branches translate; they differ only in which analytics event is logged.
                if (intent.getIntExtra(EXTRA_TRANSLATE, 0) == VALUE_EXTRA_TRANSLATE) {
                    Tracker.eventOpenAppOfNotify(text.length());
                    onTranslateClickHandler(null);
                } else {
                    Tracker.eventExternalSendTo(text.length());
                    onTranslateClickHandler(null);
                }
                updateActionBar(true);
                return true;
            }

            if (action.equalsIgnoreCase("com.talsafen.promtservicelib.ACTION_USE_HISTORY")) {
                getHistoryItem(intent);
                SourceLogsHandler.setSourceLog(SourceLogs.HISTORY);
                return true;
            }

            if (action.equalsIgnoreCase("com.talsafen.promtservicelib.ACTION_USE_FAVORITES")) {
                getHistoryItem(intent, true);
                return true;
            }

            if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    ArrayList<String> results = extras.getStringArrayList("android.speech.extra.RESULTS");
                    if (results != null && results.size() > 0) {
                        showSpeechResultDlg(results);
                        isCompleteTranslation = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Posts to the UI thread, since onInitApp can call it from its service-exception path; all
     * input controls are switched together.
     */
    private void enabledControls(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    spinnerInDir.setEnabled(enable);
                    spinnerOutDir.setEnabled(enable);
                    spinnerTpl.setEnabled(enable);
                    ibTranslate.setEnabled(enable);
                    edText.setEnabled(enable);
                    ibSwap.setEnabled(enable);
                    ibMic.setEnabled(enable);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String getDefaultTopic() {
        PMTProjActivityBase a = (PMTProjActivityBase) getActivity();
        return a.getDefaultTopic();
    }

    /**
     * Clear button: empties source and result, rebuilds the snapshot, removes the highlight, hides
     * the result buttons and reopens the keyboard when the box takes focus.
     */
    public void onEditTextRemove(View view) {
        try {

            clearTextFields(true);
            clearHistoryBuf();
            highlightSource(false);

            showTransButtons(false);

            if(edText.requestFocus()) {
                InputMethodManager mgr =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(edText, InputMethodManager.SHOW_IMPLICIT);

                setActionMode(ActionMode.Highlighted);
            }

            Tracker.eventClearText();
        }
        catch (RuntimeException e)
        {

        }
    }

    /**
     * The dialog opens only when recognition is on and the permission check passes; request code
     * 10010 is the one onRequestPermissionsResult handles, which defers the dialog to the next
     * resume.
     */
    public void onInputVoice(View view)
    {
        if (PMTProjActivityBase.isEnableRecognize() && SpeechDialog.checkDynamicPermissions(this, 10010)) {
            showSpeechDlg();
        }
    }

    /**
     * Request code for the speech dialog's result, matched in onActivityResult.
     */
    protected int SPEECH_DLG_RESULT = 993;

    /**
     * The source spinner's selected item must be a SpinnerData, because its label is passed to the
     * dialog.
     */
    protected void showSpeechDlg() {
        SpeechDialog speechDialog = new SpeechDialog();
        speechDialog.setTargetFragment(this, SPEECH_DLG_RESULT);
        speechDialog.Initialize(getSourceLangID(), ((SpinnerData) spinnerInDir.getSelectedItem()).spinnerText, false);
        speechDialog.setPrimaryColor(R.color.dialog_translator_0);
        speechDialog.show(getFragmentManager(), "Speech");
    }

    public void showSpeechResultDlg(ArrayList<String> results) {
        try {
            PMTActivityHelper.showSpeechResultDlg(getActivity(), results, edText);
        } catch (Exception e) {
        }
    }

    /**
     * Only speech-dialog results are handled; a non-empty text is logged as voice input and
     * offered through the same chooser used for external speech results.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_DLG_RESULT) {
            final String resultText = data.getStringExtra(SpeechDialog.RESULT_TEXT);
            data.getIntExtra(SpeechDialog.RESULT_LANG, 0);
            if (resultText != null && !resultText.isEmpty()) {
                SourceLogsHandler.setSourceLog(SourceLogs.VOICE);

                ArrayList<String> res = new ArrayList<>();
                res.add(resultText);
                Log.d(TAG, "onActivityResult");

                showSpeechResultDlg(res);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Removes whatever the container holds before inflating, and turns the options menu off for
     * this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        container.removeAllViews();
        return inflater.inflate(R.layout.main, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (PMTUtils.isAPI11plus()) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.main_menu, menu);
        }
    }

    /**
     * The mic item shows only when recognition is enabled; any failure, such as the item being
     * absent, is swallowed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            if (PMTUtils.isAPI11plus())
                menu.findItem(R.id.menu_mic).setVisible(PMTProjActivityBase.isEnableRecognize());
        } catch (Exception e) {
        }
    }

    /**
     * Reports every item as handled, even after passing non-mic items to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_mic) {
            onInputVoice(null);
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A dialog deferred by a permission grant opens here. After init, the clipboard is checked
     * below Android 10, where the platform still lets a resumed app read it, unless a rotation or
     * consumed intent cleared enableClipboardCopy; the flag is then re-armed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (_showSpeechDlg) {
            showSpeechDlg();
            _showSpeechDlg = false;
        }

        if (isInitApp) {
            if (enableClipboardCopy && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                setClipboardText();
            enableClipboardCopy = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PopupMsg.close(false);
    }

    /**
     * The connector is closed under the shared lock and nulled, so a later getConnector builds a
     * new one instead of returning a closed one; the helper is destroyed and nulled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        synchronized (connectorLock) {
            if (connector_ != null) {
                connector_.close();
                connector_ = null;
            }
        }

        if (helper != null) {
            helper.destroy();
            helper = null;
        }
    }

    /**
     * Coming back into view rechecks the clipboard below Android 10, handles arguments left for
     * this fragment and logs a screen view; going hidden closes any popup.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateActionBar(!hidden);

        if (!hidden) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                setClipboardText();
            getExternalSendTo(getMyArguments(true));
        } else {
            PopupMsg.close(false);
        }

        if (!hidden)
            Tracker.eventShowScreen(getActivity(), Tracker.Screen.Translator.name());
    }

    private View.OnClickListener onSrcEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.hasFocus())
                setActionMode(ActionMode.Highlighted);
        }
    };

    private View.OnClickListener onHistoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDrawerMenuItemClick(DRAWER_MENU_CMD.HISTORY, null);
        }
    };

    private View.OnClickListener onPhrasebookClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, null);
        }
    };

    public View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    /**
     * Detaching takes effect at once; re-attaching is posted to each spinner so it runs after work
     * already queued on the UI thread, such as selection changes made while detached. Failures,
     * for example spinners not yet bound, are only logged.
     */
    public void setEnableSpinnersListener(boolean enabled) {
        Log.d(this.getClass().getCanonicalName(), String.format("setEnableSpinnersListener (%s)", Boolean.toString(enabled)));
        try {
            if (!enabled) {
                spinnerInDir.setOnItemSelectedListener(null);
                spinnerOutDir.setOnItemSelectedListener(null);
                spinnerTpl.setOnItemSelectedListener(null);
            } else {
                spinnerInDir.post(new Runnable() {
                    @Override
                    public void run() {
                        spinnerInDir.setOnItemSelectedListener(onSpinnerChangedListener);
                    }
                });

                spinnerOutDir.post(new Runnable() {
                    @Override
                    public void run() {
                        spinnerOutDir.setOnItemSelectedListener(onSpinnerChangedListener);
                    }
                });

                spinnerTpl.post(new Runnable() {
                    @Override
                    public void run() {
                        spinnerTpl.setOnItemSelectedListener(onSpinnerChangedListener);
                    }
                });
            }
        } catch (Exception e) {
            Log.d(this.getClass().getCanonicalName(), String.format("setEnableSpinnersListener FAILED: %s", e.toString()));
        }
    }

    /**
     * Watches the source box: each edit marks text as pending and updates the buttons, and a typed
     * line break, when PREF_AUTO_TR_ENTER is on (its default), is removed in afterTextChanged,
     * which then translates.
     */
    public TextWatcher onTextChangedHandler = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            Log.d(TAG, "onTextChangedHandler - afterTextChanged");
            // _iEnterPos is reset before the delete because deleting edits the text again and
            // re-enters this watcher; without the reset the nested call would delete another
            // character and translate again.
            if (_iEnterPos != -1) {
                int ie = _iEnterPos;
                _iEnterPos = -1;
                s.delete(ie, ie + 1);
                SourceLogsHandler.setSourceLog(SourceLogs.TEXT);
                onTranslateClickHandler(null);
            }

            edText.setTextAppearance(getActivity(), R.style.normalText);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // position of a typed line break that triggers translation
        private int _iEnterPos = -1;

        // Example: typing a line break after "hello" arrives with start 5 and count 1, and the
        // character at 5 is 0x0a, so 5 is stored. Pastes with count above 1 never set it.
        public void onTextChanged(CharSequence cs, int start, int before, int count) {

            Log.d(TAG, "onTextChangedHandler - onTextChanged");
            if (!mBlockTextChanged) {
                highlightSource(true);
            }

            isCompleteTranslation = true;

            // The translate button is enabled, the clear button shown and the hint removed only
            // while the box has text.
            boolean isEmpty = edText.getText().length() <= 0;
            ibTranslate.setEnabled(!isEmpty);
            ibClrText.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);

            int Id = getConnector().getActiveDirection().left;
            ibMic.setVisibility((!PMTProjActivityBase.isEnableRecognize(Slid.FromId(Id))) ? View.INVISIBLE : View.VISIBLE);

            if (!isEmpty) {
                edText.setHint("");
            } else {
                edText.setHint(R.string.edit_text_hint);

            }


            if (cs.length() == 0) return;

            if ((prefsUser.getBoolean("PREF_AUTO_TR_ENTER", true))) {
                if (count == 1) {
                    char ch = cs.charAt(start);
                    if (ch == (char) 0x0a) {
                        _iEnterPos = start;
                        return;
                    }
                }
            }
        }
    };

    /**
     * Hardware Enter on key-down translates and is consumed, so that key does not reach the box as
     * a line break.
     */
    public View.OnKeyListener onTextKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        onTranslateClickHandler(null);
                        return true;
                }

            }

            return false;
        }

    };

    /**
     * Routes a selection to onSpinnersItemSelected by comparing the parent with each spinner;
     * runtime errors are swallowed.
     */
    public AdapterView.OnItemSelectedListener onSpinnerChangedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view,
                                   int pos,
                                   long id) {
            try {


                if (parent.equals(spinnerTpl)) {
                    onSpinnersItemSelected(EControl.SPINNER_TPL);
                } else if (parent.equals(spinnerInDir)) {
                    onSpinnersItemSelected(EControl.SPINNER_IN_DIR);
                } else if (parent.equals(spinnerOutDir)) {
                    onSpinnersItemSelected(EControl.SPINNER_OUT_DIR);
                }
            } catch (RuntimeException e) {

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    };

    /**
     * Handles a user pick with listeners detached and re-attaches them in finally, including after
     * the early return. A topic change translates again when PREF_AUTO_TR_TPL_CHANGED is true
     * (default true); a language change does when PREF_AUTO_TR_LANG_CHANGED is true (default
     * false). Otherwise the source is highlighted.
     */
    private void onSpinnersItemSelected(EControl id) {
        boolean needTranslate = false;
        try {


            setEnableSpinnersListener(false);


            if (id == EControl.SPINNER_TPL) {
                getConnector().setActiveTpl(((SpinnerData) spinnerTpl.getSelectedItem()).value);
                needTranslate = prefsUser.getBoolean(
                        "PREF_AUTO_TR_TPL_CHANGED", true);

                fillTrackParams();
                Tracker.eventTemplateChange(template, src, trg, userDir);
                saveTplPref(((SpinnerData) spinnerTpl.getSelectedItem()).value);
            } else {
                // Source change: nothing happens when the connector already holds this exact pair.
                // Otherwise the target list is refilled for the new source, asking to keep the
                // current target, the connector, mic, photo, speak button and topics follow, and
                // swap is disabled while the source is auto-detect.
                if (id == EControl.SPINNER_IN_DIR) {
                    int curDirIn = getSourceLangID();
                    int curDirOut = getTargetLangID();
                    Pair activeDir = getConnector().getActiveDirection();
                    if (activeDir != null &&
                            ((Integer)activeDir.left) == curDirIn &&
                            ((Integer)activeDir.right) == curDirOut)
                        return;

                    helper.fillDirectionList(
                            getConnector().getOutputLangs(curDirIn),
                            spinnerOutDir,
                            getTargetLangID(),
                            getTrgSpinnerAdapter()
                    );

                    getConnector().setActiveDirection(curDirIn, getTargetLangID(), false);


                    ibMic.setVisibility((!PMTProjActivityBase.isEnableRecognize(Slid.FromId(curDirIn))) ? View.INVISIBLE : View.VISIBLE);
                    updatePhoto(curDirIn);

                    View speakSrc = findViewById(R.id.ibSpeakSrc);
                    if (speakSrc != null)
                        speakSrc.setVisibility(TTSEngine.isLangAvailable(curDirIn) ? View.VISIBLE : View.INVISIBLE);

                    updateTemplates(getSourceLangID(), getTargetLangID());
                    fillTrackParams();
                    Tracker.eventSrcLangChange(template, src, trg, userDir);

                    ibSwap.setEnabled((getSourceLangID() != Slid.Auto.Id()));

                    saveInLangToPref(getSourceLangID());

                } else if (id == EControl.SPINNER_OUT_DIR) {
                    getConnector().setActiveDirection(getSourceLangID(), getTargetLangID(), false);
                    updateTemplates(getSourceLangID(), getTargetLangID());

                    fillTrackParams();
                    Tracker.eventTrgLangChange(template, src, trg, userDir);

                    saveOutLangToPref(getTargetLangID());
                }

                if (prefsUser.getBoolean(
                        "PREF_AUTO_TR_LANG_CHANGED", false)) {
                    needTranslate = true;
                }
            }


            updateOfflineMode();
            if (needTranslate) {
                isCompleteTranslation = true;
                onTranslateClickHandler(null);
            } else {
                highlightSource(true);
            }

        } finally {
            setEnableSpinnersListener(true);
        }
    }

    boolean _orinetationListenerEnabled = true;

    public void setEnabledOrientationListener(boolean enable) {
        _orinetationListenerEnabled = enable;
    }


    public void setOrientationBtn() {
    }

    public void setEditTextMaxLines() {
    }

    public void hideKeyboard() {

        PMTUtils.hideKeyboard(getContext(), edText.getApplicationWindowToken());
        setActionMode(ActionMode.Normal);
    }

    /**
     * Fills the source spinner, with auto-detect first when supported, preferring the saved
     * source; then fills targets from that source's outputs, preferring the saved target (-1 when
     * none), and makes the pair active. When the source fill returns -1, targets and topics are
     * left untouched.
     */
    protected void updateDirsAndTopics(){

        if (getConnector() == null)
            return;

        ArrayList<Integer> dirLang = getConnector().getInputLangs(0);
        if (isDirAutoDetectSupported())
            dirLang.add(0, Slid.Auto.Id());

        int loc_lang_id = PMTUtils.getLocaleLang();
        int def_lang = loc_lang_id != Slid.English.Id() ? Slid.English.Id() : loc_lang_id;

        int li = helper.fillDirectionList(dirLang, spinnerInDir, loadInLangToPref(def_lang), getSrcSpinnerAdapter());

        if (-1 != li) {

            int lo = helper.fillDirectionList(
                    getConnector().getOutputLangs(li),
                    spinnerOutDir,
                    loadOutLangToPref(-1),
                    getTrgSpinnerAdapter()
            );

            getConnector().setActiveDirection(li, lo, false);

            updateTemplates(getSourceLangID(), getTargetLangID());

        }
    }

    /**
     * Fills topics for the pair, preferring the saved template and otherwise the host's default,
     * then activates and saves the selected topic together with both languages. The topic spinner
     * must have a selection after the fill.
     */
    public void updateTemplates(int inLang, int outLang) {
        helper.fillTeplateList(inLang, outLang, loadTplPref(getDefaultTopic()), getTopicsSpinnerAdapter());
        String tpl = ((SpinnerData) spinnerTpl.getSelectedItem()).value;
        getConnector().setActiveTpl(tpl);
        saveTplPref(tpl);
        saveBothLangToPref(inLang, outLang);
    }

    protected boolean isDirAutoDetectSupported() {
        return ((PMTProjActivityBase) getActivity()).isDirAutoDetectSupported();
    }

    /**
     * Clearing enableClipboardCopy makes the onResume after a configuration change skip the
     * clipboard check.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        enableClipboardCopy = false;

        onTabletRightMarginChange(getView());
        setOrientationBtn();
        setEditTextMaxLines();
    }

    /**
     * Replaces the source and translates it. The watcher fired by setSourceText marks the text as
     * pending, which lets onTranslateClickHandler go ahead.
     */
    public void onUpdateSourceText(String text) {
        clearTextFields(true);
        clearHistoryBuf();


        setSourceText(text);

        onTranslateClickHandler(null);
    }

    /**
     * Service-ready callback. The first call builds the connector, returns early when detached and
     * may check phrasebook updates; later calls restart the connector. The spinners are then
     * filled on the UI thread, controls enabled and isInitApp set. A runtime failure there, or a
     * service exception here, disables the controls, and the service exception is rethrown.
     */
    @Override
    public void onInitApp() throws PromtServiceException {
        try {
            if (connector_ == null) {
                connector_ = getConnector();

                if (getActivity() == null)
                    return;

                if (PhraseBookHelper.isShowUpdate(getActivity()))
                    checkUpdates();
            } else {
                connector_.restart();
            }

            PMTProjActivityBase.setEnableRecognize(PMTUtils.isRecognizeFeatureExist(getContext()));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<Integer> dirLang = getConnector().getInputLangs(0);
                        if (isDirAutoDetectSupported())
                            dirLang.add(0, Slid.Auto.Id());

                        int loc_lang_id = PMTUtils.getLocaleLang();
                        int def_lang = loc_lang_id != Slid.English.Id() ? Slid.English.Id() : loc_lang_id;

                        int li = helper.fillDirectionList(dirLang, spinnerInDir, loadInLangToPref(def_lang), getSrcSpinnerAdapter());

                        if (-1 != li) {
                            int lo = helper.fillDirectionList(
                                    getConnector().getOutputLangs(li),
                                    spinnerOutDir,
                                    loadOutLangToPref(-1),
                                    getTrgSpinnerAdapter()
                            );

                            getConnector().setActiveDirection(li, lo, false);

                            updateTemplates(getSourceLangID(), getTargetLangID());

                            Tracker.eventInitApp(getString(R.string.app_id), Locale.getDefault().getLanguage());
                        }

                        ibClrText.setVisibility(edText.getText().length() != 0 ? View.VISIBLE : View.INVISIBLE);
                        ibMic.setVisibility(PMTProjActivityBase.isEnableRecognize(Slid.FromId(li)) ? View.VISIBLE : View.INVISIBLE);
                        updatePhoto(li);

                        enabledControls(true);
                        setEnableSpinnersListener(true);
                        invalidateOptionsMenu();

                        enableClipboardCopy = true;
                        isInitApp = true;
                    } catch (RuntimeException e) {
                        enabledControls(false);
                    }
                }
            });
        } catch (PromtServiceException e) {
            enabledControls(false);
            throw e;
        }
    }

    /**
     * Each precheck shows a dialog whose button reruns onInitUI(null); while either fails nothing
     * is bound. Then views and preferences are bound, handlers wired, the helper created and
     * started, and any external intent handled. An exception is only printed, leaving the fields
     * after it unset.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onInitUI(Bundle savedInstanceState) {
        super.onInitUI(savedInstanceState);

        if (!((PMTProjActivityBase)getActivity()).checkNetworkConnection(
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  onInitUI(null);
          }
        })) return;

        if (!((PMTProjActivityBase)getActivity()).checkDataLocation(
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onInitUI(null);
            }
          })) return;

        try {

            prefsUser = getSharedPreferences(
                    "PMT_FREE_SHARED_PREF_NAME",
                    Context.MODE_PRIVATE
            );

            spinnerInDir = getSpinnerInDir();
            spinnerOutDir = getSpinnerOutDir();
            spinnerTpl = getSpinnerTopics();

            ibTranslate = (ImageButton) findViewById(R.id.btTranslate);
            ibClrText = (ImageButton) findViewById(R.id.ibCleareText);
            ibMic = (ImageButton) findViewById(R.id.ibMic);
            ibPhoto = (ImageButton) findViewById(R.id.ibPhoto);

            edText = (EditTextEx) findViewById(R.id.edText);

            ibSwap = getSwapButton();

            fabTranslate = (FloatingActionButton) findViewById(R.id.fabTranslate);

            edText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onImeBack(EditTextEx ctrl, String text) {
                    setActionMode(ActionMode.Normal);
                }
            });


            if (fabTranslate != null) {
                fabTranslate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SourceLogsHandler.setSourceLog(SourceLogs.TEXT);
                        onTranslateClickHandler(v);
                    }
                });
            }
            edText.setOnClickListener(onSrcEditClick);
            edText.addTextChangedListener(onTextChangedHandler);
            edText.setOnFocusChangeListener(onFocusChangeListener);

            // Touching the box activates the source card, enters Highlighted mode when there is
            // text and feeds the gesture detector; returning false leaves normal touch handling to
            // the box.
            edText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setActiveCard(ActiveCard.Src);

                    if (edText.getText().length() > 0) setActionMode(ActionMode.Highlighted);

                    mGestDetector.onTouchEvent(event);

                    return false;
                }
            });
            webViewFrame = (WebViewEx) findViewById(R.id.resWebView);

            // JavaScript is on so result markup can call the bridge object registered under the
            // name jsObj.
            webViewFrame.getSettings().setJavaScriptEnabled(true);
            webViewFrame.addJavascriptInterface(new PromtJavaScript(this), "jsObj");
            webViewFrame.getSettings().setSupportZoom(true);
            webViewFrame.getSettings().setBuiltInZoomControls(true);

            // When the subclass disables scrolling, the web view also loses focusability and acts
            // as a plain container.
            if(!isNeedWebViewScroll()) {
                webViewFrame.setScrollContainer(false);
                webViewFrame.setFocusable(false);
                webViewFrame.setFocusableInTouchMode(false);
                webViewFrame.setNoScrollMode(true);
            }

            edText.getTextSize();
            // Matches the result font to the box: its size in px divided by scaledDensity gives
            // sp, then rounded. Example: 42 px at 2.625 gives 16.
            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            float textSize = edText.getTextSize() / scaledDensity;
            float convertedFontSize = Math.round(textSize);

            webViewFrame.getSettings().setDefaultFontSize((int)convertedFontSize);

            mGestDetector = new GestureDetectorCompat(getActivity(), mGestListener);

            ((CardView) findViewById(R.id.cvTrg)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    setActiveCard(ActiveCard.Trg);

                    setActionMode(ActionMode.Normal);

                    mGestDetector.onTouchEvent(event);

                    return false;
                }
            });
            ((CardView) findViewById(R.id.cvSrc)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    setActiveCard(ActiveCard.Src);

                    return false;
                }
            });

            webViewFrame.setBackgroundColor(getResources().getColor(getTargetViewBgColor()));

            // Touching the result activates the target card, leaves Highlighted mode and feeds the
            // same gesture detector used for swipes.
            webViewFrame.setCustomOnTouchListener(new View.OnTouchListener() {
                    LinearLayout.LayoutParams par;
                    RelativeLayout.LayoutParams parms, parmsStart;
                    private final Point mSize = new Point();
                    private final Point mStartPosition = new Point();
                    float dx = 0, dy = 0, x = 0, y = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        setActiveCard(ActiveCard.Trg);

                        setActionMode(ActionMode.Normal);

                        mGestDetector.onTouchEvent(event);

                        return false;
                    }
                }
            );

            // Result buttons stay hidden until updateTranslation shows a result.
            showTransButtons(false);

            View showTrans = (ImageView) findViewById(R.id.ibShowTrans);
            if (showTrans != null) {
                showTrans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleTrgFullScreen();
                    }
                });
            }

            View shareTranslate = (ImageView) findViewById(R.id.ibShareTranslate);
            if (shareTranslate != null) {
                shareTranslate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = getText4Share();

                        if (text != null) {
                            Tracker.eventShowScreen(getActivity(), Tracker.Screen.SendTo.name());
                            PMTUtils.shareTextForResult(getActivity(), text);
                        }
                    }
                });
            }

            View copyTranslate = (ImageView) findViewById(R.id.ibCopyTranslate);
            if (copyTranslate != null) {
                copyTranslate
                 .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = getText4Share();

                        if (text != null) {
                            PMTUtils.setClipboardText(getContext(), text);
                            Toast.makeText(getContext(), R.string.copy_text_alert, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // Speaks the share text with the target language's voice, or shows an error toast when
            // the speech engine lacks that language.
            View speakTrans = (ImageView) findViewById(R.id.ibSpeakTrans);
            if (speakTrans != null) {
                speakTrans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = getText4Share();

                        if (text != null) {
                            String rfcPrefix = Slid.FromId(getTargetLangID()).RFCPrefix();
                            if(TTSEngine.isLangAvailable(rfcPrefix))
                            {
                                TTSEngine.speakText(null, text, rfcPrefix, null, null);
                                Tracker.eventSpeakText(text.length());
                            }
                            else{
                                Toast.makeText(getContext(), R.string.tts_err_lang_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }

            View speakSrc = (ImageView) findViewById(R.id.ibSpeakSrc);
            if (speakSrc != null) {
                speakSrc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String text = edText.getText().toString();
                        if (text != null) {
                            String rfcPrefix = Slid.FromId(getSourceLangID()).RFCPrefix();
                            if(TTSEngine.isLangAvailable(rfcPrefix))
                            {
                                TTSEngine.speakText(null, text, rfcPrefix, null, null);
                                Tracker.eventSpeakText(text.length());

                            }
                            else{
                                Toast.makeText(getContext(), R.string.tts_err_lang_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }

            View photo = (ImageView) findViewById(R.id.ibPhoto);
            if (photo != null) {
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhotoActivity();
                    }
                });
            }

            // Does nothing when a cloud account is required and the user is not signed in, or when
            // no entry is current; only adding checks the 1000-entry limit. The flag is flipped,
            // the history queue saved, the entry added to or removed from favourites, the star
            // redrawn and, when signed in, a sync run on a background thread.
            View favTrans = (ImageView) findViewById(R.id.ibFavTrans);
            if (favTrans != null) {
                favTrans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(((PMTProjActivityBase) getActivity()).isNeedPromtCloud() &&
                                !PromtPassportUtils.isSignedIn(getContext(), getView()))
                            return;

                        HistoryElement he = getCurHistoryElement();

                        if (he == null)
                            return;

                        if (!he.favorite && favLimitExceeded(getContext().getApplicationContext()))
                            return;
                        he.favorite = !he.favorite;
                        History.get().save(getContext(), mHistoryQ);
                        if (he.favorite) {
                            ((ImageView) v).setImageResource(he.favorite ? R.drawable.result_star_filled : R.drawable.result_star);

                            Favorites.get().add(getContext(), he, ((PMTProjActivityBase) getActivity()).getMaxHisoryItems());

                            if(((PMTProjActivityBase) getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext())) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Synchronize.synchronize(getContext());
                                    }
                                });
                            }
                        }
                        else{
                            ((ImageView) v).setImageResource(he.favorite ? R.drawable.result_star_filled : R.drawable.result_star);
                            ((Favorites) Favorites.get()).remove(getContext(), he);

                            if(((PMTProjActivityBase) getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext()))
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Synchronize.synchronize(getContext());
                                    }
                                });
                        }
                    }
                });
            }

            // The provider stored as the logo's tag by updateTranslation picks the link: a Russian
            // UI locale opens its Russian page, any other its international page; no tag does
            // nothing.
            ImageView ivLogo = (ImageView) findViewById(R.id.textResLogo);
            if (ivLogo != null) {
                ivLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProviderInfo curProvider = null;
                        if (ivLogo.getTag() != null)
                            curProvider = (ProviderInfo) ivLogo.getTag();

                        if (curProvider != null) {
                            String url = getResources().getConfiguration().locale.getLanguage().compareToIgnoreCase("ru") == 0 ?
                                    curProvider.getUrlRu() : curProvider.getUrlInt();

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                });
            }

            onTabletRightMarginChange(getView());

            // The helper is created only here, so code that uses helper fails when this point was
            // not reached.
            helper = new PMTActivityHelper(this);
            helper.initApp(((PMTProjActivityBase) getActivity()).isNeedInitDlg(), false);

            setEditTextMaxLines();

            setActionMode(ActionMode.Normal);

            updateOfflineMode();

            // When an external intent was handled, the next resume does not auto-paste over its
            // text.
            enableClipboardCopy = !getExternalSendTo(getMyArguments(true));

            Tracker.eventShowScreen(getActivity(), Tracker.Screen.Translator.name());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    GestureDetector.OnGestureListener mGestListener =
            new GestureDetector.OnGestureListener() {

                public boolean onDown(MotionEvent e) {
                    return false;
                }

                public void onShowPress(MotionEvent e) {
                }

                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    return false;
                }

                public void onLongPress(MotionEvent e) {
                }

                // A swipe needs speed over 100 px/s plus travel over a third of the width, or for
                // vertical swipes over a fifth of the height; horizontal is tested first. Example:
                // on a 1080 px wide screen a 400 px right-to-left fling at 800 px/s calls
                // onSwipeLeft. False is returned so the touched view keeps handling the event.
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {

                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    int swipeMinDistanceX = metrics.widthPixels / 3;
                    int swipeMinDistanceY = metrics.heightPixels / 5;

                    float dX = Math.abs(e1.getX() - e2.getX());
                    float dY = Math.abs(e1.getY() - e2.getY());

                    float velX = Math.abs(velocityX);
                    float velY = Math.abs(velocityY);

                    if (velX > 100 && dX > swipeMinDistanceX)
                        if (e1.getX() > e2.getX())
                            onSwipeLeft();
                        else
                            onSwipeRight();
                    else if(velY > 100 && dY > swipeMinDistanceY)
                        if (e1.getY() > e2.getY())
                            onSwipeUp();
                        else
                            onSwipeDown();
                    return false;
                }
            };

    /**
     * Set when the microphone permission is granted; onResume then shows the dialog and clears it.
     */
    boolean _showSpeechDlg = false;
    /**
     * Request 10010 comes from onInputVoice. A refusal with no rationale to show, the answer given
     * once the user has blocked further prompts, opens the no-permission dialog with request code
     * 10008.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 10010: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _showSpeechDlg = true;
                }
                else if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    PMTProjActivityBase.showNoPermissionDialog(getActivity(), getString(R.string.no_permission_mic), 10008, null);
                }
            }
        }
    }

    /**
     * Reads rule slot 12 of the source layout, when the rules array is that long, and passes
     * whether it is set to setSrcFullScreen, then swaps the button image and activates the source
     * card.
     */
    private void ToggleSrcFullScreen() {

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) findViewById(R.id.layoutSrc).getLayoutParams();
        Boolean isSrcFullScreen = false;
        if(param.getRules().length > 12)
            isSrcFullScreen = param.getRules()[12] != 0;
        setSrcFullScreen(isSrcFullScreen);
        ImageView imBt = ((ImageView) findViewById(R.id.ibShowSrc));
        imBt.setImageResource(isSrcFullScreen ? R.drawable.source_show : R.drawable.source_collapse);
        setActiveCard(ActiveCard.Src);
    }

    protected void  showPhotoActivity(){

        ((PMTProjActivityBase)getActivity()).showPhotoActivity();
    }

    /**
     * false pins the source layout to the parent's top and bottom, lets the card fill it with up
     * to 200 lines and hides the translation toolbar and action bar; true removes both rules,
     * wraps the card to 5 lines and shows the toolbar, plus the action bar unless in Highlighted
     * mode.
     */
    protected void setSrcFullScreen(Boolean fullScreen) {
        View cvSrc = findViewById(R.id.cvSrc);
        ViewGroup.LayoutParams cvParams = cvSrc.getLayoutParams();
        View layoutSrc = findViewById(R.id.layoutSrc);
        RelativeLayout.LayoutParams srcParams = (RelativeLayout.LayoutParams) layoutSrc.getLayoutParams();

        if (!fullScreen) {
            srcParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            srcParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutSrc.setLayoutParams(srcParams);
            cvParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            edText.setMaxLines(200);
        } else {
            srcParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            srcParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutSrc.setLayoutParams(srcParams);
            cvParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            edText.setMaxLines(5);
        }
        cvSrc.setLayoutParams(cvParams);

        View toolbarTrans = findViewById(R.id.toolbarTrans);
        if (!fullScreen) {
            if (toolbarTrans != null)
                toolbarTrans.setVisibility(View.GONE);
            getActionBar().hide();
        } else {
            if (toolbarTrans != null)
                toolbarTrans.setVisibility(View.VISIBLE);
            if (mActionMode != ActionMode.Highlighted)
                getActionBar().show();
        }
    }

    protected void updatePhoto(int Id)
    {
    }


    /**
     * Shows or hides the result button row, the speak button and the header text together; any of
     * them missing from a layout is skipped.
     */
    protected void showTransButtons(boolean show) {

        View transButtons = findViewById(R.id.transButtons);

        if (transButtons != null) {
            transButtons.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        View speakTrans = findViewById(R.id.ibSpeakTrans);
        if (speakTrans != null) {
            speakTrans.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        View textResHeader = findViewById(R.id.textResHeader);
        if(textResHeader != null){
            textResHeader.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * true hides the speak and full-screen buttons and their spacers, false shows them.
     * ibSpeakTrans must exist in the layout; the others are optional.
     */
    private void updateTranslateButtons(boolean isWord)
    {
        View speakTrans = findViewById(R.id.ibSpeakTrans);
        View speakSpace = findViewById(R.id.ibSpeakTransSpace);
        View showTrans = findViewById(R.id.ibShowTrans);
        View showTransSpace = findViewById(R.id.ibShowTransSpace);

        speakTrans.setVisibility(isWord ? View.GONE : View.VISIBLE);
        if(speakSpace != null)
            speakSpace.setVisibility(isWord ? View.GONE : View.VISIBLE);

        if(showTrans != null)
            showTrans.setVisibility(isWord ? View.GONE : View.VISIBLE);

        if(showTransSpace != null)
            showTransSpace.setVisibility(isWord ? View.GONE : View.VISIBLE);
    }

    /**
     * Parses the selected item's value as a language id, giving -1 when the spinner is empty; a
     * non-numeric value throws NumberFormatException.
     */
    public int getSourceLangID() {
        return (spinnerInDir.getCount() > 0) ? ((Integer) Integer.parseInt(((SpinnerData) spinnerInDir.getSelectedItem()).value)) : -1;
    }

    public int getTargetLangID() {
        return (spinnerOutDir.getCount() > 0) ? ((Integer) Integer.parseInt(((SpinnerData) spinnerOutDir.getSelectedItem()).value)) : -1;
    }

    protected String getEditText() {
        return edText.getText().toString();
    }

    protected String getTargetHtm() {
        return mTargetHtml;
    }

    public Spinner getInDirCtrl() {
        return spinnerInDir;
    }

    public Spinner getOutDirCtrl() {
        return spinnerOutDir;
    }

    public Spinner getTplCtrl() {
        return spinnerTpl;
    }

    protected boolean isPhotoSupported() {
        return ((PMTProjActivityBase) getActivity()).isPhotoSupported();
    }

    protected boolean isPhotoLangSupported(Slid slid) {
        return ((PMTProjActivityBase) getActivity()).isOcrLangSupported(slid);
    }

    protected boolean isWordTranslation() {
        return mIsWordTranslation;
    }

    /**
     * Empty string when the connector is missing or its call throws.
     */
    public String getTplCode() {

        String tpl = "";
        try {
            tpl = getConnector().getActiveTpl();
        } catch (Exception e) {
        }

        return tpl;
    }

    protected void setSpinnersBgColor(int resId) {
        Drawable bg = getResources().getDrawable(resId);
        spinnerInDir.setBackgroundDrawable(bg);
        spinnerOutDir.setBackgroundDrawable(bg);
        spinnerTpl.setBackgroundDrawable(bg);
    }

    /**
     * Attaches the lazily built adapter to any spinner that has none, then recolours and redraws
     * every adapter that is a ToolbarSpinnerAdapter.
     */
    protected void setSpinnersTextColor(int colorId) {
        SpinnerAdapter srcAdapter = spinnerInDir.getAdapter();
        if (srcAdapter == null) {
            spinnerInDir.setAdapter(getSrcSpinnerAdapter());
            srcAdapter = spinnerInDir.getAdapter();
        }
        if (srcAdapter instanceof ToolbarSpinnerAdapter) {
            ToolbarSpinnerAdapter adapter = (ToolbarSpinnerAdapter) srcAdapter;
            adapter.setTextColor(getResources().getColor(colorId));
            adapter.notifyDataSetChanged();
        }

        SpinnerAdapter trgAdapter = spinnerOutDir.getAdapter();
        if (trgAdapter == null) {
            spinnerOutDir.setAdapter(getTrgSpinnerAdapter());
            trgAdapter = spinnerOutDir.getAdapter();
        }
        if (trgAdapter instanceof ToolbarSpinnerAdapter) {
            ToolbarSpinnerAdapter adapter = (ToolbarSpinnerAdapter) trgAdapter;
            adapter.setTextColor(getResources().getColor(colorId));
            adapter.notifyDataSetChanged();
        }

        SpinnerAdapter tplAdapter = spinnerTpl.getAdapter();
        if (tplAdapter == null) {
            spinnerTpl.setAdapter(getTopicsSpinnerAdapter());
            tplAdapter = spinnerTpl.getAdapter();
        }
        if (tplAdapter instanceof ToolbarSpinnerAdapter) {
            ToolbarSpinnerAdapter adapter = (ToolbarSpinnerAdapter) tplAdapter;
            adapter.setTextColor(getResources().getColor(colorId));
            adapter.notifyDataSetChanged();
        }
    }

    public void showServerConnectionDialog(final String errStr) {
    }

    public void showLoginAndPasswordDialog(String host) {
    }

    @Override
    public void showAlert(String message) {
        PMTActivityHelper.showAlert(getContext(), message, false);
    }

    /**
     * Does nothing unless a phrasebook for this pair is installed; otherwise it opens the
     * phrasebook on the UI thread with the phrase id and pair as extras.
     */
    @Override
    public void showPhraseBookItem(final int id, final String source, final String target) {
        if (!PhraseBookHelper.hasInstalledPhraseBook(getContext(), source, target))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("phraseId", id);
                intent.putExtra("pmt_source", source);
                intent.putExtra("pmt_target", target);
                onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, intent);
            }
        });
    }

    /**
     * Sets the pending flag from isComplete. A complete result becomes a history entry built from
     * the box text and live spinners, with its favourite flag looked up, and is saved with the
     * host's history maximum, shown and counted; the snapshot is then rebuilt. An incomplete
     * result only reacts when its short text is the network-unavailable message.
     */
    @Override
    public void onTranslateResult(String translation,
                            String short_translation,
                            final boolean isWord,
                            final boolean isOffline,
                            boolean isComplete) {
        isCompleteTranslation = isComplete;
        if (isComplete && translation != null) {
            HistoryElement he = new HistoryElement();

            // add to recent
            he.key = edText.getEditableText().toString().trim();
            he.translation = translation;
            he.short_translation = short_translation;

            he.url = getConnector().getBaseTrTextUrl();
            he.template = getTplCode();
            he.src = spinnerInDir.getSelectedItemPosition();
            he.trg = spinnerOutDir.getSelectedItemPosition();
            he.srcId = getSourceLangID();
            he.trgId = getTargetLangID();

            he.word = isWord;
            he.favorite = ((Favorites) Favorites.get()).isElementExists(getContext(), he);
            he.provider = getConnector().getTrProvider();
            he.isOffline = isOffline;

            History.get().add(getContext(), he, ((PMTProjActivityBase) getActivity()).getMaxHisoryItems());

            updateTranslation(he);

            updateTranslateButtons(isWord);

            // Read, add one and write back the feedback counter, using two separate lookups of the
            // same preference file.
            int feedback_counter = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getInt("PREF_FEEDBACK_COUNTER", 0) + 1;
            getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putInt("PREF_FEEDBACK_COUNTER", feedback_counter).commit();


            setActiveCard(ActiveCard.Trg);

            clearHistoryBuf();

            mIsWordTranslation = isWord;

            highlightSource(false);

            _curHistoryElement = null;

        } else if (!isComplete) {
            // Recognised by comparing the message string. Subscribers are offered the offline pack
            // screen, which first closes the open offline dictionary; others are offered the
            // account screen with request code 1282.
            if (short_translation.equals(getContext().getString(R.string.err_network_unavailable))) {
                isCompleteTranslation = true;
                if (PromtPassportUtils.isSubscribed(getContext())) {
                    helper.showOfflineTranslationAlert(
                            getContext().getString(R.string.err_network_unavailable) + "\n" + getContext().getString(R.string.download_offline_packs_notification),
                            getContext().getString(R.string.offline_title), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Tracker.eventShowScreen(getActivity(), Tracker.Screen.Offline.name());

                                    PMTApplication.closeOfflineDictionary();
                                    ContentActivity.start(getContext());
                                }
                            }
                    );
                } else {
                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getContext(), AccountActivity.class);
                            i.putExtra("CLOSE_AFTER_LOGIN", false);
                            startActivityForResult(i, 1282);
                        }
                    };
                    helper.showOfflineTranslationAlert(
                            getContext().getString(R.string.err_network_unavailable) + "\n" + getContext().getString(R.string.offline_premium_notification),
                            getContext().getString(R.string.premium), l);
                }
            }
        }
    }

    protected void updateTranslation(HistoryElement histElem)
    {
        webViewFrame.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });

        webViewFrame.getSettings().setAllowFileAccessFromFileURLs(false);
        webViewFrame.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webViewFrame.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body></body></html>","text/html", "utf-8");
        webViewFrame.loadDataWithBaseURL("file:///android_asset/images/", histElem.translation, "text/html", "utf-8", null);


        mTargetHtml = histElem.translation;

        showTransButtons(true);

        ((ImageView) findViewById(R.id.ibFavTrans)).setImageResource(((Favorites) Favorites.get()).isElementExists(getContext(), histElem) ?
                        R.drawable.result_star_filled :
                        R.drawable.result_star
        );

        // A result with its own headerText element hides the native header and provider logo.
        // Hebrew, Hindi and Dutch sources get the alternative title when the connector supports
        // providers.
        boolean hasHeaderText = histElem.translation.indexOf("class=\"headerText\"") != -1;

        View headerView = findViewById(R.id.layoutResHeader);
        if (headerView != null) {
            TextView textResHeader = (TextView) findViewById(R.id.textResHeader);

            headerView.setVisibility(hasHeaderText ? View.GONE : View.VISIBLE);

            int titleId = getConnector().isTranslationProviderSupported() ? R.string.translate_title1 : R.string.translate_title;
            if(getConnector().getActiveDirection().left == Slid.Hebrew.Id() ||
               getConnector().getActiveDirection().left == Slid.Hindi.Id()  ||
               getConnector().getActiveDirection().left == Slid.Dutch.Id()  ){

                titleId = getConnector().isTranslationProviderSupported() ? R.string.translate_title2 : R.string.translate_title;
            }
            String titleText = helper.getTransDirectionText(getConnector().getActiveDirection(), titleId);

            ImageView ivLogo = (ImageView) findViewById(R.id.textResLogo);

            if (getConnector().isTranslationProviderSupported()) {
                ivLogo.setVisibility(hasHeaderText ? View.GONE : View.VISIBLE);

                ProviderInfo prov = ProviderInfo.fromId(histElem.provider);

                ivLogo.setTag(prov);

                if (prov != null)
                    ivLogo.setImageResource(prov.getLogoResId());
            } else {
                ivLogo.setVisibility(View.GONE);
            }

            textResHeader.setText(titleText);
        }

        // Results with inline speak links pass true to updateTranslateButtons, hiding the separate
        // speak and full-screen buttons.
        boolean speakReference = histElem.translation.indexOf("<a href=\"javascript:speakText(") != -1;

        View viewOfflineMode = findViewById(R.id.offlineModeView);

        if(viewOfflineMode != null)
            viewOfflineMode.setVisibility(histElem.isOffline != null && histElem.isOffline ? View.VISIBLE : View.GONE);

        updateTranslateButtons(speakReference);
    }

    /**
     * Reloads and counts the stored favourites on each call; at 1000 or more it shows a toast and
     * blocks the add.
     */
    private boolean favLimitExceeded(Context context) {
        if (new Favorites().getElements(context).size() >= 1000) {
            Toast.makeText(context, R.string.limit_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void setRTLGravity(boolean rtl)
    {
        edText.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
    }

    /**
     * The offline check runs on a worker thread; only the visibility change is posted back to the
     * UI thread, and only a success result is applied.
     */
    public void updateOfflineMode() {
        isOfflineEnabledAsync(new TranslatorFragemtCallBack<Boolean>() {
            @Override
            public void onComplete(final Result<Boolean> result) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = findViewById(R.id.viewOfflineSetting);
                        if (view == null)
                            return;

                        if (result instanceof Result.Success)
                            view.setVisibility(((Result.Success<Boolean>) result).data ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * False without a connector; otherwise the connector's own offline flag.
     */
    public boolean isOfflineEnabled(){

        if (getConnector() == null) {
            return false;
        }

        return getConnector().isTranslateOffline();
    }

    interface TranslatorFragemtCallBack<T>{
        public void onComplete(Result<T> result);
    }

    /**
     * Starts a new thread on each call; the callback runs on that worker thread, not on the UI
     * thread.
     */
    public void isOfflineEnabledAsync(final TranslatorFragemtCallBack<Boolean> callBack){

        new Thread( () -> {
            final Result<Boolean> result = new Result.Success<>(  isOfflineEnabled() );
            callBack.onComplete(result);
        } ).
        start();

    }

    public void onChangedServiceData() {

    }

    public void onChangeAuthData(String newUrl, String newUserName) {

    }

    public Pair<String,String> getAuthData() {

        return null;
    }

    public void alertEconomyTrafficDialogTwo(Context context, int statico_id, Runnable handler){
       ((PMTProjActivityBase)getActivity()).alertEconomyTrafficDialogTwo(context, statico_id, handler);
    }
}
