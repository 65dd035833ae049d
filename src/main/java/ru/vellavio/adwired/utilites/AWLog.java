/*
 * Lazily created singleton that funnels SDK messages to android.util.Log under one tag.
 * writeErrorLine logs at error level with the stack trace; every other public method formats a
 * trace line for banner selection, parsing, caching or database work and passes it to debug, which
 * drops it unless BuildConfig.DEBUG is set.
 */
package ru.vellavio.adwired.utilites;

import android.util.Log;

import java.io.File;

import ru.vellavio.adwired.BuildConfig;
import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdOrientation;

/**
 * Debug log of the SDK. Errors are always written; the trace lines of banner parsing, selection
 * and caching only while BuildConfig.DEBUG is set.
 */
public class AWLog {

	private static final String TAG = "adwired";

	private static AWLog mThis = null;

	private AWLog() {
	}

	/**
	 * Synchronized, so threads racing on the first call still share one instance.
	 */
	public static synchronized AWLog getInstance() {
		if (mThis == null)
			mThis = new AWLog();
		return mThis;
	}

	/**
	 * BuildConfig.DEBUG is a build-time constant, so trace output depends on how the SDK was
	 * built, not on runtime settings.
	 */
	private void debug(String message) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, message);
	}

	public void writeErrorLine(Throwable error) {
		// String.valueOf gives "null" for a null error rather than throwing.
		Log.e(TAG, String.valueOf(error), error);
	}

	// ---------------------------------------------------------------------------------------------
	// Banner selection

	public void isBannerSelected(AdBanner banner) {
		// Unlike orientationsCount, accepts a null banner and prints "none".
		debug("selected banner: " + (banner == null ? "none" : banner.getId()));
	}

	public void orientationsCount(AdBanner banner) {
		// The message is built before debug checks the flag, so banner and its orientation list
		// must be non-null even in release builds.
		debug("banner " + banner.getId() + " orientations: " + banner.getOrientations().size());
	}

	public void compareRotations(int screenRotation, int bannerRotation) {
		debug("screen rotation " + screenRotation + ", banner rotation " + bannerRotation);
	}

	public void isSuitableByOrientation(boolean suitable) {
		debug("suitable by orientation: " + suitable);
	}

	public void isSuitablePid(char placeId, boolean suitable) {
		debug("suitable for place id '" + placeId + "': " + suitable);
	}

	public void isSuitableByConnectionType(boolean suitable) {
		debug("suitable by connection type: " + suitable);
	}

	// ---------------------------------------------------------------------------------------------
	// Banner parsing

	public void parsingBannerOrientation(AdOrientation orientation) {
		// orientation must not be null; it is read before the DEBUG check.
		debug("parsing orientation " + orientation.getRotation());
	}

	public void removeEmptyElement(String name) {
		debug("empty menu element removed: " + name);
	}

	public void contextMenuSize(int size) {
		debug("context menu size: " + size);
	}

	public void buttonNameFromXML(String name) {
		debug("button name from xml: " + name);
	}

	public void elementButtonName(String name) {
		debug("menu element button name: " + name);
	}

	public void addMenuElement(String type) {
		debug("menu element added: " + type);
	}

	public void setMapLocation(String url) {
		debug("map location: " + url);
	}

	public void setMapContent(String content) {
		debug("map content: " + content);
	}

	// ---------------------------------------------------------------------------------------------
	// Content cache

	public void cacheDirectory(File directory) {
		// A null directory prints as "null".
		debug("cache directory: " + directory);
	}

	public void loadFileFromUrl(String url) {
		debug("load file from url: " + url);
	}

	public void fullPath(String path) {
		debug("full path: " + path);
	}

	public void loadFileDir(String directory) {
		debug("load file directory: " + directory);
	}

	// ---------------------------------------------------------------------------------------------
	// Database

	public void countSavingElements(int count) {
		debug("menu elements to save: " + count);
	}

	public void countLoadedElements(int count) {
		debug("menu elements loaded: " + count);
	}

	/**
	 * type and name may be null; concatenation prints them as "null".
	 */
	public void insertMenuElement(String type, String name) {
		debug("insert menu element " + type + ": " + name);
	}

	public void selectMenuElement(String type, String name) {
		debug("select menu element " + type + ": " + name);
	}
}
