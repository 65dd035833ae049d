package com.talsafen.promtservicelib.passport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.configfile.ConfigFile;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The signed-in passport account. Its token (the JSON the passport service answers a sign-in with:
 * access_token, token_type, refresh_token, user_id, email, display_name and, for a subscriber,
 * pay_product_info) is kept in the passport preferences and in a token file; screens that show the
 * account listen for the login broadcasts sent from here.
 */
public class PromtPassportUtils {
	private static final String LOG_TAG = PromtPassportUtils.class.getSimpleName();

	private static final String PREF_NAME = "PassportTestAndroid";
	private static final String PREF_TOKEN = "promtToken";
	private static final String PREF_DEVICE_ID = "deviceId";
	private static final String TOKEN_FILE = "promt_token";

	public static final String ACTION_UPDATE_LOGIN_INFO = "com.talsafen.promtservicelib.passport.UPDATE_LOGIN_INFO";
	public static final String ACTION_UPDATE_LOGIN_PANE = "com.talsafen.promtservicelib.passport.UPDATE_LOGIN_PANE";
	private static final String EXTRA_USER = "user";
	private static final String EXTRA_DESCRIPTION = "description";

	private static final Object lock = new Object();

	public PromtPassportUtils() {
	}

	/**
	 * Receives the login header's new texts, sent by updateLoginInfo.
	 */
	public abstract class UpdateLoginInfoReceiver extends BroadcastReceiver {
		public String getUser(Intent intent) {
			return intent.getStringExtra(EXTRA_USER);
		}

		public String getDescription(Intent intent) {
			return intent.getStringExtra(EXTRA_DESCRIPTION);
		}
	}

	// -----------------------------------------------------------------------------------------
	// Sign-in state

	public static boolean isSignedIn(Context context) {
		return !TextUtils.isEmpty(getPromtToken(context));
	}

	/**
	 * Like isSignedIn, and tells a signed-out user to sign in.
	 */
	public static boolean isSignedIn(Context context, View view) {
		if (isSignedIn(context))
			return true;
		Toast.makeText(view != null ? view.getContext() : context, R.string.core_sign_in_required, Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * True while the signed-in account has a subscription that has not expired.
	 */
	public static boolean isSubscribed(Context context) {
		if (!isSignedIn(context))
			return false;
		return getUserInfoFromToken(context).payProductInfo.isActive();
	}

	public static PromtUserInfo getUserInfoFromToken(Context context) {
		return PromtUserInfo.fromToken(getPromtToken(context));
	}

	// -----------------------------------------------------------------------------------------
	// Token

	/**
	 * The token's JSON text, null when signed out.
	 */
	public static String getPromtToken(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_TOKEN, null);
	}

	/**
	 * null signs out.
	 */
	public static void setPromtToken(Context context, String token) {
		if (token == null)
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(PREF_TOKEN).commit();
		else
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_TOKEN, token).commit();
	}

	/**
	 * The token file's text, "" without one.
	 */
	public static String readTokenFile(Context context) {
		synchronized (lock) {
			File file = getTokenFile(context);
			if (!file.exists())
				return "";
			try {
				return PMTUtils.readBytesToFile(file);
			} catch (Exception e) {
				return "";
			}
		}
	}

	public static void writeTokenFile(String token, Context context) {
		synchronized (lock) {
			try {
				PMTUtils.writeBytesToFile(getTokenFile(context), token.getBytes("UTF-8"));
			} catch (Exception e) {
				Log.e(LOG_TAG, "writeTokenFile", e);
			}
		}
	}

	public static void deleteTokenFile(Context context) {
		synchronized (lock) {
			getTokenFile(context).delete();
		}
	}

	/**
	 * Trades the refresh token for a new token and keeps it, so the account's state (such as a
	 * new subscription) is current. Blocks on the network; failures keep the old token.
	 */
	public static void refreshToken(Context context) {
		String token = readTokenFile(context);
		if (token.isEmpty())
			token = getPromtToken(context);
		if (TextUtils.isEmpty(token))
			return;
		HttpURLConnection conn = null;
		try {
			String refresh = new JSONObject(token).optString("refresh_token");
			if (refresh.isEmpty())
				return;
			String deviceId = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_DEVICE_ID, "");
			byte[] data = ("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8")
					+ "&device_id=" + URLEncoder.encode(deviceId, "UTF-8")).getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(ConfigFile.getPassportApiUrl(context) + "/Token").openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			for (Map.Entry<String, String> entry : PromtClientInfo.getInfoHeaders(context).entrySet())
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", Integer.toString(data.length));
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PMTUtils.copyStream(in, out);
			in.close();
			// Checked to be a JSON object before it replaces the old token.
			String newToken = new JSONObject(out.toString("UTF-8")).toString();
			writeTokenFile(newToken, context);
			setPromtToken(context, newToken);
		} catch (Exception e) {
			Log.e(LOG_TAG, "refreshToken", e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static File getTokenFile(Context context) {
		return new File(context.getFilesDir(), TOKEN_FILE);
	}

	// -----------------------------------------------------------------------------------------
	// Login pane

	/**
	 * Shows the texts in the login header of the open screens.
	 */
	public static void updateLoginInfo(Context context, int userResId, int descriptionResId) {
		Intent intent = new Intent(ACTION_UPDATE_LOGIN_INFO);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_USER, context.getString(userResId));
		intent.putExtra(EXTRA_DESCRIPTION, context.getString(descriptionResId));
		context.sendBroadcast(intent);
	}

	/**
	 * Makes the open screens redraw their login pane from the token.
	 */
	public static void updateLoginPane(Context context) {
		Intent intent = new Intent(ACTION_UPDATE_LOGIN_PANE);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void registerUpdateLoginInfoReceiver(Context context, UpdateLoginInfoReceiver receiver) {
		context.registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_LOGIN_INFO),
				Context.RECEIVER_NOT_EXPORTED);
	}

	public static void unregisterUpdateLoginInfoReceiver(Context context, UpdateLoginInfoReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	}

	public static void registerUpdateLoginPaneReceiver(Context context, BroadcastReceiver receiver) {
		context.registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_LOGIN_PANE),
				Context.RECEIVER_NOT_EXPORTED);
	}

	public static void unregisterUpdateLoginPaneReceiver(Context context, BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	}
}
