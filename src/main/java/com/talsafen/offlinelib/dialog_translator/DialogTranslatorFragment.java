/*
 * Runs a two-way conversation translator screen between a first and a second language. The two
 * language labels keep the active language IDs in their view tags, and most methods read the pair
 * back from there. The user enters a phrase for either side through an on-screen input pane or a
 * speech dialog. runTranslationTask then translates it on a background task through the connector,
 * stores the new item in a saved cache shown by the list, adds it to History and may speak it. The
 * connector is created lazily under a lock, and onViewCreated defers all view wiring until a
 * worker thread has obtained it. The language pair, the topic template, the input modes and the
 * auto-translate flags are kept in one shared-preferences file.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talsafen.analytics.Tracker;
import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.SpeechDialog;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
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
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.tts.PromtTTS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DialogTranslatorFragment extends BaseFragment
{
	/**
	 * Request code for recognizer results spoken on the first side; onActivityResult maps it to
	 * DTItemType.First.
	 */
	protected int VOICE_RECOGNITION_REQUEST_CODE_SRC = 991;
	/**
	 * Request code for recognizer results spoken on the second side; onActivityResult maps it to
	 * DTItemType.Second.
	 */
	protected int VOICE_RECOGNITION_REQUEST_CODE_TRG = 992;
	/**
	 * Passed to SpeechDialog through setTargetFragment so that the dialog's result comes back to
	 * onActivityResult with this code.
	 */
	protected int SPEECH_DLG_RESULT = 993;

	/**
	 * Created on first use inside _helperCB.getConnector under connectorLock. onPostExecute also
	 * reads it directly, after getConn() has already created it.
	 */
	IPromtConnector _connector = null;
	/**
	 * Read from resources during view setup. When it is true, onHiddenChanged does not switch the
	 * window back to ADJUST_RESIZE on reshow.
	 */
	private boolean isSmallScreen = false;

	/**
	 * The tags of these labels hold the active first and second language IDs as boxed ints.
	 * setActiveDirection must set them before getFirstLangID or getSecondLangID is called.
	 */
	protected TextView _tvSrc, _tvTrg;
	/**
	 * The mic buttons are made INVISIBLE rather than GONE when recognition is not enabled for
	 * their language, so the layout keeps their space.
	 */
	View _viewMicSrc, _viewMicTrg;
	Spinner spinnerInDir, spinnerOutDir;
	/**
	 * Pending speech dialog. onRequestPermissionsResult sets these three fields after a mic grant,
	 * and onResume shows the dialog and clears the flag.
	 */
	boolean _showSpeechDlg = false;
	int _showSpeechDlg_langId = 0;
	int _showSpeechDlg_color = 0;
	/**
	 * Cache mapping each direction ID to its prefix. getDirs fills it on first use and updateDirs
	 * resets it to null so it is rebuilt.
	 */
	HashMap<Integer, String> _mapDirs = null;

	/**
	 * Callback handed to PMTActivityHelper. Most members return null or false or do nothing. The
	 * ones that act supply the context, activity, resources, spinners, topic spinner, TTS and the
	 * lazily created connector.
	 */
	protected IPromtActivityHelperCallback _helperCB = new IPromtActivityHelperCallback()
	{
		@Override public Context getContext() { return getActivity(); }
		@Override public Resources getResources() { return getActivity().getResources(); }
		@Override public Spinner getInDirCtrl() { return spinnerInDir; }
		@Override public Spinner getOutDirCtrl() { return spinnerOutDir; }
		@Override public Pair<String, String> getAuthData() { return null; }
		@Override public void onChangeAuthData(String username, String password) { }
		@Override public void setVisibleLinkEDToResult(boolean visible) { }

		@Override
        public Activity getActivity()
		{
			return DialogTranslatorFragment.this.getActivity();
		}

		@Override
		public void onTranslateResult(
			String source, String result, boolean showPB, boolean updatePageName, boolean isTemplatesCall)
		{
		}

		@Override public IOfflineDictionary getOfflineDictionary() { return null; }
		@Override public boolean isOfflineDictionaryExists(int srcLangId, int trgLangId) { return false; }
		@Override public boolean isOfflineDictionaryEnabled() { return false; }
		@Override public boolean isOfflineDictionaryInstalled() { return false; }
		@Override public boolean isOfflineDictionaryAllowed() { return false; }

        public void showOfflineDictionarySettings()
        {

        }

		public Object getOfflineDictionarySync()
		{
			return null;
		}

		public Spinner getTplCtrl()
		{
			return mTopicSpinner;
		}

		@Override public String getTplCode() { return null; }

		public IForvoConnector getForvoConnector() { return null; }

		@Override public void onUpdateSourceText(String text) { }

		@Override public SharedPreferences getPerferences() { return null; }

		@Override
		public void onInitApp()
		{
		}

		@Override
        public void onAppConnected()
		{
		}

		@Override
        public void showServerConnectionDialog(String error_msg)
		{
		}

		@Override
        public void showAlert(String error_msg)
		{
		}

		@Override
		public void showLoginAndPasswordDialog(String error_msg)
		{
		}

		@Override
		public void showPhraseBookItem(int index, String source, String translation)
		{
		}

		@Override
		public void alertEconomyTrafficDialogTwo(Context context, int issue_cod, Runnable okcallback)
		{
		}

		private int loadInLangToPref(int defaultVal)
		{
			return getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0)
				.getInt("PREF_IN_LANG", defaultVal);
		}

		private int loadOutLangToPref(int defaultVal)
		{
			return getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0)
				.getInt("PREF_OUT_LANG", defaultVal);
		}

		private void saveInLangToPref(int val)
		{
			getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0).edit().putInt("PREF_IN_LANG", val).commit();
		}

		private void saveOutLangToPref(int val)
		{
			getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0).edit().putInt("PREF_OUT_LANG", val).commit();
		}

		@Override
		public String getSource() {
			return null;
		}

		// Delegates to the hosting activity, which getActivityTTs casts to PMTProjActivityBase.
		@Override
		public PromtTTS getTTS(Activity activity, TextToSpeech.OnInitListener listener)
		{
			return getActivityTTs(activity, listener);
		}

		// the connector is created lazily on first request
		@Override
        public IPromtConnector getConnector()
		{
			// The lock keeps the worker thread started by initConnector and UI-thread callers from
			// creating two connectors. If creation throws, the method returns null and leaves
			// _connector null, so the next call tries again.
			synchronized(connectorLock)
			{
				if(_connector == null)
				{
					try
					{
						_connector = createConnector();
						// The listener is attached right after creation. Every method of
						// _psListener is empty or returns null.
						_connector.setListner(_psListener);
					}
					catch (Exception error)
					{
						return null;
					}
				}

				return _connector;
			}
		}

		};

	/**
	 * Monitor used only by getConnector to guard creation of _connector.
	 */
	Object connectorLock = new Object();
	/**
	 * Service listener given to the connector. None of its methods change any state here.
	 */
	IPromtServiceListener _psListener = new IPromtServiceListener()
	{
		@Override
		public void setRTLGravity(boolean value)
		{
		}

		@Override
		public PMTActivityHelper getHelper()
		{
			return null;
		}

		@Override
		public void onChangeDirection()
		{
		}

		@Override
		public void onChangedServiceData()
		{
		}
	};

	protected PMTActivityHelper _helper;
	private View _viewRoot;
	private View helpView;

	/**
	 * The context argument is not used. The fragment is returned with no arguments bundle.
	 */
	public static DialogTranslatorFragment newInstance(Context context)
	{
		DialogTranslatorFragment fragment = new DialogTranslatorFragment();

		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Input mode of the first side. The default is 0, the value setModeMic writes; setModeKeyboard
	 * writes 1.
	 */
	private int getInputMode0()
	{
		SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		return sharedPref.getInt("DialogInpMode0", 0);//:SPEECH
	}

	/**
	 * Uses apply, so the write is asynchronous, unlike the commit calls used elsewhere in this
	 * class.
	 */
	private void setInputMode0(int value)
	{
		SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("DialogInpMode0", value);
		editor.apply();
	}

	/**
	 * Input mode of the second side, with the same values as the first side: 0 for mic and 1 for
	 * keyboard.
	 */
	private int getInputMode1()
	{
		SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		return sharedPref.getInt("DialogInpMode1", 0);//:SPEECH
	}

	private void setInputMode1(int value)
	{
		SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("DialogInpMode1", value);
		editor.apply();
	}

	/**
	 * Only inflates the layout. All listeners and data are attached in onViewCreated, once the
	 * connector exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialog_translator, container, false);
	}

	private View keyboardSrc;
	private View keyboardTrg;
	ListView _lvContent;
	/**
	 * Saved list of dialog items. It is loaded in onViewCreated and saved after each add and after
	 * a clear, capped by getMaxHisoryItems.
	 */
	DialogTranslatorCache _cache;
	ArrayList<HashMap<String, Object>> _content;

	/**
	 * Rebuilds the topic template list for the current pair and preselects the template saved
	 * under PREF_TPL_2. PREF_AUTO_TR_TPL_CHANGED is forced to false while the helper fills the
	 * list and restored in finally, even if the fill throws. Because the read defaults to true, an
	 * absent key ends up stored as true.
	 */
	public void fillTopics()
	{
		mLangSpinnerAdapter.clear();

		SharedPreferences theSharedPreference = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		boolean autoTrTplChanged = theSharedPreference.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);

		try
		{
			theSharedPreference.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", false).commit();
			_helper.fillTeplateList(getFirstLangID(), getSecondLangID(), loadTplPref(""), mLangSpinnerAdapter);
		}
		finally
		{
			theSharedPreference.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", autoTrTplChanged).commit();
		}

		// Called after the refill so the template adapter again gets the toolbar colour and text
		// size.
		updateSpinnerAppereance();
	}

	/**
	 * Makes (first, second) the active pair. It saves the pair to preferences, stores it in the
	 * label tags and pushes it to the parent activity and to the connector, then updates mic
	 * visibility. Both auto-translate flags are cleared during the pushes and restored in finally
	 * to the values read before.
	 */
	protected void setActiveDirection(int first, int second)
	{
		SharedPreferences theSharedPreference = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		theSharedPreference.edit().putInt("PREF_IN_LANG", first).commit();
		theSharedPreference.edit().putInt("PREF_OUT_LANG", second).commit();

		// The tags must be set before setParentActiveDirection below, which reads the pair back
		// through getFirstLangID and getSecondLangID.
		_tvSrc.setTag(first);
		_tvTrg.setTag(second);

        // When the keys are absent, the language flag defaults to false and the template flag to
        // true. These are the values written back in finally.
        boolean autoTrLangChanged = theSharedPreference.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false);
        boolean autoTrTplChanged = theSharedPreference.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true);
        try
		{
            theSharedPreference.edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", false).commit();
            theSharedPreference.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", false).commit();
            setParentActiveDirection(first, second);
			getConn().setActiveDirection(first, second, false);
		}
        finally
        {
            theSharedPreference.edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", autoTrLangChanged).commit();
            theSharedPreference.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", autoTrTplChanged).commit();
        }

		// A language without recognition support hides that side's mic button.
		_viewMicSrc.setVisibility(isEnableRecognize(Slid.FromId(first)) ? View.VISIBLE : View.INVISIBLE);
		_viewMicTrg.setVisibility(isEnableRecognize(Slid.FromId(second)) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Passes the pair read from the label tags, not its two parameters, to the hosting activity.
	 * The tags must therefore already hold the new pair.
	 */
	protected void setParentActiveDirection(int nFirstLangId, int nSecondLangId)
	{
		((PMTProjActivityBase)getActivity()).setActiveDirection(getFirstLangID(), getSecondLangID());
	}

	/**
	 * Saved target language ID. Preference mode 0 is MODE_PRIVATE.
	 */
	private int loadOutLangToPref(int defaultVal)
	{
		return getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0)
			.getInt("PREF_OUT_LANG", defaultVal);
	}

	/**
	 * Saved source language ID, read from the same preference file as the target.
	 */
	private int loadInLangToPref(int defaultVal)
	{
		return getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0)
			.getInt("PREF_IN_LANG", defaultVal);
	}

	/**
	 * The items of these adapters carry language IDs as string values. They feed the language
	 * popup menus and the name lookups in getLangName(int, adapter).
	 */
	ToolbarSpinnerAdapter adapterSrc, adapterTrg;

	/**
	 * Builds both language lists from the languages that have directions both ways. It restores
	 * the saved pair and wires the labels and the optional arrow buttons to the language popups.
	 */
	private void fillDirs(View frag)
	{
		ArrayList<Integer> lstInLangs = getInputLangsList(0);

		// Whatever the device locale returns, the fallback source becomes English, because any
		// other value is replaced.
		int locale_lang = PMTUtils.getLocaleLang();
		if (locale_lang != Slid.English.Id())
			locale_lang = Slid.English.Id();

		_tvSrc = (TextView)frag.findViewById(R.id.langSrc);
		_tvTrg = (TextView)frag.findViewById(R.id.langTrg);

		adapterSrc = new ToolbarSpinnerAdapter(getActivity(), R.layout.dir_spinner);
		adapterTrg = new ToolbarSpinnerAdapter(getActivity(), R.layout.dir_spinner);
		// The helper fills adapterSrc and returns the language it selected. A result of -1 leaves
		// the direction, tags and labels unset.
		int srcLangId = _helper.fillDirectionList(lstInLangs, null, loadInLangToPref(locale_lang), adapterSrc);

		if (-1 != srcLangId)
		{
			// The target list is built from the same two-way language list as the source list,
			// with a default of -1 when no target is saved.
			int trgLangId = _helper.fillDirectionList(getInputLangsList(0), null, loadOutLangToPref(-1), adapterTrg);
			setActiveDirection(srcLangId, trgLangId);

			// The labels show the short upper-case code, or an empty string when the ID is not in
			// the adapter.
			_tvSrc.setText(getLangName(srcLangId, adapterSrc));
			_tvTrg.setText(getLangName(trgLangId, adapterTrg));
		}

		_tvSrc.setOnClickListener(new OnClickListener()
		{
			@Override
            public void onClick(View v)
			{
				onClickSrc(v);
			}
		});

		_tvTrg.setOnClickListener(new OnClickListener()
		{
			@Override
            public void onClick(View v)
			{
				onClickTrg(v);
			}
		});

		// These buttons are optional. The null checks let a layout leave them out.
		View langSrcButton = frag.findViewById(R.id.langSrcButton);
		if (langSrcButton != null) {
			langSrcButton.setOnClickListener(new OnClickListener()
			{
				@Override
                public void onClick(View v)
				{
					onClickSrc(v);
				}
			});
		}

		View langTrgButton = frag.findViewById(R.id.langTrgButton);
		if (langTrgButton != null) {
			langTrgButton.setOnClickListener(new OnClickListener()
			{
				@Override
                public void onClick(View v)
				{
					onClickTrg(v);
				}
			});
		}
	}

	/**
	 * Builds the direction map from the connector's direction list on first call and returns the
	 * cached map afterwards.
	 */
	private HashMap<Integer, String> getDirs()
	{
		if (_mapDirs != null)
			return _mapDirs;

		_mapDirs = new HashMap<Integer, String>();

		ArrayList<Integer> lstDir = getConn().getDirections();
		for (int i = 0; i < lstDir.size(); i++)
		{
			int dirId = lstDir.get(i);
			_mapDirs.put(dirId, Slid.PrefixFromDirId(dirId));
		}
		return _mapDirs;
	}

	/**
	 * Combines the two language IDs into a direction ID and checks it against the cached direction
	 * map.
	 */
	private boolean isDirExist(int src, int trg) {
		return getDirs().containsKey(Slid.MakeDirId(Slid.FromId(src), Slid.FromId(trg)));
	}

	/**
	 * Subclass hook that filters source languages in getInputLangsList. By default it accepts
	 * every language.
	 */
	protected boolean showSrcLang(@SuppressWarnings("unused") int langId) {
		return true;
	}
	/**
	 * Subclass hook for target languages. It accepts every language, and no code in this class
	 * calls it.
	 */
	protected boolean showTrgLang(@SuppressWarnings("unused") int langId) {
		return true;
	}

	/**
	 * Greys the title of each menu item whose direction with langId does not exist. When
	 * bChangeTag is true the item is taken as the source (item to langId); otherwise it is the
	 * target (langId to item). The item equal to langId is never greyed. Greyed items stay
	 * enabled.
	 */
	private void colorLangMenu(Menu m, int langId, boolean bChangeTag)
	{
		for (int i = 0; i < m.size(); i++)
		{
			MenuItem mi = m.getItem(i);
			boolean e = bChangeTag ? isDirExist(mi.getItemId(), langId) : isDirExist(langId, mi.getItemId());
			if(langId == mi.getItemId())
				e = true;

			if(!e)
			{
				SpannableString spanString = new SpannableString(mi.getTitle());
				spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spanString.length(), 0);

				mi.setTitle(spanString);
			}
		}
	}

	/**
	 * Shows the source-language popup. Items without a direction to the current target are greyed.
	 */
	private void onClickSrc(View v)
	{
		PopupMenu popup = new PopupMenu(getActivity() , v);
		popup.getMenuInflater().inflate(R.menu.lang_menu, popup.getMenu());

		fillLangMenu(popup.getMenu(), adapterSrc);
		colorLangMenu(popup.getMenu(), getSecondLangID(), true);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()  {
			public boolean onMenuItemClick(MenuItem item) {
				// If the new source equals the target, the old source becomes the target. For
				// example, EN to FR with FR picked gives FR to EN. If no direction exists, the
				// target falls back to the first output language of the new source; with none, it
				// stays as is.
				int langSrcId = item.getItemId();
				int langTrgId = getSecondLangID();
				if (langSrcId == langTrgId)
					langTrgId = getFirstLangID();

				if(!isDirExist(langSrcId, langTrgId))
				{
					ArrayList<Integer> lang_trgs = getConn().getOutputLangs(langSrcId);
					if(lang_trgs.size() > 0)
						langTrgId = lang_trgs.get(0);
				}

				_tvSrc.setText(getLangName(langSrcId, adapterSrc));
				// Refills the target list around the chosen target and uses the language the
				// helper actually selected. The target label is then read back from the tag after
				// setActiveDirection.
				int closeTranLangId = _helper.fillDirectionList(getInputLangsList(0), null, langTrgId, adapterTrg);
				setActiveDirection(langSrcId, closeTranLangId);
				_tvTrg.setText(getLangName(getSecondLangID(), adapterTrg));

				fillTopics();

				return true;
			}
		});

	    popup.show();
	}

	/**
	 * Shows the target-language popup. adapterTrg is refilled first around the current target, so
	 * the menu is built from a list that contains it.
	 */
	private void onClickTrg(View v)
	{
		PopupMenu popup = new PopupMenu(getActivity() , v);
		popup.getMenuInflater().inflate(R.menu.lang_menu, popup.getMenu());

		_helper.fillDirectionList(getInputLangsList(0), null, getSecondLangID(), adapterTrg);
		fillLangMenu(popup.getMenu(), adapterTrg);
		colorLangMenu(popup.getMenu(), getFirstLangID(), false);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item) {
				// If the new target equals the source, the old target becomes the source. If no
				// direction exists, the source falls back to the first entry of
				// getOutputLangs(langTrgId), and keeps its value when that list is empty.
				int langSrcId = getFirstLangID();
				int langTrgId = item.getItemId();
				if (langTrgId == langSrcId)
					langSrcId = getSecondLangID();

				if(!isDirExist(langSrcId, langTrgId))
				{
					ArrayList<Integer> lang_srcs = getConn().getOutputLangs(langTrgId);
					if(lang_srcs.size() > 0)
						langSrcId = lang_srcs.get(0);
				}

				setActiveDirection(langSrcId, langTrgId);
				_tvTrg.setText(getLangName(getSecondLangID(), adapterTrg));
				_tvSrc.setText(getLangName(langSrcId, adapterSrc));

				fillTopics();

				return true;
			}
		});

	    popup.show();
	}

	/**
	 * Tints the first side's controls with dialog_translator_0 and the second side's with
	 * dialog_translator_1 in MULTIPLY mode. Image views that are missing are skipped, but both
	 * language labels must be present.
	 */
	private void setColors(View view)
	{
		int nColorSrc = R.color.dialog_translator_0;
		PorterDuffColorFilter filtersrc = new PorterDuffColorFilter(getResources().getColor(nColorSrc), PorterDuff.Mode.MULTIPLY);
		ImageView verView = (ImageView)view.findViewById(R.id.micSrc);
		if (verView != null)
				verView.setColorFilter(filtersrc);

		verView = (ImageView)view.findViewById(R.id.keyboardSrc);
		if (verView != null)
			verView.setColorFilter(filtersrc);

		verView = view.findViewById(R.id.langSrcButton);
		if (verView != null)
			verView.setColorFilter(filtersrc);

		int nColorTrg = R.color.dialog_translator_1;
		PorterDuffColorFilter filtertrg = new PorterDuffColorFilter(getResources().getColor(nColorTrg), PorterDuff.Mode.MULTIPLY);
		verView = view.findViewById(R.id.micTrg);
		if (verView != null)
			verView.setColorFilter(filtertrg);

		verView = view.findViewById(R.id.langTrgButton);
		if (verView != null)
			verView.setColorFilter(filtertrg);

		verView = view.findViewById(R.id.keyboardTrg);
		if (verView != null)
		{
			verView.setColorFilter(filtertrg);
		}

		TextView textLang = (TextView)view.findViewById(R.id.langSrc);
		textLang.setTextColor(getResources().getColor(nColorSrc));

		textLang = (TextView)view.findViewById(R.id.langTrg);
		textLang.setTextColor(ContextCompat.getColor(getContext(), nColorTrg));
	}

	/**
	 * All setup runs inside the runnable given to initConnector. If the connector cannot be
	 * created, no listeners or adapters are attached.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		initConnector(new Runnable()
		{
			@SuppressWarnings("ConstantConditions")
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				// ADJUST_RESIZE shrinks the window when the keyboard opens, so the input pane
				// stays above it.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				isSmallScreen = getResources().getBoolean(R.bool.smallScreen);

				setHasOptionsMenu(true);

				// The topic adapter must exist before updateActionBar and fillTopics below, which
				// both use it.
				mLangSpinnerAdapter = createTopicsSpinnerAdapter();

				_viewMicSrc = view.findViewById(R.id.micSrc);
				_viewMicTrg = view.findViewById(R.id.micTrg);

				_helper = new PMTActivityHelper(_helperCB);
				_viewRoot = view;

				// The pair, toolbar and topics are filled only while the fragment is visible to
				// the user. updateDirs can fill the pair later using _viewRoot.
				if (getUserVisibleHint()) {
					updateActionBar(true);
					fillDirs(view);
					fillTopics();
				}

				// The list shows the items of the saved cache. New items appear after
				// notifyDataSetChanged in runTranslationTask.
				_cache = DialogTranslatorCache.load(getContext());
				_lvContent = view.findViewById(R.id.listContent);
				_adapter = new DTAdapter(getActivity(), getContext(), getConn(), _cache.getArray());
				_lvContent.setAdapter(_adapter);

				helpView = view.findViewById(R.id.helpView);

				updateHelp();

				setColors(view);

				// The steps run in order: direction data version check, network check unless
				// translation is offline, hide the pane, mic permission check, then the speech
				// dialog. When the permission check fails, onRequestPermissionsResult with
				// MY_PERMISSIONS_MIC_0 schedules the dialog for onResume.
				_viewMicSrc.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (!checkDirVersion(getFirstLangID(), getSecondLangID()))
							return;

						if(!getConn().isTranslateOffline())
						{
							if (!PMTNetUtils.isNetworkConnected(getContext())) {
								showNoNetworkMsg();
								return;
							}
						}

						hideInputPane(view);
						if (!SpeechDialog.checkDynamicPermissions(DialogTranslatorFragment.this, MY_PERMISSIONS_MIC_0))
							return;

						showSpeechDlg(getFirstLangID(), R.color.dialog_translator_0);
					}
				});

				// Same sequence as the first mic, but the version check is for the reverse
				// direction and the help view is refreshed. Its permission code is
				// MY_PERMISSIONS_MIC_1.
				_viewMicTrg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkDirVersion(getSecondLangID(), getFirstLangID()))
							return;

						if (!getConn().isTranslateOffline()) {
							if (!PMTNetUtils.isNetworkConnected(getContext())) {
								showNoNetworkMsg();
								return;
							}
						}

						hideInputPane(view);
						updateHelp();

						if (!SpeechDialog.checkDynamicPermissions(DialogTranslatorFragment.this, MY_PERMISSIONS_MIC_1))
							return;

						showSpeechDlg(getSecondLangID(), R.color.dialog_translator_1);
					}
				});

				keyboardSrc = view.findViewById(R.id.keyboardSrc);
				// Here the network check runs before the direction data version check, the reverse
				// of the second side's keyboard button.
				keyboardSrc.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext()))
							showNoNetworkMsg();
						else
						{
							if (!checkDirVersion(getFirstLangID(), getSecondLangID()))
								return;

							showInputPane(view, DTItemType.First);
							helpView.setVisibility(View.GONE);
						}
					}
				});

				// The long click is consumed with no action, so no default long-press handling
				// follows.
				keyboardSrc.setOnLongClickListener(new OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View arg0)
					{
						return true;
					}
				});

				keyboardTrg = view.findViewById(R.id.keyboardTrg);
				keyboardTrg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkDirVersion(getSecondLangID(), getFirstLangID()))
							return;

						if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getContext()))
							showNoNetworkMsg();
						else
						{
							showInputPane(view, DTItemType.Second);
							helpView.setVisibility(View.GONE);
						}
					}
				});
				keyboardTrg.setOnLongClickListener(new OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View arg0)
					{
						return true;
					}
				});

				// Closes the pane without translating and shows help again when the dialog is
				// empty.
				view.findViewById(R.id.closeInputPane).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideInputPane(view);
						updateHelp();
					}
				});

				// The logo swaps the two languages. For example, EN to FR becomes FR to EN, and
				// the topics are refilled for the new pair.
				view.findViewById(R.id.logo).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int fromLangId = getFirstLangID();
						int toLangId = getSecondLangID();

						_tvSrc.setText(getLangName(toLangId, adapterSrc));
						setActiveDirection(toLangId, fromLangId);
						_tvTrg.setText(getLangName(fromLangId, adapterTrg));

						fillTopics();
					}
				});

				// The pane's tag, set by showInputPane, tells which side the typed text belongs
				// to. The pane is hidden before translating.
				FloatingActionButton btnOk = (FloatingActionButton) view.findViewById(R.id.ok);
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DTItemType type = (DTItemType) view.findViewById(R.id.inputPane).getTag();
						EditText editText = (EditText) view.findViewById(R.id.editSrc);

						hideInputPane(view);
						SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_TEXT);
						runTranslationTask(editText.getText().toString(), type);
					}
				});

				((EditText) view.findViewById(R.id.editSrc)).addTextChangedListener(new TextWatcher() {
					// Position of a pending typed Enter, with -1 meaning none.
					int _iEnterPos = -1;

					// a single typed line break submits the input
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// count == 1 matches only a single inserted character, so pasted text that
						// contains a newline does not submit.
						if ((count == 1) && s.charAt(start) == '\n') {
							_iEnterPos = start;
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable text) {
						// The flag is reset before the delete because deleting fires this watcher
						// again. Without the reset that nested call would try to delete and submit
						// a second time. For example, "hi\n" has start 2, so deleting 2..3 leaves
						// "hi" to translate.
						if (_iEnterPos != -1) {
							int pos = _iEnterPos;
							_iEnterPos = -1;
							text = text.delete(pos, pos + 1);

							// run translate
							DTItemType type = (DTItemType) view.findViewById(R.id.inputPane).getTag();
							EditText editText = (EditText) view.findViewById(R.id.editSrc);
							hideInputPane(view);

							SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_TEXT);
							runTranslationTask(editText.getText().toString(), type);
						}

						// The OK button shows only while the field holds text.
						btnOk.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
					}
				});

				hideAd();
			}
		});
	}

	/**
	 * The input-mode popup currently shown, or null. It is dismissed before a new one opens and
	 * when the fragment is hidden.
	 */
	PopupWindow popupWindow = null;
	/**
	 * Offers keyboard and mic modes for one side. Any popup already open is dismissed first. The
	 * background drawable and outside touch let a tap outside close it. The y offset is -250
	 * pixels for both sides, and the second side also shifts -50 pixels in x.
	 */
	public void popupWindowsort(View arg0, final DTItemType type)
	{
		if(popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}

		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupView = layoutInflater.inflate(R.layout.dialog_translator_popup, null);
		popupView.findViewById(R.id.modeKeyboard).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setModeKeyboard(type);
				if(popupWindow != null)
					popupWindow.dismiss();
			}
		});
		popupView.findViewById(R.id.modeMic).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setModeMic(type);
				if(popupWindow != null)
					popupWindow.dismiss();
			}
		});

		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		if(type == DTItemType.First)
			popupWindow.showAsDropDown(arg0, 0, -250);
		else
			popupWindow.showAsDropDown(arg0, -50, -250);
	}

	/**
	 * Shows the voice icon on the side's button and stores mode 0 for that side.
	 */
	private void setModeMic(DTItemType type)
	{
		if (type == DTItemType.First)
		{
			ImageView v = (ImageView) keyboardSrc;
			v.setImageResource(R.drawable.ic_dialog_voice);
			setInputMode0(0);
		}
		else
		{
			ImageView v = (ImageView) keyboardTrg;
			v.setImageResource(R.drawable.ic_dialog_voice);
			setInputMode1(0);
		}
	}

	/**
	 * Shows the keyboard icon on the side's button and stores mode 1 for that side.
	 */
	private void setModeKeyboard(DTItemType type)
	{
		if (type == DTItemType.First)
		{
			ImageView v = (ImageView) keyboardSrc;
			v.setImageResource(R.drawable.ic_dialog_keyboard);
			setInputMode0(1);
		}
		else
		{
			ImageView v = (ImageView) keyboardTrg;
			v.setImageResource(R.drawable.ic_dialog_keyboard);
			setInputMode1(1);
		}
	}

	/**
	 * Hides the soft keyboard only when some view has focus, then hides the pane.
	 */
	private void hideInputPane(View view)
	{
		View v = getActivity().getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		view.findViewById(R.id.inputPane).setVisibility(View.GONE);
	}

	/**
	 * Opens the pane for one side. The side is stored in the pane's tag for the OK and Enter
	 * handlers. The pane is cleared, focused and coloured for the side, with the balloon tail of
	 * that side shown.
	 */
	private void showInputPane(View view, DTItemType type)
	{
		View inputPane = view.findViewById(R.id.inputPane);
		inputPane.setVisibility(View.VISIBLE);
		inputPane.setTag(type);

		EditText editText = (EditText) inputPane.findViewById(R.id.editSrc);
		editText.setText("");
		if (editText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}

		// set colors
		inputPane.findViewById(R.id.paneContent).setBackgroundDrawable(getResources().getDrawable(type == DTItemType.First ? R.drawable.shape_dialog_translator_0 : R.drawable.shape_dialog_translator_1));

		int iShowTailId = type == DTItemType.First ? R.id.ballonTail0 : R.id.ballonTail1;
		int iHideTailId = type == DTItemType.First ? R.id.ballonTail1 : R.id.ballonTail0;
		inputPane.findViewById(iShowTailId).setVisibility(View.VISIBLE);
		inputPane.findViewById(iHideTailId).setVisibility(View.GONE);

		FloatingActionButton btnOk = (FloatingActionButton) view.findViewById(R.id.ok);
		btnOk.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
			type == DTItemType.First ? R.color.dialog_translator_0 : R.color.dialog_translator_1)));
		// The OK button stays hidden until the TextWatcher sees text.
		btnOk.setVisibility(View.GONE);
	}

	/**
	 * Asks for confirmation in a dialog that cannot be cancelled. On yes it empties the cache,
	 * saves it, refreshes the list and shows the help view.
	 */
	private void clearDialog()
	{
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.clear_dialog_alert)
			.setTitle(R.string.clear_dialog_title)
			.setCancelable(false)
			.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						_cache.clear();
						_cache.save(getContext(), getMaxHisoryItems());
						_adapter.notifyDataSetChanged();
						updateHelp();
					}
				})
			.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				})
			.show();
	}

	DTAdapter _adapter;

	/**
	 * The help view is visible only while the dialog cache is empty.
	 */
	private void updateHelp()
	{
		helpView.setVisibility(_cache.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the pair on the UI thread before starting. The direction depends on the side: First
	 * translates first to second, and Second translates second to first.
	 */
	protected void runTranslationTask(final String srcText, final DTItemType type)
	{
		final int firstLangId = getFirstLangID();
		final int secondLangId = getSecondLangID();
		final int dirId = (type == DTItemType.First) ?
			Slid.MakeDirId(Slid.FromId(firstLangId), Slid.FromId(secondLangId)) :
			Slid.MakeDirId(Slid.FromId(secondLangId), Slid.FromId(firstLangId));
		showProgress(true);

		new AsyncTask<Object, Void, Pair<String, String>>() {
			@Override
			protected Pair<String, String> doInBackground(Object... params) {
				String srcText = (String) params[0];
				DTItemType type = (DTItemType) params[1];

				// The translation is a pair of the text and a word-result flag. Failures come back
				// as ("", false).
				Pair<String, Boolean> translation = translate(srcText, type, firstLangId, secondLangId);
				String transcription;
				// If parsing fails, the second value is an empty string. For a phrase result, both
				// values hold the same text.
				if (translation.right) {
					// word translation: take the first variant of the first word
					WordTranlationResultParser parser = new WordTranlationResultParser(getResources(), R.array.PartsSpeech);
					transcription = parser.parseResult(srcText, translation.left, Integer.toString(dirId))
						? parser.getWordsInfo().get(0).getTranslations().get(0) : "";
				} else {
					transcription = translation.left;
				}
				return new Pair<String, String>(translation.left, transcription);
			}

			@Override
			protected void onPostExecute(Pair<String, String> translation)
			{
				super.onPostExecute(translation);
				// Empty text means translate failed or returned nothing. Only the progress bar is
				// hidden, and no item is stored.
				if ((translation.left == null) || translation.left.isEmpty())
				{
					showProgress(false);
					return;
				}

				// The item records the connector's active template along with the text,
				// translation, second value, direction and side.
				DTItem item = DTItem.Create(srcText, translation.left, translation.right, dirId, getConn().getActiveTpl(), type);

				_cache.add(item);
				// The save is capped by getMaxHisoryItems. The same cap is passed to History
				// below.
				_cache.save(getContext(), getMaxHisoryItems());
				_adapter.notifyDataSetChanged();
				updateHelp();

				HistoryElement historyElem = item.getHistoryElement(getContext(), _connector);
				History.get().add(getContext(), historyElem, getMaxHisoryItems());
				showProgress(false);

				// Speaks the translation only when PREF_DIALOG_SPEAK_TRANSLATION is set, and it
				// defaults to on.
				if (isNeedSpeakTranslation())
					item.speakTranslation(getContext());
			}
		}.execute(srcText, type);
	}

	private boolean isNeedSpeakTranslation()
	{
		SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		boolean speak = sharedPref.getBoolean("PREF_DIALOG_SPEAK_TRANSLATION", true);
		return speak;
	}

	/**
	 * Does nothing when the view has no progress bar. bringToFront keeps the bar above the list.
	 */
	private void showProgress(boolean show)
	{
		ProgressBar pb = (ProgressBar)findViewById(R.id.progress);
		if (pb == null) return;
		pb.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) pb.bringToFront();
	}

	/**
	 * Runs on the background thread. It sets the connector direction for the side on every call,
	 * because each side translates the other way. Any exception yields ("", false). Messages for
	 * the user are posted to the UI thread.
	 */
	private Pair<String, Boolean> translate(String srcText, DTItemType type, int firstLangId, int secondLangId)
	{
		try
		{
			if (type == DTItemType.First)
				getConn().setActiveDirection(firstLangId, secondLangId, false);
			else
				getConn().setActiveDirection(secondLangId, firstLangId, false);

			// perform translate
			return getConn().translateSimple(srcText);
		}
		catch (PromtServiceException e)
		{
			// Code 4001 shows the toast asking the user to update language data.
			if (e.getCode() == 4001)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), getString(R.string.err_need_update_langdata), Toast.LENGTH_LONG).show();
					}
				});
			}
			// for non-sync offline screens only
			if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getActivity()))
				showNoNetworkMsg();

			if ((e.getCode() == 404) && !PMTNetUtils.isNetworkConnected(getActivity()))
				showNoNetworkMsg();
		}
		catch (Exception e)
		{
			// for non-sync offline screens only
			if (!getConn().isTranslateOffline() && !PMTNetUtils.isNetworkConnected(getActivity()))
				showNoNetworkMsg();
		}
		return new Pair<String, Boolean>("", false);
	}

	/**
	 * Asks the connector whether the direction's language data is current. If not, it posts a
	 * toast to the UI thread and returns false, and the callers then stop.
	 */
	boolean checkDirVersion(int first, int second)
	{
		if (!getConn().checkDirVersion(first, second))
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), getString(R.string.err_need_update_langdata), Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Permission request codes for the first and second mic. onRequestPermissionsResult uses them
	 * to pick the side.
	 */
	public static final int MY_PERMISSIONS_MIC_0 = 10010;
	public static final int MY_PERMISSIONS_MIC_1 = 10011;


	/**
	 * On a grant it only records the side's language and colour, and onResume shows the dialog. On
	 * a denial where no rationale is due, it shows the no-permission dialog. A denial with a
	 * rationale due does nothing.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case MY_PERMISSIONS_MIC_0:
			case MY_PERMISSIONS_MIC_1:
			{
				// If request is cancelled(empty), the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					_showSpeechDlg_langId = (requestCode == MY_PERMISSIONS_MIC_0) ? getFirstLangID() : getSecondLangID();
					_showSpeechDlg_color = (requestCode == MY_PERMISSIONS_MIC_0) ? R.color.dialog_translator_0 : R.color.dialog_translator_1;
					_showSpeechDlg = true;
				}
				else if (permissions.length > 0 && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]))
				{
					PMTProjActivityBase.showNoPermissionDialog(getActivity(), getString(R.string.no_permission_mic), 10008, null);
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * May return null when connector creation fails. Code run after initConnector relies on it
	 * having succeeded once.
	 */
	protected IPromtConnector getConn()
	{
		return _helperCB.getConnector();
	}

    ToolbarSpinnerAdapter createTopicsSpinnerAdapter()
	{
		return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
	}

    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

	/**
	 * Hiding is handled by the superclass. Showing installs the custom toolbar with the topic
	 * spinner, whose selection is set on the connector, saved as PREF_TPL_2 and passed to the
	 * parent with the current pair. mLangSpinnerAdapter must already exist.
	 */
	@Override
	public void updateActionBar(boolean toShow)
	{
		if (!toShow) {
			super.updateActionBar(toShow);
			return;
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setDisplayShowHomeEnabled(true);
		LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customNav = inflator.inflate(R.layout.dialog_translator_toolbar, null);

		actionBar.setCustomView(customNav);
		mTopicSpinner = (Spinner)customNav.findViewById(R.id.spinnerTopics);

		mTopicSpinner.setAdapter(mLangSpinnerAdapter);
		mTopicSpinner.setOnItemSelectedListener(new OnItemSelectedListener() { @SuppressWarnings("all")
			public void onItemSelected(@SuppressWarnings("rawtypes") AdapterView parent, View view, int pos, long id)
			{
				SpinnerData selObject = (SpinnerData)parent.getItemAtPosition(pos);
				long ii2 = parent.getSelectedItemId();
				int ii3 = parent.getSelectedItemPosition();

				getConn().setActiveTpl(selObject.value);
				getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0).edit().putString("PREF_TPL_2", selObject.value).commit();
				setParentActiveDirection(getFirstLangID(), getSecondLangID());

				updateTemplates(getFirstLangID(), getSecondLangID());
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});

		updateSpinnerAdapter();
	}

	/**
	 * Drops the cached direction map so getDirs rebuilds it from the connector, then rebuilds both
	 * lists. It needs _viewRoot, which is set during view setup.
	 */
	public void updateDirs()
	{
		_mapDirs = null;
		fillDirs(_viewRoot);
	}

	protected void updateTemplates(int first, int second)
	{
		((PMTProjActivityBase)getActivity()).updateTemplates(first, second);
	}

	/**
	 * Re-applies colour and size, then reattaches the adapter so the spinner redraws with them.
	 */
	protected void updateSpinnerAdapter()
	{
		updateSpinnerAppereance();
		mTopicSpinner.setAdapter(mLangSpinnerAdapter);
	}

	protected void updateSpinnerAppereance()
	{
		mLangSpinnerAdapter.setTextColor(getResources().getColor(R.color.tb_title_color));
		mLangSpinnerAdapter.setTextSize(16);
	}

	private Spinner mTopicSpinner;
	private ToolbarSpinnerAdapter mLangSpinnerAdapter;

	/**
	 * Unboxing a null tag throws NullPointerException, so the tag must have been set by
	 * setActiveDirection.
	 */
	private int getFirstLangID()
	{
		return (int)_tvSrc.getTag();
	}

	private int getSecondLangID()
	{
		return (int)_tvTrg.getTag();
	}

	public PromtTTS getActivityTTs(Activity activity, TextToSpeech.OnInitListener listener)
	{
		return ((PMTProjActivityBase)activity).getTTs(listener);
	}

    /**
     * Returns the upper-case RFC code, with both Chinese variants shown as "ZH". With
     * withLocaleName set, it returns "<name in its own language, first letter upper-cased>
     * (<CODE>)".
     */
    private String getLangName(int langId, boolean withLocaleName)
    {
    	Slid slid = Slid.FromId(langId);
        String rfc = slid.RFCPrefix();
        String rfcUpper = rfc.toUpperCase();
        if(Slid.TChinese == slid || Slid.Chinese == slid)
            	rfcUpper = "ZH";

        if(!withLocaleName)
            return rfcUpper;

        String langName = slid.Locale().getDisplayLanguage(slid.Locale());
        if(null != langName && !langName.isEmpty())
            langName = langName.substring(0, 1).toUpperCase(slid.Locale()) + langName.substring(1);

        return String.format("%s (%s)", langName, rfcUpper);
    }

    /**
     * Display name of the language in its own locale. It is used as the title of the speech
     * dialog.
     */
    protected String getLangName(int langId)
	{
    	Slid slid = Slid.FromId(langId);
    	Locale locale = slid.Locale();
		return locale.getDisplayLanguage(locale);
	}

	/**
	 * Returns the short code for val only when val is one of the adapter's language IDs, otherwise
	 * an empty string.
	 */
	private String getLangName(int val, ToolbarSpinnerAdapter adapter)
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			int langIdDir = Integer.valueOf(adapter.getItem(i).value), langIdDirSrc = langIdDir;
			if (langIdDirSrc == val)
				return getLangName(val, false);
		}
		return "";
	}

	/**
	 * Each menu item ID is the language ID, which the popup click handlers read back through
	 * getItemId. The title is the long name with its code.
	 */
	private void fillLangMenu(Menu m, ToolbarSpinnerAdapter adapter)
	{
		for(int i = 0; i < adapter.getCount(); i++)
		{
			MenuItem item = m.add(
				Menu.NONE, Integer.valueOf(adapter.getItem(i).value), Menu.NONE,
				getLangName(Integer.valueOf(adapter.getItem(i).value), true));
		}
	}

	// source languages that have directions both ways
	private ArrayList<Integer> getInputLangsList(int E)
	{
		ArrayList<Integer> res = new ArrayList<Integer>();
		ArrayList<Integer> lstDir = getConn().getDirections();
		for (int i = 0; i < lstDir.size(); i++)
		{
			int dirId = lstDir.get(i);
			// Keeps a source language only when the reverse direction also exists, since each
			// dialog side translates the other way. Duplicates are skipped and the order follows
			// the connector's list.
			if (getDirs().containsKey(dirId))
			{
				String prefix = getDirs().get(dirId);
				if (getDirs().containsKey(Slid.MakeDirId(Slid.GetTarget(prefix), Slid.GetSource(prefix)))) {
					if (showSrcLang(Slid.GetSource(prefix).Id())) {
						if (!res.contains(Slid.GetSource(prefix).Id()))
							res.add(Slid.GetSource(prefix).Id());
					}
				}
			}
		}
		return res;
	}

	/**
	 * Called from getConnector on the worker thread, under connectorLock.
	 */
	protected IPromtConnector createConnector() throws PromtServiceException
	{
		return ((PMTProjActivityBase) getActivity()).createConnector();
	}

	/**
	 * Cap passed to both the dialog cache save and History.
	 */
	@SuppressWarnings("WeakerAccess")
	protected int getMaxHisoryItems()
	{
		return ((PMTProjActivityBase)getActivity()).getMaxHisoryItems();
	}

	/**
	 * When hidden, it shows ads and pans the window for the keyboard. When shown, it hides ads and
	 * resizes the window unless the screen is small. Either way it refreshes the topic spinner and
	 * closes the mode popup.
	 */
	public @Override void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			showAd();
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		else {
			hideAd();
			if (!isSmallScreen)
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		updateSpinnerAdapter();

		if(null != popupWindow)
		{
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	protected ArrayList<Integer> getOutputLangs(int srcLangID)
	{
		return getConn().getOutputLangs(srcLangID);
	}

	/**
	 * Posts to the UI thread, so the background translate can call it.
	 */
	protected void showNoNetworkMsg()
	{
		runOnUiThread(new Runnable() {
			@Override public void run() {
				Toast.makeText(getActivity(), getActivity().getString(R.string.err_network_unavailable), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The saved template code, written when a topic is chosen in the toolbar spinner.
	 */
	private String loadTplPref(String defaultVal)
	{
		return getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0).getString("PREF_TPL_2", defaultVal);
	}

	protected void hideAd()
	{
		((PMTProjActivityBase)getActivity()).hideAd();
	}

	protected void showAd()
	{
		((PMTProjActivityBase)getActivity()).showAd();
	}

	/**
	 * Voice recognition
	 */

	SpeechRecognizer _speechRecognizer;

	protected boolean isEnableRecognize(Slid lang)
	{
		return PMTProjActivityBase.isEnableRecognize(lang);
	}

	/**
	 * The target fragment and SPEECH_DLG_RESULT route the recognized text back to
	 * onActivityResult.
	 */
	protected void showSpeechDlg(int langId, int dirColor)
	{
		SpeechDialog dlg = new SpeechDialog();
		dlg.setTargetFragment(this, SPEECH_DLG_RESULT);
		dlg.Initialize(langId, getLangName(langId));
		dlg.setPrimaryColor(dirColor);
		dlg.show(getFragmentManager(), "Speech");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.dialog_translator_menu, menu);
	}

	/**
	 * Clear asks for confirmation first. Every item is then still passed to the superclass, whose
	 * result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_clear) {
			clearDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A speech dialog scheduled by a permission grant is shown here and its flag cleared, so it
	 * appears once.
	 */
	@Override
    public void onResume()
    {
		super.onResume();
		Tracker.eventShowScreen(getActivity(), Tracker.Screen.Dialog.name());

		if (_showSpeechDlg)
		{
			showSpeechDlg(_showSpeechDlg_langId, _showSpeechDlg_color);
			_showSpeechDlg = false;
		}

		hideAd();
	}

	/**
	 * Shows ads again, since this screen hides them while it is displayed.
	 */
	@Override
    public void onDestroy()
    {
		super.onDestroy();

		showAd();
	}

	/**
	 * onViewCreated passes the whole view setup as the runnable. The connector is created off the
	 * UI thread before that setup runs.
	 */
	protected void initConnector(Runnable runnable)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// The connector is created on a worker thread. The runnable is posted to the UI
				// thread only when creation succeeded and getConnector returned a connector.
				if (getConn() != null) // for create connector
					runOnUiThread(runnable);
			}
		}).start();
	}

	/**
	 * Recognizer results with data translate the first match, with the side taken from the request
	 * code. Recognizer results without data are ignored. A successful speech dialog translates its
	 * text for the side whose language matches. For example, with EN first and FR second, a
	 * returned FR gives DTItemType.Second. The early returns skip the super call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Check which request we're responding to
		if (((requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC) || (requestCode == VOICE_RECOGNITION_REQUEST_CODE_TRG)) && (data != null))
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(matches == null || matches.size() == 0)
				return;

			final String strText = matches.get(0);

			SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_VOICE);
			runTranslationTask(strText, requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC ? DTItemType.First : DTItemType.Second);
		}
		else if (((requestCode == VOICE_RECOGNITION_REQUEST_CODE_SRC) || (requestCode == VOICE_RECOGNITION_REQUEST_CODE_TRG)) && (data == null))
		{
			// recognition returned no data
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == SPEECH_DLG_RESULT)
		{
			String strText = data.getStringExtra(SpeechDialog.RESULT_TEXT);
			// A missing language extra gives 0. Since that does not match the first language here,
			// it is treated as the second side.
			int langId = data.getIntExtra(SpeechDialog.RESULT_LANG, 0);

			if (strText == null || strText.isEmpty())
				return;

			DTItemType type = (langId == getFirstLangID()) ? DTItemType.First : DTItemType.Second;
			SourceLogsHandler.setSourceLog(SourceLogs.DIALOG_VOICE);
			runTranslationTask(strText, type);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
