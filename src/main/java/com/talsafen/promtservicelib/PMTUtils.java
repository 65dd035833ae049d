package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.talsafen.tts.PromtTTS;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helpers shared by the whole app: languages, device and screen, clipboard and sharing, files and
 * folders, downloads and the content lists read from the server or from the assets.
 */
public class PMTUtils {
	private static final String LOG_TAG = PMTUtils.class.getSimpleName();

	/**
	 * Salt of the licence policy's obfuscator.
	 */
	public static final byte[] SALT = new byte[] {
		-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};

	/**
	 * Request code of shareTextForResult.
	 */
	public static final int SHARE_TEXT_REQUEST_CODE = 290;

	/**
	 * The server folder of the content lists; the assets hold copies under the same path.
	 */
	private static final String CONTENT_FOLDER = "/offlinedict/android";
	private static final String CONTENT_ASSET = "offlinedict/android/mobileContentOne4.xml";
	private static final String CLIP_LABEL = "PROMT";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * A language pair by Slid ids.
	 */
	public static class Direction {
		public int srcLid;
		public int tgtLid;

		public Direction(int srcLid, int tgtLid) {
			this.srcLid = srcLid;
			this.tgtLid = tgtLid;
		}

		/**
		 * From RFC prefixes, e.g. "en" and "ru".
		 */
		public Direction(String src, String tgt) {
			this(getLangCode(src), getLangCode(tgt));
		}

		public String getTitleSource(Resources res) {
			return getLangName(res, srcLid);
		}

		public String getTitleTarget(Resources res) {
			return getLangName(res, tgtLid);
		}

		/**
		 * E.g. "English-Russian".
		 */
		public String getTitle(Resources res) {
			return getTitleSource(res) + "-" + getTitleTarget(res);
		}
	}

	// -----------------------------------------------------------------------------------------
	// Languages

	/**
	 * RFC prefix of a Slid id, e.g. "en" or "zh-cn".
	 */
	public static String getLangMarker(int slidId) {
		return Slid.FromId(slidId).RFCPrefix();
	}

	/**
	 * Slid id of an RFC prefix; -1 when unknown.
	 */
	public static int getLangCode(String rfcPrefix) {
		return Slid.FromRFCPrefix(rfcPrefix).Id();
	}

	public static Locale getLocaleToDirId(int slidId) {
		return Slid.FromId(slidId).Locale();
	}

	public static Locale getLocaleTTS(int slidId) {
		return Slid.FromId(slidId).Locale();
	}

	/**
	 * Slid id of the device language; English when the app does not know it.
	 */
	public static int getLocaleLang() {
		Slid slid = Slid.FromRFCPrefix(Locale.getDefault().getLanguage());
		return slid == Slid.Unknown ? Slid.English.Id() : slid.Id();
	}

	/**
	 * The language's name from R.array.Langs.
	 */
	private static String getLangName(Resources res, int slidId) {
		TypedArray langs = res.obtainTypedArray(R.array.Langs);
		try {
			for (int i = 0; i < langs.length(); ++i) {
				int resId = langs.getResourceId(i, 0);
				if (resId > 0) {
					String[] line = res.getStringArray(resId);
					if (Integer.parseInt(line[0]) == slidId)
						return line[1];
				}
			}
		} finally {
			langs.recycle();
		}
		return Slid.FromId(slidId).name();
	}

	/**
	 * One word: no white space inside.
	 */
	public static boolean isWord(String text) {
		if (text == null)
			return false;
		String t = text.trim();
		return t.length() > 0 && !t.matches("(?s).*\\s.*");
	}

	public static boolean isNumber(String text) {
		return text != null && text.trim().matches("[-+]?\\d+([.,]\\d+)?");
	}

	public static boolean isTTSLanguageAvailable(PromtTTS tts, String langMarker) {
		if (tts == null || langMarker == null)
			return false;
		return tts.isLanguageAvailable(new Locale(langMarker)) >= PromtTTS.LANG_AVAILABLE;
	}

	// -----------------------------------------------------------------------------------------
	// Hashes

	/**
	 * Lower-case hex MD5 of the UTF-8 text.
	 */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAndroidIdHash(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return md5(id == null ? "" : id);
	}

	/**
	 * The same text always gives the same string on one device, and another one on another device;
	 * installed files carry it to show that they were installed here.
	 */
	public static String obfuscate(String text, Context context) {
		return md5(text + getAndroidIdHash(context));
	}

	// -----------------------------------------------------------------------------------------
	// Device and screen

	public static boolean isAPI11plus() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean isAPI14plus() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean hasActionBar() {
		return isAPI11plus();
	}

