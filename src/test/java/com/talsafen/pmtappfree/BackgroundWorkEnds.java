package com.talsafen.pmtappfree;

import android.os.AsyncTask;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * For the tests (registered in META-INF/services): before Robolectric sets up the next test, waits
 * at most 20 s for the AsyncTasks that the last test left running, such as the app's start
 * (PMTActivityHelper's ConnectTask). Their results are then posted while that test's environment
 * still stands and are dropped with its main looper; otherwise a result could run in the next
 * test's set-up, before it has an ActivityThread, and fail it.
 */
public class BackgroundWorkEnds implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
