/*
 * Forces the status-bar small icon on each notification passed to the overridden
 * remoteNotificationReceived callback. Any exception is logged at debug level instead of being
 * thrown.
 */
package com.talsafen.push;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.i2_2;
import com.onesignal.t2_2;
import com.onesignal.z3_2;
import com.talsafen.promtservicelib.R;

public class PromtOneSignalReceiver implements z3_2.b0_2 {
	
	public static final String KEY_PUSH_DATA = "PushData";
	/**
	 * Evaluates to "Promt.PushData".
	 */
	public static final String PROMT_KEY_PUSH_DATA = "Promt." + KEY_PUSH_DATA;
	/**
	 * It is built from PromtParseReceiver's class name, so it equals
	 * PromtParseReceiver.BROADCAST_PUSH_MSG.
	 */
	public final static String BROADCAST_PUSH_MSG = PromtParseReceiver.class.getName() + "_push_msg";

    @Override
	public void remoteNotificationReceived(final Context context, final t2_2 notification)  {
		try {
            i2_2 builder = notification.c().p();
            // The extender is only attached to the builder here. It takes effect when the builder
            // is handed back through notification.b.
            builder.T(new NotificationCompat.Extender() {
                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                    return builder.setSmallIcon(R.drawable.statusbaricon);
                }
            });
            notification.b(builder);
		} catch (Exception exc) {
            Log.d("PromtParseReceiver", exc.toString());
		}
	}

}
