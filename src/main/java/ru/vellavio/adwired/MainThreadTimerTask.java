package ru.vellavio.adwired;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * TimerTask whose work runs on the main thread: the Timer's own thread only posts it, so
 * executeInMainThread may touch views.
 */
abstract class MainThreadTimerTask extends TimerTask {

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void run() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				executeInMainThread();
			}
		});
	}

	public abstract void executeInMainThread();
}
