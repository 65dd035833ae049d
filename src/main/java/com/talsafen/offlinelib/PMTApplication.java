package com.talsafen.offlinelib;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.talsafen.offlinelib.account.OneInAppBilling;
import com.talsafen.promtservicelib.IOfflineDictionary;
import com.talsafen.promtservicelib.IOfflineDictionaryInstallation;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.OfflineDictionary2;
import com.talsafen.promtservicelib.OfflineDictionary2Installation;
import com.talsafen.promtservicelib.PMTUtils;

import java.io.File;

/**
 * Application base of the offline builds. It owns the connector shared by every screen (the
 * version's subclass creates it in getConnector) and the offline dictionary, which is opened on
 * first use from the "offlineDict" folder under the data location and closed while the data is
 * moved or replaced.
 */
public abstract class PMTApplication extends Application {

	/**
	 * Shared connector; subclasses create it once in getConnector.
	 */
	protected IPromtConnector _connector = null;

	private static PMTApplication _instance = null;

	/**
	 * Every use of the offline dictionary holds this lock (see PMTActivityHelper.doTranslateOffline),
	 * so closing it never races a lookup.
	 */
	private static final Object _offlineDictionarySync = new Object();
	private static OfflineDictionary2Installation _offlineDictionaryInstallation = null;
	private static OfflineDictionary2 _offlineDictionary = null;

	/**
	 * Set while LocationDialogPreferences moves the data; the clipboard service skips translation
	 * meanwhile.
	 */
	private boolean _dataLocationChanging = false;

	public abstract IPromtConnector getConnector(Context context);

	/**
	 * The version with in-app billing returns its billing object.
	 */
	public OneInAppBilling getBilling() {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;

		initAppMetrica();
	}

	/**
	 * A debuggable build is a developer version.
	 */
	public boolean isDeveloperVersion() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Metrics are sent only from release builds.
	 */
	public boolean isNeedAppMetrica() {
		return !isDeveloperVersion();
	}

	protected void initAppMetrica() {
	}

	public static Object getOfflineDictionarySync() {
		return _offlineDictionarySync;
	}

	/**
	 * Opens the installation on first use. Returns null when no dictionary is installed (its
	 * config.xml is missing or unreadable).
	 */
	public static IOfflineDictionaryInstallation getOfflineDictionaryInstallation() {
		synchronized (_offlineDictionarySync) {
			if (_offlineDictionaryInstallation == null && _instance != null) {
				File dir = new File(PMTUtils.getExternalFilesDir(_instance).concat("/offlineDict"));
				OfflineDictionary2Installation installation = new OfflineDictionary2Installation(dir, _instance, false);
				if (!installation.isValid())
					return null;
				_offlineDictionaryInstallation = installation;
			}
			return _offlineDictionaryInstallation;
		}
	}

	public static IOfflineDictionary getOfflineDictionary() {
		synchronized (_offlineDictionarySync) {
			if (_offlineDictionary == null && getOfflineDictionaryInstallation() != null)
				_offlineDictionary = new OfflineDictionary2(_offlineDictionaryInstallation);
			return _offlineDictionary;
		}
	}

	/**
	 * Closes the dictionary databases, for example before the store installs or removes files. The
	 * next get opens them again.
	 */
	public static void closeOfflineDictionary() {
		synchronized (_offlineDictionarySync) {
			if (_offlineDictionaryInstallation != null)
				_offlineDictionaryInstallation.close();
			_offlineDictionaryInstallation = null;
			_offlineDictionary = null;
		}
	}

	public void setDataLocationChanging(boolean changing) {
		_dataLocationChanging = changing;
	}

	public boolean isDataLocationChanging() {
		return _dataLocationChanging;
	}

	/**
	 * Called before the data is moved: the dictionary files must not stay open.
	 */
	public void beforeChangeDataPath() {
		closeOfflineDictionary();
	}

	/**
	 * Called after the data has moved: the dictionary is reopened from the new location on its
	 * next use.
	 */
	public void updateDataLocation() {
		closeOfflineDictionary();
	}
}
