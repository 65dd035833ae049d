/*
 * Settings screen built from R.xml.common_preferences and backed by the SharedPreferences file
 * opened in onCreate. onCreate attaches listeners to each preference that is present, disables
 * clipboard interception when unsupported, links the phrase book and push channels to their
 * helpers, and passes the application object to the data-location dialog. onPreferenceChange
 * commits each change to pref and triggers side effects such as starting the clipboard service,
 * tracker events and push channel updates. onStart copies the stored values back into the
 * checkboxes. pref is null until onCreate runs, so getPrefs and getPreferences depend on it having
 * run.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.Toast;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;
import com.talsafen.services.InterceptClipboardService;
import com.talsafen.services.InterceptClipboardServiceOffline;

public class PMTPreferences extends PMTAppCompatPreferencesActivity implements Preference.OnPreferenceChangeListener {

	public static final String PREF_LICENSE = "PREF_LICENSE";
    public static final String PREF_AUTO_TR_ENTER = "PREF_AUTO_TR_ENTER";
    public static final String PREF_AUTO_TR_LANG_CHANGED = "PREF_AUTO_TR_LANG_CHANGED";
    public static final String PREF_AUTO_TR_TPL_CHANGED = "PREF_AUTO_TR_TPL_CHANGED";
    public static final String PREF_NOISY_PLACE = "NOISY_PLACE";
    public static final String PREF_OFFLINE_TRANS = "PREF_OFFLINE_TRANS";
    public static final String PREF_MINIMIZE_TRAFFIC = "PREF_SAVINGS_TRAFFIC";
    public static final String PREF_PUSH = "PREF_PUSH";
    public static final String PREF_PUSH_NEWS = "PREF_PUSH_NEWS";
	public static final String PREF_PUSH_SALES = "PREF_PUSH_SALES";
	public static final String PREF_TPL = "PREF_TPL_2";
    public static final String PREF_ACCOUNT = "PREF_ACCOUNT";

    public static final String PREF_INTERCEPT_CLIPBOARD = "PREF_INTERCEPT_CLIPBOARD";
    public static final String PREF_NOT_USE_OFFLINE_DICTIONARY = "PREF_NOT_USE_OFFLINE_DICTIONARY";
    public static final String PREF_DIALOG_SPEAK_TRANSLATION = "PREF_DIALOG_SPEAK_TRANSLATION";

    public static final String PREF_DATA_LOCATION = "PREF_DATA_LOCATION";
	
	static final String PREF_OFFLINE_DICTIONARY_SETTINGS = "PREF_OFFLINE_DICTIONARY_SETTINGS";
	static final String PREF_PHRASE_BOOK = "PREF_PHRASE_BOOK";
	static final String PREF_PHRASE_BOOK_UPDATE = "PREF_PHRASE_BOOK_UPDATE";

	/**
	 * Set in onCreate; shared by getPrefs, onPreferenceChange and getPreferences.
	 */
	SharedPreferences pref;
	
	static public String PREF_TOKEN = "PREF_TOKEN";
	
    /**
     * Copies stored values into the widgets with per-key defaults ("2" for auto paste; true for
     * TPL change, not using the offline dictionary and speaking translations; false otherwise).
     * Only the TPL preference is null-checked, so a missing or differently typed preference
     * throws, and the catch silently skips every update after it.
     */
    private void  getPrefs() {
        try
        {
        	ListPreference listPref = (ListPreference)findPreference("PREF_AUTO_PASTE_CLIPBOARD2");
        	listPref.setValue(pref.getString("PREF_AUTO_PASTE_CLIPBOARD2","2"));
        	
        	((CheckBoxPreference)findPreference("PREF_AUTO_TR_LANG_CHANGED"))
			.setChecked(pref.getBoolean("PREF_AUTO_TR_LANG_CHANGED", false));
        	

        	if(this.findPreference("PREF_AUTO_TR_TPL_CHANGED")!=null) {
	        	((CheckBoxPreference)findPreference("PREF_AUTO_TR_TPL_CHANGED"))
				.setChecked(pref.getBoolean("PREF_AUTO_TR_TPL_CHANGED", true));
        	}

			((CheckBoxPreference)findPreference("PREF_NOT_USE_OFFLINE_DICTIONARY"))
			.setChecked(pref.getBoolean("PREF_NOT_USE_OFFLINE_DICTIONARY", true));

			((CheckBoxPreference)findPreference("PREF_INTERCEPT_CLIPBOARD"))
			.setChecked(pref.getBoolean("PREF_INTERCEPT_CLIPBOARD", false));

			((CheckBoxPreference)findPreference("PREF_DIALOG_SPEAK_TRANSLATION"))
			.setChecked(pref.getBoolean("PREF_DIALOG_SPEAK_TRANSLATION", true));

        } catch ( RuntimeException ex) {
        }
    }
    
    /**
     * The service start and stop steps are protected, so a subclass can swap them together with
     * getClipboardTranslator.
     */
    protected void StartClipboardService()
    {
    	InterceptClipboardServiceOffline.start(this, getClipboardTranslator());
    }

    protected void StopClipboardService()
    {
    	InterceptClipboardServiceOffline.stop(this);
    }

    /**
     * Returns a new instance on each call and never null here, so the null check in
     * onPreferenceChange only matters for an override.
     */
    protected ClipboardTranslator getClipboardTranslator()
    {
    	return new ClipboardTranslatorOffline();
    }

    protected SharedPreferences getPreferences(){return pref;}
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Mode 0 is Context.MODE_PRIVATE.
		pref = getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME",0);

		// Preferences must be added before any findPreference call below, or those lookups return
		// null.
		addPreferencesFromResource(R.xml.common_preferences);

		 // Optional keys are null-checked; the lookups for PREF_AUTO_TR_LANG_CHANGED and
		 // PREF_AUTO_TR_ENTER are not and throw if the XML lacks them.
		 if(findPreference("PREF_AUTO_PASTE_CLIPBOARD2")!=null)
	        	findPreference("PREF_AUTO_PASTE_CLIPBOARD2").setOnPreferenceChangeListener(this);
		
		
		Preference inter_pref = findPreference("PREF_INTERCEPT_CLIPBOARD");
		if (null != inter_pref)
		{			
			((CheckBoxPreference)inter_pref).setChecked(pref.getBoolean("PREF_INTERCEPT_CLIPBOARD",
					false));
			// When interception is unsupported, the checkbox is disabled with a failure summary
			// and gets no listener, so onPreferenceChange never starts the service for it.
			if (!InterceptClipboardService.isSupport())
			{
				inter_pref.setSummary(R.string.pref_intercept_clipboard_fail);
				inter_pref.setEnabled(false);
			}
			else			
				inter_pref.setOnPreferenceChangeListener(this);
		}
        findPreference("PREF_AUTO_TR_LANG_CHANGED").setOnPreferenceChangeListener(this);
		 if(findPreference("PREF_AUTO_TR_TPL_CHANGED")!=null)
	        	findPreference("PREF_AUTO_TR_TPL_CHANGED").setOnPreferenceChangeListener(this);
		
		findPreference("PREF_AUTO_TR_ENTER").setOnPreferenceChangeListener(this);

		Preference updatePref = findPreference(PREF_PHRASE_BOOK_UPDATE);
		if (null != updatePref) {
			((CheckBoxPreference)updatePref).setChecked(PhraseBookHelper.isShowUpdate(this));
			updatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PhraseBookHelper.setShowUpdate(PMTPreferences.this, (Boolean) newValue);
					return true;
				}
			});
		}
		
		Preference pbPref = findPreference(PREF_PHRASE_BOOK);
		if (null != pbPref) {
			
			pbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try
					{
						// Exceptions are printed and the click still counts as handled.
						PhraseBookHelper.showPhraseBookSettings(PMTPreferences.this, 0);
					}
					catch (RuntimeException e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		}

		if(findPreference(PREF_PUSH_NEWS) != null){
			CheckBoxPreference p = (CheckBoxPreference)findPreference(PREF_PUSH_NEWS);
			// Both push checkboxes show the channel state held by PromtPush, which
			// onPreferenceChange updates.
			p.setChecked(PromtPush.getNewsChannelEnabled(this));
			p.setOnPreferenceChangeListener(this);
		}

		if(findPreference(PREF_PUSH_SALES) != null){
			CheckBoxPreference p = (CheckBoxPreference)findPreference(PREF_PUSH_SALES);
	        p.setChecked(PromtPush.getSalesChannelEnabled(this));
			p.setOnPreferenceChangeListener(this);
		}
		
		if(findPreference(PREF_NOT_USE_OFFLINE_DICTIONARY) != null){
	        	findPreference(PREF_NOT_USE_OFFLINE_DICTIONARY).setOnPreferenceChangeListener(this);
		}
		
		if(findPreference(PREF_DATA_LOCATION) != null){
			final LocationDialogPreferences ldp = (LocationDialogPreferences) findPreference(PREF_DATA_LOCATION);
			// Must come before the dialog opens; without it the connector is neither closed nor
			// restarted around a move.
			ldp.setApplication((PMTApplication)getApplication());
			ldp.setSummary(getResources().getString(DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal
					? R.string.copy_data_external
					: R.string.copy_data_internal));
	        	findPreference(PREF_DATA_LOCATION).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The summary is read back from DataLocationManager, so it shows where the
					// data actually is after LocationDialogPreferences reports a finished move.
					// Returning false stops the framework from storing the passed value.
					ldp.setSummary(DataLocationManager.getDataLocation(PMTPreferences.this) == DataLocationManager.DataLocation.LocationExternal
							? getResources().getString(R.string.copy_data_external)
							: getResources().getString(R.string.copy_data_internal));
					
					return false;
				}
			});
		}

		if(findPreference(PREF_DIALOG_SPEAK_TRANSLATION) != null){
			((CheckBoxPreference)findPreference(PREF_DIALOG_SPEAK_TRANSLATION)).setOnPreferenceChangeListener(this);
		}
        
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try
		{
			// The home button closes the screen; other items go to the default handling.
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			}
		}
		catch (Exception e) {
		}
		return  super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		try 
		{
			String prefKey = preference.getKey();
			if(prefKey.equalsIgnoreCase("PREF_AUTO_PASTE_CLIPBOARD2")){
				String value = (String)newValue;
				pref.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", value).commit();
				
				// The tracker gets false only for the value "3".
				Tracker.eventPrefAutoPasteClipboard(!value.equals("3"));
			}
			else if(prefKey.equalsIgnoreCase(PREF_INTERCEPT_CLIPBOARD))
			{
				boolean checked = (Boolean)newValue;
				pref.edit().putBoolean(PREF_INTERCEPT_CLIPBOARD, checked).commit();
				// Only the start is guarded by the translator check; stopping always runs.
				if (checked)
				{
					if (null != getClipboardTranslator())
					{
						StartClipboardService();
					}
				}
				else
				{
					StopClipboardService();
				}
			}
			else if(prefKey.equalsIgnoreCase("PREF_AUTO_TR_LANG_CHANGED")){
				pref.edit().putBoolean("PREF_AUTO_TR_LANG_CHANGED", (Boolean) newValue).commit();
				
				Tracker.eventPrefAutoTrLangChanged((Boolean)newValue);
			}
			else if(prefKey.equalsIgnoreCase("PREF_AUTO_TR_TPL_CHANGED")){
				pref.edit().putBoolean("PREF_AUTO_TR_TPL_CHANGED", (Boolean) newValue).commit();
				
				Tracker.eventPrefAutoTrTplChanged((Boolean)newValue);
			}
			else if(prefKey.equalsIgnoreCase(PREF_NOT_USE_OFFLINE_DICTIONARY)){
				pref.edit().putBoolean(PREF_NOT_USE_OFFLINE_DICTIONARY, (Boolean) newValue).commit();
			}
			
			if(prefKey.equalsIgnoreCase(PREF_DIALOG_SPEAK_TRANSLATION)){
				pref.edit().putBoolean(PREF_DIALOG_SPEAK_TRANSLATION, (Boolean) newValue).commit();
			}
			
			else if(preference.getKey().equalsIgnoreCase("PREF_AUTO_TR_ENTER")){
				pref.edit().putBoolean("PREF_AUTO_TR_ENTER", (Boolean) newValue).commit();
			}
			else if(prefKey.equalsIgnoreCase(PREF_PUSH_NEWS)) {
				// The true third argument is passed to PromtPush for both channels.
				PromtPush.setNewsChannel(this, (Boolean) newValue, true);
			}
			else if(prefKey.equalsIgnoreCase(PREF_PUSH_SALES)) {
				PromtPush.setSalesChannel(this, (Boolean) newValue, true);
			}
			else if(prefKey.equalsIgnoreCase(PREF_DATA_LOCATION))
			{
			}
		}
		catch (RuntimeException ex) 
		{
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG)
			.show();
			return false;
		}

		// Returning true lets the preference keep the new value.
		return true;
	}//onPreferenceChange

	@Override
	protected void onStart() {
		super.onStart();

        // Refreshes the widgets each time the screen becomes visible, after onCreate has set pref.
        getPrefs();
        
        // Clears this static flag on TranslatorFragment each time the screen starts; nothing here
        // sets it back.
        TranslatorFragment.enableClipboardCopy = false;
	}

	
}
