/*
 * Configures the shared translator activity for this app and answers the hooks its base class
 * calls. onCreate runs Init, which sets static feature flags on PMTActivityHelper and PMTNetUtils
 * before the base Init, and then starts clipboard interception. The listener-taking check methods
 * and checkPhraseBook return false after raising a blocking dialog or message. checkUpdates starts
 * the phrase book server check, posts runShowUpdatePhraseBook 15 seconds later and starts an OCR
 * data check thread. isActivityVisible, kept by onResume and onPause, gates the roaming dialog,
 * whose answer switches economy traffic mode.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.NoConnectionFragment;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.tutorial.TutorialActivityTRRU;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorTRRU;
import com.talsafen.services.InterceptClipboardServiceTRRU;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FIFAActivity extends PMTProjActivityBase {

	/**
	 * Action of the broadcast that onMinimizeTraffic sends.
	 */
	public static final String MINIMIZE_TRAFFIC_ACTION = "com.talsafen.promtservicelib.MINIMIZE_TRAFFIC_ACTION";

	/**
	 * True between onResume and onPause; while it is false, onShowRoamingDialog returns without
	 * showing its dialog.
	 */
	protected boolean isActivityVisible = false;

	// Offers a phrase book update once the server list is known
	Runnable runShowUpdatePhraseBook = new Runnable() {
		@Override
		public void run() {
			try {
				// Skips the offer in traffic-saving mode, while the server list is still null, or
				// when the activity is finishing. Any exception is dropped, so this late callback
				// posted from checkUpdates cannot crash the UI thread.
				if (!PMTProjActivityBase.isMinimizeTrafficMode(FIFAActivity.this)
						&& PhraseBookHelper.getServerPhraseBooks() != null && !isFinishing()) {
					PhraseBookHelper.showUpdatePhraseBookMessage(FIFAActivity.this);
				}
			} catch (Exception e) {
			}
		}
	};

	// ----------------------------------------------------------------------
	private void registerPushChannels() {
		// registerPushChannels runs on every createConnector call, so the channel list is
		// registered again each time a connector is requested.
		String scopes[] = PhraseBookHelper.getPbPushChannels(this);
		PromtPush.registersChannels (this, scopes);
	}
	// ----------------------------------------------------------------------
	@Override
	protected void Init(Bundle savedInstanceState) {
		// These are process-wide statics set ahead of super.Init, so they apply to every screen
		// that reads PMTActivityHelper in this process: sharing on without an icon, and clipboard,
		// link field, speaker and result header off.
		PMTActivityHelper.SHARETEXT_ENABLE = true;
		PMTActivityHelper.SHARETEXT_NOICON = true;
		PMTActivityHelper.CLIPBOARD_ENABLE = false;
		PMTActivityHelper.LINK_ED_VISIBLE = false;
		PMTActivityHelper.SPEAKER_ENABLE = false;
		PMTActivityHelper.SHOW_RESULT_HEADER = false;

		PMTNetUtils.OPEN_URL_DEFAULT_BROWSER = false;

		super.Init(savedInstanceState);
	}

	// ----------------------------------------------------------------------
	protected void ShowNoConnection() {
		// Restores the action bar and switches the title to the translator one before the offline
		// fragment goes in. If there is no fragment manager, the method returns after the title
		// change.
		ResoreActionBar();

		updateTitle(DRAWER_MENU_CMD.TRANSLATOR);

	    FragmentManager fragMgr = getSupportFragmentManager();
		if ( fragMgr == null )
			return;

		// save current id
		int contentFrameId = getContentFrameId();

		// The fragment is added over the content frame rather than replacing what is there, tagged
		// with its simple class name. commit() is asynchronous, so the fragment appears once the
		// transaction runs.
		FragmentTransaction frT = fragMgr.beginTransaction();
		NoConnectionFragment noConnectionFrag = new NoConnectionFragment();
		frT.add(contentFrameId,noConnectionFrag,noConnectionFrag.getClass().getSimpleName());
		frT.show(noConnectionFrag);
		frT.commit();
	}

	// ----------------------------------------------------------------------
	@Override
	public boolean checkDataLocation() {
		// Returns true when data is set to external storage but no external SD card exists. This
		// is the opposite sense from the listener overload below, which returns false in that
		// case.
		return  (DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal)
				&& (DataLocationManager.isExternalSDCardExist(this)==false);
	}

	// ----------------------------------------------------------------------
	@Override
	public boolean checkDataLocation(final DialogInterface.OnClickListener listener) {
		// In the missing-storage case, shows a dialog that cannot be cancelled and returns false
		// at once; the caller continues only on a true result.
		if ( (DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal)
				&& (DataLocationManager.isExternalSDCardExist(this)==false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.external_storage_unavailable)
					.setCancelable(false)
					.setPositiveButton(R.string.retry, null)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			// The Retry handler is attached in onShow because getButton returns the button only
			// once the dialog is shown. Overriding the button's click this way stops the dialog
			// from dismissing itself on press.
			final AlertDialog dlg = builder.create();
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Retry restarts from the launcher entry: the package's launch intent
							// is flagged CLEAR_TOP to drop activities above it, and this instance
							// finishes before the new start.
							Intent i = getBaseContext().getPackageManager()
									.getLaunchIntentForPackage(getBaseContext().getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							startActivity(i);
						}
					});
				}
			});
			dlg.show();
			return false;
		}
		return true;
	}

	// ----------------------------------------------------------------------
	@Override
	public boolean checkNetworkConnection(final DialogInterface.OnClickListener listener) {
		// A missing network is ignored once the cache file exists (isNeedInitDlg false), so only a
		// start without the cache requires a connection. For example, offline with the cache
		// present gives true and no dialog.
		boolean isNetworkConnected = PMTNetUtils.isNetworkConnected(this) || !isNeedInitDlg();

		if ( isNetworkConnected == false ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.check_connection_msg)
					.setTitle(R.string.check_connection_title)
					.setCancelable(false)
					.setPositiveButton(R.string.retry, null)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			final AlertDialog dlg = builder.create();
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Retry dismisses the dialog only after a network is detected, then
							// calls back through listener with 0. Pressing it while still offline
							// leaves the dialog up.
							if ( PMTNetUtils.isNetworkConnected(FIFAActivity.this)) {
								dlg.dismiss();
								if ( listener != null )
									listener.onClick(dlg, 0);
							}
						}
					});
				}
			});
			dlg.show();
			return false;
		}
		return true;
	}


	// ----------------------------------------------------------------------
	@Override
	protected boolean checkPhraseBook() {
		// Without an installed phrase book, shows the new phrase book message and returns false to
		// the caller.
		if (!PhraseBookHelper.hasInstalledPhraseBook(this)) {
			PhraseBookHelper.showNewPhraseBookMessage(this, true);
			return false;
		}
		return true;
	}
	// ----------------------------------------------------------------------
	public void onClickYesRoamingDialog() {
	}
	// ----------------------------------------------------------------------
	@Override
	protected void onShowRoamingDialog() {
		// Decision order: a stored traffic-saving preference turns economy on without asking. If a
		// roaming dialog was already shown in this process (the static flag on Dialogs), economy
		// is turned off without asking. Otherwise the dialog appears only while the activity is
		// visible; a hidden activity returns with nothing set.
		if (getPrefMinimizeTraffic() == true) {
			setEconomyTraffic(true);
			return;
		} 

		if ( Dialogs.isShowRoamingDlg == true)
		{
			setEconomyTraffic(false);
			return;
		}

		if ( !isActivityVisible() )
			return;

		// The static flag is set before showing, so later calls in this process take the no-dialog
		// branch above instead of stacking dialogs.
		Dialogs.isShowRoamingDlg = true;
		new AlertDialog.Builder(this)
				.setMessage(R.string.roaming_alert2)
				.setTitle(this.getApplicationInfo().labelRes)
				.setIcon(this.getApplicationInfo().icon)
				.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						setEconomyTraffic(true);
						onClickYesRoamingDialog();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						setEconomyTraffic(false);
					}
				}).show();
	}
	// ----------------------------------------------------------------------
	public boolean isActivityVisible() {
		return isActivityVisible;
	}
	// ----------------------------------------------------------------------
	@Override
	protected void onPause() {
		// Cleared before super.onPause, so anything the base pause triggers already sees the
		// activity as hidden.
		isActivityVisible = false;
		super.onPause();
	}
	// ----------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();

		// Set after super.onResume, so anything the base resume triggers still sees the activity
		// as not visible.
		isActivityVisible = true;
	}
	// ----------------------------------------------------------------------
	@Override
	protected void onMinimizeTraffic() {
		this.sendBroadcast(new Intent(MINIMIZE_TRAFFIC_ACTION));
		// Also stops a phrase book install that is in progress, if there is one.
		stopUpdatePhraseBook(this);
	}
	// ----------------------------------------------------------------------
	@Override
	protected void onStartOfflineDlg() {
		// Both settings screens start with request code 0x103, so a result handler cannot tell
		// them apart by the code alone.
		this.startActivityForResult(new Intent(this, PMTOfflinePreferencesTRRU.class), 0x103);
	}
	// ----------------------------------------------------------------------
	@Override
	protected void onStartPreferences() {
		this.startActivityForResult(new Intent(this, PMTPreferencesTRRU.class), 0x103);
	}
	// ----------------------------------------------------------------------
	@Override
	public String getDefaultTopic() {
		return "travels";
	}
	// ----------------------------------------------------------------------
	@Override
	public boolean isDirAutoDetectSupported() {
		return true;
	}
	// ----------------------------------------------------------------------
	@Override
	public boolean isNeedInitDlg() {
		// Probes for the connector's cache file in app-private storage. A missing file returns
		// true; an existing file is closed and false is returned. An IOException on close also
		// ends in false.
		FileInputStream cache = null;
		try {
			cache = openFileInput(TranslateRuConnector.getCacheFileName(this)	);
			if ( cache != null )
				cache.close();
		} catch(FileNotFoundException e) {
			return true;
		} catch(IOException e1) {

		}

		return false;
	}
	// ----------------------------------------------------------------------
	@Override
	protected boolean isDeveloperVersion() {
		return false;
	}
	// ----------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Init receives the same bundle after super.onCreate, and the clipboard service starts
		// last with this app's translator.
		Init(savedInstanceState);

		InterceptClipboardServiceTRRU.start(this, new ClipboardTranslatorTRRU());
	}
	// ----------------------------------------------------------------------
	@Override
	public void onInitUI() {
		// do nothing
	}
	// ----------------------------------------------------------------------
	@Override
	public void onTranslate() {
	}
	// ----------------------------------------------------------------------
	public static void stopUpdatePhraseBook(Context context) 
	{
		// This method is static so it can run without an activity; a null context does nothing.
		// The stop broadcast goes out only while PhraseBookHelper reports an install running.
		if ( context == null )
			return;

		if ( PhraseBookHelper.hasInstallingPhraseBook())
			context.sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_STOP));
	}
	// ---------------------------------------------------------------------- 
	@Override
	public int getMaxHisoryItems() { return 50; }
	// ---------------------------------------------------------------------- 
	@Override
	public boolean isPhotoSupported() { return true; }
	// ----------------------------------------------------------------------
	@Override
	protected void checkUpdates() {

		try
		{	
			// The whole block runs only while isCheckUpdatePhraseBook reports false.
			if (PhraseBookHelper.isCheckUpdatePhraseBook() == false )
			{
				PhraseBookHelper.runCheckForNewPhraseBook(this, null);
				// The update offer is delayed by 15000 ms (15 s) on the decor view's handler,
				// which gives the server check time to fill the list that runShowUpdatePhraseBook
				// tests for null.
				getWindow().getDecorView().postDelayed(runShowUpdatePhraseBook, 15000);
				if (isPhotoSupported())
				{
					// Init OCR content.
					Thread t = new Thread(new Runnable() {
						public void run() {
							OcrContentManager.checkForNewOcrData(FIFAActivity.this, null);
						}
					});
					// The OCR check runs on its own minimum-priority thread. Exceptions thrown
					// there are outside the surrounding try and are not caught by it.
					t.setPriority(Thread.MIN_PRIORITY);
					t.start();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
    // ----------------------------------------------------------------------
	@Override
	protected DRAWER_MENU_CMD[] createMenuItems() {
		ArrayList<DRAWER_MENU_CMD> items = new ArrayList<DRAWER_MENU_CMD>();

		items.add(DRAWER_MENU_CMD.TRANSLATOR);
		items.add(DRAWER_MENU_CMD.DIALOG);
		items.add(DRAWER_MENU_CMD.PHRASEBOOK);
		items.add(DRAWER_MENU_CMD.HISTORY);
		items.add(DRAWER_MENU_CMD.SPACE);
		items.add(DRAWER_MENU_CMD.OFFLINE);
		items.add(DRAWER_MENU_CMD.SETTINGS);
		items.add(DRAWER_MENU_CMD.FEEDBACK);
		items.add(DRAWER_MENU_CMD.ABOUT);
		
		// The array keeps the insertion order of the list above.
		DRAWER_MENU_CMD[] result = items.toArray(new DRAWER_MENU_CMD[items.size()]);
		return result;
	}
    // ----------------------------------------------------------------------
	@Override
	protected DRAWER_MENU_CMD getActiveCommandId() {

    	// Maps the title back to a command by exact string match with the titles updateTitle sets.
    	// Any other title falls back to TRANSLATOR.
    	String currTitle = getTitle().toString();
		if (currTitle.compareTo(getResources().getText(R.string.app_name_big).toString()) == 0) {
			return DRAWER_MENU_CMD.TRANSLATOR;
		} 
		if ( currTitle.compareTo(getResources().getText(R.string.phrase_book_title).toString()) == 0 ) {
			return DRAWER_MENU_CMD.PHRASEBOOK;
		} 
		if ( currTitle.compareTo(getResources().getText(R.string.history_title).toString()) == 0 ) {
			return DRAWER_MENU_CMD.HISTORY;
		}
		if ( currTitle.compareTo(getResources().getText(R.string.dialog_translator_title).toString()) == 0 ) {
			return DRAWER_MENU_CMD.DIALOG;
		}

    	return DRAWER_MENU_CMD.TRANSLATOR;
	}
    // ----------------------------------------------------------------------
	@Override
	protected void updateTitle(DRAWER_MENU_CMD command) {

		// TRANSLATOR and DIALOG keep the current subtitle, while the other cases clear it.
		// FEEDBACK and HELP_FEEDBACK titles have no branch in getActiveCommandId, so they map back
		// to TRANSLATOR; other commands leave the title unchanged.
		switch (command) {
			case TRANSLATOR:
				setTitle(R.string.app_name_big);
				break;
			case DIALOG:
				setTitle(R.string.dialog_translator_title);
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
	// ----------------------------------------------------------------------
	@Override
	protected void setSubtitle(int resId) {

		// A resId of 0 sets an empty subtitle instead of looking up a resource.
		String res = (resId != 0) ? getString(resId) : "";
		getSupportActionBar().setSubtitle(res);
	}
	// ----------------------------------------------------------------------
	@Override
	protected void startTutorial() {
		// Launches this app's tutorial subclass only when the shared check says it is needed,
		// using TUTORIAL_CHECK_PERMISSION as the request code.
		if ( TutorialActivity.isNeedTutorial(this)) {
			Intent tutorIntent = new Intent(this, TutorialActivityTRRU.class);
			startActivityForResult(tutorIntent,TutorialActivity.TUTORIAL_CHECK_PERMISSION);
		}
	}
	// ----------------------------------------------------------------------
	@Override
	public ClipboardTranslator createClipboardTranslator() {
		return new ClipboardTranslatorTRRU();
	}
	// ----------------------------------------------------------------------
	@Override
	public IPromtConnector createConnector() {
		// getConnector builds the connector once and reuses it while it is cached in the
		// application, but push channels are registered again on every call here.
		TRRUApplication app = (TRRUApplication) getApplication();
		IPromtConnector connector = app.getConnector(this);
		registerPushChannels();
		return connector;
	}
}
