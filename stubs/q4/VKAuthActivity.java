// Stand-in for the VK Android SDK's auth screen: with no VK here it answers "cancelled" at once.
// Needs a manifest entry (<activity android:name="q4.VKAuthActivity" android:exported="false"/>).
package q4;

import android.app.Activity;
import android.os.Bundle;

public class VKAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
