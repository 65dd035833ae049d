/*
 * Manages OCR language packages. It fetches the available catalogue from the content server,
 * falling back to bundled assets, and lists installed trained-data files from the local tessdata
 * folder. It also queues packages for OcrInstallerService and removes them again. Static state is
 * shared across callers: _ocrData holds the catalogue last loaded by checkForNewOcrData, which
 * getServerOcrData(ctx, langs) needs first, _installingOcrData is the install queue, and
 * _assetData caches the bundled catalogue for isLangSupported. Installed state comes from file
 * names plus per-language SharedPreferences entries under PREF_OCR_DATA, which uninstalling also
 * clears.
 */
package com.talsafen.ocr.content;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.configfile.ConfigFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class OcrContentManager {

    /**
     * Evaluated once, when the class loads, from the content configuration.
     */
    public static final String BASE_URL = ConfigFile.getContentUrl();
    public static final String BASE_URL_FOLDER = BASE_URL + "/offlinedict/android";
    public static final String URL_FOLDER = "/offlinedict/android";
    public static final String CONFIG_FILE = "/config.xml";
    /**
     * Not final, so the catalogue file name can be replaced before the next check.
     */
    public static String DISCR_FILE = "/mobileContent18.xml";
    public static final String OCR_DIR = "ocr";
    public static final String PREF_OCR_DATA = "PREF_OCR_DATA";

    private static final String TESSDATA_DIR = "tessdata";
    private static final String OCR_FILE_EXT = ".traineddata";

    /**
     * Install queue, exposed through getInstallingOcr; whether it is empty decides whether a new
     * installer service start is requested.
     */
    private static final BlockingQueue<OcrLanguageData> _installingOcrData = new LinkedBlockingQueue<OcrLanguageData>();
    private static List<OcrLanguageData> _assetData = null;

    public enum OcrState {
		Installed,
		Installing,
		HasUpdate,
		Updating,
		NotInstalled,
		Uninstalling
    }

    private static final SAXParserFactory _parserFactory = SAXParserFactory.newInstance();
    /**
     * The factory is configured and used under its own lock, each call returns a new
     * namespace-aware parser, and configuration failures are rethrown as RuntimeException.
     */
    private static SAXParser getParser() {
        try{
            synchronized (_parserFactory) {
                _parserFactory.setNamespaceAware(true);
                return _parserFactory.newSAXParser();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Ocr data loaded from the server
	 */
	private static List<OcrLanguageData> _ocrData;

	public static List<OcrLanguageData> getServerOcrData() {
		return _ocrData;
	}

	public static BlockingQueue<OcrLanguageData> getInstallingOcr() {
		return _installingOcrData;
	}

	/**
	 * Deletes only direct children and then the directory, so a subdirectory that still has
	 * content makes the final delete fail and return false; a null or missing path counts as
	 * success.
	 */
	private static boolean deleteDirectory(File path) {
		if ((path == null) || (!path.exists()))
			return true;
		File[] files = path.listFiles();
		for (File f : files) {
			f.delete(); // Removing files
		}

		return path.delete();
	}

	public static List<OcrLanguageData> getInstalledOcrData(final Context ctx) {

		SharedPreferences preferences = ctx.getSharedPreferences(
				PREF_OCR_DATA, Context.MODE_PRIVATE);
		List<OcrLanguageData> vals = new ArrayList<OcrLanguageData>();

		// get self files data
		File dir = new File(getTessDataDir(ctx));
		// Creates the tessdata folder on first use so that listing it returns an array.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] fileNames = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Matches the extension anywhere in the name, not only at the end.
				if (pathname.getName().indexOf(OCR_FILE_EXT) != -1)
					return true;
				return false;
			}
		});
		for (File fn : fileNames) {
			OcrLanguageData lang = OcrLanguageData.fromName(fn.getName(),
					preferences);
			// Entries with a null or empty version are skipped.
			if ((lang != null)
					&& (!TextUtils.isEmpty(lang.getVersion())))
				vals.add(lang);
		}
		OcrLanguageData[] ocrLangData = vals
				.toArray(new OcrLanguageData[vals.size()]);

		// Sorted by the localized language name derived from each id, ignoring case.
		Arrays.sort(ocrLangData, new Comparator<OcrLanguageData>() {

			@Override
			public int compare(OcrLanguageData object1,
					OcrLanguageData object2) {
				String title1 = Slid.FromRFCPrefix(object1.getId()).getLangName(ctx);
				String title2 = Slid.FromRFCPrefix(object2.getId()).getLangName(ctx);
				return title1.compareToIgnoreCase(title2);
			}
		});
		// Returns a new modifiable list.
		return new ArrayList<OcrLanguageData>(Arrays.asList(ocrLangData));
	}

	public static void checkForNewOcrData(final Context ctx, final String[] langs) {
		checkForNewOcrData(ctx, BASE_URL_FOLDER + DISCR_FILE, langs);
	}

	private static OcrLanguageData getInstallingOcrData(
			final OcrLanguageData nd) {
		if (_installingOcrData.isEmpty())
			return null;
		// Walks a snapshot array so concurrent changes to the queue do not disturb the loop;
		// matching uses exact, case-sensitive lang.
		for (OcrLanguageData nd1 : _installingOcrData.toArray(new OcrLanguageData[]{})) {
			if ((nd1 != null) && (nd1.getLang().equals(nd.getLang()))) {
				return nd1;
			}
		}
		return null;
	}

	/**
	 * Synchronized on the class, so concurrent refreshes run one at a time and isLangSupported
	 * waits as well.
	 */
	public synchronized static void checkForNewOcrData(final Context ctx, final String url,
			final String[] langs) {

		OcrLanguageInfoHandler handler = new OcrLanguageInfoHandler(ctx);
		PMTUtils.executeContent(url, "GET", getParser(), handler);

		// try to get from assets
		if (!handler.isOk()) {
			// On failure the same URL is resolved against the bundled assets under URL_FOLDER.
			try {
				PMTUtils.executeContentFromAssets(ctx,
						URL_FOLDER,
						url,
						getParser(),
						handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (handler.isOk()) {
			// get all packet ocr
			_ocrData = handler.getOcrData();
			// filter languages
			// removing an unused languages
			if ((_ocrData != null) && (langs != null)) {
				try {
					// An empty langs array, like null, keeps the whole catalogue. For each
					// requested language only the first entry with that lang, ignoring case, is
					// kept; a catalogue of eng, rus and deu with langs RUS and eng keeps eng and
					// rus.
					if (langs.length > 0) {
						List<OcrLanguageData> langsOcr = new ArrayList<OcrLanguageData>();
						for (String lang : langs) {
							for (OcrLanguageData ocrLangData : _ocrData) {
								if (ocrLangData.getLang().equalsIgnoreCase(lang)) {
									langsOcr.add(ocrLangData);
									break;
								}
							}
						}
						// retainAll drops entries not found in langsOcr by equals, so the list
						// keeps its own order until it is sorted below.
						_ocrData.retainAll(langsOcr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// sort
			Collections.sort(_ocrData, new Comparator<OcrLanguageData>() {

				@Override
				public int compare(OcrLanguageData object1,
						OcrLanguageData object2) {
					return object1.getTitle(ctx).compareToIgnoreCase(
							object2.getTitle(ctx));
				}

			});
			// get extra info
			for (int i = 0; i < _ocrData.size(); i++) {
				// An entry already queued for install is replaced by the queued object, so the
				// catalogue and the queue share that object; every other entry fetches its
				// package's config.xml to learn its file list.
				OcrLanguageData ocrInst = getInstallingOcrData(_ocrData.get(i));
				if (ocrInst != null) {
					_ocrData.set(i, ocrInst);
				} else {
					OcrLanguageData ocrData = _ocrData.get(i);
					final OcrLanguageDataHandler conHandler = new OcrLanguageDataHandler(
							ocrData);
					PMTUtils.executeContent(ocrData.getUrl() + CONFIG_FILE, "GET",
							getParser(), conHandler);
					// If the per-package config fails, the entry keeps whatever files it had.
					if (conHandler.isOk()) {
						ocrData.setFiles(conHandler.getFiles());
					}
				}
			}
		}
	}

	public static String getOcrDir(final Context ctx) {
		return DataLocationManager.getOcrDir(ctx);
	}

	public static String getTessDataDir(final Context ctx) {
		return getOcrDir(ctx) + "/" + TESSDATA_DIR;
	}

	/**
	 * Rescans the tessdata folder on every call, and idOrLang may match either id or lang,
	 * ignoring case.
	 */
	public static OcrState getOcrDataState(final Context context, final String idOrLang) {
		List<OcrLanguageData> installedOcr = getInstalledOcrData(context);

		for (OcrLanguageData item : installedOcr) {
			if (item.getId().equalsIgnoreCase(idOrLang)
					|| item.getLang().equalsIgnoreCase(idOrLang)) {
				return item.getState();
			}
		}

		return OcrState.NotInstalled;
	}

	public static boolean isInstalledOcrData(final Context context, final String idOrLang) {
		// Any state other than NotInstalled counts as installed.
		return ((getOcrDataState(context, idOrLang)) != OcrState.NotInstalled);
	}

	public static void installOcrDataActivity(final Context ctx) {
		installOcrDataActivity(ctx, true);
	}

	public static void installOcrDataActivity(final Context ctx, final boolean showDlg) {
		// show dialog
		if (showDlg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.ocr_install_data_msg)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel,
							null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent intent = new Intent(ctx, OcrDataActivity.class);
									Bundle extras = new Bundle();
									// Only the dialog path opens OcrDataActivity with DEF_TAB set
									// to 1.
									intent.putExtra("DEF_TAB", 1);
									ctx.startActivity(intent);
								}
							}).show();
		} else {
			// go to ocr installer
			Intent intent = new Intent(ctx, OcrDataActivity.class);
			ctx.startActivity(intent);
		}
	}

	public static boolean hasInstallingOcr() {
		try {
			return !_installingOcrData.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean installInternalOcrData(final Context context) {
		final List<OcrLanguageData> vals = new ArrayList<OcrLanguageData>();
		List<String> value = new ArrayList<String>(Arrays.asList(context
				.getResources().getStringArray(R.array.ocr_internal)));
		for (int k = 0; k < value.size(); k++) {
			String ln = value.get(k);
			// Each resource entry is lang, id and version joined by two underscores, so
			// "xx__yy__1" gives lang xx, id yy and version 1; an entry with fewer than three parts
			// throws.
			String[] infs = ln.split("__");
			OcrLanguageData dt = new OcrLanguageData();
			dt.setLang(infs[0]);
			dt.setId(infs[1]);
			dt.setVersion(infs[2]);
			vals.add(dt);
		}

		if (vals.size() == 0)
			return false;
		// check for installing
		if (_installingOcrData.isEmpty()) {
			// A service start is requested only when the queue was empty, with EXTRA_LOCAL_INSTALL
			// set; otherwise the items are just appended.
			_installingOcrData.addAll(vals);
			Intent intent = new Intent(context, OcrInstallerService.class);
			intent.putExtra("EXTRA_LOCAL_INSTALL", true);
			context.startService(intent);
		} else {
			_installingOcrData.addAll(vals);
		}
		return true;
	}

	/**
	 * Follows the same queue rule as installInternalOcrData but without the local-install extra,
	 * and always returns true.
	 */
	public static boolean installOcrData(final Context context, final List<OcrLanguageData> ocrData) {
		// check for installing
		if (_installingOcrData.isEmpty()) {
			_installingOcrData.addAll(ocrData);
			Intent intent = new Intent(context, OcrInstallerService.class);
			context.startService(intent);
		} else {
			_installingOcrData.addAll(ocrData);
		}
		return true;
	}

	public static boolean uninstallingOcrData(final Context context, final List<OcrLanguageData> ocrData) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREF_OCR_DATA, Context.MODE_PRIVATE);

		for (OcrLanguageData nd : ocrData) {
			// Packages without a file list only have their state reset, and their files and
			// preferences are left alone.
			if (nd.getFiles() != null) {
				for (OcrLanguageData.FileInfo file : nd.getFiles()) {
					try {
						File fi = new File(getTessDataDir(context) + "/"
								+ file.getFileName());
						if (fi.exists()) {
							fi.delete();
						}
					} catch (Exception e) {
					}
				}
				// Removes the package-level keys first and then one key per file, each built from
				// the lang prefix.
				preferences.edit()
						.remove(nd.getLang() + OCR_FILE_EXT).commit();

				preferences
						.edit()
						.remove(nd.getLang() + OcrLanguageData.LANG_PREF)
						.commit();
				preferences
						.edit()
						.remove(nd.getLang() + OcrLanguageData.VER_SUFF)
						.commit();
				preferences
						.edit()
						.remove(nd.getLang() + OcrLanguageData.FILES_SUFF)
						.commit();
				for (OcrLanguageData.FileInfo file : nd.getFiles()) {
					preferences.edit()
							.remove(nd.getLang() + OcrLanguageData.LANG_PREF
									+ file.getFileName())
							.commit();
				}
			}
			nd.setState(OcrState.NotInstalled);
		}
		// The caller's list is emptied, so it must be modifiable.
		ocrData.clear();

		return true;
	}

	/**
	 * return true if lang supported
	 */
	public synchronized static boolean isLangSupported(Context context,
			Slid slid) {
		// The bundled catalogue is loaded once; a failed load is not cached and is tried again on
		// the next call.
		if (_assetData == null) {
			OcrLanguageInfoHandler handler = new OcrLanguageInfoHandler(
					context);
			try {
				PMTUtils.executeContentFromAssets(context,
						URL_FOLDER,
						BASE_URL_FOLDER + DISCR_FILE,
						getParser(),
						handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (handler.isOk()) {
				_assetData = handler.getOcrData();
			}
		}
		// Without asset data, every language is reported as supported.
		if (_assetData == null)
			return true;

		boolean isSup = false;
		for (OcrLanguageData ocrData : _assetData) {
			// The OCR prefix must match lang and the RFC prefix must match id, both ignoring case.
			if (ocrData.getLang().equalsIgnoreCase(slid.OCRPrefix()) &&
					ocrData.getId().equalsIgnoreCase(slid.RFCPrefix())) {
				isSup = true;
				break;
			}
		}

		return isSup;
	}

	/**
	 * Reads a local config file into ocrData's file list; parse and I/O failures are only logged
	 * and leave the files unchanged.
	 */
	public static void parseConfig(final String path, final OcrLanguageData ocrData) {
		final OcrLanguageDataHandler conHandler = new OcrLanguageDataHandler(
				ocrData);
		try (FileInputStream inp = new FileInputStream(path)) {
			getParser().parse(inp,
					conHandler);
			ocrData.setFiles(conHandler.getFiles());
		} catch (Exception e) {
			Log.d(OcrContentManager.class.getCanonicalName(), e.toString());
		}
	}

	/**
	 * Gets server data filtered by the given languages
	 */
	public static List<OcrLanguageData> getServerOcrData(final Context ctx,
			final String[] langs) {
		List<OcrLanguageData> langsOcr = new ArrayList<OcrLanguageData>();
		// Needs _ocrData from an earlier checkForNewOcrData; an entry is added once per matching
		// requested language, so repeated langs give duplicates.
		for (OcrLanguageData ocrLangData : _ocrData) {
			for (String lang : langs) {
				if (ocrLangData.getLang().equalsIgnoreCase(lang)) {
					langsOcr.add(ocrLangData);
				}
			}
		}
		OcrLanguageData[] ocrLangData = langsOcr
				.toArray(new OcrLanguageData[langsOcr.size()]);
		Arrays.sort(ocrLangData, new Comparator<OcrLanguageData>() {

			@Override
			public int compare(OcrLanguageData object1,
					OcrLanguageData object2) {
				String title1 = Slid.FromRFCPrefix(object1.getId()).getLangName(ctx);
				String title2 = Slid.FromRFCPrefix(object2.getId()).getLangName(ctx);
				return title1.compareToIgnoreCase(title2);
			}
		});
		// The result is a fixed-size list backed by the sorted array.
		return Arrays.asList(ocrLangData);
	}


}
