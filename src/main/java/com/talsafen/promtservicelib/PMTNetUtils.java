/*
 * Static network helpers. They check connectivity through ConnectivityManager and
 * TelephonyManager, probe a URL with HttpURLConnection, test text against a URL-shaped regex, and
 * open URLs in an external browser or WebViewActivity. The debug and roaming fields act as a
 * shared switch: after setDebugRoaming(true), isRoaming returns whatever setManualRoaming stored
 * instead of asking the system. The shorter openURL overloads delegate to the five-argument one;
 * OPEN_URL_DEFAULT_BROWSER supplies the browser choice when none is passed.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Сетевые утилиты
 *
 */
public class PMTNetUtils {

	/**
	 * When true, isRoaming skips the system query and returns the roaming field.
	 */
	private static boolean debug = false;
	private static boolean roaming = false;
	/**
	 * This public, mutable value is read on every two-argument openURL call, so changing it
	 * affects all later calls made that way.
	 */
	public static boolean OPEN_URL_DEFAULT_BROWSER = true;
	
	/**
	 * Только для отладки. Возвращает, включён ли отладочный режим roaming.
	 */
	public static boolean getDebugRoaming() {
		return debug;
	}

	/**
	 * Только для отладки. Возвращает значение roaming, заданное вручную.
	 */
	public static boolean getManualRoaming() {
		return roaming;
	}

