/*
 * Settings screen built from the common_preferences XML. Four keys go through onPreferenceChange,
 * which writes them into the private "PMT_FREE_SHARED_PREF_NAME" store and reports most of them to
 * Tracker. On every start, getPrefs copies values from that store back into the widgets. The buy
 * and phrase-book entries start other flows on click. The phrase-book update checkbox is read from
 * and written to PhraseBookHelper rather than pref.
 */
package com.talsafen.pmtappfree;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

@SuppressWarnings("deprecation")
public class PMTPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener  {
    
	public static final String PREF_AUTO_TR_LANG_CHANGED = "PREF_AUTO_TR_LANG_CHANGED";
	public static final String PREF_AUTO_TR_TPL_CHANGED	= "PREF_AUTO_TR_TPL_CHANGED";
	public final static String PREF_MINIMIZE_TRAFFIC = "PREF_SAVINGS_TRAFFIC";
	private static final String PREF_BUY_FULL_VER 	= "PREF_BUY_FULL_VER";
	private static final String PREF_PHRASE_BOOK 	= "PREF_PHRASE_BOOK";
	private static final String PREF_PHRASE_BOOK_UPDATE 		= "PREF_PHRASE_BOOK_UPDATE";
	public static final String PREF_TPL = "PREF_TPL";
	/**
	 * Store used for both reading and writing the settings; assigned in onCreate before any
	 * listener can fire.
	 */
	SharedPreferences pref;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Вносим актионбар в случае его наличия
        if (PMTUtils.hasActionBar()) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            if( PMTUtils.isAPI14plus() )
                actionBar.setHomeButtonEnabled(true);
        }

		pref = getApplicationContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);

        addPreferencesFromResource(R.xml.common_preferences);

        // These four keys share the listener below; the phrase-book update checkbox has its own.
        findPreference(PREF_MINIMIZE_TRAFFIC).setOnPreferenceChangeListener(this);
        findPreference("PREF_AUTO_PASTE_CLIPBOARD2").setOnPreferenceChangeListener(this);
		findPreference(PREF_AUTO_TR_LANG_CHANGED).setOnPreferenceChangeListener(this);
		findPreference(PREF_AUTO_TR_TPL_CHANGED).setOnPreferenceChangeListener(this);

		findPreference(PREF_BUY_FULL_VER).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                PMTBaseActivity.buySaleApp(PMTPreferences.this, 1);
                return true;
            } });

		CheckBoxPreference checkBoxPrefUpdate = (CheckBoxPreference)findPreference(PREF_PHRASE_BOOK_UPDATE);
		// Checkbox state comes from PhraseBookHelper, not from pref.
		checkBoxPrefUpdate.setChecked(PhraseBookHelper.isShowUpdate(this));
        findPreference(PREF_PHRASE_BOOK_UPDATE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                PhraseBookHelper.setShowUpdate(PMTPreferences.this, (Boolean) newValue );
                return true;
            }
        });

        findPreference(PREF_PHRASE_BOOK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Errors are printed, and the click is still reported as handled.
					PhraseBookHelper.showPhraseBookSettings(PMTPreferences.this,0);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

    }

    @Override
    protected void onStart() {
        super.onStart();
        getPrefs();
        // Clears PMTProjActivity's static flag on each start, as the history screen does.
        PMTProjActivity.enableClipboardCopy = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			// Keys are compared ignoring case.
			if (preference.getKey().equalsIgnoreCase(PREF_MINIMIZE_TRAFFIC)) {
                boolean prefMinimize = (Boolean) newValue;
		    	boolean prefKey = prefMinimize;

		    	MainActivity.setPrefMinimizeTraffic(pref,PREF_MINIMIZE_TRAFFIC, prefKey);

                // Turning minimize on while roaming stops the phrase-book update immediately.
                if (prefMinimize && PMTNetUtils.isRoaming(PMTPreferences.this)) {
                    MainActivity.stopUpdatePhraseBook( PMTPreferences.this );
                }
            } else if (preference.getKey().equalsIgnoreCase("PREF_AUTO_PASTE_CLIPBOARD2")) {
                String value = (String) newValue;

                // commit writes synchronously. Returning true also lets the preference keep the
                // value in its own storage.
                pref.edit().putString("PREF_AUTO_PASTE_CLIPBOARD2", value).commit();

                // Tracker gets false only for the value "3" and true for any other value.
                Tracker.eventPrefAutoPasteClipboard(!value.equals("3"));
            } else if (preference.getKey().equalsIgnoreCase(PREF_AUTO_TR_LANG_CHANGED)) {
                boolean prefKey = (Boolean) newValue;
				pref.edit().putBoolean(PREF_AUTO_TR_LANG_CHANGED, prefKey).commit();
                Tracker.eventPrefAutoTrLangChanged(prefKey);
			} else if (preference.getKey().equalsIgnoreCase(PREF_AUTO_TR_TPL_CHANGED)) {
                boolean prefKey = (Boolean) newValue;
                pref.edit().putBoolean(PREF_AUTO_TR_TPL_CHANGED, prefKey).commit();
                Tracker.eventPrefAutoTrTplChanged(prefKey);
			}

            // true accepts the change, including for keys not matched above.
            return true;
		} catch (RuntimeException e) {
			// A failure, such as a value of the wrong type, shows its message and rejects the
			// change.
			Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}

    /**
     * Defaults when nothing is stored: "2" for auto-paste, false for the language flag, true for
     * the template flag. An exception skips the remaining widgets silently.
     */
    private void getPrefs() {
        try {
            CheckBoxPreference minimizePref =  (CheckBoxPreference) findPreference(PREF_MINIMIZE_TRAFFIC);
        	minimizePref.setChecked(MainActivity.getPrefMinimizeTraffic(pref, PREF_MINIMIZE_TRAFFIC));

            ListPreference autoPasteClipboard = (ListPreference)findPreference("PREF_AUTO_PASTE_CLIPBOARD2");
            autoPasteClipboard.setValue(pref.getString("PREF_AUTO_PASTE_CLIPBOARD2", "2"));

            CheckBoxPreference autoTrLangChanged = (CheckBoxPreference)findPreference(PREF_AUTO_TR_LANG_CHANGED);
            autoTrLangChanged.setChecked(pref.getBoolean(PREF_AUTO_TR_LANG_CHANGED, false));

			CheckBoxPreference autoTplChanged = (CheckBoxPreference)findPreference(PREF_AUTO_TR_TPL_CHANGED);
			autoTplChanged.setChecked(pref.getBoolean(PREF_AUTO_TR_TPL_CHANGED, true));

        } catch (RuntimeException e) {/* не критичная ошибка*/}
    }

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try { 
			// Only the home item is handled here; everything else goes to super.
			switch (item.getItemId()) {
	                case android.R.id.home:
	                	// Закрываю данное окно
	                	this.finish();
	                	return true;
	                default:
	                    break;
	            }
		} catch (Exception e) {
		}
		return super.onMenuItemSelected(featureId, item);
	}    
 
}
