/*
 * Keeps the process-wide list of language packs and drives their lifecycle. It builds the list
 * from a remote XML catalogue, falling back to bundled assets, and from directions already on the
 * device. It derives per-component states for directions, phrasebooks, dictionaries and two OCR
 * slots, and starts downloads, cancellations and removals after a confirmation dialog. All state
 * is static: the pack list, the dictionary info and a helper state that callers poll to keep work
 * from overlapping. checkNewLangPack builds the list and loadDetailsLangPack then fetches each
 * component's config.xml; action methods record a task on the pack, move its states and hand off
 * to the installer service or a background thread, which broadcast intents so the UI can refresh.
 */
package com.talsafen.content.engine;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.util.Log;

import com.talsafen.content.PopupNotification;
import com.talsafen.content.R;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.ocr.content.OcrLanguageDataHandler;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.phrasebook.PhraseBookConfigHandler;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo.PhraseBookState;
import com.talsafen.push.PromtPush;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * All members are static and share the fields below, so every caller in the process sees the same
 * pack list, dictionary info and helper state.
 */
public class LanguagePackHelper {
	/**
	 * Besides tagging log lines, it also names the check thread and the uninstall threads started
	 * below.
	 */
	private static final String LOG_TAG = LanguagePackHelper.class.getName();

	/**
	 * Catalogue requests, every config.xml request and the content probe in checkContent all use
	 * GET.
	 */
	private static final String HTTP_METHOD = "GET";

	/**
	 * Null until checkNewLangPack first parses a catalogue or builds a fallback list, and null
	 * again after setContentUrl changes the URL, which makes the next loadDetailsLangPack rerun
	 * the catalogue check. The UI and the installer service refer to packs by their position in
	 * this list, so reordering or replacing it changes which pack a position means.
	 */
	private static List<LanguagePackInfo> languagePacks = null;
	/**
	 * Guards rebuilding and iterating the pack list inside checkNewLangPack and
	 * loadDetailsLangPack; getLangPacksList takes it only to read the reference, so callers
	 * iterate the returned list without holding it.
	 */
	private static Object languagePacksLock = new Object();
	/**
	 * Replaced only when a catalogue carries a dictionary entry, or restored from storage after a
	 * failed detail load, so a catalogue without the entry leaves the earlier value in place.
	 */
	private static OfflineDictionaryInfo dictionaryInfo = null;
	/**
	 * Coarse flag other code polls: loadDetailsLangPack waits while it is SearchUpdate, and
	 * checkNewLangPack and startCheckNewLangPack do nothing while it is RunAction.
	 */
	private static EHelperState helperState = EHelperState.None;

	/**
	 * One shared factory; getParser synchronizes on it and creates a fresh parser per request,
	 * since neither JAXP factories nor SAXParser instances are required to be thread-safe.
	 */
	private static final SAXParserFactory parserFactory = SAXParserFactory
			.newInstance();
	static {
		// The handlers match on localName, which a parser fills only when namespace-aware.
		parserFactory.setNamespaceAware(true);
	}

	/**
	 * Outcome of a catalogue check, handed to PopupNotification by the check thread.
	 * getActualResult merges partial findings into it, so once both kinds of finding are seen the
	 * value becomes NewLangPacksAndUpdates.
	 */
	public enum EContentResult {
		None, 				// нет новых направлений
		NewLangPacks, 		// найдены новые направления
		HasUpdates, 		// найдены обновления или новые словари/справочник для имеющихся в наличии направлений
		NewLangPacksAndUpdates,
		EContentResult
	}

	/**
	 * None means idle or not yet checked; SearchUpdate marks a running catalogue or detail load;
	 * RunAction marks a started download or removal; Done and Error record the outcome of the last
	 * load or action.
	 */
	public enum EHelperState {
		None,
		Done,
		SearchUpdate,
		RunAction,
		Error
	}

	/**
	 * A null message is logged as a fixed placeholder instead of being passed to Log.d.
	 */
	private static void log(String msg) {
       	if (msg != null)
        	Log.d(LOG_TAG, msg);
       	else
       		Log.d(LOG_TAG, "log(): msg = null");
	}

	/**
	 * Appends the exception text, or a marker when the exception is null, so callers can pass
	 * whatever they caught without checking it first.
	 */
	private static void log(String msg, Exception e) {
		if (e != null)
			log(msg + " Exception: " + e.toString());
		else
			log(msg + " Exception = null");
	}

	/**
	 * These queries read the static field without synchronization; they are what other code polls
	 * to decide whether to wait or skip work.
	 */
	public static boolean isHelperStateNone() {
		return helperState == EHelperState.None;
	}

	public static boolean isHelperStateDone() {
		return helperState == EHelperState.Done;
	}

	public static boolean isHelperStateError() {
		return helperState == EHelperState.Error;
	}

	public static boolean isHelperStateSearchUpdate() {
		return helperState == EHelperState.SearchUpdate;
	}

	public static boolean isHelperStateRunAction() {
		return helperState == EHelperState.RunAction;
	}

	/**
	 * Identical values are skipped so repeated calls do not flood the log. setContentUrl assigns
	 * the field directly and bypasses this logging.
	 */
	public static void setHelperState(EHelperState helperState) {
		if (LanguagePackHelper.helperState == helperState)
			return;

		log ("setHelperState(" + helperState + ")");
		LanguagePackHelper.helperState = helperState;
	}

	/**
	 * Reads a boolean from the application's manifest meta-data; an absent key yields true. When
	 * the application declares no meta-data, the metaData bundle is null, and the resulting
	 * exception, like any other failure here, yields false.
	 */
	public static boolean isNeedAppBiling(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA).metaData
					.getBoolean("com_talsafen_offline_need_app_biling", true);
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean checkAllPurchases(Context context) {
		return false;
	}

	/**
	 * Returns the shared list itself rather than a copy, so changes made through it are seen by
	 * every caller; null before the first check.
	 */
	public static List<LanguagePackInfo> getLangPacksList() {
		synchronized (languagePacksLock) {
			return languagePacks;
		}
	}

	/**
	 * Returns null instead of throwing when the list is not loaded yet or pos is out of range,
	 * e.g. pos 5 on a three-pack list; startAction and startDownloading check for that null.
	 */
	public static LanguagePackInfo getLanguagePack(int pos) {
		LanguagePackInfo languagePack = null;

		try {
			languagePack = getLangPacksList().get(pos);
		} catch (Exception ex) {
			languagePack = null;
		}

		return languagePack;
	}


	/**
	 * Null when no pack exists at pos, through the same exception path as getLanguagePack, or when
	 * the pack itself reports null.
	 */
	public static ILanguagePack.EContentState getStateLangInfo(int pos) {
		ILanguagePack.EContentState state = null;

		try {
			state = getLanguagePack(pos).getState();
		} catch (Exception ex) {
			state = null;
		}
    			
    	return state;		
	}

	/**
	 * Null until a catalogue with a dictionary entry has been read or a stored copy restored.
	 */
	public static OfflineDictionaryInfo getDictionaryInfo() {
		return dictionaryInfo;
	}

	/**
	 * Guards lazy creation and replacement of the catalogue URL.
	 */
	private static Object _lockContentUrl = new Object();
	private static String _contentUrl = null;

	/**
	 * A URL equal to the current one ignoring case changes nothing. Any other value resets the
	 * helper state and drops the pack list, so the next loadDetailsLangPack, which reruns
	 * checkNewLangPack whenever the list is null, reads the new catalogue.
	 */
	public static void setContentUrl(String contentUrl) {
		synchronized (_lockContentUrl) {
			if (_contentUrl == null
					|| !_contentUrl.equalsIgnoreCase(contentUrl)) {
				_contentUrl = contentUrl;

				helperState = EHelperState.None;
				languagePacks = null;
			}
		}
	}

	/**
	 * On first use the default catalogue URL is built from the configured content root plus a
	 * fixed path; afterwards whatever setContentUrl stored is returned.
	 */
	public static String getContentUrl() {
		synchronized (_lockContentUrl) {
			if (_contentUrl == null) {
				_contentUrl = ConfigFile.getContentUrl()
						+ "/offlinedict/android/mobileContentOne4.xml";
			}
		}

		return _contentUrl;
	}