	/**
	 * Есть ли в устройстве телефонный модуль.
	 * @param context
	 * @return true or false.
	 */
	public static boolean isConnectedToMobile(Context context)
	{
		try{

			TelephonyManager TelMng = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			int TelPhoneType = TelMng.getPhoneType();

			// Any phone type other than NONE counts, so this reports that a telephony radio
			// exists, not that a mobile data link is active.
			return (TelPhoneType != TelephonyManager.PHONE_TYPE_NONE) ? true : false;

		} catch (SecurityException e) {
			e.printStackTrace();

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isConnectedToWifi(Context context) {
		try {
			ConnectivityManager connManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network this returns null; the dereference below then throws
			// NullPointerException, which the RuntimeException catch turns into false.
			NetworkInfo activeNet = connManager.getActiveNetworkInfo();

			if((activeNet.getType() == ConnectivityManager.TYPE_WIFI) && activeNet.isConnected()) {
				return true;
			}

		} catch (RuntimeException e) {

		}
		
		return false;
	}
	
	public static boolean isNetworkConnected(Context context) {
		
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if ( connectivityManager == null )
			return false;
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		if ( networkInfo == null )
			return false;
		
		// A network that is still connecting already counts as connected.
		return networkInfo.isConnectedOrConnecting();
	}
	
	public static boolean isRoaming(Context context) {
		if ( debug ) {
			return getManualRoaming();
		}
		
		try {
			
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			
			// All three conditions must hold; a null network, meaning no active connection, gives
			// false.
			return networkInfo != null && networkInfo.isRoaming() && networkInfo.isConnectedOrConnecting();
			
		} catch ( SecurityException e ) {
			
			return false;
		}
	}

	public static boolean isSiteExist(String urlName){
		URL url = null;
		HttpURLConnection connection = null;
		try {
			// Any name containing a character in the range А to я is reported as existing without
			// any network request.
			if(Pattern.compile(".*?[А-я]+.*?").matcher(new String(urlName)).matches())
				return true;
			//If don't see http:// in url, add http://
			if(!urlName.startsWith("http://") && !urlName.startsWith("https://"))
				urlName = "http://" + urlName;
			url = new URL(urlName);
			connection = (HttpURLConnection)(url.openConnection());
			connection.setDoInput(true);

			connection.connect();

			// Every status except 404 counts as existing, including 500. An unreachable host or a
			// malformed URL ends in a catch block and gives false, and the finally block
			// disconnects whenever a connection object was created.
			return (connection.getResponseCode() != 404)? true : false;
		}
		catch (IOException e) {
			e.getStackTrace();
		}
		catch (RuntimeException e){
			e.getStackTrace();
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	public static boolean findPTSServices(){
		return false;
	}

	/**
	 *
	 * @param text - проверяемая строка
	 * @return true/false
	 */
	public static boolean isURL(String text){
		boolean result = false;
		// Optional http or https scheme, optional www prefix, then host characters (Latin letters,
		// digits, hyphen, dot, Cyrillic U+0410 to U+044F), then a dot, a two- or three-letter
		// ending and an optional path. For example, "ya.ru/news" matches but "site.info" does not,
		// because its ending has four letters.
		final String regexp1 = "^(https?\\://)?(www.)?[a-zA-Z0-9\\-\\.\\u0410-\\u044F]+\\.[a-zA-Z\\u0410-\\u044F]{2,3}(/\\S*)?(/.*?)?";

		try {
			Pattern prePattern = Pattern.compile(regexp1);
			Matcher matcher = prePattern.matcher(text);
			if (matcher.matches()) {
				int start = matcher.regionStart();
				int end = matcher.regionEnd();
				if (end-start == text.length()) {
					result = true;
				}
			}
		} catch (NullPointerException e) {
		}
		return result;
	}

	public static boolean isWifiEnabled(Context context) {
		try {
			
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			
			// This uses isAvailable rather than isConnected, so an active Wi-Fi network counts
			// even before it finishes connecting.
			return	netInfo != null && netInfo.isAvailable() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
			
		} catch ( SecurityException e ) {
			
			return false;
		}
			
	}
	
	public static void openURL(Context context, String url) {
		openURL(context, url, OPEN_URL_DEFAULT_BROWSER, null);
	}
	
	/**
	 * Только для отладки. Включает режим, в котором isRoaming возвращает
	 * значение, заданное через setManualRoaming.
	 * 
	 * @param debugRoaming
	 */
	public static void setDebugRoaming(boolean debugRoaming) {
		debug = debugRoaming;
	}
	
	/**
	 * Только для отладки.
	 * 
	 * @param mRoaming
	 */
	public static void setManualRoaming(boolean mRoaming) {
		roaming = mRoaming;
	}
	
	/**
	 * Открывает указанный URL через встроенный или сторонний браузер.
	 * 
	 * @param context
	 * @param url
	 * @param openInBrowser
	 * @param userAgent
	 * @param additionalParams - дополнительные параметры, которые нужно передать в Интент. 
	 * При значении null не учитывается.
	 */
	@SuppressLint("InlinedApi")
	public static void openURL(Context context, String url, boolean openInBrowser, String userAgent, Map<String, Boolean> additionalParams) {
		try {

			Intent intent;
			
			// The user agent travels as a header Bundle under Browser.EXTRA_HEADERS, and only on
			// the external-browser path.
			if (openInBrowser) {
				intent = new Intent(Intent.ACTION_VIEW);
				if (userAgent != null) {
					Bundle bundle = new Bundle();
					bundle.putString("User-Agent", userAgent);
					intent.putExtra(Browser.EXTRA_HEADERS, bundle);
				}
			} else {
				// An explicit intent to WebViewActivity; the userAgent argument is not used on
				// this path.
				intent = new Intent(context, WebViewActivity.class);
			}
			
			intent.setData(Uri.parse(url)); 
			
			if (additionalParams != null) {
				Set<Entry<String, Boolean>> set = additionalParams.entrySet();
				for (Iterator<Entry<String, Boolean>> iterator = set.iterator(); iterator.hasNext();) {
					Entry<String, Boolean> param = iterator.next();
					// Each map entry becomes a boolean extra under its key; a null map adds
					// nothing.
					intent.putExtra(param.getKey(), param.getValue());
				}
			}
			
			PMTUtils.startOutActivity(context, intent);

		} catch ( Exception e ) {

			// Any exception while building or starting the intent is swallowed, and the user sees
			// only the generic err_unknown toast.
			Toast.makeText(context, R.string.err_unknown, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Открывает указанный URL через встроенный или сторонний браузер.
	 * 
	 * @param context
	 * @param url
	 * @param openInBrowser
	 * @param userAgent
	 */
	@SuppressLint("InlinedApi")
	public static void openURL(Context context, String url, boolean openInBrowser, String userAgent) {
		openURL(context, url, openInBrowser, userAgent, null);	
	}
}
