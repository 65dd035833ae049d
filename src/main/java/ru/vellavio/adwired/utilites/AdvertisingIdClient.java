/*
 * Fetches the advertising id by binding to the Play services identifier service and making one raw
 * binder call. getAdvertisingIdInfo checks the calling thread and that the package is installed,
 * then binds with an AdvertisingConnection. It waits on that connection's one-slot queue for the
 * binder, reads the id through getId, and unbinds in a finally block whatever the outcome.
 */
package ru.vellavio.adwired.utilites;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from the Google Play services identifier service by binding to it
 * directly. Blocks while the service answers, so it must not be called on the main thread. Throws
 * when Play services are missing or the service cannot be bound.
 */
public final class AdvertisingIdClient {

	private static final String GMS_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final int TRANSACTION_GET_ID = 1;

	public static final class AdInfo {
		private final String advertisingId;

		AdInfo(String advertisingId) {
			this.advertisingId = advertisingId;
		}

		public String getId() {
			return advertisingId;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// The binding callback is delivered on the main looper, so waiting for it on that thread
		// could only end in the timeout.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");

		// The result is unused; if the package is not installed, getPackageInfo throws
		// NameNotFoundException, which propagates to the caller.
		context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

		AdvertisingConnection connection = new AdvertisingConnection();
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(GMS_PACKAGE);
		// bindService returns false when no matching service can be bound, which falls through to
		// the IOException below.
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			try {
				return new AdInfo(getId(connection.getBinder()));
			} finally {
				// Unbinding in finally releases the binding even when getBinder times out or the
				// transaction throws.
				context.unbindService(connection);
			}
		}
		throw new IOException("Google Play connection failed");
	}

	private static String getId(IBinder binder) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The service checks this token against its descriptor before handling the call.
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			binder.transact(TRANSACTION_GET_ID, data, reply, 0);
			// Rethrows any exception the remote side wrote into the reply before the id string is
			// read.
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private static final class AdvertisingConnection implements ServiceConnection {
		/**
		 * Capacity one: offer never blocks, and a second connect while the first binder is still
		 * queued is dropped.
		 */
		private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			queue.offer(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		IBinder getBinder() throws Exception {
			// Waits up to ten seconds; null here means the service never connected in that time.
			IBinder binder = queue.poll(10, TimeUnit.SECONDS);
			if (binder == null)
				throw new IOException("Google Play service did not answer");
			return binder;
		}
	}
}