    /**
     * Parser configuration errors are rethrown unchecked, so they surface inside the try blocks of
     * the methods that fetch content and follow the same fallback and error paths as network
     * failures.
     */
    private static SAXParser getParser() {
    	try {
    		synchronized (parserFactory) {
    			return parserFactory.newSAXParser();
    		}
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    }
    

    
	/**
	 * startAction treats a false result or any exception from this probe as the host being
	 * unreachable.
	 */
	public static boolean checkContent() throws IOException {
		return PMTUtils.testContent(getContentUrl(), HTTP_METHOD);
	}


	/**
	 * Looks only at pack states already computed by checkNewLangPack: it returns HasUpdates as
	 * soon as one pack has that state and None otherwise, including when no list is loaded. It
	 * never reports NewLangPacks.
	 */
	public static EContentResult checkNeedDirectionsUpdate(Context context) {
		EContentResult result = EContentResult.None;
		if (getLangPacksList() == null)
			return result;

		
		// check in current language pack list
		for (LanguagePackInfo langInfo : getLangPacksList()) {
			if (langInfo.getState() == EContentState.HasUpdates) {
				result = EContentResult.HasUpdates;
				break;
			} 
		}
		return result;
	}

	
	/**
	 * Re-reads the dictionary config.xml from the known dictionary location. Fetch errors are
	 * swallowed, and the handler's file list is stored even when parsing did not succeed. If
	 * OfflineDictionaryController.checkNewVersion reports a new version, the update flag is set,
	 * which readDictionary then turns into HasUpdates for internal packs.
	 */
	public static void readDictionaryUpdate(Context context) {
		if (dictionaryInfo != null) {
			// загрузить конфигурационный файл
	        OfflineDictionaryConfigHandler handler = new OfflineDictionaryConfigHandler(getLangPacksList());
	        try {
				PMTUtils.executeContentTry(dictionaryInfo.getURL() + "/config.xml", HTTP_METHOD, getParser(), handler);
			} catch (Exception e) {
			}
			if (handler.isOk()) {
				log("Load OFFLINE-DICT files");
			}	    

			dictionaryInfo.setFiles(handler.getFiles());
			
			// check version
			if (dictionaryInfo.getVersionAndURL() != null)
			{
				// seek for installed dictionary
				if (OfflineDictionaryController.checkNewVersion(context, dictionaryInfo.getVersionAndURL().getVersion())) {
					log("found NEW version dictionaries (" + ")");
					dictionaryInfo.setUpdate(true);
				}
			}
		}
	}

	/**
	 * Derives the dictionary state only while it is still None, by comparing how many of the
	 * pack's directions offer a dictionary with how many appear in the installed list. Examples: 2
	 * offered and 2 installed gives Installed; 2 offered and 1 installed gives HasUpdates; 2
	 * offered and 0 installed gives NotInstalled; 0 offered leaves None.
	 */
	public static void readDictionary(Context context, LanguagePackInfo langInfo) {
		ILanguagePack.EContentState commonState = langInfo.getDictionaryState();
		if (commonState == ILanguagePack.EContentState.None) 
		{
			if (dictionaryInfo != null) {
				dictionaryInfo.loadInfo(langInfo);
			}
			
			List<String> installedDicts = OfflineDictionaryController.loadInstalledList(context);
            // check old etalon
            if (installedDicts == null)
            	installedDicts = OfflineDictionaryController.loadInstalledListOld(context, langInfo);
	
			// The first counter matches directions against the installed list by their string
			// form, whether or not the catalogue offers a dictionary for them; the second counts
			// directions whose catalogue entry carries a dictionary. With 1 offered but 2 found
			// installed, only the third branch below holds and the state becomes NotInstalled.
			int countDirsWithDictionary = 0;
			int countDirsFromLangpackWithDictionary = 0;
			for (OfflineDirectionInfo offlineDir : langInfo.getOfflineDirs()) {
				if (installedDicts != null && installedDicts.contains(offlineDir.toString()))
					countDirsWithDictionary++;
				if (offlineDir.hasDictionary())
					countDirsFromLangpackWithDictionary++;
			}

			if ((countDirsWithDictionary == countDirsFromLangpackWithDictionary) && (countDirsWithDictionary > 0))
				commonState = ILanguagePack.EContentState.Installed;
	 		else if ((countDirsFromLangpackWithDictionary > countDirsWithDictionary) && (countDirsWithDictionary > 0))
	 			commonState = ILanguagePack.EContentState.HasUpdates;
	 		else if (countDirsFromLangpackWithDictionary > 0)
	 			commonState = ILanguagePack.EContentState.NotInstalled;
		} 
		// Applied even when the state was already set: an internal pack is reported HasUpdates
		// whenever the shared dictionary info carries the update flag.
		if (dictionaryInfo != null && langInfo.isInternal() && dictionaryInfo.hasUpdate()) {
			commonState =  ILanguagePack.EContentState.HasUpdates;
		}
		langInfo.setDictionaryState(commonState);
	}

	/**
	 * Computes the phrasebook state once, while it is still None. Each direction is matched to an
	 * installed phrasebook by string form; a match marks the catalogue entry Installed, or
	 * HasUpdate when the installed version compares lower, and copies the installed file list when
	 * the catalogue entry has none. When the catalogue offers no phrasebook for that direction,
	 * the installed one is attached to the direction instead.
	 */
	private static void readPhrasebook(Context context, LanguagePackInfo langInfo) {
		if (langInfo == null)
			return;
		
		
		ILanguagePack.EContentState commonState = langInfo.getPhrasebookState();
		if (commonState != ILanguagePack.EContentState.None)
			return;
		

		// An empty installed list is treated the same as none, so the matching loop below is
		// skipped for every direction.
		List<PhraseBookInfo> installedPhraseBooks = PhraseBookHelper.getInstalledPhraseBook(context);
		// check old etalon
		if (installedPhraseBooks == null || installedPhraseBooks.isEmpty())
			installedPhraseBooks = null;
		
		// check instaled 
		int countDirsWithPhraseBook = 0;
		int countDirsFromLangpackWithPhraseBook = 0;
		for (OfflineDirectionInfo offlineDir : langInfo.getOfflineDirs()) {
			PhraseBookInfo newPhraseBookInfo = offlineDir.getPhraseBook();
			if (newPhraseBookInfo != null)
				countDirsFromLangpackWithPhraseBook++;
			
			// check instaled
			if (installedPhraseBooks != null)
			for (PhraseBookInfo phraseBookInfo : installedPhraseBooks) {
				if (phraseBookInfo.toString().equals(offlineDir.toString())) {
					countDirsWithPhraseBook++;
					
					// A HasUpdates found on an earlier direction is not downgraded back to
					// Installed by a later match.
					if (commonState != ILanguagePack.EContentState.HasUpdates)
						commonState = ILanguagePack.EContentState.Installed;
					
					if (newPhraseBookInfo != null) { // check version
						newPhraseBookInfo.setState(PhraseBookState.Installed);
						
						if (phraseBookInfo.getVersion().compareTo(newPhraseBookInfo.getVersion()) < 0) {
							log("found NEW version phrasebook ["+ phraseBookInfo.toString() +"] (" + newPhraseBookInfo.getVersion() + ")");
							commonState =  ILanguagePack.EContentState.HasUpdates;
							newPhraseBookInfo.setState(PhraseBookState.HasUpdate);
						}
						
						if (newPhraseBookInfo.getFiles() == null) {
							newPhraseBookInfo.setFiles(phraseBookInfo.getFiles());
						}
						
					} else {
						offlineDir.setPhraseBook(phraseBookInfo);
					}
					break;
				}
			}
	 		
		}
						
	 	// Worked cases: 2 offered and 0 matched leaves None after the loop and becomes
	 	// NotInstalled; 2 offered and 1 matched ends the loop as Installed and becomes HasUpdates
	 	// because offered exceeds matched; 1 offered and 1 matched stays Installed. The first
	 	// branch wins whenever the state is still None, so the count comparison only matters after
	 	// at least one match.
	 	if (countDirsFromLangpackWithPhraseBook > 0 && commonState == ILanguagePack.EContentState.None) {
	 		commonState = ILanguagePack.EContentState.NotInstalled;
	 	} else if (countDirsFromLangpackWithPhraseBook > countDirsWithPhraseBook) {
	 		commonState = ILanguagePack.EContentState.HasUpdates;
	 	}

			
		langInfo.setPhrasebookState(commonState);
	}
	/**
	 * Fills the two OCR slots of a pack from the source languages of its first and second
	 * directions and derives their states from the OCR data installed on the device. Packs
	 * covering all directions are skipped, and nothing is recomputed once both slot states are
	 * set; updateOcr clears them first to force a refresh. The final block reads directions 0 and
	 * 1 directly, so the code relies on the pack having two directions here.
	 */
	private static void readOcr(Context context, LanguagePackInfo langInfo) {
		if (langInfo == null) {
			return;
		}
		
		if (langInfo.isAllDirections()) {
			return;
		}
		
		// Slot ids are produced by the same Slid.FromRFCPrefix(...).RFCPrefix() call that the
		// matching loop below applies to each direction's source, so both sides of the comparison
		// have the same form.
		for (int i = 0; i < langInfo.getOfflineDirs().size(); i++) {
			OfflineDirectionInfo offlineDir = langInfo.getOfflineDirs().get(i);
			if (i == 0) {
				langInfo.setOcr1Id(Slid.FromRFCPrefix(offlineDir.getSource()).RFCPrefix());
			} else if (1 == i) {
				langInfo.setOcr2Id(Slid.FromRFCPrefix(offlineDir.getSource()).RFCPrefix());
			}
		}

		ILanguagePack.EContentState ocr1State = langInfo.getOcr1State();
		ILanguagePack.EContentState ocr2State = langInfo.getOcr2State();

		if (ocr1State != ILanguagePack.EContentState.None && ocr2State != ILanguagePack.EContentState.None) {
			return;
		}
		
		// An empty installed list is turned into null so the matching loop is skipped.
		List<OcrLanguageData> installedOcrList = OcrContentManager.getInstalledOcrData(context);
		// check old etalon
		if (installedOcrList != null && installedOcrList.isEmpty()) {
			installedOcrList = null;
		}
		
		// check instaled 
		boolean isOcr1Installed = false;
		boolean isOcr2Installed = false;
		
		int ocrNeededCount = 0;
		// check instaled
		for (OfflineDirectionInfo offlineDir : langInfo.getOfflineDirs()) {
			OcrLanguageData newOcrLangData = offlineDir.getOcrData();
			if (newOcrLangData != null) {
				ocrNeededCount++;
			}
			
			// check instaled
			if (installedOcrList != null) {
				// An installed entry belongs to this direction when its id equals the direction's
				// source prefix exactly; which slot it fills is then decided by a case-insensitive
				// comparison with the two slot ids, and a HasUpdates already set on a slot is not
				// downgraded.
				for (OcrLanguageData ocrLanguageData : installedOcrList) {
					Slid slid = Slid.FromRFCPrefix(offlineDir.getSource());
					if (!ocrLanguageData.getId().equals(slid.RFCPrefix())) {
						continue;
					}
					
					if (ocrLanguageData.getId().equalsIgnoreCase(langInfo.getOcr1Id())) {
						isOcr1Installed = true;
						if (ocr1State != ILanguagePack.EContentState.HasUpdates) {
							ocr1State = ILanguagePack.EContentState.Installed;
						}
					} else if (ocrLanguageData.getId().equalsIgnoreCase(langInfo.getOcr2Id())) {
						isOcr2Installed = true;
						if (ocr2State != ILanguagePack.EContentState.HasUpdates) {
							ocr2State = ILanguagePack.EContentState.Installed;
						}
					}

					// When the catalogue offers OCR data for this direction, that entry is marked
					// Installed, or HasUpdate when the installed version compares lower, and
					// inherits the installed file list if it has none; otherwise the installed
					// data is attached to the direction.
					if (newOcrLangData != null) {
						newOcrLangData.setState(OcrState.Installed);
						if (ocrLanguageData.getVersion().compareTo(newOcrLangData.getVersion()) < 0) {
							log("found NEW version OCR ["+ ocrLanguageData.toString() +"] (" + newOcrLangData.getVersion() + ")");
							
							if (newOcrLangData.getId().equalsIgnoreCase(langInfo.getOcr1Id())) {
								ocr1State = ILanguagePack.EContentState.HasUpdates;
							} else if (newOcrLangData.getId().equalsIgnoreCase(langInfo.getOcr2Id())) {
								ocr2State = ILanguagePack.EContentState.HasUpdates;
							}
							newOcrLangData.setState(OcrState.HasUpdate);
						}
						
						if (offlineDir.getOcrData().getFiles() == null) {
							offlineDir.getOcrData().setFiles(ocrLanguageData.getFiles());
						}
					} else {
						// уже установлено, но нет в списке)
						offlineDir.setOcrData(ocrLanguageData);
					}
					break;
				}
			}
		}
		// An unmatched slot becomes None when its direction carries no OCR data and NotInstalled
		// when it does; e.g. a pack whose second direction offers OCR that is not on the device
		// ends with the second slot NotInstalled.
		if (!isOcr1Installed) {
			if (langInfo.getOfflineDirs().get(0).getOcrData() == null) {
				ocr1State = ILanguagePack.EContentState.None;
			} else {
				ocr1State = ILanguagePack.EContentState.NotInstalled;
			}
		} else if (ocrNeededCount > 0 && ocr1State == ILanguagePack.EContentState.None) {
			ocr1State = ILanguagePack.EContentState.NotInstalled;
		}
		
		if (!isOcr2Installed) {
			if (langInfo.getOfflineDirs().get(1).getOcrData() == null) {
				ocr2State = ILanguagePack.EContentState.None;
			} else {
				ocr2State = ILanguagePack.EContentState.NotInstalled;
			}
		} else if (ocrNeededCount > 0 && ocr2State == ILanguagePack.EContentState.None) {
			ocr2State = ILanguagePack.EContentState.NotInstalled;
		}
		
		langInfo.setOcr1State(ocr1State);
		langInfo.setOcr2State(ocr2State);
	}
	
	/**
	 * Rebuilds the pack list and returns what changed. The catalogue is parsed online first and
	 * from bundled assets on failure, and the dictionary config is read the same way. Each pack
	 * still in state None is classified against the directions installed on the device, a fallback
	 * list is built from installed directions when no built-in pack was recognised, and finally
	 * every pack gets phrasebook, dictionary and OCR states, with any HasUpdates raising the pack
	 * state too. Failures set Error but the fallback and state passes still run.
	 */
	public static EContentResult checkNewLangPack(Context context) {
		// Does nothing while a download or removal is running, because that work refers to packs
		// by list position and replacing the list would change what those positions mean.
		if (isHelperStateRunAction()) {
			log("checkNewLangPack - already isHelperStateRunAction");
			return EContentResult.None;
		}
		
		EContentResult result = EContentResult.None;
	    
    	// Read before taking the lock; this one snapshot is used both to match catalogue entries
    	// and to build fallback packs.
    	List<OfflineDirectionInfo> offlineInternalDirs  = OfflineDirectionsController.getInstalledDirections(context);
    	EContentResult actualResult;
    	
		synchronized (languagePacksLock) {
	    	boolean bIsInstaldSourceInternal = false;
			try {
				LanguagePackInfoHandler handler = new LanguagePackInfoHandler(3, context.getString(R.string.app_market), context.getString(R.string.app_loc), getContentUrl());
				
				// try online
				try {					
					// If the online request throws, the assets copy is tried, and only when that
					// still leaves the handler not ok is the original network exception rethrown
					// into the outer catch. An online response that parses but is not ok also
					// falls back to assets, without any exception.
					PMTUtils.executeContentTry(getContentUrl(), HTTP_METHOD, getParser(), handler);
					if (!handler.isOk()) {
						// try offline
						PMTUtils.executeContentFromAssets(context, getParser(), handler);
					}
				} catch (Exception e1) {
					// try offline					
					try {
						PMTUtils.executeContentFromAssets(context, getParser(), handler);
					} catch (Exception e2) {
						// nothing	
					}
					
					if (!handler.isOk()) {
						// bad situation
						throw e1;
					}
				}
				
				// Flag images, localized topics and pack descriptions are fetched here, before any
				// state work, so they are cached even if a later step fails.
				if (handler.isOk()) {
					// The parsed list replaces the previous one wholesale, so states computed on
					// the old objects are lost and recalculated below.
					languagePacks = handler.getLanguagePacks();
					
					// загрузить в кеш файлики для данного направлени
					handler.downloadFlagImg(context);
					handler.downloadLocTopics(context, OfflineDirectionsController.getFileTopicsLoc(context));
					handler.downloadDescriptionFile(context, OfflineDirectionsController.getFileLpDescrLoc(context));
					
			    	// читаем inf. о словарях
			    	VersionAndURL vAULNew = handler.getDictionaryFileURL();
			    	if (vAULNew != null) {
			    		dictionaryInfo = new OfflineDictionaryInfo(vAULNew);
			    	}
				}				
	    	
		    	// Unlike the catalogue, a failure of the assets fallback here propagates to the
		    	// outer catch and sets Error.
		    	if (dictionaryInfo != null) {
					OfflineDictionaryConfigHandler handler1 = new OfflineDictionaryConfigHandler(getLangPacksList());
		            try {
						PMTUtils.executeContentTry(dictionaryInfo.getURL() + "/config.xml", HTTP_METHOD, getParser(), handler1);
					} catch (Exception e) {
						PMTUtils.executeContentFromAssets(context, dictionaryInfo.getURL() + "/config.xml", getParser(), handler1);
					}
					
					if (handler1.isOk()) {
						log("Load OFFLINE-DICT files");
					}
					dictionaryInfo.setFiles(handler1.getFiles());	
					
					// check version
					if (dictionaryInfo.getVersionAndURL() != null)
					{
						// seek for installed dictionary
						if (OfflineDictionaryController.checkNewVersion(context, dictionaryInfo.getVersionAndURL().getVersion())) {
							log("found NEW version dictionaries (" + ")");
							dictionaryInfo.setUpdate(true);
							// A newer dictionary makes the result at least HasUpdates even though
							// no pack state changes here; readDictionary later raises the internal
							// pack.
							result = getActualResult(result, EContentResult.HasUpdates);
						}
					}
	    		}
      	    	
		    	LanguagePackInfo internalLangPackInfo = null;

		    	// For each catalogue pack, every direction is looked up among the installed ones
		    	// by equals, counting internal and external matches separately; any direction
		    	// reporting updates marks the whole pack.
		    	for (LanguagePackInfo languagePackInfoNew : getLangPacksList()) {
		    		
		    		int installedDirsInternalCnt = 0;
		    		int installedDirsExternalCnt = 0;
      	    		boolean bHasUpdates = false;
		    		for (OfflineDirectionInfo offlineDirInfoNew : languagePackInfoNew.getOfflineDirs()) {
			    		for (IOfflineDirection offlineDirInfoInstalled : offlineInternalDirs) {
			    			if (offlineDirInfoNew.equals(offlineDirInfoInstalled)) {
	      	    				if (offlineDirInfoInstalled.isInternal())
	      	    					++installedDirsInternalCnt;
	      	    				else
	      	    					++installedDirsExternalCnt;
	      	    				break;
			    			}	
			    		}
			    		
      	    			if (offlineDirInfoNew.hasUpdates()) {
      	    				bHasUpdates = true;
      	    			}
      	    				      	    			
      	    			log(offlineDirInfoNew.toString() + " [" + (offlineDirInfoNew.hasUpdates() ? "HasUpdates" : "NoUpdates") + "] (ver. " + offlineDirInfoNew.getVersion() + ")");      	    			
			    	}
			    	
		    		// Only packs the parser left at None are classified. A pack whose every
		    		// direction is installed internally is the built-in pack: it keeps its state
		    		// unless updates exist and is remembered for moving to the top. A pack whose
		    		// every direction is installed externally gets directions state Installed. Any
		    		// other pack, like an all-directions pack, shows as NotInstalled and counts as
		    		// new; e.g. a two-direction pack with one internal and one external match
		    		// falls to the last branch.
		    		if (languagePackInfoNew.getState() == ILanguagePack.EContentState.None) {
		    			// new LangPack
		    			if (languagePackInfoNew.isAllDirections()) {
		    				// отображем как есть
		    				languagePackInfoNew.setState(EContentState.NotInstalled);
		    				languagePackInfoNew.setDirsState(EContentState.NotInstalled);
		    				result = getActualResult(result, EContentResult.NewLangPacks);
		    			} else if (installedDirsInternalCnt == languagePackInfoNew.getOfflineDirs().size()) {
		    				// InternalLangPack
		    				bIsInstaldSourceInternal = true;
	      	    			if (bHasUpdates) {
	      	    				languagePackInfoNew.setState(EContentState.HasUpdates);
	      	    				result = getActualResult(result, EContentResult.HasUpdates);
	      	    			}
	      	    			internalLangPackInfo = languagePackInfoNew;
		    			} else if (installedDirsExternalCnt == languagePackInfoNew.getOfflineDirs().size()) {
		    				// internal ones are not present
		    				languagePackInfoNew.setDirsState(EContentState.Installed);
	      	    			if (bHasUpdates) {
	      	    				languagePackInfoNew.setDirsState(EContentState.HasUpdates);
	      	    				result = getActualResult(result, EContentResult.HasUpdates);
	      	    			}
		    			} else {
		    				// отображем как есть
		    				languagePackInfoNew.setState(EContentState.NotInstalled);
		    				languagePackInfoNew.setDirsState(EContentState.NotInstalled);
		    				result = getActualResult(result, EContentResult.NewLangPacks);
		    			}
		    		}
		    		
		    		log(languagePackInfoNew.getContentId() + " [" + languagePackInfoNew.getState() + "]");
		    	}
		    	
		    	// the last internal language pack is moved to the top of the list
		    	if (internalLangPackInfo != null) {
		    		// Collections.swap exchanges two positions, so the pack previously at index 0
		    		// moves to the internal pack's old index rather than shifting down by one.
		    		Collections.swap(languagePacks, getLangPacksList().indexOf(internalLangPackInfo), 0);
		    	}
			} 
	    	catch (Exception e) {
				// Any failure up to here is only logged and recorded as Error; the finally block
				// still builds a fallback list and computes component states, so callers get a
				// usable list without a network.
				log("checkNewLangPack()", e);
				setHelperState(EHelperState.Error);
			} finally {
	    		// Runs when no catalogue pack was recognised as the built-in one, or when no list
	    		// exists at all. Installed directions are grouped two at a time in the order
	    		// returned, and an unpaired last direction forms no pack. The internal counter is
	    		// reset by every external direction and carried across pairs, so a pair counts as
	    		// internal exactly when its second direction is internal: [internal, external]
	    		// gives an external pack, [external, internal] an internal one.
	    		if (!bIsInstaldSourceInternal || getLangPacksList() == null)
	    		{
	    			if (getLangPacksList() == null)
	    				languagePacks = new ArrayList<LanguagePackInfo>();
	    			
	    			List<OfflineDirectionInfo> listOffDirs = new ArrayList<OfflineDirectionInfo>();
	    			int countInternalLangPacks = 0;
	    			int countItems = 0;
	    			for (OfflineDirectionInfo offlineDirInfo : offlineInternalDirs) {
	    				listOffDirs.add(offlineDirInfo);
	    				if (offlineDirInfo.isInternal())
	    					++countInternalLangPacks;
	    				else
	    					countInternalLangPacks = 0;
	    				++countItems;

	    				if (countItems == 2) {
	    					// add new item
	    		    		LanguagePackInfo languagePackInfoNew = new LanguagePackInfo(null, null);
	    		    		languagePackInfoNew.setOfflineDirs(listOffDirs);
	    		    		if (countInternalLangPacks > 0) {
	    		    			// внутренний пакет
	    		    			if (getLangPacksList().isEmpty() || getLangPacksList().get(0).getState() != ILanguagePack.EContentState.Internal) {
			    		    		languagePackInfoNew.setState(EContentState.Internal);
			    		    		languagePacks.add(0, languagePackInfoNew);
	    		    			}
	    		    		}
	    		    		else {
	    		    			// внешний пакет
		    		    		int countDirsInInternalLangPacks = 0;
		    		    		// An external pair is added, with directions state Installed,
		    		    		// unless all its directions already appear by string form in packs
		    		    		// of the list. Each existing direction that matches adds one, so a
		    		    		// pair whose two directions both appear in catalogue packs reaches
		    		    		// 2 and is skipped.
		    		    		if (!getLangPacksList().isEmpty()) {
		    		    			// check, simple etalon
		    		    			for (LanguagePackInfo lpOtherInternal : getLangPacksList()) {
		    		    				for (OfflineDirectionInfo offdirOtherInternal : lpOtherInternal.getOfflineDirs()) {
		    		    					for (OfflineDirectionInfo offdirCurrent : languagePackInfoNew.getOfflineDirs()) {
		    		    						if (offdirOtherInternal.toString().equals(offdirCurrent.toString())) {
		    		    							++countDirsInInternalLangPacks;
		    		    							break;
		    		    						}
		    		    					}
		    		    				}
		    		    			}
		    		    		}
		    		    		
		    		    		if (countDirsInInternalLangPacks != languagePackInfoNew.getOfflineDirs().size()) {
				    				languagePackInfoNew.setDirsState(EContentState.Installed);
				        			languagePacks.add(languagePackInfoNew);
		    		    		}
	    		    		}
    		    			listOffDirs = new ArrayList<OfflineDirectionInfo>();
    		    			countItems = 0;		    					
	    				}
	    			}
	    		}
		    	
		    	// Runs for every pack, catalogue or fallback. Component states are recomputed only
		    	// where still None, and any component in HasUpdates sets the pack state to
		    	// HasUpdates and merges HasUpdates into the result.
		    	for (LanguagePackInfo languagePackInfoNew : getLangPacksList()) {
		    		ILanguagePack.EContentState commonState = languagePackInfoNew.getState();
		    		if (commonState == ILanguagePack.EContentState.HasUpdates)
		    			result = getActualResult(result, EContentResult.HasUpdates);
		    		
		    		readPhrasebook(context, languagePackInfoNew);
		    		if (languagePackInfoNew.getPhrasebookState() == EContentState.HasUpdates) {
		    			languagePackInfoNew.setState(EContentState.HasUpdates);
		    			result = getActualResult(result, EContentResult.HasUpdates);
		    		}
		    		
		    		readDictionary(context, languagePackInfoNew);
		    		if (languagePackInfoNew.getDictionaryState() == EContentState.HasUpdates) {
		    			languagePackInfoNew.setState(EContentState.HasUpdates);
		    			result = getActualResult(result, EContentResult.HasUpdates);
		    		}
		    		
		    		readOcr(context, languagePackInfoNew);
		    		if (languagePackInfoNew.getOcr1State() == EContentState.HasUpdates) {
						languagePackInfoNew.setState(EContentState.HasUpdates);
						result = getActualResult(result, EContentResult.HasUpdates);
						
					}
		    		if (languagePackInfoNew.getOcr2State() == EContentState.HasUpdates) {
						languagePackInfoNew.setState(EContentState.HasUpdates);
						result = getActualResult(result, EContentResult.HasUpdates);
						
					}
				}
		    	
		    	// Compares with the packs stored by an earlier run to flag newly offered
		    	// phrasebooks and dictionaries; the merged result is what this method returns.
		    	actualResult = searchUpdates(context, result);
			}
		}
		return actualResult;
	}
	
	/**
	 * Looks only at packs in state Installed or Internal and pairs each with the stored pack of
	 * the same code. Flags saved on the stored pack are carried over first; then a component whose
	 * state was None before and is set now is marked new. Unless both flags are already set,
	 * directions are matched by string form and a component still NotInstalled is flagged new when
	 * the new direction offers it and the stored one did not. With no list or no stored packs the
	 * input result is returned unchanged.
	 */
	private static EContentResult searchUpdates(Context context, EContentResult oldResult) {
		log("searchUpdates(" + oldResult + ")");
		EContentResult newResult = oldResult;
		
		if (getLangPacksList() == null) {
			return newResult;
		}
		
		List<LanguagePackInfo> oldLanguagePacks = ContentStore.readLanguagePacks(context, null);
		
		if (oldLanguagePacks == null) {
			return newResult;
		}
		
		for (LanguagePackInfo newLangPack : getLangPacksList()) {
			if (newLangPack.getState() != EContentState.Installed && newLangPack.getState() != EContentState.Internal) {
				continue;
			}
			
			for (LanguagePackInfo oldLangPack : oldLanguagePacks) {
				if (!newLangPack.getCode().equals(oldLangPack.getCode())) {
					continue;
				}
				
				// check phrasebook and dictionary
				newLangPack.setNewPhrasebook(oldLangPack.hasNewPhrasebook());
				newLangPack.setNewDictionary(oldLangPack.hasNewDictionary());
				
				EContentState newLangPackPBState = newLangPack.getPhrasebookState();
				EContentState oldLangPackPBState = oldLangPack.getPhrasebookState();
				
				EContentState newLangPackDDState = newLangPack.getDictionaryState();
				EContentState oldLangPackDDState = oldLangPack.getDictionaryState();
				
				if (newLangPackPBState != EContentState.None && oldLangPackPBState == EContentState.None) {
					newLangPack.setNewPhrasebook(true);
					newResult = getActualResult(newResult, EContentResult.HasUpdates);
				}

				if (newLangPackDDState != EContentState.None && oldLangPackDDState == EContentState.None) {
					newLangPack.setNewDictionary(true);
					newResult = getActualResult(newResult, EContentResult.HasUpdates);
				}
				
				// Both flags set means nothing more can change for this pack, so the per-direction
				// comparison is skipped.
				if (newLangPack.hasNewPhrasebook() && newLangPack.hasNewDictionary()) {
					break;
				}

				for (OfflineDirectionInfo newOfflDir : newLangPack.getOfflineDirs()) {
					for (OfflineDirectionInfo oldOfflDir : oldLangPack.getOfflineDirs()) {
						if (!newOfflDir.toString().equals(oldOfflDir.toString())) {
							continue;
						}
						
						if (newLangPackPBState == EContentState.NotInstalled) {
							// has new phrasebook
							PhraseBookInfo newPhrasebook = newOfflDir.getPhraseBook();
							PhraseBookInfo oldPhrasebook = oldOfflDir.getPhraseBook();
							if (newPhrasebook != null && oldPhrasebook == null) {
								newLangPack.setNewPhrasebook(true);
								newResult = getActualResult(newResult, EContentResult.HasUpdates);
							}
						}

						if (newLangPackDDState == EContentState.NotInstalled) {
							// has new dictionary
							if (newOfflDir.hasDictionary() && !oldOfflDir.hasDictionary()) {
								newLangPack.setNewDictionary(true);
								newResult = getActualResult(newResult, EContentResult.HasUpdates);
							}
						}
						
						break;
					}
				}
				
				// Only the first stored pack with a matching code is used.
				break;
			}
		}
		
		log("oldResult = " + newResult + ")");
		return newResult;
	}

	/**
	 * Merges a new finding into an accumulated result. From None the new value is taken; from
	 * NewLangPacks or HasUpdates a different finding of either kind gives NewLangPacksAndUpdates;
	 * an equal value, or any other starting value, is kept. Examples: None with HasUpdates gives
	 * HasUpdates; HasUpdates with HasUpdates stays HasUpdates; NewLangPacks with HasUpdates gives
	 * NewLangPacksAndUpdates; NewLangPacksAndUpdates with anything stays as it is.
	 */
	private static EContentResult getActualResult(EContentResult oldResult, EContentResult newResult) {
		if (oldResult != newResult) {
			switch (oldResult) {
				case None:
					return newResult;

				case NewLangPacks:
				case HasUpdates:
					if (newResult == EContentResult.HasUpdates || newResult == EContentResult.NewLangPacks) {
						return EContentResult.NewLangPacksAndUpdates;
					}
					break;
			}
		}
		
		return oldResult;
	}

	/**
	 * Called when an install run ends. With a network error, transient states roll back:
	 * Downloading or CancelingInstall become NotInstalled, Updating or CancelingUpdate become
	 * HasUpdates, and the helper goes to Error. A user cancel or a clean finish resets the pack
	 * state unless a direction still reports updates, persists the list and switches the broadcast
	 * to ACTION_INSTALLED; a network error without a cancel broadcasts only ACTION_UPDATED.
	 */
	public static void finishInstalling(Context context, int currentItemPosition, boolean isNetworkError, boolean bCancelUser) {
		log("finishInstalling(" + getLanguagePack(currentItemPosition).toString() + ")");
		
		Intent intent = new Intent(ContentInstallerService.ACTION_UPDATED);

		if (isNetworkError) {
			LanguagePackInfo langInfo = getLanguagePack(currentItemPosition);

			// The overall pack state is rolled back only for task All without a user cancel, and
			// an internal pack returns to Internal rather than NotInstalled; the component states
			// below roll back in either case.
			if ((langInfo.getTask() == ETask.All) && !bCancelUser) {
				if (langInfo.getState() == ILanguagePack.EContentState.Downloading || langInfo.getState() == ILanguagePack.EContentState.CancelingInstall)  {
					langInfo.setState(langInfo.isInternal() ? ILanguagePack.EContentState.Internal : ILanguagePack.EContentState.NotInstalled);
				} else if (langInfo.getState() == ILanguagePack.EContentState.Updating || langInfo.getState() == ILanguagePack.EContentState.CancelingUpdate) {
					langInfo.setState(ILanguagePack.EContentState.HasUpdates);
				}
			}
			
			if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.Downloading || langInfo.getPhrasebookState() == ILanguagePack.EContentState.CancelingInstall)  {
				langInfo.setPhrasebookState(ILanguagePack.EContentState.NotInstalled);
			} else if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.Updating || langInfo.getPhrasebookState() == ILanguagePack.EContentState.CancelingUpdate) {
				langInfo.setPhrasebookState(ILanguagePack.EContentState.HasUpdates);
			}

			if (langInfo.getDictionaryState() == ILanguagePack.EContentState.Downloading || langInfo.getDictionaryState() == ILanguagePack.EContentState.CancelingInstall)  {
				langInfo.setDictionaryState(ILanguagePack.EContentState.NotInstalled);
			} else if (langInfo.getDictionaryState() == ILanguagePack.EContentState.Updating || langInfo.getDictionaryState() == ILanguagePack.EContentState.CancelingUpdate) {
				langInfo.setDictionaryState(ILanguagePack.EContentState.HasUpdates);
			}

			if (langInfo.getOcr1State() == ILanguagePack.EContentState.Downloading || langInfo.getOcr1State() == ILanguagePack.EContentState.CancelingInstall)  {
				langInfo.setOcr1State(ILanguagePack.EContentState.NotInstalled);
			} else if (langInfo.getOcr1State() == ILanguagePack.EContentState.Updating || langInfo.getOcr1State() == ILanguagePack.EContentState.CancelingUpdate) {
				langInfo.setOcr1State(ILanguagePack.EContentState.HasUpdates);
			}
			if (langInfo.getOcr2State() == ILanguagePack.EContentState.Downloading || langInfo.getOcr2State() == ILanguagePack.EContentState.CancelingInstall)  {
				langInfo.setOcr2State(ILanguagePack.EContentState.NotInstalled);
			} else if (langInfo.getOcr2State() == ILanguagePack.EContentState.Updating || langInfo.getOcr2State() == ILanguagePack.EContentState.CancelingUpdate) {
				langInfo.setOcr2State(ILanguagePack.EContentState.HasUpdates);
			}
			
			if (langInfo.getDirsState() == ILanguagePack.EContentState.Downloading || langInfo.getDirsState() == ILanguagePack.EContentState.CancelingInstall)  {
				langInfo.setDirsState(ILanguagePack.EContentState.NotInstalled);
			} else if (langInfo.getDirsState() == ILanguagePack.EContentState.Updating || langInfo.getDirsState() == ILanguagePack.EContentState.CancelingUpdate) {
				langInfo.setDirsState(ILanguagePack.EContentState.HasUpdates);
			}
			
			setHelperState(EHelperState.Error);
		}
		
