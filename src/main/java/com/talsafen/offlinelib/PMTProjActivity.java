/*
 * Configures the offline translator's main activity on top of PMTProjActivityBase. When
 * licenseAllow runs, it sets static display flags, calls Init, and registers a receiver that
 * rebuilds the translator and dialog pages whenever a language pack is installed or removed. The
 * drawer menu, updateTitle and getActiveCommandId share the same string resources: a title set
 * from a command can be mapped back to that command. createConnector reads and writes a one-time
 * flag in the preferences opened in onCreate, so onCreate must run first. The storage checks catch
 * data that is set to external storage while no card is present, and then offer a restart or close
 * the activity.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;

import java.util.ArrayList;

public class PMTProjActivity extends PMTProjActivityBase {

	/**
	 * Preference key that stays 0 until createConnector first runs and is 1 from then on, so the
	 * first-run branch happens only once for as long as these preferences are kept.
	 */
	public static final String PREF_INSTALL_ALL_DIALOG = "PREF_INSTALL_ALL_DIALOG";
	public SharedPreferences prefsUser;

	@Override
	protected boolean isDeveloperVersion() {
		return false;
	}

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createConnector dereferences prefsUser, so this assignment has to happen before any
        // connector is requested.
        prefsUser = getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", MODE_PRIVATE);
        PMTUtils.getExternalFilesDir2(this);
    }

	protected void licenseAllow(Bundle savedInstanceState) {

		// These are static fields, so the values apply process-wide and not only to this activity
		// instance.
		PMTActivityHelper.SHARETEXT_ENABLE = true;
		PMTActivityHelper.SHARETEXT_NOICON = true;
		PMTActivityHelper.CLIPBOARD_ENABLE = false;
		PMTActivityHelper.LINK_ED_VISIBLE = false;
		PMTActivityHelper.SPEAKER_ENABLE = false;
		PMTActivityHelper.SHOW_RESULT_HEADER = false;
		PMTNetUtils.OPEN_URL_DEFAULT_BROWSER = false;

		PhraseBookHelper.setIsFreeVersion(false);
		PhraseBookHelper.setShowInstallDialog(false);
		Init(savedInstanceState);
        // If registerReceiver throws, myReceiver has already been assigned, and the try block in
        // onDestroy absorbs the resulting unregister failure.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ContentInstallerService.ACTION_INSTALLED);
            intentFilter.addAction(ContentInstallerService.ACTION_UNINSTALLED);
            myReceiver = new MyBroadcastReceiver();
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * On an install or uninstall broadcast, re-registers push channels and then rebuilds the
	 * translator and dialog pages so they match the packs now present.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A null intent or a null action returns silently, and any action other than the two
			// filtered ones is ignored.
			if (intent == null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;

			if (action.equals(ContentInstallerService.ACTION_INSTALLED) || action.equals(ContentInstallerService.ACTION_UNINSTALLED)) {
				LanguagePackHelper.registerPushChannels(context);
				InitTranslatorPage();
				updateDialogPage();
			}

		}

	}

	MyBroadcastReceiver myReceiver = null;

	@Override
	public int getMaxHisoryItems() {
		return 1000;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        try {
            if (myReceiver != null)
                unregisterReceiver(myReceiver);
        }
        catch (Exception e)
        {
            // do nothing
        }
	}

	/**
	 * The first call finds 0 and stores 1. It also turns the language-pack update flag off with
	 * setNeedUpdate(false). Every later call goes straight to the application's connector.
	 */
	@Override
	public IPromtConnector createConnector() throws PromtServiceException
	{
		if (prefsUser.getInt(PREF_INSTALL_ALL_DIALOG, 0) == 0) {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			// commit writes synchronously, so the flag is saved before the connector is created.
			prefsUser.edit().putInt(PREF_INSTALL_ALL_DIALOG, 1).commit();
			// don't need check update all language packs
			setNeedUpdate(false);
		}
		
		// The cast requires the application class to be PMTApplication, and the connector is
		// obtained with this activity as context.
		PMTApplication application = (PMTApplication) getApplication();
		return application.getConnector(this);
	}
   
	@Override
	protected boolean isNeedInitDlg() {
		return OfflineConnector.isNeedInitDlg(this);

	}

	@Override
	public ClipboardTranslator createClipboardTranslator() {
		return new ClipboardTranslatorOffline();
	}

      @Override
      protected DRAWER_MENU_CMD[] createMenuItems()
      {
          // Builds 9 entries in either case: the four pages, a spacer, purchase, settings, one of
          // help-with-feedback or feedback depending on HelpFragment.isHelpAvailable, and about.
          ArrayList<DRAWER_MENU_CMD> arCmds = new ArrayList<DRAWER_MENU_CMD>();
          arCmds.add(DRAWER_MENU_CMD.TRANSLATOR);
          arCmds.add(DRAWER_MENU_CMD.DIALOG);
          arCmds.add(DRAWER_MENU_CMD.PHRASEBOOK);
          arCmds.add(DRAWER_MENU_CMD.HISTORY);
          arCmds.add(DRAWER_MENU_CMD.SPACE);
          arCmds.add(DRAWER_MENU_CMD.PURCHASE);
          arCmds.add(DRAWER_MENU_CMD.SETTINGS);
          {
    		  if (HelpFragment.isHelpAvailable(this)) {
                  arCmds.add(DRAWER_MENU_CMD.HELP_FEEDBACK);
    		  } else {
                  arCmds.add(DRAWER_MENU_CMD.FEEDBACK);
              }
          }
          arCmds.add(DRAWER_MENU_CMD.ABOUT);
              
          DRAWER_MENU_CMD[] mnuCmds = new DRAWER_MENU_CMD[arCmds.size()];
          return arCmds.toArray(mnuCmds);
      }

  	@Override
  	protected DRAWER_MENU_CMD getActiveCommandId()
  	{
  	    // Recovers the current page by comparing the title with the strings updateTitle sets. An
  	    // unmatched title, for example the feedback title, falls back to TRANSLATOR.
  	    String strTitle = getTitle().toString();
  	    if (strTitle.compareTo(getResources().getText(R.string.app_name_big).toString()) == 0)
  	        return DRAWER_MENU_CMD.TRANSLATOR;
  	    else if (strTitle.compareTo(getResources().getText(R.string.phrase_book_title).toString()) == 0)
            return DRAWER_MENU_CMD.PHRASEBOOK;
  	    else if (strTitle.compareTo(getResources().getText(R.string.history_title).toString()) == 0)
            return DRAWER_MENU_CMD.HISTORY;
  	    else if (strTitle.compareTo(getResources().getText(R.string.dialog_translator_title).toString()) == 0)
            return DRAWER_MENU_CMD.DIALOG;
  	    else
  	        return DRAWER_MENU_CMD.TRANSLATOR;
  	}

	@Override
	protected void startTutorial() {
		if (TutorialActivity.isNeedTutorial(this)) {
			// The tutorial's result comes back to onActivityResult under the
			// TUTORIAL_CHECK_PERMISSION request code.
			startActivityForResult(new Intent(this,	TutorialActivity.class), TutorialActivity.TUTORIAL_CHECK_PERMISSION);
		}
	}

    @Override
	public boolean checkDataLocation() {
		// True here means there is a problem: data is set to external storage but no external card
		// exists. This is the reverse of the overload below, which returns true when data is
		// reachable.
		return DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal &&
				!DataLocationManager.isExternalSDCardExist(this);
	}

	@Override
	public boolean checkDataLocation(final DialogInterface.OnClickListener callback) {
		// When the card is missing, this shows a non-cancelable dialog and returns false at once,
		// without waiting for the user's choice.
		if (DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal &&
				!DataLocationManager.isExternalSDCardExist(this)) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// Retry gets a null listener here because its button only exists after show. Its real
			// handler is attached in onShow below.
			dialog.setMessage(R.string.external_storage_unavailable).setCancelable(false).
				setPositiveButton(R.string.retry, null).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
						finish();
					}
				});
			final AlertDialog dlg = dialog.create();
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// restart the application from its launch activity
							Intent i = getBaseContext().getPackageManager()
									.getLaunchIntentForPackage(getBaseContext().getPackageName());
							// Relaunches the app's launch activity with CLEAR_TOP and finishes
							// this one, so the storage check runs again from a fresh start.
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							PMTProjActivity.this.startActivity(i);
						}
					});
				}
			});
			dlg.show();
			return false;
		}
		return true;
	}


	    /**
	     * Check the installed phrase book. If none exists it suggests to
	     * install one
	     */
	    protected boolean checkPhraseBook()
	    {
	    	// With no phrase book installed, this opens ContentActivity for the current source and
	    	// target languages and returns false so the caller can stop.
	    	if (! PhraseBookHelper.hasInstalledPhraseBook(this)) {
	    		ContentActivity.start(this, getTransSourceLID().Id(), getTransTargetLID().Id());	    		
	        	return false;	    		
	    	}
	        return true;
	    }
	    
	    /**
	     * Start activity to install/update Ocr data.
	     */
	    public void installOcrDataActivity()
	    {
	        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	        // OK sits on the negative button and Cancel on the neutral one. Only OK opens
	        // ContentActivity with the current language pair.
	        dialog.setMessage(R.string.ocr_install_data_msg).setCancelable(true).
	            setNeutralButton(R.string.cancel, null).
	            setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();

	            		ContentActivity.start(PMTProjActivity.this, getTransSourceLID().Id(), getTransTargetLID().Id());
	                }
	            }).show();
	    }
	    
	    
		@SuppressLint("NewApi")
		@Override
		public void invalidateOptionsMenu() {
			// Below API 11 the call is dropped, so no menu refresh happens there.
			if (PMTUtils.isAPI11plus()) {
				super.invalidateOptionsMenu();
			}
		}
		
	    protected void checkUpdates()
	    {
	        // The new-pack check runs only while getNeeedUpdate is true. The false argument is
	        // passed straight to LanguagePackHelper.
	        if (getNeeedUpdate())
	            LanguagePackHelper.startCheckNewLangPack(this, false);
	    }

		@Override
		public boolean isDirAutoDetectSupported() {
			return false;
		}
		
		/**
		 * super is not called, so nothing is added to outState by this activity or its base
		 * classes.
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// do nothing
		}
		public class SdCardRemovedReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
			}

		}
	    
		@Override
		protected void onStartPreferences()
		{
			// 259 is the request code under which the preferences result returns to
			// onActivityResult.
			startActivityForResult(new Intent(this, PMTPreferences.class),
					259);
		}
    
	    protected void setSubtitle(int subtitle) {
			// Passing 0 clears the subtitle by setting an empty string.
			String subTitle = subtitle != 0 ? getString(subtitle) : "";
	        // Works in ActionBar mode
	        getSupportActionBar().setSubtitle(subTitle);
		}
	    
		protected void updateTitle(DRAWER_MENU_CMD cmd_id)
	    {
	    	// These titles are the strings getActiveCommandId compares against. Commands without a
	    	// case, such as SETTINGS or PURCHASE, leave the title and subtitle unchanged.
	    	switch(cmd_id)
	    	{
	    	case TRANSLATOR:
	    		setTitle(R.string.app_name_big);
				setSubtitle(0);
	    		break;
	    	case DIALOG:
	    		setTitle(R.string.dialog_translator_title);
				setSubtitle(0);
	    		break;
	    	case PHRASEBOOK:
	    		setTitle(R.string.phrase_book_title);
				setSubtitle(0);
	    		break;
	    	case HISTORY:
	    		setTitle(R.string.history_title);
				setSubtitle(0);
	    	    break;
	    	case FEEDBACK:
	    		setTitle(R.string.feedback_title);
				setSubtitle(0);
	    	    break;
	        case HELP_FEEDBACK:
		            setTitle(R.string.help_title);
					setSubtitle(0);
		            break;
	    	default:
	    		break;
	    	}	    		        
	    }

}
