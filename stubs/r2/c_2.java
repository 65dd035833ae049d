// Stand-in for Google UMP's ConsentInformation (obfuscated as r2.c_2 in the first commit). No
// consent server is reached here: the update answers on the main looper that no consent is
// required, after which ads may be requested.
package r2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class c_2 {

    /** OnConsentInfoUpdateFailureListener. */
    public interface a_2 {
        void a(e_2 formError);
    }

    /** OnConsentInfoUpdateSuccessListener. */
    public interface b_2 {
        void a();
    }

    static final c_2 INSTANCE = new c_2();

    private volatile boolean mCanRequestAds = false;

    public void requestConsentInfoUpdate(Activity activity, d_2 params, final b_2 onSuccess, a_2 onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCanRequestAds = true;
                onSuccess.a();
            }
        });
    }

    public boolean canRequestAds() {
        return mCanRequestAds;
    }
}