		// Only tasks other than All look at direction updates; for All the flag stays false, so
		// the pack state is always reset below.
		boolean bHasUpdates = false;
		if (getLanguagePack(currentItemPosition).getTask() != ETask.All) {
			// check updates
			for (OfflineDirectionInfo offlineDir : getLanguagePack(currentItemPosition).getOfflineDirs()) {
        		if (offlineDir.hasUpdates()) {
        			bHasUpdates = true;
        			break;
        		}
	    	}			
		}

		// Reached on success or on a user cancel, including a cancel that coincides with a network
		// error. The list is persisted so the next start sees the new states, and the intent
		// action is switched before the broadcast below.
		if (bCancelUser || !isNetworkError) {
			if (!bHasUpdates) {
				getLanguagePack(currentItemPosition).setState(getLanguagePack(currentItemPosition).isInternal() ? ILanguagePack.EContentState.Internal : ILanguagePack.EContentState.NotInstalled);
			}
			
	    	ContentStore.writeLanguagePacks(context, getLangPacksList(), null);
	        intent.setAction(ContentInstallerService.ACTION_INSTALLED);
	    	setHelperState(EHelperState.Done);
		} 
    	
    	context.sendBroadcast(intent);
	}

	/**
	 * Fetches config.xml for each direction that is not online, each offered phrasebook and each
	 * offered OCR package, stores the parsed file lists, updates directions, phrasebook and OCR
	 * states, and persists the list with the dictionary info. It is synchronized on the class and
	 * also waits out a check begun by startCheckNewLangPack, which marks SearchUpdate before its
	 * thread runs. bForceInternalFirst limits the work to Internal packs; bSaveXML rewrites pack
	 * descriptions afterwards, even on failure.
	 */
	public static synchronized void loadDetailsLangPack(Context context, boolean bForceInternalFirst, boolean bForceCheckNewLangPack, boolean bSaveXML) throws IOException, SAXException{
		log("loadDetailsLangPack(" + bForceInternalFirst + ", " + bForceCheckNewLangPack + ", " + bSaveXML + ")");
		
		
		// Polls every 200 ms and ignores interrupts, so it returns only once the state leaves
		// SearchUpdate.
		while (isHelperStateSearchUpdate()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// nothing
			}
		}

		synchronized (languagePacksLock) {
			
			// A running action keeps its RunAction state, which finishInstalling or the delete
			// threads later replace; otherwise the state shows SearchUpdate for the duration of
			// this load.
			boolean bOldRunAction = isHelperStateRunAction();
			if (!bOldRunAction) {
				setHelperState(EHelperState.SearchUpdate);
			}
			
			// Reruns the catalogue check when forced or when no list exists, e.g. right after
			// setContentUrl dropped it. This happens before the network test, so even offline the
			// fallback list from installed directions is available.
			if (bForceCheckNewLangPack || getLangPacksList() == null) {
				checkNewLangPack(context);
			}
			
	    	try {
	    		
	    		// Having no connection is turned into UnknownHostException so it takes the same
	    		// catch path as a failed fetch: the stored list and dictionary info are restored,
	    		// Error is set and the exception is rethrown.
	    		if (!PMTNetUtils.isNetworkConnected(context)) {
	    			throw new UnknownHostException();
	    		}
	    		
				for (LanguagePackInfo languagePackInfo : getLangPacksList()) {
					if (bForceInternalFirst && languagePackInfo.getState() != ILanguagePack.EContentState.Internal) {
		        		continue;
		        	}

					boolean bOnline = true;

					for (OfflineDirectionInfo offlineDir : languagePackInfo.getOfflineDirs()) { 
						
						// Online directions need no files, so only the others have their config
						// fetched; if both the network and the assets copy fail, the network
						// exception is rethrown and the whole load fails.
						if (!offlineDir.isOnline()) {
							bOnline = false;
							
			        		OfflineDirectionConfigHandler handler = new OfflineDirectionConfigHandler(offlineDir);
				            try {
								PMTUtils.executeContentTry(offlineDir.getUrl() + "/config.xml", HTTP_METHOD, getParser(), handler);
							} catch (Exception e) {
								try {
									PMTUtils.executeContentFromAssets(context, offlineDir.getUrl() + "/config.xml", getParser(), handler);
								} catch (Exception e1) {
									throw e;
								}
							}
							
							if (handler.isOk()) {
					    		log("Load OFFLINE-DIR [" + offlineDir.toString() + "] files");
								offlineDir.setFiles(handler.getFiles());
							}	    
				        	     						
						} 

						// additional init: phraseBook info
						PhraseBookInfo newPhraseBookInfo = offlineDir.getPhraseBook();
						if (newPhraseBookInfo != null) {
                			// загрузить конфигурационный файл
							
							PhraseBookConfigHandler handlerPB = new PhraseBookConfigHandler(newPhraseBookInfo);
							try {
								PMTUtils.executeContentTry(newPhraseBookInfo.getUrl() + "/config.xml", HTTP_METHOD, getParser(), handlerPB);
							} catch (Exception e) {
								try {
									PMTUtils.executeContentFromAssets(context, newPhraseBookInfo.getUrl() + "/config.xml", getParser(), handlerPB);
								} catch (Exception e1) {
									throw e;
								}
							}
							
							if (handlerPB.isOk()) {
								log("Load PHRASEBOOK ["+ newPhraseBookInfo.toString() +"] files");
								newPhraseBookInfo.setFiles(handlerPB.getFiles());
							}
							
						}
			    		    						
						// additional init: ocr
						OcrLanguageData newOcrLangData = offlineDir.getOcrData();
						if (newOcrLangData != null) {			                			
							// загрузить конфигурационный файл
							OcrLanguageDataHandler handlerOcr = new OcrLanguageDataHandler(newOcrLangData);
							try {
								PMTUtils.executeContentTry(newOcrLangData.getUrl() + "/config.xml", HTTP_METHOD, getParser(), handlerOcr);
							} catch (Exception e) {
								try {
									PMTUtils.executeContentFromAssets(context, newOcrLangData.getUrl() + "/config.xml", getParser(), handlerOcr);
								} catch (Exception e1) {
									throw e;
								}
							}
							
							if (handlerOcr.isOk()) {
								log("Load OCR ["+ newOcrLangData.toString() +"] files");
								newOcrLangData.setFiles(handlerOcr.getFiles());
							}
						} 			
					}
										
					// updaet state OffDirs
					if (bOnline || languagePackInfo.getOfflineDirs().size() <= 0)
						languagePackInfo.setDirsState(EContentState.Online);
					else {
						// A pack that is neither all-online nor empty gets NotInstalled only while
						// its directions state is still None; an already set state, such as
						// Installed from checkNewLangPack, is kept.
						if (languagePackInfo.getDirsState() == EContentState.None)
							languagePackInfo.setDirsState(EContentState.NotInstalled);
					}
					
					// updaet state PB
					readPhrasebook(context, languagePackInfo);
					
					// update state OCR
					readOcr(context, languagePackInfo);
				}
	        	
       	    	// Saved only when every fetch succeeded; the catch below restores from this stored
       	    	// copy after a later failure.
       	    	ContentStore.writeLanguagePacks(context, getLangPacksList(), dictionaryInfo);	    				
	        	
			} 
	    	catch (Exception e) { 
	    		// During a running action the in-memory list is kept, since that action works on
	    		// these objects and positions.
	    		if (!isHelperStateRunAction()) {
	    			languagePacks = ContentStore.readLanguagePacks(context, getLangPacksList());
	    			dictionaryInfo = ContentStore.readDictionaryInfo(context, dictionaryInfo);
	    			
	    			setHelperState(EHelperState.Error);
				}
	    		
				throw e;
			}
			finally {
				if (bSaveXML) {
					OfflineDirectionsController.updateLangPackDescr(context, getLangPacksList());
				}
				// An Error set during this call, or a running action, keeps its state; every other
				// case ends as Done.
				if (!isHelperStateError() && !isHelperStateRunAction())
					setHelperState(EHelperState.Done);
			}
		}
	}

	/**
	 * Clears both OCR slot states on every pack so readOcr recomputes them from the OCR data now
	 * on the device. Failures, including a list that is not loaded yet, are only printed.
	 */
	public static void updateOcr(Context context) {
		try {
			for (LanguagePackInfo langInfo : getLangPacksList()) {
				langInfo.setOcr1State(EContentState.None);
				langInfo.setOcr2State(EContentState.None);
				readOcr(context, langInfo);			
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	/**
	 * Applies the state to every pack that uses this OCR id in either slot, matching
	 * case-insensitively, since one OCR package can serve several packs. Only first-slot matches
	 * also clear the new flag.
	 */
	public static void updateOcrState(String ocrId, EContentState ocrState) {
		for (LanguagePackInfo langInfo : getLangPacksList()) {
			if (ocrId.equalsIgnoreCase(langInfo.getOcr1Id())) {
				langInfo.setOcr1State(ocrState);
				langInfo.setNewOcr1(false);
			}
			
			if (ocrId.equalsIgnoreCase(langInfo.getOcr2Id())) {
				langInfo.setOcr2State(ocrState);
			}
		}	
	}
	
	/**
	 * Runs on a new thread. When online it first refreshes details, saving descriptions, and runs
	 * the catalogue check if that left no list; offline it uses whatever list is loaded. Any
	 * failure, including one from the detail load, is only logged and no channels are registered.
	 */
	public static void registerPushChannels(final Context context) {
		(new Thread(new Runnable() {
			public void run() {
				try {
					List<LanguagePackInfo> langsList = null;
					if (PMTNetUtils.isNetworkConnected(context)) {
						loadDetailsLangPack(context, false, false, true);
						langsList = getLangPacksList();
						if (langsList == null) {
							checkNewLangPack(context);
							langsList = getLangPacksList();
						}
					} 
					else {
						langsList = getLangPacksList();
					}
					
					if (langsList == null)
						return;
					
					List<String> listChanels = new ArrayList<String>();
					
			    	// Channels per pack: none for NotPurchased; a purchase channel for every pack
			    	// not in state Internal, keyed by the content id with dots turned into dashes,
			    	// so a.b becomes a-b; a translator channel when the pack is Installed or
			    	// Internal; phrasebook and dictionary channels when those components are
			    	// Installed.
			    	for (LanguagePackInfo langInfo : langsList) {
			    		if (langInfo.getState() == EContentState.NotPurchased)
			    			continue;
			    			
			    		if (langInfo.getState() != EContentState.Internal)
			    			listChanels.add(PromtPush.getChannelId(langInfo.getContentId().replace(".", "-"), PromtPush.ComponentType.Purchage, langInfo.isInternal()));
			    		if (langInfo.getState() == ILanguagePack.EContentState.Installed || langInfo.getState() == EContentState.Internal)
			    			listChanels.add(PromtPush.getChannelId(langInfo.getCode(), PromtPush.ComponentType.Translator, true));
			    		if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.Installed)
			    			listChanels.add(PromtPush.getChannelId(langInfo.getCode(), PromtPush.ComponentType.PhraseBook, true));
			    		if (langInfo.getDictionaryState() == ILanguagePack.EContentState.Installed)
			    			listChanels.add(PromtPush.getChannelId(langInfo.getCode(), PromtPush.ComponentType.OfflineDict, true));
			    	}
			    	
			    	
			    	// The channel list is rebuilt from current states on every call; the component
			    	// delete threads call this method again after changing states.
			    	PromtPush.registersChannels(context, listChanels.toArray(new String[listChanels.size()])); 
			    	
				} catch (Exception e) {
					log("registerPushChannels("+ e.toString() +")");
				}
			}	
		})).start();
	}
	
	/**
	 * Starts a low-priority thread that runs checkNewLangPack and shows its result as a
	 * notification once the activity has window focus. Nothing starts while an action runs.
	 * SearchUpdate is set before the thread starts, so a loadDetailsLangPack call made right after
	 * this returns waits for the check to finish.
	 */
	public static void startCheckNewLangPack(final Activity activity, final boolean bForce) {
		
		if (isHelperStateRunAction())
			return;
		
		log("startCheckNewLangPack()");
		setHelperState(EHelperState.SearchUpdate);
		
    	Thread threadInstall = new Thread(new Runnable() {
    		
            // toMillis(true) ignores the daylight-saving flag when converting.
            private long getNowTime() {
            	Time now = new Time();
            	now.setToNow();
            	return now.toMillis(true);
            }

            
            private void putCheckUpdateTime(Context context) {
                SharedPreferences.Editor localEditor = context.getSharedPreferences("PromtContent", 0).edit();
                localEditor.putLong("PREF_LAST_CHECK_UPDATE", getNowTime());
                localEditor.commit();
            }

            
           // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
           private long getOneDayTime() {
            	return 1000 * 60 * 60 * 24;
            }

           
            // 0 when no check has been recorded, so the first run always counts as more than a day
            // since the last one.
            private long getCheckUpdateTime(Context context) {
                return context.getSharedPreferences("PromtContent", 0).getLong("PREF_LAST_CHECK_UPDATE", 0);
            }
            
            
            // Defaults to 1 when never written; putContentVersion only ever writes 3.
            private int getContentVersion(Context context) {
            	return context.getSharedPreferences("PromtContent", 0).getInt("PREF_VERSION_CONTENT", 1);
            }
            
            
            private void putContentVersion(Context context) {
                SharedPreferences.Editor localEditor = context.getSharedPreferences("PromtContent", 0).edit();
                localEditor.putInt("PREF_VERSION_CONTENT", 3);
                localEditor.commit();
            }
            
            
			public void run() {
	   			// Unless forced, a check within 24 hours of the last one is skipped, except once
	   			// while the stored content version is not yet 3: that run writes 3 and proceeds.
	   			// Example: last check 2 hours ago with version 1 stored, so version becomes 3 and
	   			// the check runs; two hours later it is skipped. Every run that gets past this
	   			// stores the current time, and a preferences failure ends the thread without a
	   			// check.
	   			if (!bForce) {
					// check only one time per day

					try {
						long lastTime =  getNowTime() - getCheckUpdateTime(activity);
						if (lastTime < getOneDayTime()) {
							// On a skip the state is set back to None before returning, so
							// loadDetailsLangPack callers stop waiting.
							if (getContentVersion(activity) == 3) {
								// run only next day
								setHelperState(EHelperState.None);
								return;
							} else {
								putContentVersion(activity);
							}
						} 
						
						putCheckUpdateTime(activity);

					} catch (Exception e) {
						log("putCheckUpdateTime()", e);
						return;
					}
		    	}

				// The state goes back to None whether or not the check throws; on failure the
				// notification is shown at once with the None result.
				EContentResult result = EContentResult.None;
				try {
					result = checkNewLangPack(activity);
					setHelperState(EHelperState.None);
				} catch (Exception e) {
					setHelperState(EHelperState.None);
					PopupNotification.show(activity, result);
					return;
				}

   				// Waits in 500 ms steps until the activity has window focus, giving up without a
   				// notification if it is finishing or the query throws, then lets another 5 seconds
   				// pass. An interrupt or other error during the wait skips straight to showing the
   				// result.
   				try {
					while (!activity.hasWindowFocus()) {
						boolean bFinishing;
						try {
							bFinishing = activity.isFinishing();
						} catch (Exception e) {
							return;
						}
						if (bFinishing) {
							return;
						}
						Thread.sleep(500);
					}
					Thread.sleep(5000);
				} catch (Exception e) {
				}
				PopupNotification.show(activity, result);
			}
    	}, LOG_TAG);
    	
		threadInstall.setPriority(Thread.MIN_PRIORITY);
		threadInstall.start();
	}

	private static void startPurchasing(Activity activity, int currentItemPosition) {
	}

	/**
	 * Installs one archive through the directions controller and returns its success flag; this
	 * method changes no states and sends no broadcast.
	 */
	public static boolean startInstalling(Context context, File fileArchive, LanguagePackInfo langInfo) {
		log("startInstalling(" + langInfo.toString() + ")");
		
		boolean bInstalled = OfflineDirectionsController.installExternalDirection(context, fileArchive, langInfo);
		
		return bInstalled;
	}

	/**
	 * Entry point for a pack button: picks the state of the component named by task and dispatches
	 * on it. Task All treats every state except Downloading and Updating as NotInstalled, so an
	 * All request on any idle pack starts a download. The task is stored on the pack first because
	 * the dialog listeners and finishInstalling read it later. Returns false when the pack is
	 * missing or the state has no action; network problems surface as UnknownHostException.
	 */
	public static boolean startAction(Activity activity, int currentItemPosition, ETask task) throws UnknownHostException {
		LanguagePackInfo langInfo = getLanguagePack(currentItemPosition);
		
		if (langInfo == null)
			return false;
		
		ILanguagePack.EContentState state = null;
		switch (task) {
			case All:
				if ((langInfo.getState() == ILanguagePack.EContentState.Downloading) || (langInfo.getState() == ILanguagePack.EContentState.Updating)) {
					state = langInfo.getState();
				} else 	state = ILanguagePack.EContentState.NotInstalled;
				break;
			case Dirs:
				state = langInfo.getDirsState();
				break;
			case Phrasebooks:
				state = langInfo.getPhrasebookState();
				break;
			case Dictionaries:
				state = langInfo.getDictionaryState();
				break;
			case Ocr1:
				state = langInfo.getOcr1State();
				break;
			case Ocr2:
				state = langInfo.getOcr2State();
				break;
			default:
				return false;
		}
		
		log("startAction(" + task + ", " + state + ")");
		
		langInfo.setTask(task);
		
		switch (state) {
			case NotPurchased:
				startPurchasing(activity, currentItemPosition);
				break;
	
			case NotInstalled:
			case Internal:
				// Fresh installs need both a connection and a successful probe of the catalogue
				// URL; any probe failure is reported as UnknownHostException.
				if (PMTNetUtils.isNetworkConnected(activity)) {
					try {
						if (!checkContent()) {
							throw new UnknownHostException();
						}
					} catch (Exception e) {
						throw new UnknownHostException();
					}
					startDownloading(activity, currentItemPosition);
				} else {
					throw new UnknownHostException();
				}
			
				break;
	
			case Downloading:
			case Updating:
				stopDownloading(activity, currentItemPosition);
				break;
	
			// Updates only check for a connection, without probing the catalogue.
			case HasUpdates:
				if (PMTNetUtils.isNetworkConnected(activity)) {
					startDownloading(activity, currentItemPosition);
				} else {
					throw new UnknownHostException();				
				
				}
				break;
	
			case Installed:
				startDeleting(activity, currentItemPosition);
				break;
	
			default:
				return false;
		}
		
		return true;
	}
	/**
	 * Works out the unpacked and download sizes for the pending task, then shows a confirmation
	 * dialog. Confirming moves the affected states to Downloading or Updating, sets RunAction and
	 * starts the installer service with the list position. If free storage is below the unpacked
	 * size, the dialog only reports the shortfall and offers no install button.
	 */
	public static void startDownloading(final Context context, final int currentItemPosition) {
    	log("startDownloading()");
		final LanguagePackInfo langInfo = getLanguagePack(currentItemPosition);
    	if (langInfo == null)
    		return;

    	ILanguagePack.ETask task = langInfo.getTask();
    	
    	
    	// For a dictionary task with no known files for this pack, the dictionary config is
    	// re-read first so its files are known before sizes are summed; errors are ignored.
    	if (task == ETask.Dictionaries) {
    		if (getDictionaryInfo() != null && getDictionaryInfo().getFiles(langInfo) == null) {
            	try {
            		readDictionaryUpdate(context);
			    } catch (Exception e) {
				}
    		}
    		
    	}

    	// totalSizeStart is the unpacked size compared with free space, totalSizeDownload the
    	// archive size shown in the dialog. Direction sizes are divided by 1024*1024, while
    	// pack-level getters are added as they return.
    	float totalSizeStart = 0.0f;
    	float totalSizeDownload = 0.0f;
    	
    	// For a pack with updates and task All, only directions reporting updates plus components
    	// in HasUpdates are summed; for a single task, only that component counts. Example: one
    	// updated direction of 3,145,728 bytes unpacked adds 3.0 to totalSizeStart.
    	if (langInfo.getState() == ILanguagePack.EContentState.HasUpdates) {
    		if (task == ILanguagePack.ETask.All) {
				for (OfflineDirectionInfo offlineDir : langInfo.getOfflineDirs()) {
					if (offlineDir.hasUpdates()) {
						totalSizeStart +=  offlineDir.getFilesSize() / ((float)1024 * (float)1024);
						totalSizeDownload +=  (float)offlineDir.getZipFilesSize() / ((float)1024 * (float)1024);
					}
				}
					
				ILanguagePack.EContentState commonState = langInfo.getPhrasebookState();
				if (commonState == ILanguagePack.EContentState.HasUpdates) {
					totalSizeDownload += langInfo.getUpdatePbZipFilesSize();
					totalSizeStart += langInfo.getUpdatePbFilesSize();
				}
				
				commonState = langInfo.getDictionaryState();
				if (commonState == ILanguagePack.EContentState.HasUpdates) {
					totalSizeDownload += langInfo.getEdZipFilesSize();
					totalSizeStart += langInfo.getEdFilesSize();
				}
				
				commonState = langInfo.getOcr1State();
				if (commonState == ILanguagePack.EContentState.HasUpdates) {
					totalSizeDownload += langInfo.getOcr1ZipFilesSize();
					totalSizeStart += langInfo.getOcr1FilesSize();
				}
				
				commonState = langInfo.getOcr2State();
				if (commonState == ILanguagePack.EContentState.HasUpdates) {
					totalSizeDownload += langInfo.getOcr2ZipFilesSize();
					totalSizeStart += langInfo.getOcr2FilesSize();
				}
			} else {
	    		if (task == ILanguagePack.ETask.Dirs) {
    				for (OfflineDirectionInfo offlineDir : langInfo.getOfflineDirs()) {
						if (offlineDir.hasUpdates()) {
							totalSizeStart +=  offlineDir.getFilesSize() / ((float)1024 * (float)1024);
							totalSizeDownload +=  (float)offlineDir.getZipFilesSize() / ((float)1024 * (float)1024);
						}
					}
	    		} else if (task == ILanguagePack.ETask.Phrasebooks) {
	    			if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.HasUpdates) {
						totalSizeDownload += langInfo.getUpdatePbZipFilesSize();
						totalSizeStart += langInfo.getUpdatePbFilesSize();
					} else {
						totalSizeDownload += langInfo.getPbZipFilesSize();
						totalSizeStart += langInfo.getPbFilesSize();
					}
	    		} else if (task == ILanguagePack.ETask.Dictionaries) {
	    			if (langInfo.getDictionaryState() == ILanguagePack.EContentState.HasUpdates) {
						totalSizeDownload += langInfo.getEdZipFilesSize();
						totalSizeStart += langInfo.getEdFilesSize();
					} else {
						totalSizeDownload += langInfo.getEdZipFilesSize();
						totalSizeStart += langInfo.getEdFilesSize();
					}
	    		} else if (task == ILanguagePack.ETask.Ocr1) {
	    			if (langInfo.getOcr1State() == ILanguagePack.EContentState.HasUpdates) {
						totalSizeDownload += langInfo.getOcr1ZipFilesSize();
						totalSizeStart += langInfo.getOcr1FilesSize();
					} else {
						totalSizeDownload += langInfo.getOcr1ZipFilesSize();
						totalSizeStart += langInfo.getOcr1FilesSize();
					}
	    		} else if (task == ILanguagePack.ETask.Ocr2) {
	    			if (langInfo.getOcr2State() == ILanguagePack.EContentState.HasUpdates) {
						totalSizeDownload += langInfo.getOcr2ZipFilesSize();
						totalSizeStart += langInfo.getOcr2FilesSize();
					} else {
						totalSizeDownload += langInfo.getOcr2ZipFilesSize();
						totalSizeStart += langInfo.getOcr2FilesSize();
					}
	    		}
			}
		} else {
			// Without pending updates, task All sums every part the user selected, and a single
			// task sums just its own part.
			if (task == ILanguagePack.ETask.All) {
				if (langInfo.isSelectedDirs()) {
					totalSizeDownload += langInfo.getZipFilesSize();
					totalSizeStart += langInfo.getFilesSize();
				}
				
				if (langInfo.isSelectedPhrasebooks()) {
					totalSizeDownload += langInfo.getPbZipFilesSize();
					totalSizeStart += langInfo.getPbFilesSize();
				}
				if (langInfo.isSelectedDictionary()) {
					totalSizeDownload += langInfo.getEdZipFilesSize();
					totalSizeStart += langInfo.getEdFilesSize();
				}
				if (langInfo.isSelectedOcr1()) {
					totalSizeDownload += langInfo.getOcr1ZipFilesSize();
					totalSizeStart += langInfo.getOcr1FilesSize();
				}
				if (langInfo.isSelectedOcr2()) {
					totalSizeDownload += langInfo.getOcr2ZipFilesSize();
					totalSizeStart += langInfo.getOcr2FilesSize();
				}
			} else {
				if (task == ILanguagePack.ETask.Dirs) {
    				totalSizeDownload += langInfo.getZipFilesSize();
					totalSizeStart += langInfo.getFilesSize();
	    		} if (task == ILanguagePack.ETask.Phrasebooks) {
					totalSizeDownload += langInfo.getPbZipFilesSize();
					totalSizeStart += langInfo.getPbFilesSize();
	    		} else if (task == ILanguagePack.ETask.Dictionaries) {
					totalSizeDownload += langInfo.getEdZipFilesSize();
					totalSizeStart += langInfo.getEdFilesSize();
	    		} else if (task == ILanguagePack.ETask.Ocr1) {
					totalSizeDownload += langInfo.getOcr1ZipFilesSize();
					totalSizeStart += langInfo.getOcr1FilesSize();
	    		} else if (task == ILanguagePack.ETask.Ocr2) {
					totalSizeDownload += langInfo.getOcr2ZipFilesSize();
					totalSizeStart += langInfo.getOcr2FilesSize();
	    		}
			}
    	}
    	
    	// Acts only on the positive button. States are moved before the service starts and
    	// ACTION_UPDATED is sent, so the list shows progress at once and finishInstalling finds
    	// the same states to roll back.
    	OnClickListener listener = new OnClickListener () {
    		public void onClick(DialogInterface dialog, int which) {
    			if (which == DialogInterface.BUTTON_POSITIVE) {
				    try {
				    	Intent intent = new Intent(context, ContentInstallerService.class);
				    	intent.putExtra("EXTRA_POS", currentItemPosition);
				    	
				    	if (isHelperStateError()) {
					    	intent.putExtra("EXTRA_LOAD_DETAILS", true);
				    	} 
						
				    	if (task == ETask.All) {
				    		if (langInfo.getState() == ILanguagePack.EContentState.NotInstalled || langInfo.getState() == ILanguagePack.EContentState.None) {
					    		langInfo.setState(ILanguagePack.EContentState.Downloading);
				    		} else if (langInfo.getState() == ILanguagePack.EContentState.HasUpdates) {
					    		langInfo.setState(ILanguagePack.EContentState.Updating);
				    		}
					    	
					    	// An internal pack keeps its overall state Internal, since neither
					    	// branch above matches it; only its selected phrasebook, dictionary
					    	// and OCR parts are marked Downloading.
					    	if (langInfo.getState() == ILanguagePack.EContentState.Internal) {
						    	if (langInfo.isSelectedPhrasebooks()) {
						    		langInfo.setPhrasebookState(ILanguagePack.EContentState.Downloading);
						    	}

						    	if (langInfo.isSelectedDictionary()) {
						    		langInfo.setDictionaryState(ILanguagePack.EContentState.Downloading);
						    	} 

						    	if (langInfo.isSelectedOcr1()) {
						    		langInfo.setOcr1State(ILanguagePack.EContentState.Downloading);
						    	}

						    	if (langInfo.isSelectedOcr2()) {
						    		langInfo.setOcr2State(ILanguagePack.EContentState.Downloading);
						    	}
					    	}
				    	} else if (task == ETask.Phrasebooks) {
				    		if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.NotInstalled) {
					    		langInfo.setPhrasebookState(ILanguagePack.EContentState.Downloading);
					    	} else if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.HasUpdates) {
					    		langInfo.setPhrasebookState(ILanguagePack.EContentState.Updating);
					    	}
				    	} else if (task == ETask.Dictionaries) {
				    		if (langInfo.getDictionaryState() == ILanguagePack.EContentState.NotInstalled) {
					    		langInfo.setDictionaryState(ILanguagePack.EContentState.Downloading);
					    	} else if (langInfo.getDictionaryState() == ILanguagePack.EContentState.HasUpdates) {
					    		langInfo.setDictionaryState(ILanguagePack.EContentState.Updating);
					    	}
					    } else if (task == ETask.Ocr1) {
				    		if (langInfo.getOcr1State() == ILanguagePack.EContentState.NotInstalled) {
					    		langInfo.setOcr1State(ILanguagePack.EContentState.Downloading);
					    	} else if (langInfo.getOcr1State() == ILanguagePack.EContentState.HasUpdates) {
					    		langInfo.setOcr1State(ILanguagePack.EContentState.Updating);
					    	}
					    } else if (task == ETask.Ocr2) {
				    		if (langInfo.getOcr2State() == ILanguagePack.EContentState.NotInstalled) {
					    		langInfo.setOcr2State(ILanguagePack.EContentState.Downloading);
					    	} else if (langInfo.getOcr2State() == ILanguagePack.EContentState.HasUpdates) {
					    		langInfo.setOcr2State(ILanguagePack.EContentState.Updating);
					    	}
					    } else if (task == ETask.Dirs) {
				    		if (langInfo.getDirsState() == ILanguagePack.EContentState.NotInstalled) {
					    		langInfo.setDirsState(ILanguagePack.EContentState.Downloading);
					    	} else if (langInfo.getDirsState() == ILanguagePack.EContentState.HasUpdates) {
					    		langInfo.setDirsState(ILanguagePack.EContentState.Updating);
					    	}
					    } 

				    	setHelperState(EHelperState.RunAction);
			    		
			        	context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));			
			        	
				    	context.startService(intent);	

				    } catch (Exception e) {
				    	log("startDownloading() => DialogInterface.OnClickListener", e);
				    }		    			
    			}
    		}
    	};
    	
    	
    	
    	// With too little space the message gives the shortfall plus 10, e.g. 50 needed and 30
    	// free shows 30.0, and the listener is dropped so nothing can start; otherwise the
    	// download size is shown with install and cancel buttons.
    	String message = "";
		String[] buttonText = {};
		// Free bytes divided by 1024*1024, in the same units as totalSizeStart.
		float fFreeSpace = ((float)FileSystemInfo.getFreeMemoryByte(context) / ((float)1024 * (float)1024));
    	if (fFreeSpace < totalSizeStart)	{
    		// little space
    		buttonText = new String[0];
    		message = String.format(context.getString(R.string.details_label_little_space), (totalSizeStart - fFreeSpace + 10.0f));
    		listener = null;
    	}
    	else {
    		buttonText = new String[] {context.getString(R.string.install), context.getString(R.string.cancel)};
    		message = String.format(context.getString(R.string.dialog_download_label), totalSizeDownload);
    	}
    	
		Dialogs.show(context, listener, context.getString(R.string.purchase_title), message, buttonText);
	}

	/**
	 * Asks for confirmation, then marks the running component CancelingInstall or CancelingUpdate
	 * according to the stored task and refreshes the UI.
	 */
	private static void stopDownloading(final Context context, final int currentItemPosition) {
    	log("stopDownloading(" + getLanguagePack(currentItemPosition).toString() + ")");
    	
    	OnClickListener listener = new OnClickListener () {
    		public void onClick(DialogInterface dialog, int which) {
    			if (which == DialogInterface.BUTTON_POSITIVE) {
				    try {
				    	LanguagePackInfo langInfo = getLanguagePack(currentItemPosition);
						ETask task = langInfo.getTask();
						
				    	if (task == ETask.All) {
							if (langInfo.getState() == ILanguagePack.EContentState.Downloading) {				    	
						    	langInfo.setState(ILanguagePack.EContentState.CancelingInstall);
							} else if (langInfo.getState() == ILanguagePack.EContentState.Updating) {
						    	langInfo.setState(ILanguagePack.EContentState.CancelingUpdate);
							}
				    	} else if (task == ETask.Phrasebooks) {
							if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.Downloading) {				    	
						    	langInfo.setPhrasebookState(ILanguagePack.EContentState.CancelingInstall);
							} else if (langInfo.getPhrasebookState() == ILanguagePack.EContentState.Updating) {
						    	langInfo.setPhrasebookState(ILanguagePack.EContentState.CancelingUpdate);
							}
				    	} else if (task == ETask.Dictionaries) {
							if (langInfo.getDictionaryState() == ILanguagePack.EContentState.Downloading) {				    	
						    	langInfo.setDictionaryState(ILanguagePack.EContentState.CancelingInstall);
							} else if (langInfo.getDictionaryState() == ILanguagePack.EContentState.Updating) {
						    	langInfo.setDictionaryState(ILanguagePack.EContentState.CancelingUpdate);
							}
				    	} else if (task == ETask.Ocr1) {
				    		if (langInfo.getOcr1State() == ILanguagePack.EContentState.Downloading) {				    	
						    	langInfo.setOcr1State(ILanguagePack.EContentState.CancelingInstall);
							} else if (langInfo.getOcr1State() == ILanguagePack.EContentState.Updating) {
						    	langInfo.setOcr1State(ILanguagePack.EContentState.CancelingUpdate);
							}
				    	} else if (task == ETask.Ocr2) {
				    		if (langInfo.getOcr2State() == ILanguagePack.EContentState.Downloading) {				    	
						    	langInfo.setOcr2State(ILanguagePack.EContentState.CancelingInstall);
							} else if (langInfo.getOcr2State() == ILanguagePack.EContentState.Updating) {
						    	langInfo.setOcr2State(ILanguagePack.EContentState.CancelingUpdate);
							}
				    	} else if (task == ETask.Dirs) {
				    		if (langInfo.getDirsState() == ILanguagePack.EContentState.Downloading) {				    	
						    	langInfo.setDirsState(ILanguagePack.EContentState.CancelingInstall);
							} else if (langInfo.getDirsState() == ILanguagePack.EContentState.Updating) {
						    	langInfo.setDirsState(ILanguagePack.EContentState.CancelingUpdate);
							}
				    	} 

				    	context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));			
				    	
				    	// ACTION_STOP is sent after the states change, so a receiver already sees
				    	// the Canceling state when it reacts.
				    	Intent intent = new Intent(ContentInstallerService.ACTION_STOP);
				    	context.sendBroadcast(intent);
				    	
				    } catch (Exception e) {
				    	log("stopDownloading() => DialogInterface.OnClickListener", e);
				    }
    			}
    		}
    	};
    	
		Dialogs.show(context, listener, R.string.purchase_title, R.string.dialog_cancel_label, new int[]{R.string.yes, R.string.cancel});
	}

	/**
	 * Confirms removal, then dispatches on the task stored by startAction. The removal helpers set
	 * Uninstalling before starting their background threads, so the ACTION_UPDATED sent here shows
	 * that state, and the threads broadcast again when they finish.
	 */
	public static void startDeleting(final Context context, final int currentItemPosition) {
    	OnClickListener listener = new OnClickListener () {
    		public void onClick(DialogInterface dialog, int which) {
    			if (which == DialogInterface.BUTTON_POSITIVE) {
				    try {
				    	LanguagePackInfo langInfo = getLanguagePack(currentItemPosition);
				    	
				    	switch (langInfo.getTask()) {
							case All:
								startDeletingAll(context, currentItemPosition);
								break;
								
							case Phrasebooks:
								startDeletingPhrasebook(context, langInfo);
								break;
								
							case Dictionaries:
								startDeletingDictionary(context, langInfo);
								break;
								
							case Dirs:
								startDeletingDirs(context, langInfo);
								break;
	
							case Ocr1:
								startDeletingOcr1(context, langInfo);
								break;	
	
							case Ocr2:
								startDeletingOcr2(context, langInfo);
								break;	
							default:
								break;
						}
				       	context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));			
				    } catch (Exception e) {
				    	log("startDeleting() => DialogInterface.OnClickListener", e);
				    }		    			
    			}
    		}
    	};
    	
		Dialogs.show(context, listener, R.string.purchase_title, R.string.dialog_delete_label, new int[]{R.string.uninstall, R.string.cancel});
	}
	
	/**
	 * Marks RunAction and Uninstalling immediately, then removes the directions on a low-priority
	 * thread, resets the directions and pack states to NotInstalled, sets Done, persists the list
	 * and broadcasts ACTION_UNINSTALLED.
	 */
	public static void startDeletingDirs(final Context context,
			final LanguagePackInfo langInfo) {
		setHelperState(EHelperState.RunAction);
    	log("startDeleting(" + langInfo.toString() + ")");

    	langInfo.setDirsState(ILanguagePack.EContentState.Uninstalling);

    	Thread threadUninstalled = new Thread(new Runnable() {
			public void run() {
				OfflineDirectionsController.deleteDirection(context, langInfo);
		    	langInfo.setDirsState(ILanguagePack.EContentState.NotInstalled);
		    	langInfo.setState(ILanguagePack.EContentState.NotInstalled);
		    	setHelperState(EHelperState.Done);
		    	ContentStore.writeLanguagePacks(context, getLangPacksList(), null);
		    	Intent intent = new Intent(ContentInstallerService.ACTION_UNINSTALLED);
		    	context.sendBroadcast(intent);			
			}
    	}, LOG_TAG);

    	threadUninstalled.setPriority(Thread.MIN_PRIORITY);
    	threadUninstalled.start();	
	}

	/**
	 * Same flow as startDeletingDirs for the whole pack. The phrasebook and dictionary removals it
	 * calls start their own threads, so this thread sets Done, saves and broadcasts without
	 * waiting for them; each returns at once when its component state is None.
	 */
	public static void startDeletingAll(final Context context, final int currentItemPosition) {
		setHelperState(EHelperState.RunAction);
		final LanguagePackInfo langInfo = getLanguagePack(currentItemPosition);
    	log("startDeleting(" + langInfo.toString() + ")");

    	langInfo.setState(ILanguagePack.EContentState.Uninstalling);

    	Thread threadUninstalled = new Thread(new Runnable() {
			public void run() {
				OfflineDirectionsController.deleteDirection(context, langInfo);
				
				startDeletingPhrasebook(context, langInfo);
				startDeletingDictionary(context, langInfo);
				
		    	langInfo.setState(ILanguagePack.EContentState.NotInstalled);
		    	setHelperState(EHelperState.Done);
		    	ContentStore.writeLanguagePacks(context, getLangPacksList(), null);
		    	Intent intent = new Intent(ContentInstallerService.ACTION_UNINSTALLED);
		    	context.sendBroadcast(intent);			
			}
    	}, LOG_TAG);

    	threadUninstalled.setPriority(Thread.MIN_PRIORITY);
    	threadUninstalled.start();
	}

	/**
	 * Skips packs whose dictionary state is None; any other state, including NotInstalled, starts
	 * a removal. The removal thread resets the dictionary and pack states, refreshes the UI and
	 * re-registers push channels from the new states.
	 */
	private static void startDeletingDictionary(final Context context, final LanguagePackInfo langInfo) {
		boolean bInstalledDictionary = langInfo.getDictionaryState() != ILanguagePack.EContentState.None;
		if (!bInstalledDictionary) {
			return;
		}
		langInfo.setDictionaryState(ILanguagePack.EContentState.Uninstalling);
		
		Thread threadUninstalled = new Thread(new Runnable() {
			public void run() {
				
				OfflineDictionaryController.delete(context, langInfo);
				langInfo.setDictionaryState(ILanguagePack.EContentState.NotInstalled);
				langInfo.setState(ILanguagePack.EContentState.NotInstalled);
				context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
				
				registerPushChannels(context);
			}
    	}, LOG_TAG);

		threadUninstalled.setPriority(Thread.MIN_PRIORITY);
		threadUninstalled.start();
	}

	/**
	 * Only phrasebooks attached to the pack's directions and marked Installed are removed; the
	 * installed list is refreshed even when none qualified, then states are reset and push
	 * channels re-registered.
	 */
	private static void startDeletingPhrasebook(final Context context, final LanguagePackInfo langInfo) {
		boolean bInstalledPhrasebook = langInfo.getPhrasebookState() != ILanguagePack.EContentState.None;
		if (!bInstalledPhrasebook)
			return;
		langInfo.setPhrasebookState(ILanguagePack.EContentState.Uninstalling);

		Thread threadUninstalled = new Thread(new Runnable() {
			public void run() {
				List<PhraseBookInfo> listPhraseBookInfo = new ArrayList<PhraseBookInfo>();

				for (OfflineDirectionInfo offlineDir : langInfo.getOfflineDirs()) {
					PhraseBookInfo pbInfo = offlineDir.getPhraseBook();

					if (pbInfo != null && pbInfo.getState() == PhraseBookInfo.PhraseBookState.Installed) {
						listPhraseBookInfo.add(pbInfo);
					}
				}
				
				if (!listPhraseBookInfo.isEmpty()) {
					PhraseBookHelper.uninstallingPhraseBook(context, listPhraseBookInfo);
				} 

				PhraseBookHelper.updateInstalledPhrasebooks();
				langInfo.setPhrasebookState(ILanguagePack.EContentState.NotInstalled);
				langInfo.setState(ILanguagePack.EContentState.NotInstalled);
				
				context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
				
				registerPushChannels(context);
			}
    	}, LOG_TAG);

		threadUninstalled.setPriority(Thread.MIN_PRIORITY);
		threadUninstalled.start();
	}

	/**
	 * OCR data is shared by id across packs, so after uninstalling the matching installed entries
	 * (case-insensitive id, state Installed) the slot state is cleared in every pack using that
	 * id, and every direction's OCR data with that id is marked NotInstalled before the list is
	 * saved.
	 */
	private static void startDeletingOcr1(final Context context, final LanguagePackInfo langInfo) {
		boolean bInstalledOcr1 = langInfo.getOcr1State() != ILanguagePack.EContentState.None;
		if (!bInstalledOcr1)
			return;
		langInfo.setOcr1State(ILanguagePack.EContentState.Uninstalling);

		Thread threadUninstalled = new Thread(new Runnable() {
			public void run() {
				List<OcrLanguageData> listDataInfo = new ArrayList<OcrLanguageData>();
				
				String ocrId = langInfo.getOcr1Id();

				List<OcrLanguageData> installedOcrData = OcrContentManager.getInstalledOcrData(context);
				for (OcrLanguageData ocrLanguageData : installedOcrData) {
					if (!ocrLanguageData.getId().equalsIgnoreCase(ocrId)) {
						continue;
					}
					if (ocrLanguageData.getState() != OcrState.Installed) {
						continue;
					}
					listDataInfo.add(ocrLanguageData);
				}
				
				if (!listDataInfo.isEmpty()) {
					OcrContentManager.uninstallingOcrData(context, listDataInfo);
				} 
				
				for (OcrLanguageData ocrLanguageData : listDataInfo) {
					ocrLanguageData.setState(OcrState.NotInstalled);
				}

				langInfo.setOcr1State(ILanguagePack.EContentState.NotInstalled);
				langInfo.setState(ILanguagePack.EContentState.NotInstalled);
				updateOcrState(langInfo.getOcr1Id(), ILanguagePack.EContentState.NotInstalled);
				for (LanguagePackInfo anotherLangInfo : getLangPacksList()) {
					for (OfflineDirectionInfo offlineDir : anotherLangInfo.getOfflineDirs()) {
						OcrLanguageData ocrData = offlineDir.getOcrData();
						if (ocrData == null) {
							continue;
						}
						if (!ocrData.getId().equalsIgnoreCase(ocrId)) {
							continue;
						}
						ocrData.setState(OcrState.NotInstalled);
					}	
				}
				
				ContentStore.writeLanguagePacks(context, getLangPacksList(), null);
				
				context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
				
				registerPushChannels(context);
			}
    	}, LOG_TAG);

		threadUninstalled.setPriority(Thread.MIN_PRIORITY);
		threadUninstalled.start();
	}
	
	/**
	 * Mirrors startDeletingOcr1 for the second slot, except that directions are updated before
	 * pack states, and updateOcrState clears the new flag only where this id sits in a first slot.
	 */
	private static void startDeletingOcr2(final Context context, final LanguagePackInfo langInfo) {
		boolean bInstalledOcr2 = langInfo.getOcr2State() != ILanguagePack.EContentState.None;
		if (!bInstalledOcr2)
			return;
		langInfo.setOcr2State(ILanguagePack.EContentState.Uninstalling);

		Thread threadUninstalled = new Thread(new Runnable() {
			public void run() {
				List<OcrLanguageData> listDataInfo = new ArrayList<OcrLanguageData>();
				
				String ocrId = langInfo.getOcr2Id();
				
				List<OcrLanguageData> installedOcrData = OcrContentManager.getInstalledOcrData(context);
				for (OcrLanguageData ocrLanguageData : installedOcrData) {
					if (!ocrLanguageData.getId().equalsIgnoreCase(ocrId)) {
						continue;
					}
					if (ocrLanguageData.getState() != OcrState.Installed) {
						continue;
					}
					listDataInfo.add(ocrLanguageData);
				}
				
				if (!listDataInfo.isEmpty()) {
					OcrContentManager.uninstallingOcrData(context, listDataInfo);
				} 
				
				for (LanguagePackInfo anotherLangInfo : getLangPacksList()) {
					for (OfflineDirectionInfo offlineDir : anotherLangInfo.getOfflineDirs()) {
						OcrLanguageData ocrData = offlineDir.getOcrData();
						if (ocrData == null) {
							continue;
						}
						if (!ocrData.getId().equalsIgnoreCase(ocrId)) {
							continue;
						}
						ocrData.setState(OcrState.NotInstalled);
					}	
				}
				
				langInfo.setOcr2State(ILanguagePack.EContentState.NotInstalled);
				langInfo.setState(ILanguagePack.EContentState.NotInstalled);
				updateOcrState(langInfo.getOcr2Id(), ILanguagePack.EContentState.NotInstalled);
				
				ContentStore.writeLanguagePacks(context, getLangPacksList(), null);
				
				context.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
				
				registerPushChannels(context);
			}
    	}, LOG_TAG);

		threadUninstalled.setPriority(Thread.MIN_PRIORITY);
		threadUninstalled.start();
	}
	
}
