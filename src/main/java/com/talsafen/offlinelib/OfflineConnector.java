/*
 * OfflineConnector translates text with a shared local Translator engine over the language
 * directions installed on the device, and can send some requests to an online TranslateRuConnector
 * instead. The constructor prepares and checks the install folder, verifies every installed
 * direction, then calls start to fill the inherited dirs and tpls lists, either from a versioned
 * XML cache or from a scan of the engine. translateText and translateSimple go through _translate,
 * which checks TranslationCache and the minimum direction version, may send single words online,
 * and otherwise calls translateMultiline. The static mTranslator and every engine call are guarded
 * by mTransLock, and close drops the engine so the next getTranslator call builds a new one.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.promtservicelib.BaseConnector;
import com.talsafen.promtservicelib.IForvoConnector;
import com.talsafen.promtservicelib.IPromtServiceListener;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TranslateRuConnector;
import com.talsafen.promtservicelib.TranslateTextResult;
import com.talsafen.promtservicelib.TranslationCache;
import com.talsafen.services.ClipboardTranslatorOffline;
import com.talsafen.services.InterceptClipboardServiceOffline;
import com.talsafen.translator.Translator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.FormatterClosedException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OfflineConnector extends BaseConnector implements IForvoConnector {
	/**
	 * Pseudo-directions: getRealDirName replaces either one with "re" or "er", depending on
	 * whether the text is mostly Cyrillic.
	 */
	public static final String DIR_AUTO_LANG_EN_RU = "er";
	public static final String DIR_AUTO_LANG_RU_EN = "re";
	protected static final String LOG_TAG = "OfflineConnector";
	
	/**
	 * Created lazily by getTranslator and cleared by close, both under mTransLock, so every
	 * connector in the process shares one engine.
	 */
	private static Translator mTranslator = null;

	/**
	 * getCacheFileName puts the app version in front of this name, so after an upgrade no cache
	 * file is found and start rescans the engine.
	 */
	public static final String CACHE_FILE_NAME = "cacheOM.xml";

	private static final String TAG_DIRS = "Directions";	
	private static final String TAG_DIR = "Direction";	
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "Name";
	private static final String TAG_FLAGS = "flags";

	private static final String TAG_TPL = "Template";
	/**
	 * SharedPreferences file whose boolean keys are app version names; a key is set to true once
	 * directions have been installed or updated for that version.
	 */
	private static final String DIRS_INSTALLED = "dirsInstalled";

	/**
	 * Guards creation and clearing of mTranslator and every call into it, because the engine is
	 * shared by all threads.
	 */
	protected static final Object mTransLock = new Object();

	/**
	 * True while the last result came from translateRu; isTranslateOffline and getActiveDirection
	 * read it, and setActiveDirection and the offline path reset it.
	 */
	private boolean isUseTranslateRu = false;
	TranslateRuConnector translateRu;
	
	public OfflineConnector(Context appContext, String urlVPS, String sessionId) throws PromtServiceException {
		this(appContext, urlVPS, sessionId, true, true);
	}

    /**
     * Install and verify must finish before start, because start initializes the engine from the
     * saved install path. A PromtServiceException is rethrown wrapped, and any other failure is
     * logged and reported as code 1004.
     */
    public OfflineConnector(Context appContext, String urlVPS, String sessionId, boolean regReceiver, boolean regClipboard) throws PromtServiceException {
    		super(appContext);

		try {
			File filePath = new File(OfflineDirectionsController.loadInstalledPath(this.appContext));
			// The install folder is missing on first launch or after the user removed it, so the
			// directions must be copied again.
			boolean needCopyRes = !filePath.exists();
			List<String> installedDirs = OfflineDirectionsController.loadListInstalledDirs(this.appContext, true);
			String version = "";
			String packageAppName = "";
			try {
				PackageManager pmVersion = appContext.getPackageManager();
	        	version = pmVersion.getPackageInfo(appContext.getPackageName(), 0).versionName;
				try {
					packageAppName = pmVersion.getPackageInfo(appContext.getPackageName(), 0).applicationInfo.packageName;
				} catch (Exception e) { }
			} catch (Exception e) {
			}

			SharedPreferences sp = appContext.getSharedPreferences(DIRS_INSTALLED, 0);
			boolean dirInstalled = sp.getBoolean(version, false);
			// Installs or updates when there is no installed list, the folder is missing, or this
			// app version has not yet been recorded in DIRS_INSTALLED.
			if (installedDirs == null || needCopyRes || !dirInstalled) {
				if (needCopyRes)
					filePath.mkdirs();

				// Gives up only when the folder still does not exist after mkdirs and external
				// storage reports a failure.
				if (!filePath.exists() && PMTUtils.isExternalStrorageFailed())
					throw new PromtServiceException(1003);

				// Upgrade case: an install exists but this version has not run yet, so the
				// existing directions are updated instead of reinstalled from the package.
				boolean upgradeDirs = (installedDirs != null && !needCopyRes && !dirInstalled);
				if (upgradeDirs){
					// Runs only when the "2.0.17" preference is true and the package name matches;
					// the flag is then cleared so the patch runs at most once.
					if (sp.getBoolean("2.0.17",false) && packageAppName.compareToIgnoreCase("com.talsafen.offline")==0){
						OfflineDirectionsController.updateDirectionsPatch_V2_0_17(this.appContext, filePath, installedDirs);
						sp.edit().putBoolean("2.0.17", false).commit();
					}
					installedDirs = OfflineDirectionsController.updateInstalledDirections(this.appContext, filePath, installedDirs);
				} else {
					installedDirs = OfflineDirectionsController.installInternalDirections(this.appContext, filePath);
				}

				OfflineDirectionsController.saveInstalledPath(this.appContext, filePath.getPath());
			}

			// Recorded after the branch above so the next launch of the same version skips
			// installing.
			if (!dirInstalled)
				sp.edit().putBoolean(version, true).commit();

			// Each installed direction must hold a .sec file equal to the value PMTUtils derives
			// from the direction name; for entries like "name=value", only the part before "=" is
			// used. Any mismatch aborts construction with code 1002.
			if (installedDirs != null)
				for (String dirFetched : installedDirs) {
					if (dirFetched.contains("="))
						dirFetched = dirFetched.split("=")[0];

					String sPath = filePath.getPath()+File.separator+dirFetched+File.separator+"/.sec";
					File file = new File(sPath);
					String sec = PMTUtils.readBytesToFile(file);
					String secTest = PMTUtils.obfuscate(dirFetched, this.appContext)
							.toString();
					if (!secTest.equals(sec.toString()))
						throw new PromtServiceException(1002, this.appContext.getString(R.string.offline_module_security_alert));
				}

			// false means the cache may be used, and the direction versions get a ".0" suffix.
			start(false);
			
			// The online connector exists only when a URL is given; every online fallback below
			// checks translateRu for null.
			if(urlVPS!=null) {
				translateRu=new TranslateRuConnector(this.appContext, urlVPS, sessionId, false);
				translateRu.setIsSendRoamingParam(false);
			}
			if (regClipboard)
				startClipboardService();
			if (regReceiver)
				LanguagePackHelper.registerPushChannels(this.appContext);
		} catch (PromtServiceException pse) {
			throw new PromtServiceException(pse);
		} catch (Exception e) {
			log("this()", e);
			throw new PromtServiceException(1004, this.appContext.getString(R.string.offline_module_init_alert));
		}
	}

	@Override
	public void syncService() {};

	private Pair<String, Boolean> _translate(String textSource, boolean isServiceEnabled) throws PromtServiceException {
		BaseConnector.log("translateText(" + textSource + ")");
		isCanceled = false;
		try {
			if (textSource.indexOf("@file:") != 0 && textSource.indexOf("@mst:") != 0) {
				TranslateTextResult tra = TranslationCache.get(
						_getActiveDirection(), _getActiveTpl(), getCacheId(), textSource);
				if (tra!=null)
					return new Pair<String, Boolean>(tra.translation, tra.isWord);
			}
		} catch (Exception e) { }
		
		// Throws 4001 when the installed version of the active direction is below the minimum
		// listed in min_dir_version.
		Pair<Integer,Integer> pair = getActiveDirection();
		if (!checkDirVersion(pair.left,pair.right))
			throw new PromtServiceException(4001, appContext.getString(R.string.err_need_update_langdata));
			
		try{
			// Only translateText (isServiceEnabled false) may go online. That needs a single word,
			// the PREF_NOT_USE_OFFLINE_DICTIONARY preference (default true) and an available
			// service. isUseTranslateRu is set so getActiveDirection reports the online
			// connector's direction.
			if (!isServiceEnabled){
				if (translateRu != null){	
					translateRu.setActiveTpl(getActiveTpl());
					if (PMTUtils.isWord(textSource)){
						boolean isAddOfflineDict = Boolean.valueOf(appContext.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0)
								.getBoolean("PREF_NOT_USE_OFFLINE_DICTIONARY", true));
						if ((isAddOfflineDict && translateRu != null && translateRu.isServiceAvailable())){
							isUseTranslateRu = true;
							return translateRu.translate(normalizeForXML(textSource), "word");
						}
					}
				}
			}
		} catch (Exception e) {
			// An online failure is only logged, and the offline engine below still runs.
			log("translateText()", e);
		}
		
		try{
			isUseTranslateRu = false;
			String str = _getActiveDirection();
			// Blocks the caller, polling every 200 ms, until an active direction has been set.
			while( str == null)
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				str = _getActiveDirection();
			}
			int idDirecton = Integer.parseInt(str);
			String dirId = BaseConnector.getStringDirId(idDirecton);

			Pair<String, String> dirTranslation;
			// Directions flagged FlagOnline come from addOnlineDirs and have no engine data, so
			// translateRu handles them.
			if (getDirection(dirId).flags == BaseConnector.DirectionFlags.FlagOnline && translateRu != null){
				Pair<String, Boolean> translation = translateRu.translateText(textSource);
				dirTranslation = new Pair<>(translation.left, dirId);
			}else
				dirTranslation = translateMultiline(appContext, dirId, textSource, getActiveTpl(), isServiceEnabled);

			// A cancelled request returns an empty pair and writes nothing to the cache.
			if (isCanceled)
				return new Pair<>("", false);

			String translation = dirTranslation.left;
			// Takes the direction actually used, which can differ from the requested one after
			// auto-direction resolution.
			dirId = dirTranslation.right;
			// An empty result is reported as error 1000 and is not cached.
			if (translation.equalsIgnoreCase(""))
				throw new PromtServiceException(1000);

			checkDirectionChanged(dirId);

			// Offline results are always cached with isWord false.
			TranslateTextResult tra = new TranslateTextResult();
			tra.translation = translation;
			tra.isWord = false;
			tra.translationDate = new Date();
			TranslationCache.put(
					_getActiveDirection(), _getActiveTpl(), getCacheId(), textSource, tra);

			return new Pair<String, Boolean>(translation, false);
		} catch (Exception e) {
			log("translateText()", e);
			throw new PromtServiceException(e);
		}
	}

	public Pair<String, String> translateMultiline(Context appContext, String dirId, String sourceText, String tpl, boolean isServiceEnabled){
		BaseConnector.log("translate(" + dirId + ", \"" + sourceText + "\", " + tpl + ")");
		// Auto-direction is resolved only for plain text outside service mode.
		if (!isServiceEnabled && !sourceText.startsWith("@file:") && !sourceText.startsWith("@mst:")) {
			dirId = getRealDirName(dirId, sourceText);
			if(dirId==null)
				return null;
		}
		Translator translator = getTranslator(appContext);
		if(sourceText!=null && sourceText.indexOf("@file:")==0){
			// 6 is the length of "@file:".
			String pathIn = sourceText.substring(6, sourceText.length());
			File fileIn = new File(pathIn);
			if(fileIn.exists()){
				String pathOut = String.format("%s/%s_%s_%s", fileIn.getParentFile().getPath(), dirId, "trans", fileIn.getName());
				synchronized(mTransLock){
					translator.TranslateFile(dirId, pathIn, pathOut, tpl!=null ? tpl : "");
				}
				return new Pair<>(pathOut, dirId);
			}
		}
		else if(sourceText!=null && sourceText.indexOf("@mst:")==0){
			// 5 is the length of "@mst:".
			String pathIn = sourceText.substring(5, sourceText.length());
			File fileIn = new File(pathIn);
			if(fileIn.exists()){
				String pathOut = String.format("%s/%s_%s_%s.mst", fileIn.getParentFile().getPath(), dirId, "trans", fileIn.getName());
				OutputStreamWriter fo = null;
				BufferedReader fi = null;
				try
				{
					fo = new OutputStreamWriter(new FileOutputStream(pathOut), "UTF-16");
					fi = new BufferedReader(new InputStreamReader(new FileInputStream(pathIn), "UTF-16"));
					// The whole file is translated while the lock is held, so no other translation
					// can interleave with it.
					synchronized (mTransLock) {
						String line;
						while ((line = fi.readLine()) != null)
							fo.write(String.format("%s[{)%s\r\n", line, translator.TranslateText(dirId, line, tpl!=null ? tpl : "")));
						fi.close();
						fo.flush();
						fo.close();
					}
				}
				catch (IOException e)
				{
					Log.d(OfflineConnector.class.getCanonicalName(), "Translate mst error:"+e.getMessage());
					return null;
				}
				finally
				{
					if (fi != null)
						try { fi.close(); } catch (IOException e) { }
					if (fo != null)
						try { fo.close(); } catch (IOException e) { }
				}
				return new Pair<>(pathOut, dirId);
			}
		}
		
		StringBuilder out = new StringBuilder();
		String[] lines = sourceText.split("\n");
		String translation;
		for (int i=0; i<lines.length; ++i){
			// Checked before each line; a cancel throws away everything built so far and returns
			// an empty string.
			if (isCanceled) {
				out = new StringBuilder("");
				break;
			}
			translation = lines[i];
			if(translation!=null && !translation.isEmpty())
				synchronized (mTransLock) {
					translation = translator.TranslateText(dirId, translation, tpl!=null ? tpl : "");
					out.append(translation);
				}
			if (i<lines.length-1)
				out.append("\n");
		}

		return new Pair<>(out.toString(), dirId);
	}

	/**
	 * Translates in one engine call, without line splitting, cache or cancel checks, always
	 * resolving auto-directions first.
	 */
	public static Pair<String, String> translate(Context appContext, String dirId, String sourceText, String tpl){
		log("translate(" + dirId + ", \"" + sourceText + "\", " + tpl + ")");
		dirId = getRealDirName(dirId, sourceText);
		if(dirId==null)
			return null;

		Translator translator = getTranslator(appContext);
		String translation;
		synchronized (mTransLock) {
			translation = translator.TranslateText(dirId, sourceText, tpl!=null ? tpl : "");
		}
		return new Pair<>(translation, dirId);
	}

	/**
	 * Maps "er" or "re" (in any case) to "re" for Cyrillic text and "er" otherwise, so "er" with
	 * "Привет" gives "re". Other values, including null, are returned unchanged.
	 */
	public static String getRealDirName(String dir, String sourceText) {
		if(dir!=null && (dir.equalsIgnoreCase(DIR_AUTO_LANG_EN_RU) || dir.equalsIgnoreCase(DIR_AUTO_LANG_RU_EN))){
			if (isCyrillic(sourceText))
				dir = OfflineConnector.DIR_AUTO_LANG_RU_EN;
			else
				dir = OfflineConnector.DIR_AUTO_LANG_EN_RU;
		}
		return dir;
	}

	/**
	 * Deletes every file in the app files directory whose extension is ".so" (in any case) and
	 * ignores delete failures; start and close both call it.
	 */
	private void clearMains(){
		File[] files = appContext.getFilesDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String filename = file.getName();
				int offset = filename.lastIndexOf('.');
				if (offset != -1){
					filename = filename.substring(offset, filename.length());
					if (filename.equalsIgnoreCase(".so"))
						return true;
				}
				return false;
			}
		});
		if(files!=null){
			for(File file : files)
				try {
					file.delete();
				} catch (Exception e) {
				}
		}
	}
	/**
	 * Version "2.1" gives "2.1_cacheOM.xml2"; if the lookup fails, the version part stays empty.
	 */
	private static String getCacheFileName(Context appContext) {
		String version = "";
		try {
			version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (Exception e) { }
		return String.format("%s_%s2", version, CACHE_FILE_NAME);
	}

	/**
	 * Builds and initializes the engine from the saved install path on first use. If
	 * initialization throws, the field is reset to null before rethrowing so the next call tries
	 * again. Returns null only when no engine exists and the context is null.
	 */
	private static Translator getTranslator(Context appContext) {
		BaseConnector.log("getTranslator()");
		synchronized (mTransLock) {
			if (mTranslator == null){
				if (appContext != null){
					try{
						mTranslator = new Translator();
						mTranslator.Initialize(appContext, OfflineDirectionsController.loadInstalledPath(appContext));
					} catch (Exception e) {
						mTranslator = null;
						throw e;
					}
				}else return null;
			}
			return mTranslator;
		}
	}

	/**
	 * After removing whitespace, returns true when there is at least one Cyrillic character and
	 * Cyrillic makes up at least half the length, using integer division. "Helloмир" has 3 of 8
	 * (half is 4), so it gives false; "Привет!" has 6 of 7 (half is 3), so it gives true. Empty or
	 * null input gives false.
	 */
	protected static boolean isCyrillic(String str) {
		boolean isRus = false;
		try {
			str = str.replaceAll("\\s*", "");
			StringCharacterIterator iter = new StringCharacterIterator(str);
			int count = 0;
			char c = iter.current();
			final int lenCyrill = str.length() / 2;
			while (c != StringCharacterIterator.DONE) {
				if (Character.UnicodeBlock.CYRILLIC.equals(Character.UnicodeBlock.of(c))) {
					count++;
				}
				c = iter.next();
			}
			if (count > 0 && count >= lenCyrill) {
				isRus = true;
			}
		} catch (Exception e) {
		}

		return isRus;
	}

	/**
	 * Returns true when the cache file cannot be opened, the install folder is missing, or this
	 * app version has no DIRS_INSTALLED flag. Errors from the path lookup are ignored.
	 */
	public static boolean isNeedInitDlg(Context appContext) {
		try {
			FileInputStream fin = appContext.openFileInput(getCacheFileName(appContext));
			try {
				fin.close();
			} catch (IOException e1) { }
		} catch (FileNotFoundException e) {
			return true;
		}
		try {
			File filePath = new File(OfflineDirectionsController.loadInstalledPath(appContext));
			if (!filePath.exists())
				return true;
		}catch (Exception e){}

		String version = "";
		try {
			version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
			String app = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).applicationInfo.packageName;
		} catch (Exception e) { }
		SharedPreferences sp = appContext.getSharedPreferences(DIRS_INSTALLED, 0);
		boolean dirInstalled = sp.getBoolean(version, false);
		if (!dirInstalled)
			return true;

		return false;
	}

	/**
	 * Rebuilds dirs and tpls from the cache written by saveToCache: each Direction element gives a
	 * Direction with an optional flags enum name, and its children give Templates keyed by id. Any
	 * parse, I/O or runtime error returns false, and start then rescans the engine.
	 */
	private boolean loadFromCache(Context appContext) {
		BaseConnector.log("loadFromCache()");
		FileInputStream fin = null;
		try {

			fin = appContext.openFileInput(getCacheFileName(appContext));
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(fin);
			if (document != null) {
				NodeList NList = document.getElementsByTagName(TAG_DIR);
				for (int n = 0; n < NList.getLength(); n++) {
					Node node = NList.item(n);
					String id = node.getAttributes().getNamedItem(TAG_ID).getNodeValue();
					Direction dir = new Direction(
							node.getAttributes().getNamedItem(TAG_NAME).getNodeValue(), id);
					if (node.getAttributes().getNamedItem(TAG_FLAGS) != null)
						dir.setFlags(DirectionFlags.valueOf(node
								.getAttributes().getNamedItem(TAG_FLAGS)
								.getNodeValue()));
					dirs.add(dir);
					ArrayList<Template> tplsArray = new ArrayList<BaseConnector.Template>();
					// Every child is treated as a Template element; this works because saveToCache
					// writes no whitespace between tags. A text node would have null attributes,
					// and the resulting exception returns false.
					for (int i = 0; i < node.getChildNodes().getLength(); i++) {
						Node template = node.getChildNodes().item(i);
						Template tpl = new Template(
								template.getAttributes().getNamedItem(TAG_NAME).getNodeValue(), template.getAttributes().getNamedItem(TAG_ID).getNodeValue());
						tplsArray.add(tpl);
					}
					tpls.put(id, tplsArray);
				}
			} else
				return false;
		} catch (FileNotFoundException e) {
			return false;
		} catch (ParserConfigurationException e) {
			return false;
		} catch (SAXException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
				}
		}
		return true;
	}

	private void log(String message, Exception e) {
		if(e!=null) {
			BaseConnector.log(message + ": " + e.toString());
		} else
			BaseConnector.log(message + ": " + "Exception = null");

	}
	/**
	 * Writes the XML that loadFromCache reads back. Flags are written as enum names so
	 * DirectionFlags.valueOf can parse them. Every failure is ignored, which only means the next
	 * start finds no cache and rescans.
	 */
	private void saveToCache(Context appContext){
		BaseConnector.log("saveToCache()");
		FileOutputStream fo = null;
		try {

			StringBuilder out= new StringBuilder();
			out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.append(String.format("<%s>", TAG_DIRS));
			for (int i=0; i<dirs.size(); ++i){
				Direction dir = dirs.get(i);
				out.append(String.format("<%s %s=\"%s\" %s=\"%s\" %s=\"%s\">", TAG_DIR, TAG_ID, dir.id, TAG_NAME, dir.name, TAG_FLAGS, dir.flags));
				if (tpls.containsKey(dir.id)){
					ArrayList<Template> tps = tpls.get(dir.id);
					for (int j=0; j<tps.size(); ++j){
						Template tpl = tps.get(j);
						out.append(String.format("<%s %s=\"%s\" %s=\"%s\"/>", TAG_TPL, TAG_ID, tpl.id, TAG_NAME, tpl.name));
					}

				}
				out.append(String.format("</%s>", TAG_DIR));
			}
			out.append(String.format("</%s>", TAG_DIRS));


			fo = appContext.openFileOutput(getCacheFileName(appContext), Context.MODE_PRIVATE);
			fo.write(out.toString().getBytes("utf-8"));
			fo.flush();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (IllegalFormatException e){
		} catch (FormatterClosedException e){
		} catch (RuntimeException e) {
		} finally {
			if (fo != null)
				try {
					fo.close();
				} catch (IOException e) { }
		}
	}	
	/**
	 * Drops the cache and the engine when the controller asks for it, removes .so files, and
	 * resets dirs and tpls. It then loads the cache, or scans the engine when doRescan is true or
	 * loading fails. Topic names are localized from R.raw.topics_loc on both paths.
	 */
	private void start(boolean doRescan){
		if (!doRescan)
			BaseConnector.log("start()");
		if (OfflineDirectionsController.loadIsCacheDelete(appContext)) {
			File file = new File(appContext.getFilesDir(), getCacheFileName(appContext));
			if(file.exists())
				file.delete();
			// Creating and then closing the engine leaves mTranslator null, so the next
			// getTranslator call initializes it again.
			getTranslator(appContext);
			close();
		}
		
		clearMains();

		Translator translator = getTranslator(appContext);
		
		dirs = new ArrayList<BaseConnector.Direction>();
		tpls = new HashMap<String, ArrayList<BaseConnector.Template>>();
		if (doRescan ||!loadFromCache(appContext)) {
			List<String> installedDirs = OfflineDirectionsController.loadListInstalledDirs(appContext, true);
			synchronized (mTransLock) {
				String dirVersion;
				// Only engine directions that also appear in the installed list are published.
				for (String dirName : translator.getDirections()){
					log("dirName = " + dirName);
					if (installedDirs.contains(dirName)){
						dirVersion = "1.0";
						Translator.DirVersion dv;
						try {
							dv = translator.getDirVersion(dirName);
							// BinVersion 3 and LingVersion 12 give "3.12", which becomes "3.12.0"
							// on a normal start and stays "3.12" on restart; if the lookup fails,
							// "1.0" is used.
							dirVersion = dv.BinVersion+"."+dv.LingVersion;
						} catch (Exception e) { log("getDirVersion()", e); }
						if (!doRescan)
							dirVersion += ".0";

						// This local list hides the tpls field; the field is written through
						// this.tpls below.
						ArrayList<Template> tpls = new ArrayList<BaseConnector.Template>();
						String[] topics;
						try
						{
							topics = translator.getTopics(dirName);
							for (String tpl : topics){
								String tplName = "";
								try
								{
									tplName = translator.getTopicName(dirName, tpl);
								}
								catch (Exception e) { log("getTopicName()", e); }
								tpls.add(new Template(tplName, tpl));
							}
						} catch (Exception e) {
							log("getTopics()", e);
							// If topics cannot be read, the direction still gets a single
							// "general" template.
							tpls.add(new Template("general", "general"));
						}
						int idDirection = BaseConnector.getIntDirId(dirName);
						// Directions whose name maps to no positive id are skipped entirely.
						if (idDirection > 0){
							String from = PMTUtils.getLangMarker(BaseConnector.getSourceCode(idDirection));
							String to = PMTUtils.getLangMarker(BaseConnector.getTargetCode(idDirection));	
							BaseConnector.log(idDirection+": "+from+"_"+to+" ("+dirVersion+")");
							OfflineDirectionsController.saveVersionDir(appContext, from, to, dirVersion);
							dirs.add(new Direction(dirName, Integer.toString(idDirection)));
							this.tpls.put(Integer.toString(idDirection), tpls);
						}
					}
				}
			}
			
			addOnlineDirs();
			// Saved after online directions are added, so the cache holds both kinds.
			saveToCache(appContext);
            try
            {
                File fileTopics = OfflineDirectionsController.getFileTopicsLoc(appContext);
                if (fileTopics.exists()) fileTopics.delete();

                File fileLpDescr = OfflineDirectionsController.getFileLpDescrLoc(appContext);
                if (fileLpDescr.exists()) fileLpDescr.delete();
            } catch (Exception e){}
		}

		try {
			tpls = OfflineDirectionsController.updateTopicName(appContext, tpls, R.raw.topics_loc);
		} catch (Exception e) {
			log("start()", e);
		}
	}

	/**
	 * Reads entries of the form "from_to" or "from_to_flag" from dir_internal, such as
	 * "en_ru_online". Only entries flagged "online" are added, each with FlagOnline and a single
	 * "general" template.
	 */
	protected void addOnlineDirs()
	{
		Resources res = appContext.getResources();
		String[] onlineDirs = res.getStringArray(com.talsafen.content.R.array.dir_internal);

		for (int i = 0; i < onlineDirs.length; i++)
		{
			String[] tmp = onlineDirs[i].split("_");
			String from = tmp[0];
			String to = tmp[1];
			String flag = tmp.length > 2 ? tmp[2] : "";

			if(flag.equalsIgnoreCase("online"))
			{
				int dirId = Slid.MakeDirId(Slid.FromRFCPrefix(from), Slid.FromRFCPrefix(to));
				if (dirId > 0)
				{
					Direction dir = new Direction(Slid.PrefixFromDirId(dirId), Integer.toString(dirId));
					dir.setFlags(DirectionFlags.FlagOnline);
					dirs.add(dir);
				}
				ArrayList<Template> tplsArray = new ArrayList<BaseConnector.Template>();
				tplsArray.add(new Template("general", "general"));
				tpls.put(Integer.toString(dirId), tplsArray);
			}

		}
	}
	@Override
	public boolean isTranslateOffline() {
		// False after a result came from translateRu and until the direction changes or the next
		// offline translation runs.
		return !isUseTranslateRu;
	}

	@Override
	public void close() {
		// Clears the engine and removes .so files under the lock, so no translation can be running
		// at that moment.
		synchronized(mTransLock){
			if(mTranslator!=null){
				mTranslator.Clear();
				mTranslator = null;
			}
			clearMains();
		}
	}

	@Override
	public void restart() {
		BaseConnector.log("restart()");
		// Forces an engine scan and ignores the cache.
		start(true);
	}
	
	public String getCacheId() {
		// Key namespace used for this connector's entries in TranslationCache.
		return "offline";
	};

	public HashMap<String, ArrayList<Template>> getAllTopics() {
		// Copies the map itself, but the template lists inside are shared with this connector.
		return new HashMap<String, ArrayList<Template>>(tpls);
	}

	@Override
	public Pair<String, Boolean> translateSimple(String textSource)
			throws PromtServiceException {
		return _translate(textSource, true);
	}

	@Override
	public Pair<String, Boolean> translateText(String textSource)
			throws PromtServiceException {
		return _translate(textSource, false);
	}

	@Override
	public boolean checkDirVersion(int from, int to) {
		int dirId = Slid.MakeDirId(Slid.FromId(from), Slid.FromId(to));
		return checkDirVersion(dirId);
	}
	
	/**
	 * Finds the first min_dir_version entry "src_tgt-minVersion" that matches this direction. Both
	 * versions are normalized and compared as strings, and the method returns false when the
	 * minimum is greater. A direction with no entry always passes.
	 */
	public boolean checkDirVersion(int dirId){
		String dirLang = Slid.PrefixFromDirId(dirId);
		
		dirLang = String.format("%s_%s", Slid.GetSource(dirLang).RFCPrefix(), Slid.GetTarget(dirLang).RFCPrefix());
		String versionLocal = OfflineDirectionsController.loadVersionDir(appContext, Slid.PrefixFromDirId(dirId));

		Resources res = appContext.getResources();
		String[] listVersions = res.getStringArray(com.talsafen.content.R.array.min_dir_version);
		for (String str : listVersions){
			String[] param = str.split("-");
			if (!param[0].equalsIgnoreCase(dirLang)) continue;

			String targetDirVersion = OfflineDirectionInfo.normalizeVersion(param[1]);
			versionLocal = OfflineDirectionInfo.normalizeVersion(versionLocal);
			if (targetDirVersion.compareTo(versionLocal) > 0 )
				return false;
			break;
		}
		
		return true;
	}
	
	/**
	 * Matches the name ignoring case; returns null when no direction matches.
	 */
	public Direction getDirection(String name){
		for (int i=0; i<dirs.size(); ++i)
			if(dirs.get(i).name.equalsIgnoreCase(name))
				return dirs.get(i);
		return null;
	}

	@Override
	public String tarnslateUrl(String sourceUrl) throws PromtServiceException {
		// URL translation works only online; without translateRu the result is "".
		BaseConnector.log("tarnslateUrl(" + sourceUrl + ")");
		String res = "";
		if (translateRu != null){	
			translateRu.setActiveTpl(getActiveTpl());
			Pair<String, Boolean> url = translateRu.translate(normalizeForXML(sourceUrl), "url");
			res = url.left;
		}

		return res;
	}

	@Override
	public void setListner(IPromtServiceListener listener) {
		super.setListner(listener);
		try {
			if (translateRu != null) {
				translateRu.setListner(listener);
			}
		} catch (Exception e) {}
	}

	protected void startClipboardService() {
		InterceptClipboardServiceOffline.start(appContext, new ClipboardTranslatorOffline());
	}

	/**
	 * Switching direction returns the connector to offline mode and updates translateRu without
	 * adding to its history.
	 */
	@Override
	public void setActiveDirection(int from, int to, boolean isUpdateHistory) {
		super.setActiveDirection(from, to, isUpdateHistory);
		isUseTranslateRu = false;		
		if (translateRu != null) {
			translateRu.setActiveDirection(from, to, false);
		}		
	}

	@Override
	public String getForvo(String req, boolean men) {
		String url ="";
		if (translateRu != null){
			url = translateRu.getForvo(req, men);}
			if(!url.equalsIgnoreCase("") && !url.equalsIgnoreCase("null") )
			{return url.toString();}
			else return "";
	}

	@Override
	public Pair<Integer, Integer> getActiveDirection() {
		if (isUseTranslateRu && translateRu != null) {
			return translateRu.getActiveDirection();
		} else {
			return super.getActiveDirection();
		}
		
	}
}
