/*
 * Base activity that follows network connectivity and roaming, switching between a traffic-saving
 * mode and normal online mode. It also offers static helpers for the about dialog and for stopping
 * phrase-book updates. onCreate registers a connectivity receiver that calls changeNetwork, and on
 * the first event or on a new connection that calls networkConnected. networkConnected either asks
 * about roaming through onShowRoamingDialog or leaves economy mode through setEconomyTraffic. The
 * static flags are shared by every instance and static caller; the preference flag stays false
 * until it is loaded from SharedPreferences. Subclasses hook in by overriding onNetworkConnect,
 * onNetworkDisconnect, onMinimizeTraffic, onStartPreferences and onClickYesRoamingDialog.
 */
package com.talsafen.promtservicelib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.test.EmulationRoaming;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity
{
	public MainActivity()
	{
		super();
	}

	public static final String MINIMIZE_TRAFFIC_ACTION = "com.talsafen.promtservicelib.MINIMIZE_TRAFFIC_ACTION";

	/**
	 * Cached result of the last isMinimizeTrafficMode or setEconomyTraffic call; being static, it
	 * is shared across activities.
	 */
	private static boolean minimizeTrafficMode;//признак режима экономии трафика
	/**
	 * In-memory copy of the user preference, written only by the private setter, which the
	 * SharedPreferences overloads below call.
	 */
	private static boolean prefMinimizeTraffic;//экономить трафик

	/**
	 * Shows a cancelable informational dialog; any exception is swallowed, so the caller never
	 * fails because of it.
	 */
	public static void alertEconomyTrafficDialog(Context context)
	{
		try
		{
			androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
			b.setMessage(R.string.pb_off_func_on_roaming_text).setTitle(context.getApplicationInfo().labelRes)
			 .setIcon(context.getApplicationInfo().icon).setCancelable(true).setPositiveButton(R.string.ok, null).show();
		}
		catch(Exception e)
		{
		}
	}

	public static boolean getPrefMinimizeTraffic()
	{
		return prefMinimizeTraffic;
	}

	private static void setPrefMinimizeTraffic(boolean prefMinimizeTraffic)
	{
		MainActivity.prefMinimizeTraffic = prefMinimizeTraffic;
	}

	/**
	 * The mode is on only when the preference is on and the device is roaming; if the check
	 * throws, the previously cached value is returned unchanged.
	 */
	public static boolean isMinimizeTrafficMode(Context context)
	{
		try
		{
			minimizeTrafficMode = getPrefMinimizeTraffic() && PMTNetUtils.isRoaming(context);
		}
		catch(Exception e)
		{
		}
		return minimizeTrafficMode;
	}

	public static void showAbout(Context context)
	{
		showAbout(context, null);
	}

	/**
	 * Builds the about dialog from the about layout: the version, the license and privacy texts
	 * (each hidden when its string is empty), a mail link and, for some locales, link rows. A
	 * NameNotFoundException is ignored silently and other runtime exceptions are printed; in both
	 * cases no dialog appears.
	 */
	public static void showAbout(Context context, DialogInterface.OnDismissListener onDismissListener)
	{
		try
		{
			TextView tvVer;
			TextView tvEmail;
			LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.about, null);
			tvVer = (TextView) view.findViewById(R.id.tvVer);
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			tvVer.setText(context.getString(R.string.app_ver_string) + " " + packageInfo.versionName);
			TextView tv = (TextView) view.findViewById(R.id.tvLicense);
			String mes = context.getString(R.string.app_license_message);
			if(mes != null && !mes.isEmpty())
			{
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(Html.fromHtml(mes));
				tv.setVisibility(View.VISIBLE);
			}
			else
				tv.setVisibility(View.GONE);
			tv = (TextView) view.findViewById(R.id.tvPrivacyPolicy);
			mes = context.getString(R.string.app_privacy_policy_message);
			if(mes != null && !mes.isEmpty())
			{
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(Html.fromHtml(mes));
				tv.setVisibility(View.VISIBLE);
			}
			else
				tv.setVisibility(View.GONE);
			tvEmail = (TextView) view.findViewById(R.id.tvEmail);
			tvEmail.setMovementMethod(LinkMovementMethod.getInstance());
			String title = context.getString(R.string.app_name_about);
			// When app_name_about is empty, app_name is used both in the mail text and in the
			// title view.
			if(title.isEmpty())
				title = context.getString(R.string.app_name);
			// The format string receives the title and then versionName as its two arguments, in
			// that order.
			tvEmail.setText(
				Html.fromHtml(String.format(context.getString(R.string.app_send_message), title, packageInfo.versionName)));
			((TextView) view.findViewById(R.id.tvAppTitle)).setText(title);

			String link = context.getResources().getString(R.string.promt_link_caption);
			final String ln1 = context.getResources().getString(R.string.promt_link);

			TextView tvLnk = (TextView) view.findViewById(R.id.tvPromtLinkCaption);
			TextView tvLnk2 = (TextView) view.findViewById(R.id.tvPromtLink);

			String l = context.getResources().getString(R.string.id_loc);
			// Only these two locale values touch the link rows; for any other locale the rows keep
			// the visibility set in the layout.
			if(l.equalsIgnoreCase("en") || l.equalsIgnoreCase("ru"))
			{
				if(ln1 == null || ln1.isEmpty() || link == null || link.isEmpty())
				{ //скрываем
					tvLnk2.setVisibility(View.GONE);
					tvLnk.setVisibility(View.GONE);
				}
				else
				{
					tvLnk2.setVisibility(View.VISIBLE);
					tvLnk.setVisibility(View.VISIBLE);
					tvLnk2.setMovementMethod(LinkMovementMethod.getInstance());
					tvLnk2.setText(Html.fromHtml(ln1));
					tvLnk.setText(link);
				}
			}
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
			// The listener may be null, which is what the one-argument overload passes.
			builder.setView(view).setTitle(R.string.about_title).setIcon(context.getApplicationInfo().icon)
					.setOnDismissListener(onDismissListener)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					}).show();
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Older variant using the framework AlertDialog: the title is always app_name, and there are
	 * no link rows, no app title view and no dismiss listener.
	 */
	public static void showAbout_oldgui(Context context)
	{
		try
		{
			TextView tvVer;
			TextView tvEmail;
			LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.about, null);
			tvVer = (TextView) view.findViewById(R.id.tvVer);
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			tvVer.setText(context.getString(R.string.app_ver_string) + " " + packageInfo.versionName);
			TextView tv = (TextView) view.findViewById(R.id.tvLicense);
			String mes = context.getString(R.string.app_license_message);
			if(mes != null && !mes.isEmpty())
			{
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(Html.fromHtml(mes));
				tv.setVisibility(View.VISIBLE);
			}
			else
				tv.setVisibility(View.GONE);
			tv = (TextView) view.findViewById(R.id.tvPrivacyPolicy);
			mes = context.getString(R.string.app_privacy_policy_message);
			if(mes != null && !mes.isEmpty())
			{
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(Html.fromHtml(mes));
				tv.setVisibility(View.VISIBLE);
			}
			else
				tv.setVisibility(View.GONE);
			tvEmail = (TextView) view.findViewById(R.id.tvEmail);
			tvEmail.setMovementMethod(LinkMovementMethod.getInstance());
			String title = context.getString(R.string.app_name);
			tvEmail.setText(
				Html.fromHtml(String.format(context.getString(R.string.app_send_message), title, packageInfo.versionName)));

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(view).setTitle(R.string.about_title).setIcon(
				context.getApplicationInfo().icon).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			}).show();
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	public static final int START_PREFERENCE_REQUEST_CODE = 259;

	/**
	 * A null context is ignored, and the stop broadcast is sent only while a phrase-book install
	 * is in progress.
	 */
	public static void stopUpdatePhraseBook(Context context)
	{
		if(context == null)
			return;
		if(PhraseBookHelper.hasInstallingPhraseBook())
		{
			Intent intent = new Intent(PhraseBookInstallerService.ACTION_STOP);
			context.sendBroadcast(intent);
		}
	}

	//************************* Объект Activity *********************************************

	protected BroadcastReceiver mNetworkStateIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only connectivity changes are handled; this filter is registered in onCreate and
			// unregistered in onDestroy.
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
				changeNetwork();
		}
	};

	/**
	 * Set in onResume and cleared in onPause; the roaming question is shown only while this is
	 * true.
	 */
	protected boolean isActivityVisible;
	/**
	 * True from onCreate until the first connectivity broadcast, which always goes to
	 * networkConnected whatever the current state is.
	 */
	protected boolean isFirstConnection;
	/**
	 * Last known connectivity, so that changeNetwork reacts only to transitions.
	 */
	public boolean hasConnection = false;

	/**
	 * Reports roaming to analytics and optionally hides the roaming-emulation dialog; exceptions
	 * are swallowed.
	 */
	public void onRoaming(boolean hideEmulation)
	{
		try
		{
			Tracker.eventRoaming(true);
			//скрывает диалог "эмуляции роуминга"
			if (hideEmulation){
				EmulationRoaming.hide();
			}
		}
		catch(Exception e)
		{
		}
    };

    /**
     * When the mode is switched off while the network is up, only onNetworkConnect runs. In every
     * other case the method ends in onNetworkDisconnect: for example, newValue true first
     * broadcasts through onMinimizeTraffic and then marks the tracker offline.
     */
    protected void setEconomyTraffic(boolean newValue)
	{
		minimizeTrafficMode = newValue;
		if(!newValue)
		{
			if(PMTNetUtils.isNetworkConnected(this))
			{
				onNetworkConnect();
				return;
			}
		}
		else
			onMinimizeTraffic();
		onNetworkDisconnect();
	}

	protected void onNetworkDisconnect()
	{
		Tracker.setOnlineMode(false);
	}

	protected void onMinimizeTraffic()
	{
		// The broadcast is limited to this app's package, and any phrase-book update in progress
		// is then stopped.
		Intent i = new Intent(MINIMIZE_TRAFFIC_ACTION);
		i.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(i);
		stopUpdatePhraseBook(this);
	}

    protected void onNetworkConnect()
	{
		Tracker.setOnlineMode(true);
    }

	/**
	 * When roaming, the decision goes through the roaming dialog path; otherwise economy mode is
	 * switched off.
	 */
	protected void networkConnected()
	{
		if(PMTNetUtils.isRoaming(this))
			onShowRoamingDialog();
		else
			setEconomyTraffic(false);
	}

	protected void onStartPreferences()
	{
	}

	/**
	 * The dialog is not cancelable, so the user must pick a button. The positive button opens
	 * preferences through the hook, the neutral button (labelled no) only closes, and the negative
	 * button (labelled yes) runs the runnable on the UI thread.
	 */
	public void alertEconomyTrafficDialogTwo(Context context, int messageId, final Runnable runnable)
	{
		try
		{
			androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
			b.setMessage(messageId).setTitle(context.getApplicationInfo().labelRes)
					.setIcon(context.getApplicationInfo().icon).setCancelable(false).setPositiveButton(R.string.pref_dialog_title,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							onStartPreferences();
						}
					}).setNeutralButton(R.string.no, null).setNegativeButton(R.string.yes,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							runOnUiThread(runnable);
						}
					}).show();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * When the preference is on, economy mode is enabled without asking. Once
	 * Dialogs.isShowRoamingDlg is set, later calls switch economy off without asking. An invisible
	 * activity returns without changing the mode or setting the flag, so the question can still
	 * come up on a later event.
	 */
	protected void onShowRoamingDialog()
	{
		if(getPrefMinimizeTraffic())
		{
            setEconomyTraffic(true);
		}
		else
		{
			if(Dialogs.isShowRoamingDlg == true)
			{
				setEconomyTraffic(false);
				return;
			}
			if(!isActivityVisible)
				return;
			// The flag is set before showing, so a second broadcast that arrives while the dialog
			// is open does not stack another dialog.
			Dialogs.isShowRoamingDlg = true;
			androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this);
			b.setMessage(R.string.roaming_alert2).setTitle(getApplicationInfo().labelRes)
					.setIcon(getApplicationInfo().icon).setCancelable(false).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
                            setEconomyTraffic(true);

                            // Subclass hook that runs after economy mode has been enabled.
                            onClickYesRoamingDialog();
						}
					}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
                            setEconomyTraffic(false);
						}
					}).show();
		}
	}
	
	public void onClickYesRoamingDialog()
	{
	}

	/**
	 * Debug roaming is reset first. Real roaming is reported and the emulation dialog hidden;
	 * otherwise debug roaming follows EmulationRoaming.ENABLE. On a later (non-first) connection,
	 * a one-shot timer fires after 5000 ms; when the connector is null it calls
	 * helper.initApp(false, true), and it then cancels the timer so its thread ends.
	 */
	public void networkConnected_PMTProjActivity(final IPromtConnector connector, final PMTActivityHelper helper)
	{
		PMTNetUtils.setDebugRoaming(false);
		if(PMTNetUtils.isRoaming(this))
			onRoaming(true);
		else
			PMTNetUtils.setDebugRoaming(EmulationRoaming.ENABLE);
		if(!isFirstConnection)
		{
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						//если своя активити, то проверяем что запущено, иначе имеем ошибку соединения - connector.CONNECTION_FAILURE
						if(connector == null)
							helper.initApp(false, true);
						timer.cancel();
						timer.purge();
					}
					catch(Exception e)
					{
					}
				}
			}, 5000);
		}
	}

    /**
     * Returns early when PhraseBookHelper reports the check flag. Otherwise it starts the check
     * and, 15000 ms later, runs runShowUpdatePhraseBook on the UI thread through the decor view.
     */
    public void checkUpdatePhraseBook()
	{
		try
		{
			if(PhraseBookHelper.isCheckUpdatePhraseBook())
				return;
			PhraseBookHelper.runCheckForNewPhraseBook(this, null);

			//проверяем что поменялись словари и если надо, то показываем сообщение
			getWindow().getDecorView().postDelayed(runShowUpdatePhraseBook, 15000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The first call after onCreate always runs networkConnected, even when offline, and leaves
	 * hasConnection as onCreate set it. Later calls act only on transitions: if hasConnection is
	 * false and the device is now connected, networkConnected runs and hasConnection becomes true;
	 * repeating the same state does nothing.
	 */
	public void changeNetwork()
	{
		if(isFirstConnection)
		{
			networkConnected();
			isFirstConnection = false;
			return;
		}
		boolean newVal = PMTNetUtils.isNetworkConnected(this);
		if(newVal == hasConnection)
			return;
		if(newVal && !hasConnection)
			networkConnected();
		else if(!newVal && hasConnection)
			onNetworkDisconnect();
		hasConnection = newVal;
	}

	/**
	 * Invalidates the options menu only when an action bar is available.
	 */
	protected void InvalidateOptionsMenu()
	{
		if (PMTUtils.hasActionBar())
		{
			invalidateOptionsMenu();
		}
	}

	/**
	 * With an action bar, a subtitle and home-as-up are set, and tapping home opens About. Without
	 * one, the title is removed; requestWindowFeature has to come before any content is set. The
	 * initial connectivity is read before the receiver is registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean hasActionBar = PMTUtils.hasActionBar();
		try
		{
			if(hasActionBar)
			{
				ActionBar actionBar = getActionBar();
				actionBar.setSubtitle(R.string.app_name_small);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			else
			{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}
		catch(Exception e)
		{
		}
		isFirstConnection = true;
		hasConnection = PMTNetUtils.isNetworkConnected(this);
		registerReceiver(mNetworkStateIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Unregistering a receiver that was never registered throws, so the failure is
			// swallowed.
			unregisterReceiver(mNetworkStateIntentReceiver);
		}
		catch(Exception e)
		{
		}
		super.onDestroy();
	}

	public boolean isLangRussian()
	{
		// Compares the default locale's three-letter ISO language code with "rus".
		return Locale.getDefault().getISO3Language().equals("rus");
	}

	public boolean isTablet()
	{
		return PMTUtils.isTablet(MainActivity.this);
	}

	public boolean isPortrait()
	{
		int orientation = getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The home item opens About with an empty dismiss listener; an exception in either path is
	 * swallowed and the item is still reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Handle item selection
			switch(item.getItemId())
			{
			case android.R.id.home:
				showAbout(this, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		catch(Exception e)
		{
		}
		return true;
	}

	// запуск проверки обновления разговорников и информирование пользователя
	Runnable runShowUpdatePhraseBook = new Runnable()
	{
		// Skipped in economy mode; the update message appears only when the server phrase-book
		// list has been loaded and the activity is not finishing.
		public void run()
		{
			try
			{
				if(isMinimizeTrafficMode(MainActivity.this))
					return;
				if(PhraseBookHelper.getServerPhraseBooks() != null && !isFinishing())
					PhraseBookHelper.showUpdatePhraseBookMessage(MainActivity.this);
			}
			catch(Exception e)
			{
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		isActivityVisible = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isActivityVisible = false;
	}

    /**
     * Reads the preference (false by default and false on any exception), caches it in the static
     * flag and returns it.
     */
    public static boolean getPrefMinimizeTraffic(SharedPreferences sp, String prefName)
    {
        boolean res = false;
        try
		{
			res = sp.getBoolean(prefName, false);
		}
		catch (Exception e)
		{
		}
		setPrefMinimizeTraffic(res);
        return res;
    }

    /**
     * The cache is set first, then the preference is committed synchronously, then the analytics
     * event is sent. If the commit throws, the cache keeps the new value and no event is sent.
     */
    public static void setPrefMinimizeTraffic(SharedPreferences sp, String prefName, boolean newValue)
    {
        try
		{
			setPrefMinimizeTraffic(newValue);
            sp.edit().putBoolean(prefName, newValue).commit();
            Tracker.eventPrefMinimizeTrafficOnRoaming(newValue);
        }
		catch (Exception e)
		{
		}
    }

}
