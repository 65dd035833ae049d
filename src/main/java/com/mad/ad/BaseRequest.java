/*
 * Builds the query URL for an ad request. It picks a test or production endpoint and appends a
 * fixed version and site type. Then come device identifiers and hashes from DeviceInfo, a comma
 * list of granted permissions, the caller's placement and format values, the mode flags and an
 * optional size. Every parameter passes through appendParam, which URL-encodes it and drops null
 * or blank values, so absent data just leaves its key out. When no Android id is available, a
 * random id kept in shared preferences feeds the uid instead. Each built URL is also stored in
 * LAST_REQUEST, timestamped and split one parameter per line.
 */
package com.mad.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;

import unnamed.DeviceInfo;

/**
 * Holds only static members; its only state is LAST_REQUEST and the shared preferences entry
 * written by getOrCreateAndroidId.
 */
public final class BaseRequest {

	/**
	 * Parameter names are URL-encoded by appendParam before they are written, so any key value may
	 * be used here.
	 */
	private static final String RESOLUTION_KEY = "resolution";
	private static final String TEST_MODE_KEY = "testmode";
	private static final String DEBUG_KEY = "debug";
	private static final String APP_NAME_KEY = "appname";

	/**
	 * Tokens sent inside the permissions parameter, joined by commas in the order the permission
	 * checks run, not in the order declared here.
	 */
	private static final String NETWORK_PERMISSION = "network";
	private static final String WRITE_CALENDAR_PERMISSION = "write_calendar";
	private static final String READ_CALENDAR_PERMISSION = "read_calendar";
	private static final String PHOTO_ALBUM_PERMISSION = "photoalbum";
	private static final String CALL_PHONE_PERMISSION = "call_phone";
	private static final String SEND_SMS_PERMISSION = "send_sms";
	private static final String FINE_LOCATION_PERMISSION = "fine_location";
	private static final String COARSE_LOCATION_PERMISSION = "coarse_location";
	private static final String NETWORK_STATE_PERMISSION = "network_state";
	private static final String WIFI_STATE_PERMISSION = "wifi_state";
	private static final String LOCATION_PERMISSION = "location";

	/**
	 * Chosen when testMode is true; both API URLs end in "?" so the first parameter can follow
	 * directly.
	 */
	private static final String EMULATOR_BASE_URL = "http://test.ads.example/";
	private static final String EMULATOR_API_URL = EMULATOR_BASE_URL + "api/service/mob?";

	private static final String MADNET_BASE_URL = "http://p.ads.example/";
	private static final String MADNET_API_URL = MADNET_BASE_URL + "mob?";

	/**
	 * The version key is the only one written without a leading "&", because it always comes first
	 * after the "?".
	 */
	private static final String VERSION_KEY = "v";
	private static final String PID_KEY = "pid";
	private static final String PLACEMENT_KEY = "p";
	private static final String SITE_TYPE_KEY = "sitetype";
	private static final String NUM_KEY = "num";
	private static final String DEV_IP_KEY = "devip";
	private static final String FORMAT_KEY = "format";
	private static final String IMEI_KEY = "imei";
	private static final String DID_SHA1_KEY = "didsha1";
	private static final String DID_MD5_KEY = "didmd5";
	private static final String ANDROID_ID_KEY = "androidid";
	private static final String DPID_SHA1_KEY = "dpidsha1";
	private static final String DPID_MD5_KEY = "dpidmd5";
	private static final String MAC_MD5_KEY = "macmd5";
	private static final String MAC_SHA1_KEY = "macsha1";
	private static final String UID_KEY = "uid";
	private static final String OPEN_UDID_KEY = "openudid";
	private static final String OP_KEY = "op";
	private static final String CARRIER_CODE_KEY = "carriercode";
	private static final String CONNECTION_TYPE_KEY = "connectiontype";
	private static final String HEIGHT_KEY = "h";
	private static final String WIDTH_KEY = "w";
	
