/*
 * Gathers device, network and installed-app details as strings or JSON for use in requests. Each
 * getter reads a system service or Build field through the stored Context independently. Most
 * catch any exception, log it and return an empty string, while the advertising id and app list
 * return null on failure. getUDID is derived from getMACAddress, and replaceSpaces turns spaces
 * into %20 so values can go into URLs.
 */
package ru.vellavio.adwired.utilites;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class AWDeviceInfo {
	private Context context;


	public AWDeviceInfo(Context context) {
		this.context = context;
	}

    /**
     * Blank or null input is returned unchanged; otherwise every space becomes %20, so "Galaxy
     * Note" gives "Galaxy%20Note".
     */
    public String replaceSpaces(String str) {
        return (!Utilites.isEmptyString(str) ? str.replace(" ", "%20") : str);
    }

	public String getAdvertisingId() {
		// Get adid
		String id = null;
		try {
			// Returns null when the lookup throws, so callers must handle a missing id.
			AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			id = adInfo.getId();
		} catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
		}
		return id;
	}

	public String getModel() {
        return replaceSpaces(Build.MODEL);
	}

	public String getBrand() {
        return replaceSpaces(Build.BRAND);
	}


	public String getUDID() {
        // Keeps only the letters and digits of the MAC address, so 02:00:00:00:00:00 becomes
        // 020000000000; an unreadable address gives an empty string.
        return Utilites.getLetterOrDigitCharacters(getMACAddress());
	}

	public String getAWUID() {
        String result;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null result into the text "null", so a missing value
            // still hashes to a fixed number instead of throwing.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // The ANDROID_ID hash fills the high 64 bits and the device and SIM hashes fill the
            // low ones. Replacing the four hyphens of the 36-character UUID with 0 and appending
            // 0000 yields 40 hex characters. No spaces remain, so replaceSpaces changes nothing.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            result = deviceUuid.toString();
            result = result.replace('-', '0');
            result += "0000";
            result = replaceSpaces(result);

        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            result = "";
        }
        return result;
    }

    public String getPackageName() {
        String result;
        try {
            // Appends -android to the app's package name, so a.b.c becomes a.b.c-android.
            result = context.getPackageName() + "-android";
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            result = "";
        }
        return result;
    }

    public String getPlatform() {
        return "Android";
    }


    public String getReleaseVersion() {
        return Build.VERSION.RELEASE;
	}

	public String getScreenWidth() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Pixel width of the default display as a decimal string, such as "1080".
		return String.valueOf(display.getWidth());
	}


	public String getScreenHeight() {
        String result;
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            result = String.valueOf(display.getHeight());
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            result = "";
        }
        return result;
    }

    public String getAndroidId() {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            androidId = "";
        }
        return androidId;
    }

	public String getIMEI() {
        String deviceId;
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = mTelephonyMgr.getDeviceId();
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            deviceId = "";
        }
        return deviceId;
    }

	public String getOperatorName() {
        String simOperatorName;
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simOperatorName = mTelephonyMgr.getSimOperatorName();
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            simOperatorName = "";
        }
        return simOperatorName;
    }

	public String getMACAddress() {
        String macAddress;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            macAddress = "";
        }
        return macAddress;
    }

	/**
	 * Возвращается массив JSON массив названий не системных приложений
     */
	public JSONArray getAppsInfo() {
        // Stays null when the PackageManager is missing or listing fails. Otherwise it holds the
        // package names of every installed app without FLAG_SYSTEM, and may be an empty array.
        JSONArray jsonArr = null;
		try {
	        ArrayList<String> listApps = new ArrayList<String>();
	        
	        PackageManager pm = context.getPackageManager();
	        if (pm != null) {
		        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		    	
		        // loop through all apps
		    	for (ApplicationInfo appInfo : packages) {
		    		// leave out system apps
		    		if (!isSystemPackage(appInfo)) {
		    			listApps.add(appInfo.packageName);
		    		}
		    	}
                jsonArr = new JSONArray(listApps);
	        }
		} catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
		}
		return jsonArr;
	}
	
	private boolean isSystemPackage(ApplicationInfo pkgInfo) {
		// True only when the FLAG_SYSTEM bit is set in the app's flags; null gives false.
		return pkgInfo != null && ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
}
