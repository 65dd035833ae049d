// Stand-in for Google UMP's UserMessagingPlatform (obfuscated as r2.f_2 in the first commit). With
// no consent required there is no form to show: the dismissed listener hears no error, on the main
// looper.
package r2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {

    /** ConsentForm.OnConsentFormDismissedListener. */
    public interface a_2 {
        void a(e_2 formError);
    }

    /** getConsentInformation(context). */
    public static c_2 a(Context context) {
        return c_2.INSTANCE;
    }

    /** loadAndShowConsentFormIfRequired(activity, listener). */
    public static void b(Activity activity, final a_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(null);
            }
        });
    }
}
