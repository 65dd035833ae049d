/*
 * Shows the translation of text passed in by the system text-selection action
 * (ACTION_PROCESS_TEXT) in a small activity. onCreate sets up two WebViews and starts
 * translateText. translateText runs on a worker thread: it reads the language and template
 * preferences, tries the offline dictionary through PMTActivityHelper, falls back to the
 * subclass's ClipboardTranslator, and posts the result HTML and a direction header back to the UI
 * thread. Language names in the header call showLangMenu from JavaScript; picking a language saves
 * it to shared preferences and translates again. Subclasses supply the translator, the
 * clipboard-service controls and the way the full application is launched.
 */
package com.talsafen.offlinelib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtActivityHelperCallback;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtJavaScript;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.TranslationCache;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.sourcelogs.SourceLogs;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;
import com.talsafen.services.ClipboardTranslateResult;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.tts.PromtTTS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses must implement getClipboardTranslator, runApplication, startClipboardService and
 * stopClipboardService.
 */
abstract public class TextActivityBase extends GAActivity {
	/**
	 * Replaced on each translateText run by the translator's connector. The header builder,
	 * mHelper and showLangMenu read it, so they depend on a translation having been started.
	 */
	IPromtConnector _connector;
	/**
	 * Created in onCreate from mHelper; it does the offline lookup and fills the language lists
	 * for the popup menu.
	 */
	PMTActivityHelper _helper;
	/**
	 * Окно для отображения результатов
	 */
	protected WebView webViewFrame;
	/**
	 * Окно для отображения направления
	 */
	protected WebView webViewHeader;
	/**Список всех направлений */
	HashMap<Integer,String> _mapDirs = null;
	/**
	 * Builds the direction-id to prefix map on the first call and returns that same map
	 * afterwards, so directions the connector reports later are not added.
	 */
	private HashMap<Integer,String> getDirs()
	{
		if (_mapDirs!=null)
			return _mapDirs;
		
		_mapDirs = new HashMap<Integer,String>();
	
		ArrayList<Integer> dirs = _connector.getDirections();
		for (int i = 0;i<dirs.size();i++)
		{
			int dir = dirs.get(i);
			_mapDirs.put(dir, Slid.PrefixFromDirId(dir));
		}
		return _mapDirs;
	}

	/**
	 * Список входных языков по всем направлениям
	 */
	private ArrayList<Integer> getInputLangsList(int langOut) {

		ArrayList<Integer> arr = new ArrayList<Integer>();

		ArrayList<Integer> dirs = _connector.getDirections();
		for (int i = 0;i<dirs.size();i++)
		{
			int dir = dirs.get(i);
			if (!getDirs().containsKey(dir))
				continue;
			String pfx = getDirs().get(dir);
			int langIn = Slid.GetSource(pfx).Id();
			if (!arr.contains(langIn))
				arr.add(langIn);
		}
		return arr;
	}
	
	abstract protected ClipboardTranslator getClipboardTranslator();
	
	/**
	 * Joins the arguments of every shareText link in the result HTML. Example:
	 * "javascript:shareText('a\nb')"> gives group 'a\nb'), which becomes 'a\nb plus a newline,
	 * then a\nb plus a newline, and finally a, line break, b, line break.
	 */
	private String getCopyAndShareText(String str)
	{
		String pattern = "\"javascript:shareText\\(('(.*?)'\\))\">";

		// Create a Pattern object
		Pattern r = Pattern.compile(pattern);

		// Now create matcher object.
		Matcher m = r.matcher(str);
		String resultingString = "";
		while (m.find()) {
			String curString = m.group(1);
			if (curString.endsWith("')")) {
				curString = curString.replace("')", "\n");
			}
			if (curString.startsWith("'")) curString = curString.substring(1);
			// Turns the two-character escape backslash-n into a real line break.
			curString = curString.replace("\\n", "\n");
			resultingString += curString;
		}
		return resultingString;
	}
	
