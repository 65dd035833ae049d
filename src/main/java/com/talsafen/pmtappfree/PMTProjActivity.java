/*
 * Runs the main translation screen: spinners for source language, target language and template, a
 * text box, and a WebView that shows the HTML result, with user actions routed to a
 * PMTActivityHelper and an IPromtConnector. onCreate binds the views, builds the WebView and calls
 * helper.initApp. onInitApp, the helper callback, creates the connector and then, on the UI
 * thread, fills the spinners from stored preferences and turns on the controls and listeners.
 * Results arrive in onTranslateResult, which records a HistoryElement and loads the HTML, and
 * getHistoryItem restores the same state from a stored entry. Spinner listeners are detached
 * around every programmatic spinner change, and the languages and template are persisted in
 * prefsUser under PREF_IN_LANG, PREF_OUT_LANG and PREF_TPL.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.ads.FullScreenAd;
import com.talsafen.analytics.Tracker;
import com.talsafen.pmtappfree.phrasebook.PhoneActivity;
import com.talsafen.pmtappfree.phrasebook.TabletActivity;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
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
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.test.EmulationRoaming;

import android.speech.tts.TextToSpeech;
import com.talsafen.tts.DefaultTTS;
import com.talsafen.tts.PromtTTS;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the connector's listener and the helper's callback at once, so much of the state change
 * comes in through the overridden interface methods; those that may be called off the UI thread
 * hand their work to runOnUiThread.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class PMTProjActivity extends PMTBaseActivity implements IPromtServiceListener, IPromtActivityHelperCallback {

	// Credentials given to the TranslateRuConnector constructor in onInitApp; ACC_ID is also sent
	// with the analytics init event.
	private static final String ACC_ID = "YOUR_ACCOUNT_ID";
    private static final String ACC_KEY = "YOUR_ACCOUNT_KEY";

    // Public request codes; onActivityResult here matches only START_HISTORY_REQUEST_CODE,
    // VOICE_RECOGNITION_REQUEST_CODE and the literal 259.
    public static final int DIALOG_RECOGNITION_REQUEST_CODE = 261;
    public static final int DIALOG_URLTRANSLATE_REQUEST_CODE = 262;

	// Stays null until onInitApp runs, so the handlers that use it depend on init having finished;
	// getTplCode catches the resulting exception and returns an empty string instead.
	private IPromtConnector 		  connector	= null;

    // Analytics values refreshed by fillTrackParams right before each Tracker event.
    private String template;
    private String src;
    private String trg;
    private String userDir;

    // Created in onCreate and set to null in onDestroy; showAlertFromThreadUI shows a Toast
    // instead of a dialog while it is null.
    private PMTActivityHelper helper;
    public PMTActivityHelper getHelper()
    {
        return this.helper;
    }

    // Controls the translated_menu_group and, on tablets, where the options are placed; set after
    // a result or a history restore and cleared by clearTextFields.
    private boolean isShowTrasnlatedMenu = false;
	private boolean isRecognizeEnabled = false;
	// Gates onTranslateClickHandler, which does nothing while this is false. Text edits, clipboard
	// paste, history restore, external input and auto-translate set it to true, and
	// onTranslateResult sets it to the success flag, so after a failed result the translate button
	// does nothing until the text changes or another of those paths sets it again.
	private boolean isCompleteTranslation = false;  // Полный ли перевод в WebViewFrame
	// Only read, in setClipboardText, where it must be true for any paste to happen.
	private boolean isPasteText = true;

	private ImageButton ibTranslate;
	private ImageButton ibClrText;
	private ImageButton ibMic;
	private ImageButton ibSwap;
	private Spinner spinnerInDir;
	private Spinner spinnerOutDir;
	private Spinner spinnerTpl;
	private EditText etText;
	// Trimmed copy of the input stored by setSourceText; this is the string handed to
	// helper.translate and returned by getSource.
	private String textSource;
    private WebView webViewFrame;

    // Views that RefreshOnTranslateControls shows or hides, only on phones that have a hardware
    // menu button.
    private FrameLayout hideLayout;
    private FrameLayout frameLayoutLine;
    private FrameLayout hideBottom;
    private Button buttonSpoiler;
    private LinearLayout topLayout;
    // Spacer whose layout weight onTabletRightMarginChange sets on tablets.
    private TextView tvRightMargin;
    /**
     * Нижние кнопки "История" и "Словарик"
     */
    private View bottomMenu;
	
	// Points to the same TranslateRuConnector object as connector, exposed through a second
	// interface.
	private IForvoConnector forvoConnector;
	public IForvoConnector getForvoConnector() {
		return forvoConnector;
	}
	
	// Short translation from the last result or history entry; the send action puts it in front of
	// the result URL.
	private String trTextResult;


	// Refreshes the analytics fields. userDir is built from the saved preference ids (default 0),
	// while src and trg come from the current spinner selections; for example, if the two stored
	// ids map to locales with languages en and ru, userDir becomes en-ru.
	private void fillTrackParams()
	{
		String outL = PMTUtils.getLocaleToDirId(prefsUser.getInt("PREF_OUT_LANG", 0)).getLanguage();
		String inL = PMTUtils.getLocaleToDirId(prefsUser.getInt("PREF_IN_LANG", 0)).getLanguage();
		userDir = inL + "-" + outL;
		template = getTplCode();
		src = PMTUtils.getLocaleToDirId(getSourceLangID()).getLanguage();
		trg = PMTUtils.getLocaleToDirId(getTargetLangID()).getLanguage();	
	}

	// The offline dictionary hooks here and further down all report that none exists: null objects
	// and false flags.
	@Override
	public IOfflineDictionary getOfflineDictionary() {
		return null;
	}

	@Override
	public Object getOfflineDictionarySync() {
		return null;
	}

	@Override
	public boolean isOfflineDictionaryEnabled() {
		return false;
	}

	// Everything after setContentView runs in one try block, so a RuntimeException at any step
	// skips the rest of the setup and is reported through showAlertFromThreadUI, which falls back
	// to a Toast if helper has not been created yet.
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.main);
            // The full-screen ad starts only when traffic-minimizing mode is off and a network is
            // connected.
            if(!isMinimizeTrafficMode(this) && PMTNetUtils.isNetworkConnected(this))
                FullScreenAd.startAdIVengo(this);

            // Any exception from the action bar call is ignored so that setup continues.
            if (PMTUtils.hasActionBar())
                try
                {
                    getActionBar().setDisplayHomeAsUpEnabled(false);

                } catch (Exception e)
                {
                }

            spinnerInDir  = (Spinner)findViewById(R.id.spinnerInDir);
			spinnerOutDir = (Spinner)findViewById(R.id.spinnerOutDir);
			spinnerTpl 	  = (Spinner)findViewById(R.id.spinnerTpl);
			ibTranslate	  = (ImageButton)findViewById(R.id.btTranslate);
			ibClrText  	  = (ImageButton)findViewById(R.id.ibCleareText);
			ibMic 		  = (ImageButton)findViewById(R.id.ibMic);
			etText 		  = (EditText)findViewById(R.id.edText);
			ibSwap 		  = (ImageButton)findViewById(R.id.imageSwap);
            topLayout     = (LinearLayout)findViewById(R.id.linearLayoutTop);
            hideLayout    = (FrameLayout)findViewById(R.id.frameLayoutHide3);
            hideBottom    = (FrameLayout)findViewById(R.id.frameLayoutHideBottom);
            buttonSpoiler = (Button)findViewById(R.id.buttonSpoiler);
            frameLayoutLine = (FrameLayout)findViewById(R.id.frameLayoutLine);
            tvRightMargin = (TextView)findViewById(R.id.tvRightMargin);
            // The layout may lack bottomMenu, so every use of it checks for null.
            bottomMenu = findViewById(R.id.bottomMenu);
            if (bottomMenu != null) bottomMenu.setVisibility(View.VISIBLE);

            TextView btnHistory =  (TextView)findViewById(R.id.btn_history);
            btnHistory.setOnClickListener(onHistoryClick);

            TextView btnPhraseBook =  (TextView)findViewById(R.id.btn_phraseBook);
            btnPhraseBook.setOnClickListener(onPhraseBookClick);

            // The helper has to exist before helper.initApp further down, and before
            // showAlertFromThreadUI can pick the dialog path over the Toast.
            helper = new PMTActivityHelper(this);

            com.talsafen.analytics.Tracker.init(3, this);
            onTabletRightMarginChange();

            // The result WebView is built in code and added to resultFrame; its layout params are
            // read only after addView, which gives the child params, and then set to fill the
            // frame in both directions.
            webViewFrame = new WebView(this);

            // Light touch is turned on only below API level 18.
            if(android.os.Build.VERSION.SDK_INT < 18)
                webViewFrame.getSettings().setLightTouchEnabled(true);


			// JavaScript is enabled so that scripts in the result HTML can reach the
			// PromtJavaScript object, which is exposed to the page as jsObj.
			webViewFrame.getSettings().setJavaScriptEnabled(true);			
			webViewFrame.addJavascriptInterface(new PromtJavaScript(this), "jsObj");			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.resultFrame);
			rl.addView(webViewFrame);
			ViewGroup.LayoutParams lp = webViewFrame.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			webViewFrame.setLayoutParams(lp);

            // On API level 8 and below a move gesture sends a Shift key press to the WebView
            if(Build.VERSION.SDK_INT <= 8) {
                // Compares each touch with an anchor point; a jump of more than 20 px on either
                // axis sends a Shift-left key-down to the WebView. The anchor follows the finger
                // while moves stay small, so a slow drag never triggers. After a trigger the
                // anchor becomes -1, so every later event counts as moved until the next
                // ACTION_DOWN reseeds it. Example: down at (100,100), move to (125,100) gives dx
                // 25, Shift is sent and the anchor resets. Returning true consumes every touch
                // event.
                webViewFrame.setOnTouchListener(new View.OnTouchListener() {
                    private float lastTouchX = -1;
                    private float lastTouchY = -1;

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // ACTION_DOWN starts a new gesture, so it always seeds the anchor.
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();

                        }
                        boolean moved = moved(event);
                        if (moved) {
                            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
                            shiftPressEvent.dispatch(webViewFrame);
                        }
                        // Both lines do the same thing: after a move the anchor resets to -1,
                        // otherwise it takes the current position.
                        lastTouchX = moved ? -1 : event.getX();
                        lastTouchY = !moved ? event.getY() : -1;
                        return true;
                    }

                    private boolean moved(MotionEvent evt) {
                        return Math.abs(evt.getX() - lastTouchX) > 20 || Math.abs(evt.getY() - lastTouchY) > 20;
                    }

                });
            }
            // Resets the phrase-book update flag and the roaming-dialog flag before the app is
            // initialised.
            PhraseBookHelper.setIsCheckUpdatePhraseBook(false);

            Dialogs.isShowRoamingDlg = false;

            // The orientation-dependent layout is applied once here and again from
            // onConfigurationChanged.
            setOrientationBtn();
            setEditTextMaxLines();
            // isNeedInitDlg is true only when the cache file is missing from private storage.
            helper.initApp(isNeedInitDlg(), false);

		} catch (RuntimeException e) {
            showAlertFromThreadUI(e.getLocalizedMessage(), false);
		}

	}

    // Pastes the clipboard when the static enableClipboardCopy flag is set. The flag is then set
    // back to true, so code that clears it before this activity starts skips exactly one paste.
    // Any RuntimeException during the paste is ignored.
    @Override
    public void onStart(){
        super.onStart();
        try
        {
            if(enableClipboardCopy)
                setClipboardText();
            enableClipboardCopy = true;
        } catch (RuntimeException e)
        {
        }
    }

    // Runs the phrase-book update check after the base class has handled the connection.
    @Override
    public void onNetworkConnect(){
        super.onNetworkConnect();
        checkUpdatePhraseBook();
    }

    @Override
    protected void networkConnected() {
        super.networkConnected();
        // Hands the current connector and helper to the base class method; both can still be null
        // if init has not finished.
        networkConnected_PMTProjActivity(connector, helper);
    }

    // Only on tablets. In portrait the spacer gets weight 0.001 and the template spinner 0.4; in
    // landscape they get 0.8 and 0.2. New LayoutParams objects replace the old ones completely.
    private void onTabletRightMarginChange(){
        if(isTablet()) {
            boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            tvRightMargin.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, !isLand ? 0.001f: 0.8f));
            spinnerTpl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, !isLand ? 0.4f: 0.2f));
        }
    }

    // On tablets the options menu is rebuilt because onCreateOptionsMenu picks where actions go by
    // orientation.
    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        onTabletRightMarginChange();
        if(isTablet()) InvalidateOptionsMenu();
        setOrientationBtn();
        setEditTextMaxLines();
    }

    // Only on phones: portrait uses the translate_edit_text_max_lines integer resource and
    // landscape allows one line. Exceptions are ignored.
    public void setEditTextMaxLines(){
        try {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if( etText != null && !isTablet() ) {
                etText.setMaxLines(isPortrait? getResources().getInteger(R.integer.translate_edit_text_max_lines)
                                             : 1);
            }
        }
        catch (Exception ex){}
    }

    // In landscape the icons sit left of the text and are centred vertically; in portrait they sit
    // above the text and are centred horizontally.
    public void setOrientationBtn(){
        try
        {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            TextView btnHistory =  (TextView)findViewById(R.id.btn_history);
            TextView btnPhraseBook  =  (TextView)findViewById(R.id.btn_phraseBook);

            if(!isPortrait)
            {
                btnHistory.setGravity(Gravity.CENTER_VERTICAL);
                btnHistory.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.history2, 0, 0, 0);
                btnPhraseBook.setGravity(Gravity.CENTER_VERTICAL);
                btnPhraseBook.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.phrasebook2, 0, 0, 0);
            }
            else
            {
                btnHistory.setGravity(Gravity.CENTER_HORIZONTAL);
                btnHistory.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.history2, 0, 0);
                btnPhraseBook.setGravity(Gravity.CENTER_HORIZONTAL);
                btnPhraseBook.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.phrasebook2, 0, 0);
            }  
        }
        catch (Exception ex){}
    }

    @Override
    public void onBackPressed(){
        // The ad and the roaming emulation are hidden after super.onBackPressed, which may already
        // have started finishing the activity.
        super.onBackPressed();
        hideAd();
        EmulationRoaming.hide();
	}

	// Cleanup runs inside a try so that a failure there cannot skip super.onDestroy.
	@Override
	public void onDestroy(){
        try
        {
            com.talsafen.analytics.Tracker.close();
            EmulationRoaming.hide();
            if (helper != null)
            {
                helper.destroy();
                helper = null;
            }
        } catch (Exception e)
        {
        }
        super.onDestroy();
	}

	// A voice result returns early, so super.onActivityResult is not called for that branch; every
	// other case, including a caught exception, reaches super at the end.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try
        {
            if (requestCode == START_HISTORY_REQUEST_CODE && resultCode == Activity.RESULT_OK)
            {
                // The boolean result of getHistoryItem is not used here.
                getHistoryItem(data);

            }
            else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
                    && resultCode == RESULT_OK)
            {
                ArrayList<String> matches = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (matches != null && matches.size() > 0)
                {
                    // Recognised phrases are offered in a dialog bound to etText instead of being
                    // written into the box directly.
                    PMTActivityHelper.showSpeechResultDlg(this, matches, etText);
                }
                return;

            }
            else if (requestCode == 259
                    && resultCode == RESULT_OK)
            {
                // Notify the user that the service type has changed
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The dialog cannot be cancelled, so only its OK button closes it.
                builder.setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.svc_type_changed_alert))
                        .setIcon(R.drawable.main_icon)
                        .setCancelable(false)
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int id)
                                    {
                                        dialog.dismiss();
                                    }
                                }).show();

            }

        } catch (RuntimeException e)
        {
            showAlertFromThreadUI(e.getLocalizedMessage(), false);
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	// Null is ignored. The trimmed text is stored and also written back into etText, so leading
	// and trailing spaces are removed from the box too; once the text watcher is attached, that
	// write also sets isCompleteTranslation to true.
	private void setSourceText(String strRetrieved)
	{
		if (strRetrieved != null)
		{
			textSource = strRetrieved.trim();

			etText.setText(textSource);
		}
	}
	
	// Restores a history entry without translating again. Spinner listeners are detached while the
	// direction and template are applied, so those changes cannot start onSpinnersItemSelected or
	// an auto-translate, and the stored HTML is loaded as it is. Returns true only when an element
	// was found and restored; a null Intent returns false and exceptions are only printed.
	private boolean getHistoryItem(Intent data){
		boolean isShowDialog = false;

        if(data == null)
            return isShowDialog;

		try {
            HistoryElement he = History.get().getElement(getContext(), data);

			if(he != null) {

                this.isCompleteTranslation = true;
                clearTextFields(false);

                PMTUtils.hideKeyboard(this.getContext(), etText.getApplicationWindowToken());

                setSourceText(he.key);
                this.setEnableSpinnersListener(false);
                // The connector's direction is set before the helper syncs the spinners to it, and
                // the template list is filled before the template is made active.
                connector.setActiveDirection(he.srcId, he.trgId, false);
                helper.changeDirection(connector.getActiveDirection());
                helper.fillTeplateList(he.srcId, he.trgId, he.template);
                connector.setActiveTpl(he.template);
                this.setEnableSpinnersListener(true);


                // The asset base URL lets relative references in the stored HTML resolve to files
                // bundled in the app's assets.
                webViewFrame.loadDataWithBaseURL("file:///android_asset/", he.translation, "text/html", "utf-8", null);
                connector.setTrTextUrl(he.url);

                RefreshOnTranslateControls(false);
                trTextResult = he.short_translation;
                this.isShowTrasnlatedMenu = true;
                InvalidateOptionsMenu();

                if(bottomMenu != null) bottomMenu.setVisibility(View.GONE);
                isShowDialog = true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isShowDialog;

	}

	// Does not call super, so no instance state is saved
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 0x100;

    // Starts voice input only when recognition exists and the mic button is enabled, passing the
    // label of the selected source language with its id.
    private void startRecognizer()
    {
        if(isRecognizeEnabled && ibMic.isEnabled())
            PMTUtils.startInputVoice(this, ((SpinnerData)spinnerInDir.getSelectedItem()).spinnerText,
                    VOICE_RECOGNITION_REQUEST_CODE, getSourceLangID());
    }

	// Runs each time the menu is shown or invalidated, syncing the translated group and the mic
	// item with the current flags.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		try {
			menu.setGroupVisible(R.id.translated_menu_group, this.isShowTrasnlatedMenu);
            menu.findItem(R.id.menu_mic).setVisible(isRecognizeEnabled);

		} catch (RuntimeException e) {

			PMTActivityHelper.showAlert(this, e.getLocalizedMessage(), false);
		}
		return true;
	}

	// The SMS item is shown only if the device is on a mobile connection when the menu is
	// inflated. On tablets, portrait puts the phrase book in the overflow; landscape keeps history
	// in the bar, and the options item goes to the overflow while a translation is shown, when
	// send takes its place in the bar.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu, menu);
			menu.setGroupVisible(R.id.translated_menu_group, isShowTrasnlatedMenu);
            MenuItem item = menu.findItem(R.id.menu_sms);
            item.setVisible(PMTNetUtils.isConnectedToMobile(this));

            if(isTablet())
            {
                int requiredShowAsAction = isShowTrasnlatedMenu ? MenuItem.SHOW_AS_ACTION_NEVER
                        : MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT;

                menu.findItem(R.id.menu_phrase_book).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menu.findItem(R.id.menu_mic).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                if (isShowTrasnlatedMenu)
                    menu.findItem(R.id.menu_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                if(PMTUtils.isPortrait(this))
                {
                    menu.findItem(R.id.menu_phrase_book).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else
                {
                    menu.findItem(R.id.menu_history).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    menu.findItem(R.id.menu_option).setShowAsAction(requiredShowAsAction);
                }

            }

		} catch (RuntimeException e) {

			showAlertFromThreadUI(e.getLocalizedMessage(), false);
		}
        return true;
	}

    // Clears the input and the result, then brings back the bottom history and phrase-book
    // buttons.
    public void onEditTextRemove(View view)
	{
        try
        {
            clearTextFields(true);
            if(bottomMenu != null) bottomMenu.setVisibility(View.VISIBLE);
            com.talsafen.analytics.Tracker.eventClearText();
        } catch (RuntimeException e)
        {
            showAlertFromThreadUI(e.getLocalizedMessage(), false);
        }

	}
    // In traffic-minimizing mode, startRecognizer is passed as a Runnable to
    // alertEconomyTrafficDialogTwo instead of being called directly.
    public void onInputVoice(View view)
    {
        if(isMinimizeTrafficMode(this))
        {
            alertEconomyTrafficDialogTwo(this, R.string.pb_off_voice_func_on_roaming_text, new Runnable(){
                public void run() {
                    startRecognizer();
                }
            });
        }
        else
            startRecognizer();
    }

	// Also called with a null view by the Enter key handler, by a swap and by spinner
	// auto-translate. It returns at once unless isCompleteTranslation is true and the box has
	// text, clears the previous result but not the input, and trims the input through
	// setSourceText. In traffic-minimizing mode only input that looks like a URL, checked with
	// newlines replaced by spaces and in lower case, goes through the confirmation dialog; plain
	// text is translated at once.
	public void onTranslateClickHandler(View view) {

        try
        {
            if (!isCompleteTranslation || etText.getText().toString().length() <= 0)
                return;

            clearTextFields(false);

            PMTUtils.hideKeyboard(this, etText.getApplicationWindowToken());

            setSourceText(etText.getText().toString());

            if(isMinimizeTrafficMode(this)) {
                String src = textSource.replace('\n', ' ');
                if(PMTNetUtils.isURL(src.toLowerCase(Locale.getDefault()))) {
                    alertEconomyTrafficDialogTwo(this, R.string.pb_off_trans_func_on_roaming_text, new Runnable(){
                        public void run() {
                            helper.translate(textSource);
                            RefreshOnTranslateControls(false);
                        }
                    });
                    return;
                }
            }

            helper.translate(textSource);
            RefreshOnTranslateControls(false);
        } catch (RuntimeException e)
        {
            showAlertFromThreadUI(e.getLocalizedMessage(), false);
        }
    }

	// Spinner listeners are detached during the swap so the refilled spinners do not start
	// onSpinnersItemSelected. NumberFormatException and other RuntimeExceptions are swallowed so
	// the listeners are always reattached at the end. updateTemplates stores the swapped pair and
	// the chosen template.
	public void onSwapDirection(View view) {

        setEnableSpinnersListener(false);
		try {
            helper.SwapDirection();

            int srcLangId = getSourceLangID();
            int tgtLangId = getTargetLangID();

            updateTemplates(srcLangId, tgtLangId);

            // Auto-translate on a language change is off unless the preference is set.
            if(prefsUser.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false))
            {
                onTranslateClickHandler(null);
            }

            fillTrackParams();
            com.talsafen.analytics.Tracker.eventLangRevert(template, src, trg, userDir);

		} catch (NumberFormatException e) {
		}
        catch (RuntimeException e)
        {
        }

        setEnableSpinnersListener(true);
	}

    // Writes both ids in one editor and commits synchronously.
    private void saveBothLangToPref(int srcLang, int tgtLang){
        SharedPreferences.Editor settings = prefsUser.edit();

        settings.putInt("PREF_IN_LANG", srcLang);
        settings.putInt("PREF_OUT_LANG", tgtLang);

        settings.commit();
    }

    private void saveInLangToPref(int srcLang){
        prefsUser.edit().putInt("PREF_IN_LANG", srcLang).commit();
    }

    private void saveOutLangToPref(int tgtLang) {
        prefsUser.edit().putInt("PREF_OUT_LANG", tgtLang).commit();
    }

    private void saveTplPref(String tpl){
        prefsUser.edit().putString("PREF_TPL", tpl).commit();
    }

    // These three read the stored ids and template, returning the given default when no value is
    // stored.
    private int loadInLangToPref(int defValue){
        return prefsUser.getInt("PREF_IN_LANG", defValue);
    }

    private int loadOutLangToPref(int defValue){
        return prefsUser.getInt("PREF_OUT_LANG", defValue);
    }

    private String loadTplPref(String defValue){
        return prefsUser.getString("PREF_TPL", defValue);
    }

    // Refills the template spinner, preferring the saved template, then makes whichever item ends
    // up selected the active template and saves it together with both language ids. It relies on
    // fillTeplateList leaving an item selected.
    public void updateTemplates(int srcLangId, int tgtLangId){
        helper.fillTeplateList(srcLangId, tgtLangId, loadTplPref(""));

		String tpl = ((SpinnerData)spinnerTpl.getSelectedItem()).value;
			
		connector.setActiveTpl(tpl);

        saveTplPref(tpl);
        saveBothLangToPref(srcLangId, tgtLangId);
    }

	// Handles a user change to one of the three spinners. Listeners are detached for the whole
	// method and reattached in finally, even after the early return. A template change
	// auto-translates unless PREF_AUTO_TR_TPL_CHANGED is false; a language change auto-translates
	// only when PREF_AUTO_TR_LANG_CHANGED is true.
	private void onSpinnersItemSelected(EControl control) {
        System.out.println("onSpinnersItemSelected(" + control + ")");
        boolean hasTranslate = false;

        try {
            setEnableSpinnersListener(false);


            if(control == EControl.SPINNER_TPL) {

                connector.setActiveTpl(((SpinnerData)spinnerTpl.getSelectedItem()).value);
                hasTranslate = prefsUser.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);
                fillTrackParams();
                com.talsafen.analytics.Tracker.eventTemplateChange(template, src, trg, userDir);

                saveTplPref(((SpinnerData)spinnerTpl.getSelectedItem()).value);
            }
            else
            {
                if (control == EControl.SPINNER_IN_DIR)
                {
                    int sourceDirId = getSourceLangID();
                    int targetDirId = getTargetLangID();

                    // If the connector already holds this exact source and target pair, the
                    // selection did not really change and nothing is done.
                    Pair<Integer, Integer> pair = connector.getActiveDirection();
                    if (pair != null && pair.left == sourceDirId
                            && pair.right == targetDirId) return;

                    // The target list is rebuilt from the outputs available for the new source,
                    // asking to keep the current target selected.
                    helper.fillDirectionList(
                            connector.getOutputDirections(sourceDirId),
                            spinnerOutDir, getTargetLangID());

                    connector.setActiveDirection(sourceDirId,
                            getTargetLangID(), false);

                    updateTemplates(sourceDirId, getTargetLangID());

                    fillTrackParams();
                    com.talsafen.analytics.Tracker.eventSrcLangChange(template, src, trg, userDir);

                    // Swapping is disabled while the source is Auto.
                    ibSwap.setEnabled(getSourceLangID() != Slid.Auto.Id());
                    saveInLangToPref(getSourceLangID());
                } else if (control == EControl.SPINNER_OUT_DIR)
                {
                    connector.setActiveDirection(getSourceLangID(), getTargetLangID(), false);

                    updateTemplates(getSourceLangID(), getTargetLangID());

                    fillTrackParams();
                    com.talsafen.analytics.Tracker.eventTrgLangChange(template, src, trg, userDir);

                    saveOutLangToPref(getTargetLangID());
                }

                hasTranslate = prefsUser.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false);

            }
            if (hasTranslate) {
                this.isCompleteTranslation = true;
                onTranslateClickHandler(null);
            }
        } finally {
            setEnableSpinnersListener(true);
        }

	}
	
	// Turns all input controls on or off together; onInitApp enables them when it is ready and
	// disables them if it fails.
	private void enabledControls(boolean bEnabled)
	{
		try
        {
            spinnerInDir.setEnabled(bEnabled);
            spinnerOutDir.setEnabled(bEnabled);
            spinnerTpl.setEnabled(bEnabled);
            ibTranslate.setEnabled(bEnabled);
            etText.setEnabled(bEnabled);
            ibSwap.setEnabled(bEnabled);
            ibMic.setEnabled(bEnabled);
            ibClrText.setEnabled(bEnabled);

        } catch (RuntimeException e)
        {
            showAlertFromThreadUI(e.getLocalizedMessage(), false);
        }
    }

	// Stops any speech, hides the translated menu and loads an empty HTML page into the result
	// view; passing true also clears the input.
	private void clearTextFields(boolean bSourceText)
	{
		this.isShowTrasnlatedMenu = false;
		if (bSourceText)
			setSourceText("");
		
		TTSEngine.speakStop();		
		InvalidateOptionsMenu();                     
		webViewFrame.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body></body></html>", 
				"text/html",
				"utf-8");		
		
	}
    // Only on phones that have a hardware menu button. true expands the input header and hides the
    // spoiler button; false collapses it and shows the spoiler button, whose click calls this with
    // true.
    private void RefreshOnTranslateControls(boolean bOnTranslate)
    {
        try{
            if(!isTablet() && PMTUtils.hasHardwareMenuButton(this)) {

                topLayout.setVisibility(bOnTranslate ? View.VISIBLE : View.GONE);
                frameLayoutLine.setVisibility(bOnTranslate ? View.VISIBLE : View.GONE);

                hideBottom.setVisibility(bOnTranslate ? View.GONE : View.VISIBLE);
                hideLayout.setVisibility(bOnTranslate ? View.GONE : View.VISIBLE);

                buttonSpoiler.setVisibility(bOnTranslate ? View.GONE : View.VISIBLE);
                setVisibleHeaderLayout(bOnTranslate);
            }
        } catch (RuntimeException e)
        {
            showAlertFromThreadUI(e.getMessage(), false);
        }
    }

	// Returns -1 when the spinner is empty; otherwise the selected item's value is parsed as a
	// decimal id, which throws NumberFormatException for any other text.
	private int getTargetLangID()
	{
		return spinnerOutDir.getCount() > 0 ? 
				Integer.parseInt(((SpinnerData)spinnerOutDir.getSelectedItem()).value) : -1;
	}
	
	private int getSourceLangID()
	{
		return spinnerInDir.getCount() > 0 ? 
				Integer.parseInt(((SpinnerData)spinnerInDir.getSelectedItem()).value) : -1;
	}
	
	// Tests whether the cache file exists in app-private storage: a missing file returns true, and
	// an error while closing it returns false.
	private boolean isNeedInitDlg()
	{
        try {
            FileInputStream fis = openFileInput("CacheTranslateRu.xml");
            fis.close();
            return false;

        } catch (FileNotFoundException e)
        {
            return true;
        } catch (IOException e)
        {
            return false;
        }
	}

	
	// Posts to the UI thread so it is safe to call from any thread. It shows the helper's dialog
	// when helper exists, otherwise a long Toast.
	private void showAlertFromThreadUI(final String _msg, final boolean _impotant)
	{
		runOnUiThread(new Runnable() {
			public void run() {
                if(helper != null)
                    PMTActivityHelper.showAlert(PMTProjActivity.this, _msg, _impotant);
                else
                    Toast.makeText(PMTProjActivity.this, _msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	// With PREF_AUTO_PASTE_CLIPBOARD2 at its default of 2, the clipboard is pasted only into an
	// empty box; a value of 1 pastes even over existing text; any other value never pastes. Every
	// case also needs isPasteText. A non-empty paste marks the text for translation and is tracked
	// by its length.
	private void setClipboardText() 
	{
        if(isPasteText && (etText.getText().length() == 0
                && prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("2") == 0
                || prefsUser.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2").compareTo("1") == 0)
                ){
            String clipboardText = PMTUtils.getClipboardText(this, false);
            if (clipboardText != null && clipboardText.length() > 0)
            {
                etText.setText(clipboardText);
                isCompleteTranslation = true;
                fillTrackParams();
                com.talsafen.analytics.Tracker.eventBufferInsert(clipboardText.length(), template, src, trg, userDir);
            }
        }
	}	
	
	// Syncs the spinners to the connector's active pair on the UI thread, with listeners detached
	// so the sync is not treated as a user change.
	@Override
	public void onChangeDirection() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                PMTProjActivity.this.setEnableSpinnersListener(false);
                helper.changeDirection(connector.getActiveDirection());
                PMTProjActivity.this.setEnableSpinnersListener(true);
			}
		});
		
	}

	// Rebuilds the source list when the service data changes, keeping the previous selections
	// where they still exist. Target and template are refilled only when a source ended up
	// selected, since -1 means none. Exceptions are ignored and the listeners are always
	// reattached.
	@Override
	public void onChangedServiceData() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                PMTProjActivity.this.setEnableSpinnersListener(false);
				try
                {
                    int sLang = getSourceLangID();
                    int tLang = getTargetLangID();
					ArrayList<Integer> arr = connector.getInputDirections(0);

					// Auto is added as the first source choice, before the list is handed to the
					// spinner.
					arr.add(0, Integer.valueOf(Slid.Auto.Id()));

					int iSelId = helper.fillDirectionList(arr, spinnerInDir, sLang);

					if (-1 != iSelId)
					{
						ArrayList<Integer> outDirections = connector.getOutputDirections(iSelId);
						helper.fillDirectionList(outDirections, spinnerOutDir, tLang);

                        connector.setActiveDirection(getSourceLangID(), getTargetLangID(), false);
                        String tpl = prefsUser.getString("PREF_TPL", "");
                        helper.fillTeplateList(getSourceLangID(), getTargetLangID(), tpl);
					}
				} catch (RuntimeException e)
                {
				}
                PMTProjActivity.this.setEnableSpinnersListener(true);
			}
		});
	}


    // Tells onSpinnersItemSelected which spinner fired.
    enum EControl
    {
        SPINNER_TPL,

        SPINNER_IN_DIR,

        SPINNER_OUT_DIR
    }


    // Detaching takes effect at once, while reattaching is posted to each spinner so it happens
    // only after work already queued on the UI thread. Every programmatic spinner change in this
    // class is wrapped in a false/true pair of calls to this method so that it does not reach
    // onSpinnersItemSelected.
    public void setEnableSpinnersListener(boolean isEnable)
    {

        try
        {
        if(!isEnable)
        {
            spinnerInDir.setOnItemSelectedListener(null);
            spinnerOutDir.setOnItemSelectedListener(null);
            spinnerTpl.setOnItemSelectedListener(null);


        } else
        {
            spinnerInDir.post(new Runnable()
            {
                public void run()
                {
                    spinnerInDir.setOnItemSelectedListener(onSpinnerChangedListener);

                }
            });
            spinnerOutDir.post(new Runnable()
            {
                public void run()
                {
                    spinnerOutDir.setOnItemSelectedListener(onSpinnerChangedListener);

                }
            });
            spinnerTpl.post(new Runnable()
            {
                public void run()
                {
                    spinnerTpl.setOnItemSelectedListener(onSpinnerChangedListener);

                }
            });
        }
        } catch (Exception e)
        {
        }
    }

    // Chooses a branch by which spinner raised the event; any RuntimeException from the handler is
    // swallowed.
    public AdapterView.OnItemSelectedListener onSpinnerChangedListener = new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                try
                {
                    if (parent.equals(spinnerTpl))
                        onSpinnersItemSelected(EControl.SPINNER_TPL);
                    else if (parent.equals(spinnerInDir))
                        onSpinnersItemSelected(EControl.SPINNER_IN_DIR);
                    else if (parent.equals(spinnerOutDir))
                        onSpinnersItemSelected(EControl.SPINNER_OUT_DIR);

                } catch (RuntimeException e)
                {
                }

            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        };

    // Any edit marks the text for translation. An empty box disables translate, hides the clear
    // button, shows the mic only when recognition exists and brings back the hint; a non-empty box
    // hides the mic and the hint.
    public TextWatcher onTextChangedHandler = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                isCompleteTranslation = true;
                boolean isEmpty = (etText.getText().length() <= 0);

                ibTranslate.setEnabled(!isEmpty);
                ibClrText.setVisibility(isEmpty ? View.INVISIBLE
                        : View.VISIBLE);

                ibMic.setVisibility(isEmpty ? (isRecognizeEnabled ? View.VISIBLE : View.INVISIBLE)
                        : View.INVISIBLE);
                if(!isEmpty)
                    etText.setHint("");
                else
                    etText.setHint(R.string.edit_text_hint);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }

        };
    // Enter key-down starts a translation and consumes the key; key-up and all other keys go on to
    // the EditText as usual.
    public View.OnKeyListener onTextKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // If the event is a key-down event on the "enter" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                onTranslateClickHandler(null);
                return true;
            }
            return false;
        }
    };
    // Static, so it is shared by every instance; onStart reads it and then sets it back to true.
    public static boolean enableClipboardCopy = true;

    public static final int START_HISTORY_REQUEST_CODE = 260;
    // Opens history for a result; the chosen entry comes back through onActivityResult into
    // getHistoryItem.
    private View.OnClickListener onHistoryClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(PMTProjActivity.this, PMTHistoryActivity.class);
            PMTProjActivity.this.startActivityForResult(intent, START_HISTORY_REQUEST_CODE);
        }
    };
    private View.OnClickListener onPhraseBookClick = new View.OnClickListener() {
        public void onClick(View v) {
            PhraseBookHelper.showPhraseBook(PMTProjActivity.this, isTablet() ? TabletActivity.class : PhoneActivity.class);
        }
    };

    public Context getContext()
    {
        return this;
    }

    public Spinner getInDirCtrl()
    {
        return spinnerInDir;
    }

    public Spinner getOutDirCtrl()
    {
        return spinnerOutDir;
    }

    public Spinner getTplCtrl()
    {
        return spinnerTpl;
    }

    public SharedPreferences getPerferences()
    {
        return prefsUser;
    }

    // Returns an empty string when connector is null or the call throws.
    public String getTplCode()
    {
        String res = "";
        try
        {
            res = connector.getActiveTpl();

        } catch (Exception e)
        {
        }

        return res;
    }

    public IPromtConnector getConnector() {
        return connector;
    }

    // On success with HTML, builds a history entry from the trimmed input, the result, the
    // connector URL, the template, the spinner positions and the language ids, then stores it.
    // stopLoading runs before the new HTML is loaded. The bottom menu is hidden whether or not the
    // translation succeeded.
    public void onTranslateResult(String htmlCode, String shortTranslate, boolean success) {

        this.isCompleteTranslation = success;
        if(success && htmlCode != null) {

            HistoryElement he = new HistoryElement();

            he.key = etText.getEditableText().toString().trim();
            he.translation = htmlCode;
            he.short_translation = shortTranslate;
            he.url = connector.getBaseTrTextUrl();
            he.template = this.getTplCode();

            he.src = spinnerInDir.getSelectedItemPosition();
            he.trg = spinnerOutDir.getSelectedItemPosition();
            he.srcId = getSourceLangID();
            he.trgId = getTargetLangID();

            // The history element is added together with the number 20.
            History.get().add(this, he, 20);

            trTextResult = he.short_translation;
            this.isShowTrasnlatedMenu = true;
            webViewFrame.stopLoading();

            webViewFrame.loadDataWithBaseURL("file:///android_asset/",htmlCode, "text/html", "utf-8", null);
            InvalidateOptionsMenu();

        }
        if(bottomMenu != null) bottomMenu.setVisibility(View.GONE);
    }

    @Override
    public void showAlert(final String message) {}

    // This overload treats any non-null HTML as success and ignores the other flags.
    @Override
    public void onTranslateResult(String htmlCode, String shortTranslate, boolean isWord, boolean isOffline, boolean loadEmptyLinkArticle) {
        onTranslateResult(htmlCode, shortTranslate, htmlCode != null);
    }

    @Override
    public void showServerConnectionDialog(String message) {
        showAlertFromThreadUI(message, false);
    }

    @Override
    public void onAppConnected() {
    }

    // Always returns a DefaultTTS bound to the given activity and listener.
    @Override
    public PromtTTS getTTS(Activity activity, TextToSpeech.OnInitListener listener) {
        return new DefaultTTS(activity, listener);
    }

    // If no phrase book is installed for this language pair, a message is shown; otherwise the
    // phone or tablet screen opens on the given phrase id.
    public void showPhraseBookItem(int id, String source, String target) {

        boolean has = PhraseBookHelper.hasInstalledPhraseBook(this, source, target);
        if(!has)
            PhraseBookHelper.showNewPhraseBookMessage(this, true);
        else {
            Intent intent = new Intent(this, isTablet() ? TabletActivity.class : PhoneActivity.class);
            intent.putExtra("phraseId", id);
            intent.putExtra("pmt_source", source);
            intent.putExtra("pmt_target", target);
            startActivity(intent);
        }
    }

    // The old input and result are cleared before the new source text is set.
    @Override
    public void onUpdateSourceText(String _source) {
        clearTextFields(true);
        setSourceText(_source);
    }

    @Override
    public void setVisibleLinkEDToResult(boolean isVisible)
    {
    }
    @Override
    public String getSource() {
        return textSource;
    }


    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isOfflineDictionaryAllowed() {
        return false;
    }

    @Override
    public boolean isOfflineDictionaryInstalled() {
        return false;
    }

    @Override
    public boolean isOfflineDictionaryExists(int src, int target) {
        return false;
    }

    @Override
    public void showLoginAndPasswordDialog(String message) {

    }

    @Override
    public void onChangeAuthData(String login, String passw) {

    }

    @Override
    public void showOfflineDictionarySettings() {
    }

    @Override
    public Pair<String, String> getAuthData() {
        return null;
    }

    // Creates the connector and sets this class as its listener at once, then posts the spinner
    // setup to the UI thread. A RuntimeException during the synchronous part disables the controls
    // and is rethrown to the caller.
    @Override
    public void onInitApp() throws PromtServiceException {
        try
        {
            isRecognizeEnabled = PMTUtils.isRecognizeFeatureExist(this);
            TranslateRuConnector trruConnector = new TranslateRuConnector(this, ACC_ID, ACC_KEY);
            forvoConnector = trruConnector;
            connector = trruConnector;
            connector.setListner(this);

            runOnUiThread(new Runnable() {
                public void run()
                    {
                    ArrayList<Integer> arr = PMTProjActivity.this.connector.getInputDirections(0);
                    arr.add(0, Integer.valueOf(Slid.Auto.Id()));

                    int localeLang = PMTUtils.getLocaleLang();
                    // Both branches give Slid.English.Id(), so English is the default source
                    // whenever no source is stored.
                    int defVal = (localeLang != Slid.English.Id()) ? Slid.English.Id() : localeLang;
                    int iSourceId = PMTProjActivity.this.helper.fillDirectionList(arr, spinnerInDir, loadInLangToPref(defVal));
                    if (-1 != iSourceId) {
                        // With no stored target the default is -1, which is passed to
                        // fillDirectionList as the preferred selection.
                        int iTragetId = PMTProjActivity.this.helper.fillDirectionList(PMTProjActivity.this.connector.getOutputDirections(iSourceId), spinnerOutDir, loadOutLangToPref(-1));

                        connector.setActiveDirection(iSourceId, iTragetId, false);
                        updateTemplates(getSourceLangID(), getTargetLangID());
                        com.talsafen.analytics.Tracker.eventInitApp(ACC_ID, Locale.getDefault().getLanguage());
                    }

                    // A text shared from another app with ACTION_SEND fills the box; otherwise
                    // speech results passed in the extras are offered in a dialog. Either way the
                    // text is marked for translation.
                    Intent intent = getIntent();
                    if (intent != null) {
                        // Из вне приложение
                        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
                            String result = intent.getStringExtra(Intent.EXTRA_TEXT);

                            PMTProjActivity.this.etText.setText(result);

                            com.talsafen.analytics.Tracker.eventExternalSendTo(result != null ? result.length() : 0);

                            PMTProjActivity.this.isCompleteTranslation = true;
                        } else if(intent.getExtras() != null){
                            ArrayList<String> matches = intent.getExtras().getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
                            if (matches != null && matches.size() > 0) {
                                PMTActivityHelper.showSpeechResultDlg(PMTProjActivity.this, matches, etText);
                                PMTProjActivity.this.isCompleteTranslation = true;
                            }
                        }
                    }

                    // The visibility is set here by hand because the text watcher is not attached
                    // yet when the box is filled above.
                    PMTProjActivity.this.ibClrText.setVisibility(PMTProjActivity.this.etText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
                    PMTProjActivity.this.ibMic.setVisibility(PMTProjActivity.this.etText.getText().length() == 0 && isRecognizeEnabled ? View.VISIBLE : View.INVISIBLE);

                        PMTProjActivity.this.enabledControls(true);
                        PMTProjActivity.this.InvalidateOptionsMenu();

                        // The text, key and spinner listeners are attached only after the initial
                        // fill, so that setup is not treated as user input.
                        etText.addTextChangedListener(onTextChangedHandler);
                        etText.setOnKeyListener(onTextKeyListener);

                        buttonSpoiler.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                            RefreshOnTranslateControls(true);
                        }
                        });

                        setEnableSpinnersListener(true);

                    }
            });
        } catch (RuntimeException e)
        {
            e.printStackTrace();

            enabledControls(false);
            throw e;
        }

    }

    // Menu actions; any RuntimeException is shown as an alert and the event is still reported as
    // handled.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try
        {
                switch (item.getItemId())  {
                    case R.id.menu_send:
                         // After the helper loads the result URL, the shared text is the short
                         // translation, a blank line and then the URL, for example "hola" and URL
                         // U give "hola\n\nU". It is sent through a chooser only when a short
                         // translation exists or the URL is non-empty.
                         helper.loadTranslationUrl(new PMTActivityHelper.ResultCallback(){
                             public void OnTaskComplete(){
                                 String url = connector.getTrTextUrl();

                                 if (trTextResult != null
                                         || url.length() > 0)
                                 {
                                     Intent intent = new Intent(Intent.ACTION_SEND);
                                     intent.setType("text/plain");

                                     if (trTextResult != null && trTextResult.length() != 0){
                                         url = trTextResult + "\n\n" + url;
                                     }

                                     intent.putExtra(Intent.EXTRA_TEXT, url);
                                     Tracker.eventSendTranslation("", trTextResult != null ? trTextResult.length() : 0);
                                     PMTUtils.startOutActivity(PMTProjActivity.this,
                                             Intent.createChooser(intent, getString(R.string.send_title)));
                                 }
                             }
                        });

                    break;
                case R.id.menu_mic:
                    onInputVoice(null);

                    break;
                case R.id.menu_sms:
                    PMTActivityHelper.smsClickHandler(this, this);
                    break;
                case R.id.menu_phrase_book:
                    PhraseBookHelper.showPhraseBook(this, isTablet() ? TabletActivity.class : PhoneActivity.class);
                    break;
                case R.id.menu_history:
                    {
                        Intent intent = new Intent(this, PMTHistoryActivity.class);
                        startActivityForResult(intent, START_HISTORY_REQUEST_CODE);
                        break;
                    }
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (RuntimeException e)
        {
            showAlertFromThreadUI(e.getLocalizedMessage(), false);
        }
        return true;
    }
}
