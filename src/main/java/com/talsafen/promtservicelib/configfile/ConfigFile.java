/*
 * Supplies service endpoints, sign-in client ids, subscription product ids, a content URL and ad
 * ids from static fields with built-in defaults. Each getter first calls parsing(), which reads
 * PROMT/configs/trru_config.xml under external storage when that file exists; ConfigFileHandler
 * then pushes each element's text into the static setters. For the main, passport and cloud URLs,
 * a manifest meta-data value is applied before the first successful parse, so a value in the file
 * overrides the manifest, and the manifest overrides the default. The registration and
 * restore-password URLs fall back to string resources while they are empty.
 */
package com.talsafen.promtservicelib.configfile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.talsafen.promtservicelib.R;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ConfigFile {
	private static String _url = "https://www.translator.example/services/9.0/Translator.asmx";
	private static String _passportApiUrl = "https://passport.translator.example/api/Account";
	private static String _registrationUrl = "" ;
	private static String _restorePasswordUrl = "" ;
	private static String _cloudApiUrl = "https://cloud.translator.example/api/Favourites";
	private static String _googleClientId = "YOUR_GOOGLE_CLIENT_ID";
	private static String _FBClientId = "YOUR_FB_CLIENT_ID";
	private static String _VKClientId = "YOUR_VK_CLIENT_ID";
	private static String _subScriptionMonthId = "com.talsafen.subs1";
	private static String _subScriptionYearId = "com.talsafen.subs2";
	private static String _contentUrl = "https://download.translator.example";
	private static String _admobUnitId = "";
	private static String _admobAppId = "";

	/**
	 * Set only after a parse completes without exception. While it is false, each getter call
	 * retries parsing() and the manifest lookups run again.
	 */
	private static boolean parsed;

	public static String getPassportRegisterUrl(Context context) {
		parsing();
		// An empty field, which is the initial state, falls back to the passport_registration_url
		// string resource.
		return !_registrationUrl.isEmpty() ?
				_registrationUrl :
				context.getString(R.string.passport_registration_url);
	}

	public static void setPassportRegisterUrl(String value) {
		_registrationUrl = value;
	}

	public static String getRestorePasswordUrl(Context context) {
		parsing();
		return !_restorePasswordUrl.isEmpty() ?
				_restorePasswordUrl :
				context.getString(R.string.restore_password_url);
	}

	public static void setRestorePasswordUrl(String value) {
		_restorePasswordUrl = value;
	}

	private static final String FILE_NAME = "trru_config.xml";

	/**
	 * Reads a string from the application's meta-data bundle. Returns "" when the key is absent or
	 * the lookup throws, for example when the app has no meta-data bundle.
	 */
	private static String getManifestVal(Context context, String name) {
		String val = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			val = aBundle.getString(name,"");
		}
		catch (Exception e) {
			return "";
		}
		return val;
	}

	public static String getPassportApiUrl(Context context) {
		// The manifest value is applied only before a successful parse; parsing() below can then
		// replace it with the file's value.
		if (!isParsed()) {
			String val = getManifestVal(context, "com.talsafen.pmtappfree_config_passportApiUrl");
			if (!val.isEmpty())
				setPassportApiUrl(val);
		}
		parsing();
		return _passportApiUrl;
	}

	public static void setPassportApiUrl(String value) {
		_passportApiUrl = value.endsWith("/api/Account") ? value : value + "/api/Account";
	}

	public static String getCloudApiUrl(Context context) {
		if (!isParsed()) {
			String		val	= getManifestVal(context, "com.talsafen.pmtappfree_config_cloudApiUrl");
			if (!val.isEmpty())
				setCloudApiUrl(val);
		}
		parsing();
		return _cloudApiUrl;
	}

	public static void setCloudApiUrl(String value) {
		// Same normalisation as the passport URL, using the /api/Favourites suffix.
		_cloudApiUrl = value.endsWith("/api/Favourites") ? value : value + "/api/Favourites";
	}

	public static String getGoogleClientId() {
		parsing();
		return _googleClientId;
	}

	public static void setGoogleClientId(String value) {
		_googleClientId = value;
	}

	public static String getFBClientId() {
		parsing();
		return _FBClientId;
	}

	public static void setFBClientId(String value) {
		_FBClientId = value;
	}

	public static String getVKClientId() {
		parsing();
		return _VKClientId;
	}

	public static void setVKClientId(String value) {
		_VKClientId = value;
	}

	public static String getSubsMothId() {
		parsing();
		return _subScriptionMonthId;
	}

	public static void setSubsMonthId(String value) {
		// Null or empty ids are ignored, so the previous value is kept.
		if (value != null && !value.isEmpty())
			_subScriptionMonthId = value;
	}
	public static String getSubsYearId() {
		parsing();
		return _subScriptionYearId;
	}

	public static void setSubsYearId(String value) {
		if (value != null && !value.isEmpty())
			_subScriptionYearId = value;
	}

	public static String getAdmobUnitId() {
		parsing();
		return _admobUnitId;
	}

	public static void setAdmobUnitId(String value) {
		_admobUnitId = value;
	}

	public static String getAdmobAppId() {
		parsing();
		return _admobAppId;
	}

	public static void setAdmobAppId(String value) {
		_admobAppId = value;
	}

	public static String getContentUrl() {
		parsing();
		return _contentUrl;
	}

	public static void setContentUrl(String value) {
		if (value != null && !value.isEmpty())
			_contentUrl = value.toCharArray()[value.length() - 1] == '/' ? value.substring(0, value.length() - 1) : value;
	}

	/**
	 * Unlike the other setters this is an instance method, but it writes the shared static _url;
	 * ConfigFileHandler calls it through its own ConfigFile instance.
	 */
	public void setUrl(String value) {
		_url = value;
	}

	public static String getUrl(Context context) {
		if (!isParsed()) {
			String val = getManifestVal(context, "com.talsafen.pmtappfree_config_url");
			if (!val.isEmpty())
				_url = val;
		}
		parsing();
		return _url;
	}

	private static void setParsed(boolean value) { ConfigFile.parsed = value; }

	private static boolean isParsed() { return ConfigFile.parsed; }

	/**
	 * Synchronized so that concurrent getters cannot parse the file at the same time. The early
	 * return makes later calls cheap once parsing has succeeded or while the file is absent.
	 */
	private static synchronized void parsing() {
		File configFile = new File(Environment.getExternalStorageDirectory()
				.toString()
				+ "/PROMT/configs/" + FILE_NAME);

		SAXParser parser = null;

		if (!configFile.exists() || isParsed())
			return;

		SAXParserFactory factory = SAXParserFactory.newInstance();

		// the config file lies on shared storage, so external entities are not resolved
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}

		try {
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		ConfigFileHandler fileHandler = new ConfigFileHandler();

		try {
			// The handler writes values straight into this class's static fields as elements are
			// read. parsed is set only if parse returns normally, so after a SAX or IO error the
			// values read so far stay in place and the next getter parses again.
			parser.parse(configFile, fileHandler);
			setParsed(true);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
