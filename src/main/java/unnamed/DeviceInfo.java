/*
 * Gathers device and network details for banner requests, each read through its own system service
 * with every exception turned into null. The hashed variants pass a raw id (Android id, IMEI or
 * Wi-Fi MAC) through hash, which returns null for a null input. A missing id therefore gives a
 * null digest rather than a digest of nothing.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Device parameters of a banner request. Each getter returns null when the value cannot be read;
 * ids are also sent as lower-case hex SHA-1 and MD5 hashes.
 */
public class DeviceInfo {

	/**
	 * The first IPv4 address of a network interface that is not the loopback.
	 */
	public static String getDeviceIp(Context context) {
		try {
			// Any failure while enumerating, including a null enumeration handed to
			// Collections.list, ends in the catch and yields null.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// A four-byte address is IPv4, and IPv6 addresses have sixteen. The first
					// match in enumeration order wins.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAndroidIdSha1(Context context) {
		return hash("SHA-1", getAndroidId(context));
	}

	public static String getAndroidIdMd5(Context context) {
		return hash("MD5", getAndroidId(context));
	}

	public static String getImei(Context context) {
		try {
			// Without the phone-state permission this throws SecurityException, which is caught
			// and returns null.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceIdSha1(Context context) {
		return hash("SHA-1", getImei(context));
	}

	public static String getDeviceIdMd5(Context context) {
		return hash("MD5", getImei(context));
	}

	public static String getMacMd5(Context context) {
		return hash("MD5", getMacAddress(context));
	}

	public static String getMacSha1(Context context) {
		return hash("SHA-1", getMacAddress(context));
	}

	private static String getMacAddress(Context context) {
		try {
			// The Wi-Fi service is taken from the application context rather than the passed one.
			return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The application's label.
	 */
	public static String getAppName(Context context) {
		try {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getOperatorName(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * MCC and MNC of the network operator, e.g. "25001".
	 */
	public static String getCarrierCode(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * "wifi" or "mobile" for the active network; null without one.
	 */
	public static String getConnectionType(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (info == null)
				return null;
			// Every type other than Wi-Fi, such as ethernet, is reported as "mobile".
			return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Screen size in pixels as "WIDTHxHEIGHT".
	 */
	public static String getResolution(Context context) {
		// Unlike the other getters this has no try, so a failure here reaches the caller.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	/**
	 * SHA-1 of the given ids joined; null ids are left out.
	 */
	public static String generateUid(String[] ids) {
		StringBuilder joined = new StringBuilder();
		// Ids are joined with no separator: {"ab", null, "c"} becomes "abc".
		for (String id : ids)
			if (id != null)
				joined.append(id);
		return hash("SHA-1", joined.toString());
	}

	private static String hash(String algorithm, String value) {
		if (value == null)
			return null;
		try {
			// The input is hashed as UTF-8 bytes, so the same id gives the same digest on every
			// device.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
