/*
 * Main settings screen that binds the account entry, traffic saving, OCR data, privacy consent and
 * offline translation mode, and plugs this app's clipboard service into the inherited screen.
 * onCreate wires the preferences once, while updateUi fills the account entry from the stored
 * token and runs again on every resume. Traffic saving and offline mode both write their values in
 * onPreferenceChange before the base class handles the change.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.offlinelib.PMTPreferences;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorONE;
import com.talsafen.services.InterceptClipboardServiceONE;

import org.json.JSONException;
import org.json.JSONObject;

import consent.ConsentInfo;
import consent.ConsentManager;

public class PMTPreferencesONE extends PMTPreferences
{
	private static final int OCR_RESULT = 1288;
	
	/**
	 * Holds the token parsed by the last updateUi for a signed-in user.
	 */
	private JSONObject promtToken;
	
	/**
	 * Static, so it holds the account entry of the most recently created screen; updateUi does
	 * nothing while it is null.
	 */
	public static Preference prefPA;
	
	private String GetPref(String name)
	{
		// Reads a separate preferences file and returns null when the key is absent.
		SharedPreferences settings = getApplicationContext().getSharedPreferences("PassportTestAndroid", Context.MODE_PRIVATE);
		return settings.getString(name, null);
	}
	
	static final String CAT_OCR = "CAT_OCR";
	static final String PREF_OCR = "PREF_OCR";
	static final String PREF_CONF  = "PREF_CONF";
    static final String PREF_CONF_VAL  = "PREF_CONF_VAL";

	@Override
	protected void StartClipboardService()
	{
		InterceptClipboardServiceONE.start(this, getClipboardTranslator());
	}

	@Override
	protected void StopClipboardService()
	{
		InterceptClipboardServiceONE.stop(this);
	}

	@Override
	protected ClipboardTranslator getClipboardTranslator()
	{
		// Returns a new translator on every call, unlike the text activity, which caches one.
		return new ClipboardTranslatorONE();
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		prefPA = findPreference("PREF_ACCOUNT");
		updateUi();
		
		if (prefPA != null)
		{
		    prefPA.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        @Override
		        public boolean onPreferenceClick(Preference arg0) {

		        	// Opens the premium screen through a custom URI scheme, handled by whichever
		        	// app registers it.
		        	Intent promtOne = new Intent(Intent.ACTION_VIEW, Uri.parse("promtone://premium"));
					startActivity(promtOne);
									
		            return true;
		        }
		    });
		}
		
		Preference pref = findPreference("PREF_SAVINGS_TRAFFIC");
		if(pref != null) {
			CheckBoxPreference chk = (CheckBoxPreference)pref;
			// The checkbox starts from the stored value, or false if none was saved.
			chk.setChecked(getPreferences().getBoolean("PREF_SAVINGS_TRAFFIC", false));
		}
		
		findPreference("PREF_SAVINGS_TRAFFIC").setOnPreferenceChangeListener(this);
	
		if (findPreference(PREF_OCR) != null)
			findPreference(PREF_OCR).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					
					startActivityForResult(new Intent(PMTPreferencesONE.this, OcrDataActivity.class), OCR_RESULT);
					return true;
				}
			});
		
		Preference prefConf  = findPreference(PREF_CONF_VAL);

	    if(null != prefConf )
	    {
	        // When privacy options are not required, the entry and then its whole category are
	        // removed so no empty group remains. Otherwise a click opens the consent form, and its
	        // error result is ignored.
	        if (ConsentManager.getInstance(this).getPrivacyOptionsRequirementStatus() != ConsentInfo.RequirementStatus.REQUIRED)
	        {
	        	PreferenceGroup groupConf = (PreferenceCategory)findPreference(PREF_CONF);
	        	groupConf.removePreference(prefConf);
	        	getPreferenceScreen().removePreference(groupConf);
	        } else
	        {
				findPreference(PREF_CONF_VAL).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
			             ConsentManager.showPrivacyOptionsForm(PMTPreferencesONE.this, formError -> {
			             });
						
			             return true;
					}
				});
	        }
	    }
	    
		if (findPreference("PREF_OFFLINE_TRANS") != null) {
			// The default 1 is the same default that ONEConnector.isOfflineDir reads, so an unset
			// preference shows the routing mode the connector assumes.
			String trans_type = getPreferences().getString("PREF_OFFLINE_TRANS", "1");
			ListPreference lp = ((ListPreference)findPreference("PREF_OFFLINE_TRANS"));
			lp.setValue(trans_type);

			findPreference("PREF_OFFLINE_TRANS").setOnPreferenceChangeListener(this);
		}
	    
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Same OCR result handling as the offline settings screen: anything but cancel refreshes
		// OCR packs off the UI thread.
		if (requestCode == OCR_RESULT && resultCode != RESULT_CANCELED) { // после закрытия OCR
			new Thread(new Runnable() {

				@Override
				public void run() {
					LanguagePackHelper.updateOcr(PMTPreferencesONE.this);
				}
			}).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("restarts", true);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
        // Refreshes the account entry each time the screen comes back, for example after signing
        // in elsewhere.
        updateUi();
    }

	private void updateUi()
	{
		if (prefPA == null)
			return;

		if (!PromtPassportUtils.isSignedIn(this)) {
			prefPA.setTitle(R.string.sign_in);
			prefPA.setSummary(R.string.account_params);
			return;
		}

		String email = "";
		try {
			// A null or unparsable token, or a missing email or display_name key, lands in the
			// catch and leaves the entry as already set.
			promtToken = new JSONObject(PromtPassportUtils.getPromtToken(this));
			email = promtToken.getString("email");
			String dname = promtToken.getString("display_name");
			prefPA.setTitle(dname);
			prefPA.setSummary(email);

			// The only case that falls through is an empty display name with an e-mail present;
			// the e-mail then replaces the blank title.
			if (!dname.equals(""))
				return;

			if (email.equals(""))
				return;
		} catch (JSONException | NullPointerException e) {
			return;
		}

		// no display name: show the e-mail as the title
		try {
			prefPA.setTitle(email);
		} catch (Exception e) {
			return;
		}

	}
	
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		try
		{
			String key = preference.getKey();
			
			if(key.equalsIgnoreCase("PREF_SAVINGS_TRAFFIC")) {
				
				Boolean nv = (Boolean)newValue;
								
				// commit writes synchronously, so the value is stored before the base class sees
				// the change. A value of the wrong type is caught and the save is skipped.
				getPreferences().edit().putBoolean("PREF_SAVINGS_TRAFFIC", nv).commit();
				
			}else if(key.equalsIgnoreCase("PREF_OFFLINE_TRANS")) {
				String nv = (String)newValue;
				getPreferences().edit().putString("PREF_OFFLINE_TRANS", nv).commit();
			}

		} catch(Exception e)
		{
			
		}
		
		// Whatever the save did, the base class result decides whether the framework accepts the
		// change.
		return super.onPreferenceChange(preference, newValue);
	}
	
}
