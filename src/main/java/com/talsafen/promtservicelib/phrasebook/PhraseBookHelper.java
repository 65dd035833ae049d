/*
 * Manages the app's phrasebooks through static state. It downloads a server catalog and each
 * book's config, reads the installed list from database names and preferences, and keeps one open
 * PhraseBook for the whole process. Installs are queued in one shared blocking queue, and
 * PhraseBookInstallerService is started only when that queue was empty; every install and
 * uninstall path first closes the open PhraseBook. The installed list is cached until
 * updateInstalledPhrasebooks clears it. hasNewPhraseBooks and showUpdatePhraseBookMessage read the
 * server list, which stays null until checkForNewPhraseBook has succeeded.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.configfile.ConfigFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class PhraseBookHelper{
	public static final String BASE_URL = ConfigFile.getContentUrl();
	/**
	 * Not final: checkForNewPhraseBook appends it to BASE_URL_FOLDER on every call, so a new value
	 * takes effect at the next check.
	 */
	public static String DISCR_FILE = "/mobileContentOne3.xml";
	public static final String PREF_PHRASE_BOOK = "PromtPhraseBookPref";
	public static final String PREF_PHRASE_BOOK_SERVER = "PromtPhraseBookPrefServer";
	/**
	 * Same string as PREF_PHRASE_BOOK_UPDATE_SHOW, so the "new phrasebook shown" flag and the
	 * "show update" flag are one preference entry; writing either changes what the other reads.
	 */
	public static final String PREF_PHRASE_BOOK_SHOWN = "PromtPhraseBookPrefShow";
	/**
	 * Appended to a user zip's file name to form the key that stores that file's last-modified
	 * time.
	 */
	public static final String PREF_PHRASE_FTIME = "_ftime";
	public static final String PREF_PHRASE_BOOK_UPDATE_SHOW = "PromtPhraseBookPrefShow";
	public static final String URL_FOLDER = "/offlinedict/android";
	public static final String BASE_URL_FOLDER = BASE_URL + URL_FOLDER;
	public static final String CONFIG_FILE = "/config.xml";
	public static final String EXTRA_SOURCE = "pmt_source";
	public static final String EXTRA_TARGET = "pmt_target";
	/**
	 * The single open phrasebook; install, uninstall and language changes close it and set it to
	 * null before anything else.
	 */
	private static PhraseBook _currentPhraseBook;
	/**
	 * Server catalog; null until checkForNewPhraseBook gets a successful response, and replaced
	 * only on success.
	 */
	private static List<PhraseBookInfo> _phraseBooks;
	/**
	 * Cache for getInstalledPhraseBook; null means it must be rebuilt from the database list.
	 */
	private static List<PhraseBookInfo> _installedPhraseBooks;
	/**
	 * Books waiting to be installed; callers start the installer service only when this is empty
	 * and otherwise just append.
	 */
	private static final BlockingQueue<PhraseBookInfo> _installingPhraseBook = new LinkedBlockingQueue<PhraseBookInfo>();
	private static boolean _isFreeVersion = true;
	private static boolean isShowInstallDialog = true;
	private static boolean _isCorporateVersion = false;
	private static boolean isCheckUpdatePhraseBook = false;
	/**
	 * Shared by all parses; getParser synchronizes on it because a SAXParserFactory is not
	 * required to be thread-safe.
	 */
	private static final SAXParserFactory _parserFactory = SAXParserFactory
			.newInstance();
	static {
		// The handlers match element names by localName, which needs a namespace-aware parser.
		_parserFactory.setNamespaceAware(true);
	}
	/**
	 * Static so the observer's own onEvent can stop and restart it.
	 */
	private static FileObserver _fobs = null;

	/**
	 * Blocks on network calls, so runCheckForNewPhraseBook runs it on a background thread. It
	 * clears old PhraseBookDB databases, downloads the catalog, applies the filter, sorts, and
	 * then fetches a config for each book that is not already queued for install.
	 */
	public static void checkForNewPhraseBook(final Context ctx,
			final String[] filter) {
		setIsCheckUpdatePhraseBook(true);
		removePreviousDB(ctx);
		PhraseBookInfoHandler handler = new PhraseBookInfoHandler();
		PMTUtils.executeContent(BASE_URL_FOLDER + DISCR_FILE, "GET",
				getParser(), handler);
		if (handler.isOk()) {
			_phraseBooks = handler.getPhraseBooks();
			if (_phraseBooks != null && filter != null) {
				try {
					if (filter != null && filter.length > 0) {
						List<PhraseBookInfo> newItems = new ArrayList<PhraseBookInfo>();
						for (String f : filter) {
							// Each filter entry is "source_target": "en_ru" gives source "en" and
							// target "ru". An entry without "_" makes substring throw; the catch
							// below then skips filtering entirely, because retainAll is never
							// reached.
							String source = f.substring(0, f.indexOf("_"));
							String target = f.substring(f.indexOf("_") + 1);
							for (PhraseBookInfo item : _phraseBooks) {
								if (item.getSource()
										.equalsIgnoreCase(source)
										&& item.getTarget().equalsIgnoreCase(
												target)) {
									newItems.add(item);
									// Only the first catalog entry matching a filter pair is kept.
									break;
								}
							}
						}
						// Keeps catalog order and drops every book no filter entry matched; an
						// empty filter array skips this block, so nothing is dropped.
						_phraseBooks.retainAll(newItems);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			final String loc = ctx.getResources().getString(R.string.id_loc);
			// Books whose source equals the app's locale id come first, then titles compare
			// case-insensitively. With loc "ru", ru-en sorts before de-en whatever their titles.
			Collections.sort(_phraseBooks, new Comparator<PhraseBookInfo>() {
				@Override
				public int compare(PhraseBookInfo i1, PhraseBookInfo i2) {
					if (i1.getSource().equalsIgnoreCase(loc)
							&& !i2.getSource().equalsIgnoreCase(loc))
						return -1;
					if (!i1.getSource().equalsIgnoreCase(loc)
							&& i2.getSource().equalsIgnoreCase(loc))
						return 1;
					return i1
							.getTitle(ctx.getResources())
							.compareToIgnoreCase(i2.getTitle(ctx.getResources()));
				}
			});

			// A book already in the install queue is replaced by the queued object, so the list
			// and the queue share it and its config is not downloaded again.
			for (int i = 0; i < _phraseBooks.size(); i++) {
				PhraseBookInfo installing = getInstallingPhraseBook(_phraseBooks
						.get(i));
				if (installing != null)
					_phraseBooks.set(i, installing);
				else {
					PhraseBookInfo info = _phraseBooks.get(i);
					PhraseBookConfigHandler ph = new PhraseBookConfigHandler(
							info);
					PMTUtils.executeContent(info.getUrl() + CONFIG_FILE, "GET",
							getParser(), ph);
					// Files are set only when the config parsed correctly; otherwise the book
					// keeps whatever files it had.
					if (ph.isOk())
						info.setFiles(ph.getFiles());
				}
			}
		}
	}

	/**
	 * Scans the user folder for zips, unpacks new or changed ones into the cache, parses their
	 * configs strictly and queues them for local install.
	 */
	public static void checkUserPhraseBooks(Context context) {
		DataLocationManager.getDataBasesDir(context);
		File pathDir = new File(getUserPBPath(context));

		File[] files = pathDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.contains("phrasebook")
						&& filename.endsWith(".zip");
			}
		});

		// listFiles returns null when the directory is missing or unreadable.
		if (files == null)
			return;
		SharedPreferences pref = context.getSharedPreferences(PREF_PHRASE_BOOK,
				Activity.MODE_PRIVATE);
		String pbResourceDir = PMTUtils.getExternalCacheDir(context)
				+ "/phrasebook/";
		File pbResourceDirPath = new File(pbResourceDir);
		ArrayList<PhraseBookInfo> forInstall = new ArrayList<>();
		for (File f : files) {
			// The default of 0 means a file never seen before is always processed; re-saving a
			// file changes lastModified and processes it again.
			if (pref.getLong(f.getName() + PREF_PHRASE_FTIME, 0) != f
					.lastModified()) {
				// Name parts come from "_": "en_ru_phrasebook.zip" gives source "en", target "ru"
				// and folder "en-ru"; names with fewer than three parts are skipped.
				String[] corp = f.getName().split("_");
				if (corp.length < 3) {
					continue;
				}
				File ppApp = new File(pbResourceDirPath.getAbsolutePath() + "/"
						+ String.format("%s-%s", corp[0], corp[1]));
				ppApp.mkdirs();
				try {
					PMTUtils.unZip(f, ppApp.getAbsolutePath());
				} catch (Exception e) {
					// The time is not stored on a failed unzip, so the file is retried on the next
					// scan.
					continue;
				}

				PhraseBookInfo info = new PhraseBookInfo();
				info.setSource(corp[0]);
				info.setTarget(corp[1]);
				info.setVersion("1.0.0");

				// Strict parsing is used here, whereas the two-argument parseConfig is lenient.
				PhraseBookHelper.parseConfig(
						String.format("%s/%s-%s%s", pbResourceDirPath.getAbsolutePath(),
								info.getSource(), info.getTarget(),
								PhraseBookHelper.CONFIG_FILE), info, true);
				forInstall.add(info);
				// The time is recorded only after a successful unzip; commit writes synchronously.
				pref.edit()
						.putLong(f.getName() + PhraseBookHelper.PREF_PHRASE_FTIME,
								f.lastModified()).commit();
			}
		}
		if (forInstall.size() > 0) {
			// stop current
			if (_currentPhraseBook != null) {
				_currentPhraseBook.close();
				_currentPhraseBook = null;
			}
			// Starts the service only when the queue was empty; otherwise the books are only
			// appended to the existing queue.
			if (_installingPhraseBook.isEmpty()) {
				_installingPhraseBook.addAll(forInstall);
				Intent service = new Intent(context,
						PhraseBookInstallerService.class);
				service.putExtra("EXTRA_LOCAL_INSTALL",
						true);
				service.putExtra("EXTRA_USER_INSTALL",
						true);
				context.startService(service);
			} else {
				_installingPhraseBook.addAll(forInstall);
			}
		}
	}

	/**
	 * Deletes only the direct children and then the directory, so a non-empty subdirectory makes
	 * the final delete fail and the method returns false. It returns true when the path is null or
	 * does not exist.
	 */
	private static boolean deleteDirectory(File path) {
		if (path == null || !path.exists())
			return true;
		File[] files = path.listFiles();
		for (File file : files)
			file.delete();
		return path.delete();
	}

	public static String getAudioDirectory(Context ctx) {
		return DataLocationManager.getAudioDirectory(ctx);
	}

	/**
	 * Returns the phrasebook for the stored source/target pair, reopening it when the stored pair
	 * changed or forceRefresh is set; returns null when nothing is installed.
	 */
	public static PhraseBook getDefaultPhraseBook(Context ctx, boolean forceRefresh) {
		final SharedPreferences preferences = ctx.getSharedPreferences(
				PREF_PHRASE_BOOK, Activity.MODE_PRIVATE);
		String source = preferences.getString(PhraseBookHelper.EXTRA_SOURCE, "");
		String target = preferences.getString(PhraseBookHelper.EXTRA_TARGET, "");

		// The cached book is dropped only when both stored values are non-empty and differ from
		// its languages.
		if (_currentPhraseBook != null && !source.isEmpty() && !target.isEmpty()) {
			if (!_currentPhraseBook.getLang().getSource().equalsIgnoreCase(source)
					|| !_currentPhraseBook.getLang().getTarget()
							.equalsIgnoreCase(target)) {
				_currentPhraseBook.close();
				_currentPhraseBook = null;
			}
		}

		if (_currentPhraseBook == null || forceRefresh) {
			List<PhraseBookInfo> installedPhraseBook = getInstalledPhraseBook(ctx);
			String lang = Locale.getDefault().getLanguage();
			if (installedPhraseBook != null && !installedPhraseBook.isEmpty()) {
				// Missing preferences fall back to the first installed book, so pb always holds a
				// pair.
				String[] pb = {
						preferences.getString(PhraseBookHelper.EXTRA_SOURCE,
								installedPhraseBook.get(0).getSource()),
						preferences.getString(PhraseBookHelper.EXTRA_TARGET,
								installedPhraseBook.get(0).getTarget()) };
				if (_currentPhraseBook != null)
					_currentPhraseBook.close();

				// Tries, in order: locale to stored source, locale to stored target, then stored
				// source to stored target. With locale "en" and stored ru/de it checks en-ru, then
				// en-de, then ru-de.
				if (PhraseBookHelper.hasInstalledPhraseBook(ctx, lang, pb[0]))
					_currentPhraseBook = new PhraseBook(ctx,
							PhraseBook.Lang.parseLang(lang, pb[0]));
				else if (PhraseBookHelper.hasInstalledPhraseBook(ctx, lang, pb[1]))
					_currentPhraseBook = new PhraseBook(ctx,
							PhraseBook.Lang.parseLang(lang, pb[1]));
				else if (PhraseBookHelper.hasInstalledPhraseBook(ctx, pb[0], pb[1]))
					_currentPhraseBook = new PhraseBook(ctx,
							PhraseBook.Lang.parseLang(pb[0], pb[1]));
				else {
					// None of the three pairs is installed, so the stored choice is cleared and
					// the first installed book opens instead.
					preferences
							.edit()
							.remove(PhraseBookHelper.EXTRA_TARGET)
							.remove(PhraseBookHelper.EXTRA_SOURCE).commit();
					_currentPhraseBook = new PhraseBook(
							ctx,
							PhraseBook.Lang.parseLang(installedPhraseBook.get(0)
									.getSource(), installedPhraseBook.get(0)
									.getTarget()));
				}
			} else {
				if (_currentPhraseBook != null) {
					_currentPhraseBook.close();
					_currentPhraseBook = null;
				}
			}
		}
		return _currentPhraseBook;
	}

	/**
	 * Returns the cached list if present; otherwise it builds the list from databases named
	 * "...phrasebook...db", keeps only entries with a version and sorts them by title. Callers get
	 * the cached list object itself.
	 */
	public static List<PhraseBookInfo> getInstalledPhraseBook(Context ctx) {
		if (_installedPhraseBooks != null)
			return _installedPhraseBooks;
		final SharedPreferences preferences = ctx.getSharedPreferences(
				PREF_PHRASE_BOOK, Activity.MODE_PRIVATE);
		List<PhraseBookInfo> phraseBooks = new ArrayList<PhraseBookInfo>();
		for (String db : DataLocationManager.databaseList(ctx)) {
			if (db.contains("phrasebook") && db.endsWith(".db")) {
				PhraseBookInfo phraseBook = PhraseBookInfo.fromName(db,
						preferences);
				if (!TextUtils.isEmpty(phraseBook.getVersion()))
					phraseBooks.add(phraseBook);
			}
		}

		final Context context = ctx;
		Collections.sort(phraseBooks, new Comparator<PhraseBookInfo>() {
			@Override
			public int compare(PhraseBookInfo i1, PhraseBookInfo i2) {
				return i1
						.getTitle(context.getResources()).compareToIgnoreCase(
								i2.getTitle(context.getResources()));
			}
		});
		_installedPhraseBooks = phraseBooks;

		return phraseBooks;
	}

	public static PhraseBookInfo getInstalledPhraseBookInfo(Context context,
			String source, String target) {
		// Matches case-insensitively and returns the first hit, or null.
		PhraseBookInfo found = null;
		for (PhraseBookInfo info : getInstalledPhraseBook(context)) {
			if (info != null
					&& info.getSource().compareToIgnoreCase(source) == 0
					&& info.getTarget().compareToIgnoreCase(target) == 0) {
				found = info;
				break;
			}
		}
		return found;
	}

	private static List<String> getInstalledPhraseBookTitles(Context ctx) {
		// Titles are in the same order as getInstalledPhraseBook, so a dialog index maps straight
		// back to a book.
		List<String> titles = new ArrayList<String>();
		List<PhraseBookInfo> books = getInstalledPhraseBook(ctx);
		for (PhraseBookInfo pb : books)
			titles.add(pb.getTitle(ctx.getResources()));
		return titles;
	}

	private static PhraseBookInfo getInstallingPhraseBook(PhraseBookInfo info) {
		if (!_installingPhraseBook.isEmpty()) {
			// Copies the queue into an array so it can be read while the installer changes it; the
			// match is case-sensitive.
			PhraseBookInfo[] array = new PhraseBookInfo[_installingPhraseBook
					.size()];
			_installingPhraseBook.toArray(array);
			for (PhraseBookInfo ipb : array) {
				if (ipb != null && ipb.getSource().equals(info.getSource())
						&& ipb.getTarget().equals(info.getTarget()))
					return ipb;
			}
		}
		return null;
	}

	public static BlockingQueue<PhraseBookInfo> getInstallingPhraseBooks() {
		return _installingPhraseBook;
	}

	private static SAXParser getParser() {
		try {
			synchronized (_parserFactory) {
				return _parserFactory.newSAXParser();
			}
		} catch (Exception e) {
			// Parser setup errors are turned into an unchecked exception, so callers need no try
			// block.
			throw new RuntimeException(e);
		}
	}

	public static String[] getPbPushChannels(Context context) {
		// One channel per installed book, "installed_" plus the source and target prefixes plus
		// "_pb".
		List<String> channels = new ArrayList<String>();
		for (PhraseBookInfo phraseBookInfo : getInstalledPhraseBook(context)) {
			channels.add(String.format("installed_%s%s_pb", Slid
					.FromRFCPrefix(phraseBookInfo.getSource()).Prefix(), Slid
					.FromRFCPrefix(phraseBookInfo.getTarget()).Prefix()));
		}
		String[] pbPushChannels = new String[channels.size()];
		return channels.toArray(pbPushChannels);
	}

	public static PhraseBook getPhraseBook(Context ctx, PhraseBook.Lang lang) {
		// Lang is compared by reference, so an equal but separate Lang instance still closes and
		// reopens the book.
		if (_currentPhraseBook == null || _currentPhraseBook.getLang() != lang) {
			if (_currentPhraseBook != null)
				_currentPhraseBook.close();
			_currentPhraseBook = new PhraseBook(ctx, lang);
		}
		return _currentPhraseBook;
	}

	public static List<PhraseBookInfo> getServerPhraseBooks() {
		return _phraseBooks;
	}

	private static String getUserPBPath(Context context) {
		// Cuts the app's external files path at "/Android/data/" and appends the PROMT folder:
		// "/storage/emulated/0/Android/data/x/files" becomes
		// "/storage/emulated/0/PROMT/external/phrasebook". If that segment is missing, indexOf
		// returns -1 and substring throws.
		String pmtExternalDirectory = context.getExternalFilesDir(null)
				.getAbsolutePath();
		pmtExternalDirectory = pmtExternalDirectory.substring(0, pmtExternalDirectory
				.indexOf("/Android/data/")) + "/PROMT/external/phrasebook";
		File file = new File(pmtExternalDirectory);
		if (!file.exists())
			file.mkdirs();
		return file.getAbsolutePath();
	}

	public static boolean hasInstalledPhraseBook(Context ctx) {
		return !getInstalledPhraseBook(ctx).isEmpty();
	}

	public static boolean hasInstallingPhraseBook() {
		try {
			return !_installingPhraseBook.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * first is true when an installed book's version differs from the server's; second is true
	 * when the server list has entries missing from the list stored last time. The stored list is
	 * rewritten on every call, so the first call ever reports no new books. A null server list
	 * throws here, and the catch returns (false, false).
	 */
	private static Pair<Boolean, Boolean> hasNewPhraseBooks(Context context) {
		List<PhraseBookInfo> phraseBookToUpdate = new ArrayList<PhraseBookInfo>();
		boolean hasNewPhraseBook = false;
		try {
			for (PhraseBookInfo updateInfo : getServerPhraseBooks()) {
				for (PhraseBookInfo installedInfo : getInstalledPhraseBook(context)) {
					if (installedInfo.getSource().equals(updateInfo.getSource())
							&& installedInfo.getTarget().equals(
									updateInfo.getTarget())
							&& !installedInfo.getVersion().equals(
									updateInfo.getVersion())) {
						// Marks the server entry, not the installed one, so the catalog shows the
						// update.
						updateInfo.setState(PhraseBookInfo.PhraseBookState.HasUpdate);
						phraseBookToUpdate.add(updateInfo);
					}
				}
			}

			SharedPreferences pref = context.getSharedPreferences(
					PREF_PHRASE_BOOK, Activity.MODE_PRIVATE);
			String old = pref.getString(PREF_PHRASE_BOOK_SERVER, null);
			if (!TextUtils.isEmpty(old)) {
				// TextUtils.split takes a regex, so the pipe is escaped; the join below uses each
				// book's toString with a plain "|".
				List<String> old1 = Arrays.asList(TextUtils.split(old, "\\|"));
				List<String> neew1 = new ArrayList<String>();
				for (PhraseBookInfo ph : getServerPhraseBooks())
					neew1.add(ph.toString());

				neew1.removeAll(old1);
				hasNewPhraseBook = !neew1.isEmpty();
			}
			pref.edit()
					.putString(PREF_PHRASE_BOOK_SERVER,
							TextUtils.join("|", getServerPhraseBooks()))
					.commit();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return new Pair<>(!phraseBookToUpdate.isEmpty(), hasNewPhraseBook);
	}

	/**
	 * Returns true when books are installed and none are installing, and repairs a stored pair
	 * that is no longer installed by replacing it with the first book. Otherwise it shows the
	 * new-phrasebook prompt and returns false.
	 */
	public static boolean hasShowPhraseBook(final Context ctx) {
		if (hasInstalledPhraseBook(ctx) && !hasInstallingPhraseBook()) {
			List<PhraseBookInfo> installedPhraseBook = getInstalledPhraseBook(ctx);
			if (installedPhraseBook == null || installedPhraseBook.isEmpty()) {
				return false;
			}
			final SharedPreferences preferences = ctx.getSharedPreferences(
					PhraseBookHelper.PREF_PHRASE_BOOK, Activity.MODE_PRIVATE);
			String[] pb = {
					preferences.getString(PhraseBookHelper.EXTRA_SOURCE,
							installedPhraseBook.get(0).getSource()),
					preferences.getString(PhraseBookHelper.EXTRA_TARGET,
							installedPhraseBook.get(0).getTarget()) };

			for (PhraseBookInfo pbi : installedPhraseBook) {
				if (pbi.getSource().equalsIgnoreCase(pb[0])
						&& pbi.getTarget().equalsIgnoreCase(pb[1])) {
					return true;
				}
			}

			preferences
					.edit()
					.putString(PhraseBookHelper.EXTRA_SOURCE,
							installedPhraseBook.get(0).getSource())
					.putString(PhraseBookHelper.EXTRA_TARGET,
							installedPhraseBook.get(0).getTarget()).commit();
			return true;
		}
		showNewPhraseBookMessage(ctx, true);

		return false;
	}

	public static boolean installInternalPhraseBooks(Context context) {
		if (_currentPhraseBook != null) {
			_currentPhraseBook.close();
			_currentPhraseBook = null;
		}
		List<PhraseBookInfo> phraseBooks = new ArrayList<>();
		// Resource entries are "source_target_version": "en_ru_2" gives source en, target ru,
		// version 2. An entry with fewer than three parts throws.
		List<String> phraseBookNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.pb_internal)));
		for(int i = 0; i < phraseBookNames.size(); i++){
			String[] phrasebook = phraseBookNames.get(i).split("_");
			PhraseBookInfo info = new PhraseBookInfo();
			info.setSource(phrasebook[0]);
			info.setTarget(phrasebook[1]);
			info.setVersion(phrasebook[2]);
			phraseBooks.add(info);
		}

		// The open book has already been closed by this point, even when the method returns false.
		if(phraseBooks.size() == 0) return false;

		if (_installingPhraseBook.isEmpty()) {
			_installingPhraseBook.addAll(phraseBooks);
			Intent service = new Intent(context, PhraseBookInstallerService.class);
			service.putExtra("EXTRA_LOCAL_INSTALL", true);
			context.startService(service);
		} else {
			_installingPhraseBook.addAll(phraseBooks);
		}
		return true;
	}

	/**
	 * Queues the given books for download and always returns true; unlike the local paths, the
	 * service gets no extras.
	 */
	public static boolean installPhraseBook(Context ctx,
			List<PhraseBookInfo> phrPhraseBooks) {
		if (_currentPhraseBook != null) {
			_currentPhraseBook.close();
			_currentPhraseBook = null;
		}
		if (_installingPhraseBook.isEmpty()) {
			_installingPhraseBook.addAll(phrPhraseBooks);
			ctx.startService(new Intent(ctx, PhraseBookInstallerService.class));
		} else {
			_installingPhraseBook.addAll(phrPhraseBooks);
		}
		return true;
	}

	public static boolean installUserPhraseBook(Context ctx,
			File userPhraseBook) {
		if (_currentPhraseBook != null) {
			_currentPhraseBook.close();
			_currentPhraseBook = null;
		}
		List<PhraseBookInfo> phraseBooks = new ArrayList<>();
		// The name is parsed as in checkUserPhraseBooks, but nothing is unzipped here. The method
		// returns false whether or not the book was queued.
		String[] corp = userPhraseBook.getName().split("_");
		if (corp.length < 3) {
			return false;
		}
		PhraseBookInfo info = new PhraseBookInfo();
		info.setSource(corp[0]);
		info.setTarget(corp[1]);
		info.setVersion("1.0.0");
		phraseBooks.add(info);

		if (_installingPhraseBook.isEmpty()) {
			_installingPhraseBook.addAll(phraseBooks);
			Intent service = new Intent(ctx, PhraseBookInstallerService.class);
			service.putExtra("EXTRA_LOCAL_INSTALL",
					true);
			ctx.startService(service);
		} else {
			_installingPhraseBook.addAll(phraseBooks);
		}
		return false;
	}

	public static boolean isCheckUpdatePhraseBook() {
		return isCheckUpdatePhraseBook;
	}

	public static boolean isCorporateVersion() {
		return _isCorporateVersion;
	}

	public static boolean isFreeVersion() {
		return _isFreeVersion;
	}

	public static boolean isShowInstallDialog() {
		return isShowInstallDialog;
	}

	/**
	 * Defaults to true when never set and returns false for a null context; the key is shared with
	 * PREF_PHRASE_BOOK_SHOWN.
	 */
	public static boolean isShowUpdate(Context ctx) {
		if (ctx == null)
			return false;
		SharedPreferences pref = ctx.getSharedPreferences(PREF_PHRASE_BOOK,
				Activity.MODE_PRIVATE);
		return pref.getBoolean(PREF_PHRASE_BOOK_UPDATE_SHOW, true);
	}

	public static void parseConfig(String file, PhraseBookInfo info) {
		parseConfig(file, info, false);
	}

	/**
	 * Parses a local config file; any error is only logged, and the book's files stay unchanged
	 * because setFiles runs after a successful parse.
	 */
	public static void parseConfig(String file, PhraseBookInfo info,
			boolean strict) {
		PhraseBookConfigHandler ph = new PhraseBookConfigHandler(info, strict);
		try {
			try (FileInputStream confStream = new FileInputStream(file)) {
				getParser().parse(confStream, ph);
			}
			info.setFiles(ph.getFiles());
		} catch (Exception e) {
			Log.d(PhraseBookHelper.class.getCanonicalName(), e.toString());
		}
	}

	private static void removePreviousDB(Context ctx) {
		for (String db : DataLocationManager.databaseList(ctx)) {
			// The match is case-sensitive, so databases named "phrasebook_..." used by installed
			// books are not deleted.
			if (db.contains("PhraseBookDB"))
				DataLocationManager.deleteDatabase(ctx, db);
		}
	}

	/**
	 * Returns at once, with no callback; results appear later through getServerPhraseBooks.
	 */
	public static void runCheckForNewPhraseBook(final Context ctx,
			final String[] filter) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				checkForNewPhraseBook(ctx, filter);
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public static void selectPhraseBook(final Context ctx,
			final ISelectPhraseBookListener listener) {
		final List<PhraseBookInfo> installed = getInstalledPhraseBook(ctx);
		String[] pb;
		List<String> titles = getInstalledPhraseBookTitles(ctx);
		// titles has the same size as installed, so the array is filled exactly.
		pb = titles.toArray(new String[installed.size()]);
		// If the open book is not among the installed ones, the loop ends with selected equal to
		// the list size, which matches no item.
		int selected = 0;
		if (_currentPhraseBook != null) {
			String[] current = {
					_currentPhraseBook.getLang().getSource(),
					_currentPhraseBook.getLang().getTarget() };
			for (PhraseBookInfo i : installed) {
				if (i.getSource().equalsIgnoreCase(current[0])
						&& i.getTarget().equalsIgnoreCase(current[1]))
					break;
				selected++;
			}
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setTitle(R.string.pb_choice_title)
				.setCancelable(true)
				.setSingleChoiceItems(pb, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The choice is saved and reported only when a listener was given, but the
						// dialog is dismissed in every case.
						if (listener != null) {
							PhraseBookInfo info = installed.get(which);
							ctx.getSharedPreferences(PREF_PHRASE_BOOK,
									Activity.MODE_PRIVATE)
									.edit()
									.putString(EXTRA_SOURCE, info.getSource())
									.putString(EXTRA_TARGET, info.getTarget())
									.commit();
							listener.onSelectPhraseBook(PhraseBook.Lang
									.parseLang(info.getSource(), info.getTarget()));
						}
						dialog.dismiss();
					}
				}).show();
	}

	public static void setIsCheckUpdatePhraseBook(boolean set) {
		PhraseBookHelper.isCheckUpdatePhraseBook = set;
	}

	public static void setIsCorporateVersion(boolean value) {
		_isCorporateVersion = value;
	}

	public static void setIsFreeVersion(boolean value) {
		_isFreeVersion = value;
	}

	public static void setShowInstallDialog(boolean isShowInstallDialog) {
		PhraseBookHelper.isShowInstallDialog = isShowInstallDialog;
	}

	public static void setShowUpdate(Context ctx, boolean show) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_PHRASE_BOOK,
				Activity.MODE_PRIVATE);
		pref.edit().putBoolean(PREF_PHRASE_BOOK_UPDATE_SHOW, show).commit();
	}

	/**
	 * Watches the user folder; FileObserver delivers events on its own thread, so
	 * checkUserPhraseBooks runs there. Each call replaces _fobs.
	 */
	public static void setUserPhraseBooksListener(final Context context) {
		String pmtExternalDirectory = getUserPBPath(context);
		_fobs = new FileObserver(pmtExternalDirectory) {
			@Override
			public void onEvent(int event, String path) {
				// Only an event value exactly equal to CLOSE_WRITE, meaning a file finished
				// writing, triggers a scan.
				if (FileObserver.CLOSE_WRITE != event) {
					return;
				}
				_fobs.stopWatching();
				PhraseBookHelper.checkUserPhraseBooks(context);
				_fobs.startWatching();
			}
		};
		_fobs.startWatching();
	}

	/**
	 * With nothing installing, it shows the prompt once, or every time when forced; the
	 * traffic-saving dialog replaces it in minimize-traffic mode. With books installing, it opens
	 * settings tab 1 directly.
	 */
	public static void showNewPhraseBookMessage(final Context ctx, final boolean isForce){
		if (_installingPhraseBook == null || _installingPhraseBook.isEmpty()) {
			final SharedPreferences preferences = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Context.MODE_PRIVATE);
			if (isForce || !preferences.getBoolean(PREF_PHRASE_BOOK_SHOWN, false)) {
				if(MainActivity.isMinimizeTrafficMode(ctx)) {
					MainActivity.alertEconomyTrafficDialog(ctx);
				} else {
					Dialogs.show(ctx, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int alertItem) {
							// The shown flag is set on any button press, and only for unforced
							// prompts.
							if (!isForce)
								preferences.edit().putBoolean(PREF_PHRASE_BOOK_SHOWN, true).commit();
							if (alertItem == DialogInterface.BUTTON_POSITIVE)
								showPhraseBookSettings(ctx, 1);
						}
					}, ctx.getString(R.string.attention), R.string.pb_new_text, new int[]{R.string.resume, R.string.cancel});
				}
			}
		}
		else {
			showPhraseBookSettings(ctx, 1);
		}
	}

	/**
	 * Opens the given activity for the stored pair, or for the first installed book after saving
	 * that pair; otherwise it shows the new-phrasebook prompt.
	 */
	public static void showPhraseBook(final Context ctx, Class<? extends Activity> clazz) {
		if (hasInstalledPhraseBook(ctx) && !hasInstallingPhraseBook()) {
			List<PhraseBookInfo> installedPhraseBook = getInstalledPhraseBook(ctx);
			if (installedPhraseBook == null || installedPhraseBook.isEmpty()) {
				return;
			}
			final SharedPreferences preferences = ctx.getSharedPreferences(PhraseBookHelper.PREF_PHRASE_BOOK, Activity.MODE_PRIVATE);
			String[] pb = {
					preferences.getString(PhraseBookHelper.EXTRA_SOURCE, installedPhraseBook.get(0).getSource()),
					preferences.getString(PhraseBookHelper.EXTRA_TARGET, installedPhraseBook.get(0).getTarget())};

			for (PhraseBookInfo pbi : installedPhraseBook) {
				if (pbi.getSource().equalsIgnoreCase(pb[0]) &&
						pbi.getTarget().equalsIgnoreCase(pb[1])){
					ctx.startActivity(new Intent(ctx, clazz)
							.putExtra(PhraseBookHelper.EXTRA_SOURCE, pb[0])
							.putExtra(PhraseBookHelper.EXTRA_TARGET, pb[1]));
					return;
				}
			}
			preferences
					.edit()
					.putString(PhraseBookHelper.EXTRA_SOURCE,
							installedPhraseBook.get(0).getSource())
					.putString(PhraseBookHelper.EXTRA_TARGET,
							installedPhraseBook.get(0).getTarget()).commit();
			ctx.startActivity(new Intent(ctx, clazz)
					.putExtra(PhraseBookHelper.EXTRA_SOURCE,	installedPhraseBook.get(0).getSource())
					.putExtra(PhraseBookHelper.EXTRA_TARGET, installedPhraseBook.get(0).getTarget()));
		}
		else {
			PhraseBookHelper.showNewPhraseBookMessage(ctx, true);
		}
	}

	public static void showPhraseBookSettings(Context ctx, int extraTabIndex) {
		if(MainActivity.isMinimizeTrafficMode(ctx)) {
			MainActivity.alertEconomyTrafficDialog(ctx);
		} else {
			// The tab index is passed as the "extraTabIndex" extra.
			ctx.startActivity(new Intent(ctx, PhraseBookActivity.class).putExtra("extraTabIndex", extraTabIndex));
		}
	}

	/**
	 * Returns true in every case; calling it also rewrites the stored server list through
	 * hasNewPhraseBooks.
	 */
	public static boolean showUpdatePhraseBookMessage(final Context ctx) {
		final Pair<Boolean, Boolean> result = hasNewPhraseBooks(ctx);
		if ((result.first || result.second) && isShowUpdate(ctx)) {
			Dialogs.show(ctx, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int alertItem) {
					if (alertItem == DialogInterface.BUTTON_POSITIVE)
						showPhraseBookSettings(ctx, result.first ? 0 : 1);
				}
			}, ctx.getString(R.string.attention), R.string.pb_update_text, new int[]{R.string.resume, R.string.cancel});

			return true;
		}
		return true;
	}

	public static boolean uninstallingPhraseBook(Context ctx,
			List<PhraseBookInfo> forUninstallingPhraseBook) {
		if (_currentPhraseBook != null) {
			_currentPhraseBook.close();
			_currentPhraseBook = null;
		}
		boolean res = true;
		SharedPreferences preferences = ctx.getSharedPreferences(
				PhraseBookHelper.PREF_PHRASE_BOOK, Activity.MODE_PRIVATE);
		for (PhraseBookInfo info : forUninstallingPhraseBook) {
			// The delete call comes before "&& res", so every book is still deleted after an
			// earlier failure, while res keeps any false.
			res = DataLocationManager.deleteDatabase(ctx,
					info.getTextFileName())
					&& res;
			res = deleteDirectory(
					new File(getAudioDirectory(ctx) + "/" + info.getAudioFileName()))
					&& res;
			if (info.getFiles() != null) {
				for (PhraseBookInfo.FileInfo fi : info.getFiles()) {
					// Removes the per-file-type size keys and the version key for this book's
					// database name.
					preferences.edit()
							.remove(info.getTextFileName() + fi.getFileType() + "size")
							.commit();
				}
			}
			preferences.edit().remove(info.getTextFileName() + "ver").commit();
			info.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
		}
		// Empties the caller's list and clears the installed cache, so the next read rebuilds it
		// from disk.
		forUninstallingPhraseBook.clear();
		updateInstalledPhrasebooks();

		return res;
	}

	public static void updateInstalledPhrasebooks() {
		_installedPhraseBooks = null;
	}

	public static boolean hasInstalledPhraseBook(Context ctx, String source, String target) {
		// The key is lower-cased: ("en", "RU") reads "phrasebook_en_ru.dbver". Any non-empty
		// stored version counts as installed.
		String key = String.format("%s_%s_%s.dbver", "phrasebook", source.toLowerCase(), target.toLowerCase());
		final SharedPreferences preferences = ctx.getSharedPreferences(PREF_PHRASE_BOOK, Activity.MODE_PRIVATE);
		String installed = preferences.getString(key, "");
		return !installed.equalsIgnoreCase("");
	}

	public interface ISelectPhraseBookListener {
		void onSelectPhraseBook(PhraseBook.Lang lang);
	}

	/**
	 * Public lookup by language pair, using the same array copy of the queue and the same
	 * case-sensitive match as the private overload.
	 */
	public static PhraseBookInfo getInstallingPhraseBook(String source, String target) {
		if (!_installingPhraseBook.isEmpty()){
			PhraseBookInfo[] array = new PhraseBookInfo[_installingPhraseBook.size()];
			_installingPhraseBook.toArray(array);
			for (PhraseBookInfo ipb : array){
				if (ipb != null &&
						ipb.getSource().equals(source) &&
						ipb.getTarget().equals(target))
					return ipb;
			}
		}
		return null;
	}
}
