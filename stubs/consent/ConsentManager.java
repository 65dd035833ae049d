// Stand-in for the consent helper's ConsentManager (a wrapper around Google UMP, which is not
// served). As with the UMP stand-in in r2, no consent is required here: no privacy options form is
// needed, and asking for it dismisses at once without an error, on the main looper.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentManager {

    /** Called when the privacy options form is closed; formError is null without an error. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(r2.e_2 formError);
    }

    private static ConsentManager instance;

    private ConsentManager() {
    }

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null)
            instance = new ConsentManager();
        return instance;
    }

    public ConsentInfo.RequirementStatus getPrivacyOptionsRequirementStatus() {
        return ConsentInfo.RequirementStatus.NOT_REQUIRED;
    }

    public static void showPrivacyOptionsForm(Activity activity, final OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