	/**
	 * Shows the progress view, then translates on a new thread. Every view change is posted with
	 * runOnUiThread, because views may only be touched on the main thread.
	 */
	private void translateText(final String text)
	{
		final View progress = findViewById(R.id.progress);
		runOnUiThread(new Runnable(){
            public void run()
            {
				progress.setVisibility(View.VISIBLE);
            }
        });
		

		new Thread(new Runnable() {
			public void run() {
				// Defaults are the "General" template and a null direction; if reading preferences
				// fails, these defaults are kept.
				SharedPreferences _prefs = null;
				String tpl = "General";
				String direction = null;
				int inlang =0;
				int outlang = 0;
				try {
					_prefs = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
					tpl = _prefs.getString("PREF_TPL_2", null);
					if (tpl==null)
						tpl = "General";
					inlang = _prefs.getInt("PREF_IN_LANG", -1);
					outlang =  _prefs.getInt("PREF_OUT_LANG", 0);
					// A direction is built only for an input id of 0 or more and an output id
					// above 0, so the default PREF_OUT_LANG of 0 leaves direction null.
					if (inlang>=0&&outlang > 0)
						direction = Slid.PrefixFromDirId(Slid.MakeDirId(Slid.FromId(inlang), Slid.FromId(outlang)));
				}
				catch (Exception e) {
				}
				ClipboardTranslator ct =getClipboardTranslator();
				// The connector comes from the translator on every run, so later header and menu
				// code uses the one that produced this result.
				_connector = ct.getConnector(TextActivityBase.this);
				TranslationCache.clear();
				try{

					ClipboardTranslateResult result = null;
					String lcur_res = "";
                    SourceLogsHandler.setSourceLog(SourceLogs.CONTEXT_MENU);
                    try {
                        // The offline path runs first. An exception or a null result leaves result
                        // null, so the online translator below is used instead; offline results
                        // are always marked as words.
                        if (mHelper.isOfflineDictionaryEnabled()) {
                            lcur_res = _helper.doTranslateOffline(text, inlang, outlang);
                            if (lcur_res != null) {
                                boolean isWord = true;
                                String shortTranslation = _helper.getShortTranslation();
                                result = new ClipboardTranslateResult(lcur_res, direction, isWord, shortTranslation);
                            }
                        }
                    } catch (Exception ee) {
                    }
                    if (result == null) {
                        result = ct.translate(TextActivityBase.this, direction, text, tpl);
                        // Turns the raw online translation into result HTML, with part-of-speech
                        // labels taken from the PartsSpeech array.
                        lcur_res = PMTActivityHelper.getHtml4Translation(TextActivityBase.this, _connector,new WordTranlationResultParser(getResources(), R.array.PartsSpeech), text, result.raw_translation, "", result.isWord.booleanValue(), false);
                    }
					PMTActivityHelper.LINK_ED_VISIBLE = false;
					final String cur_res = lcur_res;
					final ClipboardTranslateResult ctr = result;
					runOnUiThread(new Runnable(){
			            public void run()
			            {
							progress.setVisibility(View.GONE);
							if (ctr!=null)
							{
								webViewFrame.loadDataWithBaseURL("file:///android_asset/images/", cur_res, "text/html", "utf-8", null);
								// Result HTML that contains the headerText class hides the
								// direction header.
								boolean notFound = (cur_res.indexOf("class=\"headerText\"") != -1);
								View frame = findViewById(R.id.layoutResHeader);
								if (frame!=null)
								{
									frame.setVisibility(notFound ? View.GONE : View.VISIBLE);
									String image_src = "";
									// Logo choice: provider "promt" or an unknown id shows
									// promt_logo.png, "bing" shows msft_logo.png, and any other id
									// shows no image. When providers are not supported the string
									// stays empty and no img tag is written.
									if (_connector.isTranslationProviderSupported()) {
										ProviderInfo pi = ProviderInfo.fromId(_connector.getTrProvider());
									
										image_src = "promt_logo.png";
										if (pi != null && !pi.getId().equalsIgnoreCase("promt"))
										{
											if (pi.getId().equalsIgnoreCase("bing"))
												image_src = "msft_logo.png";
											else
												image_src = "";											
										}
									}
									String dir_text = getTransDirectionText(_connector.getActiveDirection().left, _connector.getActiveDirection().right, _connector.isTranslationProviderSupported() ? R.string.translate_title1 : R.string.translate_title, image_src);
									webViewHeader.loadDataWithBaseURL("file:///android_asset/images/", dir_text, "text/html", "utf-8", null);								
								}
								
								
						        View copyBtn = (ImageButton) findViewById(R.id.btnCopy);
						        if (copyBtn!=null)
						        {
						        	copyBtn.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// The clipboard service is stopped while the clip is set
										// and then started again.
										stopClipboardService();
										ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								        ClipData clip = ClipData.newPlainText("label", getCopyAndShareText(cur_res));
								        clipboard.setPrimaryClip(clip);
								        startClipboardService();
								        Toast.makeText(TextActivityBase.this, getString(R.string.text_activity_copied), Toast.LENGTH_SHORT).show();
									}
								});
						        }
							}
			            }
			        });
				}
				catch(Exception e)
				{
					Log.d(getClass().getCanonicalName(), e.toString());
					// Falls back to a generic message when the exception has none; the UI step
					// hides progress, clears the source text and shows the message.
					final String errorText = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : getString(R.string.err_unknown);
					
					runOnUiThread(new Runnable(){
			            public void run()
			            {
							progress.setVisibility(View.GONE);
							TextView srcText = (TextView) findViewById(R.id.srcText);
							srcText.setText("");
							Toast.makeText(TextActivityBase.this, errorText, Toast.LENGTH_LONG).show();
			            }
					});
				}
			}
		}).start();
	}

	/**
	 * Callback passed to PMTActivityHelper and to the result page's PromtJavaScript. Most members
	 * are empty or return null; the activity, connector, resources and offline dictionary are the
	 * ones that supply real values.
	 */
	IPromtActivityHelperCallback mHelper = new  IPromtActivityHelperCallback(){

		@Override
		public Activity getActivity() {
			return TextActivityBase.this;
		}

		@Override
		public Context getContext() {
			return TextActivityBase.this;
		}

		@Override
		public String getSource() {
			return null;
		}

		@Override
		public void onTranslateResult(String source, String translation, boolean is_keyboard, boolean last_was_letter, boolean loadEmptyLinkArticle) {
		}

		@Override
		public void setVisibleLinkEDToResult(boolean visible) {
		}

		@Override
		public void showAlert(String message) {
		}

		@Override
		public void showLoginAndPasswordDialog(String message) {
		}

		@Override
		public void showPhraseBookItem(int dirId, String original,
				String translation) {
		}

		@Override
		public void showServerConnectionDialog(String message) {
		}

		@Override
		public void onUpdateSourceText(String newSource) {
		}

		@Override
		public IForvoConnector getForvoConnector() {
			return null;
		}

		@Override
		public void onAppConnected() {
		}

		@Override
		public Pair<String, String> getAuthData() {
			return null;
		}

		@Override
		public void onChangeAuthData(String login, String password) {
		}

		@Override
		public IPromtConnector getConnector() {
			return _connector;
		}

		@Override
		public SharedPreferences getPerferences() {
			return null;
		}

		@Override
		public String getTplCode() {
			return null;
		}

		@Override
		public Spinner getInDirCtrl() {
			return null;
		}

		@Override
		public Spinner getOutDirCtrl() {
			return null;
		}

		@Override
		public Spinner getTplCtrl() {
			return null;
		}

		@Override
		public void onInitApp() {
		}

		@Override
		public void showOfflineDictionarySettings() {
		}

		// Without a subscription this returns false. If PREF_OFFLINE_TRANS is anything other than
		// "1", offline is always used. With "1" (the default), offline is used only when there is
		// no network.
		@Override
		public boolean isOfflineDictionaryEnabled() {
			
			if(!PromtPassportUtils.isSubscribed(getContext()))return false;
			
			SharedPreferences localSharedPreferences = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0);
			if (!localSharedPreferences.getString("PREF_OFFLINE_TRANS", "1").equalsIgnoreCase("1"))
				return true;
			return !PMTNetUtils.isNetworkConnected(getContext());
		}

		@Override
		public Resources getResources() {
			return TextActivityBase.this.getResources();
		}

		@Override
		public boolean isOfflineDictionaryAllowed() {
			return true;
		}

		@Override
		public void alertEconomyTrafficDialogTwo(Context context, int stringId,
				Runnable onOkClick) {
			
		}

		@Override
		public IOfflineDictionary getOfflineDictionary() {
			return PMTApplication.getOfflineDictionary();
		}

		@Override
		public PromtTTS getTTS(Activity activity, TextToSpeech.OnInitListener ttsListener) {
			// The activity passed in must be a PMTProjActivityBase, or the cast throws.
			return ((PMTProjActivityBase)activity).getTTs(ttsListener);
		}

		@Override
		public Object getOfflineDictionarySync() {
			return PMTApplication.getOfflineDictionarySync();
		}

		@Override
		public boolean isOfflineDictionaryExists(int from, int to) {
			return OfflineDictionaryController.checkDictByDir(getContext(), from, to);
		}

		// A null installation counts as installed; an exception counts as not installed.
		@Override
		public boolean isOfflineDictionaryInstalled() {
			try{
				IOfflineDictionaryInstallation inst = PMTApplication.getOfflineDictionaryInstallation();
				if (inst==null)
					return true;
				return !inst.isEmpty();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	};
	
	abstract protected void runApplication(String text);
	
	/**
	 * Keyed by language id. Index 0 is the name shown for the source; index 1 is the target name
	 * used under a German locale and may be null.
	 */
	HashMap<Integer,String[]> mTranslateName = null;
	private Map<Integer, String> mDirName = null;
	
	/**
	 * Fills both maps once from the Langs typed array. Each entry is a string array of id,
	 * direction name, translate name and an optional fourth name. Entries without a resource id
	 * are skipped, and the typed array is recycled afterwards.
	 */
	protected void loadNames()
	{
		if (mTranslateName==null)
		{
			mTranslateName = new HashMap<Integer,String[]>();
			mDirName = new HashMap<Integer,String>();
			
			TypedArray items = getResources().obtainTypedArray(com.talsafen.promtservicelib.R.array.Langs);
			for (int i = 0;i<items.length();i++)
			{
				int resId = items.getResourceId(i, -1);
				if (resId<=0)
					continue;
					
				String spItems[] = getResources().getStringArray(resId);
				String[] arr = new String[2];
				arr[0] = spItems[2];
				if (spItems.length>3)
					arr[1] = spItems[3];
					
				mDirName.put(Integer.parseInt(spItems[0]), spItems[1]);
				mTranslateName.put(Integer.parseInt(spItems[0]), arr);
			}
			items.recycle();
		}
	}
	
	/**
	 * Builds the header page. retRes must hold two %s placeholders, which receive the source and
	 * target markup.
	 */
	protected String getTransDirectionText(int inLang, int outLang, int retRes, String image_src)
	{
		String resultText = "";
		if (mTranslateName==null)
			loadNames();
		// outlangs are the source languages that can translate into outLang, so they decide
		// whether the source name can be switched; inlangs do the same for the target.
		ArrayList<Integer> outlangs = _connector.getInputLangs(outLang);
		ArrayList<Integer> inlangs = _connector.getOutputLangs(inLang);

		String language = mDirName.get(outLang);
		// Under a German default locale, the target name comes from the fourth Langs field instead
		// of the direction name.
		if(Locale.getDefault().equals(Locale.GERMANY) || Locale.getDefault().equals(Locale.GERMAN)) {
			language = mTranslateName.get(outLang)[1];
		}

		// Drops the alpha byte: 0xFF336699 gives "ff336699", then "336699", then "#336699".
		String clrHead = "#" + Integer.toHexString( getResources().getColor(R.color.mainHeadColor)).substring(2);
		String clrResult = "#" + Integer.toHexString(getResources().getColor(R.color.translation_fragment_edittext_color)).substring(2);
		resultText = 	"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
				"<html><head><title>Translate</title>" +
				"<style type=\"text/css\">" +
				".headerText{color: " + clrHead + ";font-size: 75%}" +
				".translationText{color: " + clrResult + ";}" +
				
				"</style></head>" + 
				"<body style=\"word-wrap: break-word;\">" +
				"<table width=\"100%\" border=\"0\" cellspacing=\"0\">" +
				"";

		String src_lang = "";
		// A language name becomes a link to showLangMenu only when there is more than one
		// alternative; otherwise it is a plain span.
		if (outlangs.size()>1)
		{
			src_lang = String.format("<a \" href=\"" + 
					String.format("javascript:showLangMenu('%s', '%s', true);", Slid.FromId(inLang).RFCPrefix(), Slid.FromId(outLang).RFCPrefix())
					  + "\">%s</a>", mTranslateName.get(inLang)[0]);
		}
		else
		{
			src_lang = String.format("<span>%s</span>", mTranslateName.get(inLang)[0]);
		}

		
		String dst_lang = "";
		if (inlangs.size()>1)
		{
			dst_lang = String.format("<a \" href=\"" + 
					String.format("javascript:showLangMenu('%s', '%s', false);", Slid.FromId(inLang).RFCPrefix(), Slid.FromId(outLang).RFCPrefix())
					  + "\">%s</a>", language);
		}
		else
		{
			dst_lang = String.format("<span>%s</span>", language);
		}
		
		resultText += "<tr><td colspan=\"4\"><span class=\"headerText\">" + String.format( getString( retRes ), src_lang, dst_lang) + "</span>";
		if (!image_src.isEmpty()) {
			resultText += "<img style=\"vertical-align:middle;\" src=\"" + image_src + "\" width=\"72\" height=\"24\"/>";
		}
		resultText += "</td></tr>";

		//javascript
		resultText += "</table>";
		resultText += "<script type=\"text/javascript\" charset=\"utf-8\">";
		// Embeds a showLangMenu script function in the page, which the links call.
		resultText += PromtJavaScript.getHTMLFunction("showLangMenu(src, trg, isSource)");
		resultText += "</script></body></html>";
		
		return resultText;
	}

	protected void initTracker(){	// старт-сообщение в API to Tracker
		Tracker.init(3, this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// These static flags are set before any result HTML is built in this activity.
    	PMTActivityHelper.SHARETEXT_ENABLE = true;
    	PMTActivityHelper.SHARETEXT_NOICON = true;
    	
		setContentView(R.layout.text_activity);

        initTracker(); // старт-сообщение в API to Tracker

        Toolbar toolbarMain = findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbarMain);
        toolbarMain.setTitleTextColor(getResources().getColor(R.color.tb_title_color));

        // Добавляем кнопочку "назад" в тулбар
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

		webViewFrame = (WebView)findViewById(R.id.resWebView);
		webViewFrame.getSettings().setJavaScriptEnabled(true);
		// In the result page, jsObj is a PromtJavaScript backed by mHelper.
		webViewFrame.addJavascriptInterface(new PromtJavaScript(null, this, mHelper), "jsObj");
		webViewFrame.getSettings().setSupportZoom(false);
		webViewFrame.getSettings().setBuiltInZoomControls(false);
		webViewFrame.setScrollContainer(false);
		
		webViewFrame.setFocusable(false);
		webViewFrame.setFocusableInTouchMode(false);

		
		_helper = new PMTActivityHelper(mHelper);

		webViewHeader = (WebView)findViewById(R.id.textResHeader);
    	webViewHeader.getSettings().setJavaScriptEnabled(true);
		// In the header, jsObj is the activity itself, so header links reach showLangMenu.
		webViewHeader.addJavascriptInterface(TextActivityBase.this, "jsObj");
		webViewHeader.getSettings().setSupportZoom(false);
		webViewHeader.getSettings().setBuiltInZoomControls(false);
		webViewHeader.setScrollContainer(false);
		webViewHeader.setFocusable(false);
		webViewHeader.setFocusableInTouchMode(false);
		
        
        TextView srcText = (TextView)findViewById(R.id.srcText);
        srcText.getTextSize();
        float cDensity = getResources().getDisplayMetrics().scaledDensity;
        // Converts pixels to scaled units for the WebView default font size: 42 px at a scaled
        // density of 2.625 gives 16.
        float tx = srcText.getTextSize()/cDensity;
        
		int sizes = Math.round(tx);
		webViewFrame.getSettings().setDefaultFontSize(sizes);
    	
    	webViewFrame.setLongClickable(false);
    	// Consuming the long press keeps the WebView from starting its own selection.
    	webViewFrame.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		
		
		// Only process-text intents start a translation and get button handlers.
		if (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_PROCESS_TEXT))
		{
			final String text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
		    translateText(text);
		    View btnRun = (Button) findViewById(R.id.btnRun);
	        if (btnRun!=null)
	        {
	        	btnRun.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
	                	new Intent(TextActivityBase.this, TextActivityBase.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain").putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
	                	// The subclass opens the full application with the same text.
	                	runApplication(text);
						
					}
				});
	        }
	        
	        View btnClose = (ImageButton) findViewById(R.id.btnClose);
	        if (btnClose!=null)
	        {
	        	btnClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
	                	// The close button just finishes the activity.
	                	finish();
						
					}
				});
	        }

		}
	}
	
	abstract protected void startClipboardService();
	abstract protected void stopClipboardService();

	@Override
	protected void onResume() {
        super.onResume();
        Tracker.eventShowScreen(TextActivityBase.this, Tracker.Screen.ContextAction.name());
	}

	/**
	 * Header JavaScript calls this off the main thread, so building and showing the menu is posted
	 * to the UI thread.
	 */
	@JavascriptInterface
	public void showLangMenu (final String src, final String trg, final boolean source)
	{
		// запуск списка языков
        runOnUiThread(new Runnable() {
            public void run() 
            {
				//Showing context menu.

                ArrayList<Integer> list;
               	// For the source side it lists languages that can translate into the current
               	// target; for the target side it lists languages the current source can reach.
               	if (source)
               	{                    		
               		int inLng = Slid.FromRFCPrefix(trg).Id();
               		list = _connector.getInputLangs(inLng);
               	}
               	else
               	{
               		int inLng = Slid.FromRFCPrefix(src).Id();
               		list = _connector.getOutputLangs(inLng);
                }
				final ToolbarSpinnerAdapter adapterLng = new ToolbarSpinnerAdapter(TextActivityBase.this, R.layout.dir_spinner);
				_helper.fillDirectionList(list, null, -1, adapterLng);

				PopupMenu menu = new PopupMenu(TextActivityBase.this, webViewHeader);
				for(int i = 0; i < adapterLng.getCount(); i++)
				{
                    SpinnerData sd = adapterLng.getItem(i);
					// Each menu item id is its adapter position, which the click handler uses to
					// find the chosen entry.
					menu.getMenu().add(Menu.NONE, i, i, sd.spinnerText);
				}

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int pos = item.getItemId();
						SpinnerData sd = adapterLng.getItem(pos);
						SharedPreferences sp = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
						// commit writes synchronously, so the translation thread started next
						// reads the new language.
						sp.edit().putInt(source ? "PREF_IN_LANG" : "PREF_OUT_LANG", Integer.valueOf(sd.value)).commit();
						
				        if (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_PROCESS_TEXT))
						{
							String text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
						    translateText(text);
						}
						// Returning false leaves the click for other handlers.
						return false;
					}
				});
				menu.show();
            }
        });
	}
}