	public static boolean isTablet(Context context) {
		// PurchaseFragment asks before it is attached (a null context): the device's own
		// configuration answers then.
		Resources res = context != null ? context.getResources() : Resources.getSystem();
		int size = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isSevenInchesTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean hasHardwareMenuButton(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	/**
	 * True for a debuggable build.
	 */
	public static boolean isDeveloperMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static float DipToPix(int dip, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static void showKeyboard(Context context, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// -----------------------------------------------------------------------------------------
	// Intents

	/**
	 * Starts an activity, from any context.
	 */
	public static void startOutActivity(Context context, Intent intent) {
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The app's page in the store.
	 */
	public static Intent getPlayMarketIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}

	/**
	 * A store link, or a package name to show in the store.
	 */
	public static Intent getPlayMarketIntent(Context context, String url) {
		if (url == null || url.length() == 0)
			return getPlayMarketIntent(context);
		if (!url.contains(":"))
			url = "market://details?id=" + url;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * An e-mail to the support address.
	 */
	public static Intent getFeedbackIntent(Context context, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.core_feedback_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	public static boolean isRecognizeFeatureExist(Context context) {
		return context.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0;
	}

	public static Intent getInputVoiceIntent(String prompt, int langId) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLangMarker(langId));
		return intent;
	}

	public static void startInputVoice(Activity activity, String prompt, int requestCode, int langId) {
		activity.startActivityForResult(getInputVoiceIntent(prompt, langId), requestCode);
	}

	/**
	 * A plain-text share; with inApp it goes to this app itself, otherwise the user picks the app.
	 */
	public static Intent getShareIntent(Context context, String text, boolean inApp) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (inApp) {
			intent.setPackage(context.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}
		return Intent.createChooser(intent, context.getString(R.string.send_title));
	}

	public static boolean shareText(Context context, String text) {
		try {
			startOutActivity(context, getShareIntent(context, text, false));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void shareTextForResult(Activity activity, String text) {
		activity.startActivityForResult(getShareIntent(activity, text, false), SHARE_TEXT_REQUEST_CODE);
	}

	// -----------------------------------------------------------------------------------------
	// Clipboard

	/**
	 * Text that the app copies is labelled, so the clipboard service can tell it from the user's.
	 */
	public static boolean setClipboardText(Context context, String text) {
		try {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, text));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The clipboard's text, null when it holds none; with coerceToText other content (a link, an
	 * intent) is turned into text.
	 */
	public static String getClipboardText(Context context, boolean coerceToText) {
		return getClipboardTextPro(context, coerceToText).left;
	}

	/**
	 * The clipboard's text and whether the app itself put it there.
	 */
	public static Pair<String, Boolean> getClipboardTextPro(Context context, boolean coerceToText) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null || !cm.hasPrimaryClip())
			return new Pair<String, Boolean>(null, false);
		ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return new Pair<String, Boolean>(null, false);
		ClipData.Item item = clip.getItemAt(0);
		CharSequence text = coerceToText ? item.coerceToText(context) : item.getText();
		ClipDescription descr = clip.getDescription();
		boolean own = descr != null && descr.getLabel() != null && CLIP_LABEL.contentEquals(descr.getLabel());
		return new Pair<String, Boolean>(text == null ? null : text.toString(), own);
	}

	// -----------------------------------------------------------------------------------------
	// Storage

	public static boolean isExternalStrorageFailed() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's files folder on the shared storage.
	 */
	public static String getExternalFilesDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		String path = (dir != null) ? dir.getPath() : null;
		if (path == null)
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/files";
		return path;
	}

	/**
	 * The app's files folder on a removable SD card, null without one. The call also creates the
	 * app's folders on every volume.
	 */
	public static String getExternalFilesDir2(Context context) {
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i])))
				return dirs[i].getPath();
		}
		return null;
	}

	public static String getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		String path = (dir != null) ? dir.getPath() : null;
		if (path == null)
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/cache";
		return path;
	}

	// -----------------------------------------------------------------------------------------
	// Files

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
	}

	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			copyStream(in, out);
		}
	}

	/**
	 * Copies the folder's entries that the filter accepts (all with null), sub-folders whole.
	 */
	public static boolean copyDirectory(File src, File dst, FilenameFilter filter) {
		try {
			if (!dst.exists() && !dst.mkdirs())
				return false;
			String[] names = filter == null ? src.list() : src.list(filter);
			if (names == null)
				return false;
			boolean ok = true;
			for (String name : names) {
				File from = new File(src, name);
				File to = new File(dst, name);
				if (from.isDirectory())
					ok &= copyDirectory(from, to, null);
				else
					copyFile(from, to);
			}
			return ok;
		} catch (IOException e) {
			Log.e(LOG_TAG, "copyDirectory", e);
			return false;
		}
	}

	/**
	 * Renames the folder, or copies it and deletes the source when it is on another volume.
	 */
	public static void moveDirectory(File src, File dst) throws IOException {
		if (dst.getParentFile() != null)
			dst.getParentFile().mkdirs();
		if (src.renameTo(dst))
			return;
		if (!copyDirectory(src, dst, null))
			throw new IOException("Can not copy " + src + " to " + dst);
		deleteDirectory(src);
	}

	public static boolean deleteDirectory(String path) {
		return deleteDirectory(new File(path));
	}

	public static boolean deleteDirectory(File path) {
		return deleteDirectory(path, null);
	}

	/**
	 * Deletes the entries that the filter accepts (all with null), sub-folders whole, and then the
	 * folder itself if nothing is left in it.
	 */
	public static boolean deleteDirectory(File path, FilenameFilter filter) {
		if (path == null || !path.exists())
			return true;
		String[] names = filter == null ? path.list() : path.list(filter);
		boolean ok = true;
		if (names != null)
			for (String name : names) {
				File f = new File(path, name);
				ok &= f.isDirectory() ? deleteDirectory(f, null) : f.delete();
			}
		String[] left = path.list();
		if (left == null || left.length == 0)
			ok &= path.delete();
		return ok;
	}

	public static boolean writeBytesToFile(File file, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "writeBytesToFile", e);
			return false;
		}
	}

	/**
	 * The file's content as UTF-8 text.
	 */
	public static String readBytesToFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			return out.toString("UTF-8");
		}
	}

	public static void unZip(File zip, String destDir) throws IOException {
		try (InputStream in = new FileInputStream(zip)) {
			unZip(in, destDir);
		}
	}

	/**
	 * Unpacks the zip into the folder, keeping the paths of its entries.
	 */
	public static void unZip(InputStream in, String destDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
		try {
			ZipEntry entry;
			String destPath = new File(destDir).getCanonicalPath();
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(destDir, entry.getName());
				String path = f.getCanonicalPath();
				if (!path.equals(destPath) && !path.startsWith(destPath + File.separator))
					throw new IOException("Zip entry outside the folder: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(f)) {
						copyStream(zin, out);
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}

	// -----------------------------------------------------------------------------------------
	// Downloads and content lists

	private static URLConnection openConnection(String url, String method) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) conn;
			http.setRequestMethod(method);
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				http.disconnect();
				throw new IOException("HTTP " + code + ": " + url);
			}
		}
		return conn;
	}

	/**
	 * True when the address answers the method with 200.
	 */
	public static boolean testContent(String url, String method) throws IOException {
		URLConnection conn = openConnection(url, method);
		if (conn instanceof HttpURLConnection)
			((HttpURLConnection) conn).disconnect();
		return true;
	}

	/**
	 * Reads the XML at the address into the handler; failures leave the handler unfinished.
	 */
	public static void executeContent(String url, String method, SAXParser parser, DefaultHandler handler) {
		try {
			executeContentTry(url, method, parser, handler);
		} catch (Exception e) {
			Log.e(LOG_TAG, "executeContent(" + url + ")", e);
		}
	}

	public static void executeContentTry(String url, String method, SAXParser parser, DefaultHandler handler) throws IOException, SAXException {
		URLConnection conn = openConnection(url, method);
		try (InputStream in = conn.getInputStream()) {
			parser.parse(in, handler);
		} finally {
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).disconnect();
		}
	}

	/**
	 * The assets' copy of the store's content list.
	 */
	public static void executeContentFromAssets(Context context, SAXParser parser, DefaultHandler handler) throws IOException, SAXException {
		parseAsset(context, CONTENT_ASSET, parser, handler);
	}

	/**
	 * The assets' copy of a server file: the part of its address from the content folder on, e.g.
	 * ".../offlinedict/android/en_ru/config.xml" is "offlinedict/android/en_ru/config.xml".
	 */
	public static void executeContentFromAssets(Context context, String url, SAXParser parser, DefaultHandler handler) throws IOException, SAXException {
		executeContentFromAssets(context, CONTENT_FOLDER, url, parser, handler);
	}

	public static void executeContentFromAssets(Context context, String folder, String url, SAXParser parser, DefaultHandler handler) throws IOException, SAXException {
		parseAsset(context, getAssetPath(folder, url), parser, handler);
	}

	/**
	 * Saves the file at the address.
	 */
	public static void httpDownload(String url, File file) throws IOException {
		URLConnection conn = openConnection(url, "GET");
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			copyStream(in, out);
		} finally {
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).disconnect();
		}
	}

	/**
	 * Saves the assets' copy of the server file at the address.
	 */
	public static void assetDownload(Context context, String url, File file) throws IOException {
		try (InputStream in = context.getAssets().open(getAssetPath(CONTENT_FOLDER, url));
				OutputStream out = new FileOutputStream(file)) {
			copyStream(in, out);
		}
	}

	private static String getAssetPath(String folder, String url) {
		int i = url.indexOf(folder);
		String path = i >= 0 ? url.substring(i) : url.substring(url.lastIndexOf('/') + 1);
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static void parseAsset(Context context, String path, SAXParser parser, DefaultHandler handler) throws IOException, SAXException {
		try (InputStream in = context.getAssets().open(path)) {
			parser.parse(in, handler);
		}
	}
}
