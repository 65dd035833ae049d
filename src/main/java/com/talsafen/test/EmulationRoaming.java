/*
 * Shows an ongoing notification that, while ENABLE is set, lets a tester flip the manual roaming
 * flag in PMTNetUtils by tapping it. show() creates one static instance, which posts the
 * notification and registers two receivers. A tap broadcasts SET_MONUAL_ROAMING; that receiver
 * picks the new value, waits one second off the UI thread, then on the UI thread stores the flag,
 * reposts the notification and sends MY_CONNECTIVITY_ACTION. The second receiver handles that by
 * clearing mainActivity.hasConnection and calling changeNetwork(). hide() unregisters both
 * receivers, cancels the notification and drops the instance, so a later show() starts over.
 */
package com.talsafen.test;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.R;

public class EmulationRoaming
{
	/**
	 * While false, show() returns at once, but hide() still tears down an instance that already
	 * exists.
	 */
	public static boolean ENABLE = false;

	public final static String TEXT_TEST_ROAMING_OFF = "Роуминг ВЫКЛЮЧЕН";
	public final static String TEXT_TEST_ROAMING_ON = "Роуминг ВКЛЮЧЕН";

	/**
	 * A fixed id, so each toggle replaces the same notification and hideNotifyRoaming cancels it.
	 */
	protected static int ID_NOTIFY_TEST_ROAMING = 2505;
	/**
	 * Non-null once createNotifyRoaming has run on this instance, which makes repeat calls return
	 * early.
	 */
	private NotificationManager notificationManager = null;

	public final static String MY_CONNECTIVITY_ACTION = "com.talsafen.test.MY_CONNECTIVITY_CHANGE";
	public final static String SET_MONUAL_ROAMING = "com.talsafen.test.SET_MONUAL_ROAMING";

	/**
	 * The single shared instance; null means no test notification is up.
	 */
	static EmulationRoaming emulRoaming;

	protected BroadcastReceiver brSetRoaming = null;
	MainActivity mainActivity;

	public EmulationRoaming(MainActivity mainActivity)
	{
		super();
		this.mainActivity = mainActivity;
	}

	public static void hide()
	{
		if (emulRoaming != null)
			emulRoaming.hideNotifyRoaming();

		emulRoaming = null;
	}

	public static void show(MainActivity mainActivity)
	{
		try
		{
			if (!ENABLE)
				return;

			if (emulRoaming == null)
			{
				// Runs only when the notification is not shown yet, so each new notification
				// starts with manual roaming off.
				PMTNetUtils.setManualRoaming(false);
				PMTNetUtils.setDebugRoaming(true);

				// The instance is stored before the notification is built, so show() called again
				// while it exists does nothing.
				emulRoaming = new EmulationRoaming(mainActivity);
				emulRoaming.createNotifyRoaming();
			}
		} catch (Exception e)
		{
		}
	}

	public void createNotifyRoaming()
	{
		if (notificationManager != null)
		{
			return;
		}

		notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		// The implicit intent carries the action that brSetRoaming filters on, so a tap is
		// delivered to that receiver.
		PendingIntent contentIntent = PendingIntent.getBroadcast(mainActivity, -1, new Intent(SET_MONUAL_ROAMING), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Right after show(), the flag was just set to false, so the first title is the OFF text.
		String contentText = (PMTNetUtils.getManualRoaming() ? TEXT_TEST_ROAMING_ON : TEXT_TEST_ROAMING_OFF);

		NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(mainActivity)
				.setContentText("Нажми чтобы поменять").setContentTitle(contentText)
				.setLargeIcon(BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.statusbaricon))
				.setSmallIcon(R.drawable.statusbaricon)
				.setContentIntent(contentIntent)
				.setTicker(contentText)
				.setOngoing(true);
		// The same builder is kept by the receiver below and reposted with a new title on each
		// toggle.
		notificationManager.notify(ID_NOTIFY_TEST_ROAMING, builder.build());

		brSetRoaming = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equalsIgnoreCase(SET_MONUAL_ROAMING))
				{
					// The new value is read when the tap arrives but is only stored after the
					// one-second delay.
					final boolean roaming = !PMTNetUtils.getManualRoaming();

					final String contentText = (roaming ? TEXT_TEST_ROAMING_ON : TEXT_TEST_ROAMING_OFF);

					// The sleep runs on a plain thread so the UI thread is not blocked; the state
					// change then returns to it via runOnUiThread.
					new Thread(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								Thread.sleep(1000);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							mainActivity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									PMTNetUtils.setDebugRoaming(true);
									PMTNetUtils.setManualRoaming(roaming);
									// onRoaming(false) runs only when switching on; switching off
									// makes no call here.
									if (roaming)
									{
										mainActivity.onRoaming(false);
									}

									try
									{
										builder.setContentTitle(contentText);
										builder.setTicker(contentText);
										NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
										notificationManager.notify(ID_NOTIFY_TEST_ROAMING, builder.build());
										// Received by mNetworkStateIntentReceiverTest, so
										// changeNetwork runs after the flag has changed.
										mainActivity.sendBroadcast(new Intent(MY_CONNECTIVITY_ACTION));
									} catch (Exception e)
									{
									}
								}
							});
						}
					}).start();

					// The toast appears at once with the new text, before the delayed change takes
					// effect.
					Toast.makeText(context, contentText, Toast.LENGTH_SHORT).show();
				}
			}

		};

		// Not exported, so only broadcasts from this app arrive; the notification's PendingIntent
		// is sent as this app and still gets through.
		mainActivity.registerReceiver(brSetRoaming, new IntentFilter(SET_MONUAL_ROAMING), Context.RECEIVER_NOT_EXPORTED);

		mainActivity.registerReceiver(mNetworkStateIntentReceiverTest, new IntentFilter(MY_CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);

	}

	public void hideNotifyRoaming()
	{
		try
		{
			// Each unregister has its own try, so one that throws (for example, a receiver that
			// was never registered) does not stop the rest.
			mainActivity.unregisterReceiver(mNetworkStateIntentReceiverTest);
		} catch (Exception e)
		{
		}

		try
		{
			if (brSetRoaming != null)
			{
				mainActivity.unregisterReceiver(brSetRoaming);
				brSetRoaming = null;
			}
		} catch (Exception e)
		{
		}

		try
		{
			// notificationManager is not cleared, so this instance cannot post again; hide()
			// discards it instead.
			if (notificationManager != null)
				notificationManager.cancel(ID_NOTIFY_TEST_ROAMING);
		} catch (Exception e)
		{
		}
	}

	private static void log(String s)
	{
	}

	protected BroadcastReceiver mNetworkStateIntentReceiverTest = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(MY_CONNECTIVITY_ACTION))
			{
				// The flag is cleared before changeNetwork() is called.
				mainActivity.hasConnection = false;
				mainActivity.changeNetwork();
			}
		}
	};

	private final static String LOG_TAG = "EmulationRoaming";
}
