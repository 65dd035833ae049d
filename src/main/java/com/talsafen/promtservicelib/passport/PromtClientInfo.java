/*
 * Builds the headers naming the calling app, its version, the Android release and the device
 * language; refreshToken sets them on its token request.
 */
package com.talsafen.promtservicelib.passport;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Headers that tell the passport service which app asks.
 */
public class PromtClientInfo {

	public static Map<String, String> getInfoHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		// Stays "" when the package lookup throws, so the version header is still sent, only
		// empty.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		headers.put("X-Client-App", context.getPackageName());
		headers.put("X-Client-Version", version);
		headers.put("X-Client-OS", "Android " + Build.VERSION.RELEASE);
		headers.put("X-Client-Lang", Locale.getDefault().getLanguage());
		return headers;
	}
}
