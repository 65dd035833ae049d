// Stand-in for the VK Android SDK's VK object (obfuscated as q4.d_2 in the first commit). There is
// no VK here: login opens the stand-in auth screen, which is cancelled at once, and the result is
// reported to the callback as a failed (cancelled) login.
package q4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public class d_2 {

    /** The request code VK's auth screen answers under. */
    private static final int VK_APP_AUTH_CODE = 282;

    /** initialize(context). */
    public static void q(Context context) {
    }

    /** login(activity, scopes). */
    public static void s(Activity activity, Collection<r4.f_2> scopes) {
        activity.startActivityForResult(new Intent(activity, VKAuthActivity.class), VK_APP_AUTH_CODE);
    }

    /** logout(). */
    public static void t() {
    }

    /** onActivityResult(requestCode, resultCode, data, callback): true when it was VK's result. */
    public static boolean u(int requestCode, int resultCode, Intent data, r4.b_2 callback) {
        if (requestCode != VK_APP_AUTH_CODE) {
            return false;
        }
        callback.onLoginFailed(new t4.f_2("User cancelled the login"));
        return true;
    }
}
