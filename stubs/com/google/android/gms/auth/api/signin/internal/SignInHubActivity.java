// Stand-in for play-services-auth's sign-in screen: with no Google account service here it answers
// "cancelled" at once. Needs a manifest entry
// (<activity android:name="com.google.android.gms.auth.api.signin.internal.SignInHubActivity" android:exported="false"/>).
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
