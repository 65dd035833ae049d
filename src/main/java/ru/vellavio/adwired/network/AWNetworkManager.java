/*
 * Decides whether a banner may be shown given the device's current network. getConnectionType
 * classifies the active network and isTypeConnected supplies the shared test for a usable network.
 * isSuitableByConnectionType compares the result with the banner's required connection type and
 * offline flag, then logs the verdict.
 */
package ru.vellavio.adwired.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.utilites.AWLog;

public class AWNetworkManager {
	
	/**
	 * @return текущий тип подключения.
     */
	protected static AWConnectionType getConnectionType(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		if (activeNetwork == null)
			return AWConnectionType.OFFLINE;

		// A roaming or unavailable network counts as no network. Wi-Fi maps to CONNECTION_WIFI,
		// and mobile maps to CONNECTION_3G unless its subtype is EDGE or GPRS. Those subtypes, and
		// every other network type, fall through to OFFLINE, so CONNECTION_ANY is never returned.
		if (isTypeConnected(activeNetwork)) {
			switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return AWConnectionType.CONNECTION_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				if (activeNetwork.getSubtype() != TelephonyManager.NETWORK_TYPE_EDGE	&& activeNetwork.getSubtype() != TelephonyManager.NETWORK_TYPE_GPRS) {
					return AWConnectionType.CONNECTION_3G;
				}
				break;
			}
		}
		return AWConnectionType.OFFLINE;
	}

    public static boolean isAnyTypeConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networksInfo = connManager.getAllNetworkInfo();
        if (networksInfo != null) {
        for (NetworkInfo networkInfo : networksInfo)
            if (isTypeConnected(networkInfo)) return true;
        }
        return false;
    }

    protected static boolean isTypeConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() && !networkInfo.isRoaming();
    }

    public static boolean isSuitableByConnectionType(AdBanner banner, Context context) {

        boolean isAvailable = true;
		AWConnectionType connectionType = getConnectionType(context);
		switch (connectionType) {
		// When offline, only the banner's own offline flag counts. When online, a banner asking
		// for CONNECTION_ANY passes, and one asking for a specific type passes only on that type:
		// a 3G-only banner on Wi-Fi gives false.
		case OFFLINE:
			isAvailable = banner.isShowOffline();
			break;
		case CONNECTION_WIFI:
            isAvailable = (banner.getConnectionType() == AWConnectionType.CONNECTION_ANY || banner.getConnectionType() == AWConnectionType.CONNECTION_WIFI);
            break;
		case CONNECTION_3G:
            isAvailable = (banner.getConnectionType() == AWConnectionType.CONNECTION_ANY || banner.getConnectionType() == AWConnectionType.CONNECTION_3G);
            break;
		}
		
		AWLog.getInstance().isSuitableByConnectionType(isAvailable);
        return isAvailable;
	}
}