	/**
	 * Holds the class-load time until buildRequestUrl first runs; after that it holds that call's
	 * time plus its URL.
	 */
	@Deprecated
	public static String LAST_REQUEST=new Date().toString();

	/**
	 * Static synchronized, so calls lock on the class and one call's URL and LAST_REQUEST write
	 * finish before the next begins. Parameter order is fixed: base and device fields,
	 * permissions, caller values, flags, then size.
	 */
	static synchronized String buildRequestUrl(Context context, Dimension dimension, String pid, String placement, int adsNum,
			String format, boolean testMode, boolean debugMode) {

		StringBuilder requestUrlBuilder;
		if (testMode)
			requestUrlBuilder = new StringBuilder(EMULATOR_API_URL);
		else
			requestUrlBuilder = new StringBuilder(MADNET_API_URL);
		// Must be appended before any appendParam call, since those prefix "&" and would otherwise
		// produce "?&".
		requestUrlBuilder
				.append(VERSION_KEY).append("=").append("5205");
		appendParam(requestUrlBuilder, SITE_TYPE_KEY, "2");
		appendParam(requestUrlBuilder, DEV_IP_KEY, DeviceInfo.getDeviceIp(context));
		
		String android_id=DeviceInfo.getAndroidId(context);
		
		
		// The raw id is appended before the fallback below, so a null id leaves out androidid
		// while uid is still sent, built from the stored random id.
		appendParam(requestUrlBuilder, ANDROID_ID_KEY, android_id);
		appendParam(requestUrlBuilder, DPID_SHA1_KEY, DeviceInfo.getAndroidIdSha1(context));
		appendParam(requestUrlBuilder, DPID_MD5_KEY, DeviceInfo.getAndroidIdMd5(context));
		
		// Reassigned only for the uid; the androidid, dpidsha1 and dpidmd5 parameters above
		// already used the raw value.
		android_id=getOrCreateAndroidId(context, android_id);
		appendParam(requestUrlBuilder, UID_KEY, DeviceInfo.generateUid(new String[]{android_id}));
		appendParam(requestUrlBuilder, IMEI_KEY, DeviceInfo.getImei(context));
		appendParam(requestUrlBuilder, DID_SHA1_KEY, DeviceInfo.getDeviceIdSha1(context));
		appendParam(requestUrlBuilder, DID_MD5_KEY, DeviceInfo.getDeviceIdMd5(context));
		appendParam(requestUrlBuilder, MAC_MD5_KEY, DeviceInfo.getMacMd5(context));
		appendParam(requestUrlBuilder, MAC_SHA1_KEY, DeviceInfo.getMacSha1(context));
		appendParam(requestUrlBuilder, APP_NAME_KEY, DeviceInfo.getAppName(context));
		appendParam(requestUrlBuilder, OP_KEY, DeviceInfo.getOperatorName(context));
		appendParam(requestUrlBuilder, CARRIER_CODE_KEY, DeviceInfo.getCarrierCode(context));
		appendParam(requestUrlBuilder, CONNECTION_TYPE_KEY, DeviceInfo.getConnectionType(context));
		appendParam(requestUrlBuilder, RESOLUTION_KEY , DeviceInfo.getResolution(context));
		
		// Each granted permission adds one token. With INTERNET and ACCESS_FINE_LOCATION granted
		// this yields "network,fine_location", which appendParam encodes as
		// "network%2Cfine_location".
		StringBuilder permissionsBuilder=new StringBuilder();
		if(context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)==PackageManager.PERMISSION_GRANTED)
			appendPermission(NETWORK_PERMISSION,permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")==PackageManager.PERMISSION_GRANTED)
			appendPermission(COARSE_LOCATION_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED)
			appendPermission(FINE_LOCATION_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(NETWORK_STATE_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(WIFI_STATE_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR")==PackageManager.PERMISSION_GRANTED)
			appendPermission(WRITE_CALENDAR_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.READ_CALENDAR")==PackageManager.PERMISSION_GRANTED)
			appendPermission(READ_CALENDAR_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(PHOTO_ALBUM_PERMISSION, permissionsBuilder);
		// With no permission granted the string is empty, and appendParam then omits the
		// permissions parameter entirely.
		appendParam(requestUrlBuilder, "permissions", permissionsBuilder.toString());
		
		
		
		appendParam(requestUrlBuilder, PID_KEY, pid);
		appendParam(requestUrlBuilder, PLACEMENT_KEY, placement);
		// A count of 0 or less is still sent, because "0" or "-1" is not blank after trimming.
		appendParam(requestUrlBuilder, NUM_KEY, ""+adsNum);
		appendParam(requestUrlBuilder, FORMAT_KEY, format);
		
		
		// Boolean.toString never returns blank, so both flags are always present even when false.
		appendParam(requestUrlBuilder, TEST_MODE_KEY, Boolean.toString(testMode));
		appendParam(requestUrlBuilder, DEBUG_KEY, Boolean.toString(debugMode));
		
		// Without a dimension, h and w are omitted and the server gets no size.
		if(dimension!=null)
		{
			appendParam(requestUrlBuilder, HEIGHT_KEY, String.valueOf(dimension.getHeigth()));			
			appendParam(requestUrlBuilder, WIDTH_KEY, String.valueOf(dimension.getWidth()));			
		}
		
		String s=requestUrlBuilder.toString();
		// Replacing "&" puts one key=value per line; any "&" inside a value is already encoded as
		// %26, so only separators split.
		LAST_REQUEST=new Date()+"\n"+s.replaceAll("&", "\n");
		return requestUrlBuilder.toString();
	}

	/**
	 * Repeats the base, device and permission steps of buildRequestUrl and returns the open
	 * builder, so a caller can append more parameters. It does not write LAST_REQUEST and is not
	 * synchronized.
	 */
	private static StringBuilder buildBaseParams(Context context, boolean testMode) {
		StringBuilder requestUrlBuilder;
		if (testMode)
			requestUrlBuilder = new StringBuilder(EMULATOR_API_URL);
		else
			requestUrlBuilder = new StringBuilder(MADNET_API_URL);
		requestUrlBuilder
				.append(VERSION_KEY).append("=").append("5205");
		appendParam(requestUrlBuilder, SITE_TYPE_KEY, "2");
		appendParam(requestUrlBuilder, DEV_IP_KEY, DeviceInfo.getDeviceIp(context));
		
		String android_id=DeviceInfo.getAndroidId(context);
		
		
		appendParam(requestUrlBuilder, ANDROID_ID_KEY, android_id);
		appendParam(requestUrlBuilder, DPID_SHA1_KEY, DeviceInfo.getAndroidIdSha1(context));
		appendParam(requestUrlBuilder, DPID_MD5_KEY, DeviceInfo.getAndroidIdMd5(context));
		
		android_id=getOrCreateAndroidId(context, android_id);
		appendParam(requestUrlBuilder, UID_KEY, DeviceInfo.generateUid(new String[]{android_id}));
		appendParam(requestUrlBuilder, IMEI_KEY, DeviceInfo.getImei(context));
		appendParam(requestUrlBuilder, DID_SHA1_KEY, DeviceInfo.getDeviceIdSha1(context));
		appendParam(requestUrlBuilder, DID_MD5_KEY, DeviceInfo.getDeviceIdMd5(context));
		appendParam(requestUrlBuilder, MAC_MD5_KEY, DeviceInfo.getMacMd5(context));
		appendParam(requestUrlBuilder, MAC_SHA1_KEY, DeviceInfo.getMacSha1(context));
		appendParam(requestUrlBuilder, APP_NAME_KEY, DeviceInfo.getAppName(context));
		appendParam(requestUrlBuilder, OP_KEY, DeviceInfo.getOperatorName(context));
		appendParam(requestUrlBuilder, CARRIER_CODE_KEY, DeviceInfo.getCarrierCode(context));
		appendParam(requestUrlBuilder, CONNECTION_TYPE_KEY, DeviceInfo.getConnectionType(context));
		appendParam(requestUrlBuilder, RESOLUTION_KEY , DeviceInfo.getResolution(context));
		
		StringBuilder permissionsBuilder=new StringBuilder();
		if(context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)==PackageManager.PERMISSION_GRANTED)
			appendPermission(NETWORK_PERMISSION,permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")==PackageManager.PERMISSION_GRANTED)
			appendPermission(COARSE_LOCATION_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED)
			appendPermission(FINE_LOCATION_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(NETWORK_STATE_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(WIFI_STATE_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR")==PackageManager.PERMISSION_GRANTED)
			appendPermission(WRITE_CALENDAR_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.READ_CALENDAR")==PackageManager.PERMISSION_GRANTED)
			appendPermission(READ_CALENDAR_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(PHOTO_ALBUM_PERMISSION, permissionsBuilder);
		appendParam(requestUrlBuilder, "permissions", permissionsBuilder.toString());
		return requestUrlBuilder;
	}
	
	/**
	 * Runs the same eight permission checks and writes the result as one permissions parameter
	 * into the caller's builder.
	 */
	private static void appendPermissions(Context context, StringBuilder builder)
	{
		StringBuilder permissionsBuilder=new StringBuilder();
		if(context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)==PackageManager.PERMISSION_GRANTED)
			appendPermission(NETWORK_PERMISSION,permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")==PackageManager.PERMISSION_GRANTED)
			appendPermission(COARSE_LOCATION_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED)
			appendPermission(FINE_LOCATION_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(NETWORK_STATE_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(WIFI_STATE_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.WRITE_CALENDAR")==PackageManager.PERMISSION_GRANTED)
			appendPermission(WRITE_CALENDAR_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission("android.permission.READ_CALENDAR")==PackageManager.PERMISSION_GRANTED)
			appendPermission(READ_CALENDAR_PERMISSION, permissionsBuilder);
		if(context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
			appendPermission(PHOTO_ALBUM_PERMISSION, permissionsBuilder);
		appendParam(builder, "permissions", permissionsBuilder.toString());
	}
	
	/**
	 * Adds a comma only when the builder already has content, so the list never starts or ends
	 * with a separator.
	 */
	private static void appendPermission(String permission, StringBuilder permissionsBuilder)
	{
		if(permissionsBuilder.length()>0)
			permissionsBuilder.append(",");
		permissionsBuilder.append(permission);
	}

	/**
	 * A null value or one that trims to "" adds nothing. Otherwise key and value are encoded with
	 * URLEncoder's default-charset form, so appendParam(sb, "op", " a b ") appends "&op=a+b".
	 */
	static void appendParam(StringBuilder sb, String key, Object value) {
		if (value != null) {
			String val = value.toString().trim();
			if (val.length() != 0) {
				sb.append("&").append(URLEncoder.encode(key)).append("=")
						.append(URLEncoder.encode(val));
			}
		}
	}
	
	// Falls back to a random id kept in shared preferences when no Android id is available
	private static String getOrCreateAndroidId(Context context, String android_id)
	{
		// Only null triggers the fallback; an empty string from DeviceInfo is returned unchanged.
		if(android_id==null)
		{
			android_id=context.getSharedPreferences("andKey", 0).getString("androidId", null);
			if(android_id==null)
			{
				SecureRandom random=new SecureRandom();
				// A 32-bit non-negative random number printed in hex without leading zeros, so it
				// is 1 to 8 characters; for example 255 becomes "ff".
				android_id=new BigInteger(32, random).toString(16);
				// commit writes synchronously, so later calls read this same id and the uid stays
				// stable across requests and restarts.
				context.getSharedPreferences("andKey", 0).edit().putString("androidId", android_id).commit();
			}
		}
		return android_id;
	}
}
