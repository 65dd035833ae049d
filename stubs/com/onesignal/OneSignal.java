// Stand-in for the OneSignal SDK 4.x class OneSignal under its real name, as the SDK's own
// DirectReceiptReporter calls it: only its error log.
package com.onesignal;

public class OneSignal {

    public enum LOG_LEVEL {
        ERROR
    }

    static void Log(LOG_LEVEL level, String message, Throwable throwable) {
        android.util.Log.e("OneSignal", message, throwable);
    }
}
