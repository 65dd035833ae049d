/*
 * Robolectric test of the licence policy: it must refuse access until a LICENSED answer has been
 * stored for this device, and must refuse that answer read with another device's identity or a raw
 * value placed in its preferences.
 */
package com.talsafen.offlinelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.vending.licensing.Policy;
import com.talsafen.promtservicelib.PMTUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence gate's policy: access only after a stored LICENSED answer of this device. */
@RunWith(RobolectricTestRunner.class)
public class PMTLicensePolicyTest {

    /**
     * Response codes the test feeds to processServerResponse, named here.
     */
    private static final int LICENSED = 0x0100, RETRY = 0x0123;

    @Test
    public void allowsOnlyAStoredLicensedAnswerOfThisDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // The device identity combines the salt, the package name and the hashed Android ID; the
        // last check changes only the hash.
        s2.a_2 device = new s2.a_2(PMTUtils.SALT, context.getPackageName(), PMTUtils.getAndroidIdHash(context));
        assertFalse(new PMTLicensePolicy(context, device).allowAccess()); // no answer yet

        PMTLicensePolicy policy = new PMTLicensePolicy(context, device);
        policy.processServerResponse(Policy.NOT_LICENSED);
        assertFalse(policy.allowAccess());
        policy.processServerResponse(RETRY);
        // A fresh instance reads what was stored, so a RETRY after NOT_LICENSED still grants
        // nothing.
        assertFalse(new PMTLicensePolicy(context, device).allowAccess());

        policy.processServerResponse(LICENSED);
        // The LICENSED answer is persisted: a new instance allows access without a server call.
        assertTrue(new PMTLicensePolicy(context, device).allowAccess());
        // the same stored answer read on another device, or written around the obfuscator
        assertFalse(new PMTLicensePolicy(context, new s2.a_2(PMTUtils.SALT, context.getPackageName(), "another device")).allowAccess());
        // A plain code written straight under lastResponse, not stored through
        // processServerResponse, does not grant access.
        context.getSharedPreferences("com.talsafen.offlinelib.PMTLicensePolicy", Context.MODE_PRIVATE).edit()
                .putString("lastResponse", Integer.toString(LICENSED)).commit();
        assertFalse(new PMTLicensePolicy(context, device).allowAccess());
    }
}
