// Stand-in for the OneSignal SDK 4.x OSNotification, whose obfuscated name the first commit never
// spells; only the members the code calls, under their obfuscated names.
package com.onesignal;

public class OSNotification {

    private final String mRawPayload;

    OSNotification(String rawPayload) {
        mRawPayload = rawPayload;
    }

    /** getRawPayload(). */
    public String h() {
        return mRawPayload;
    }

    /** mutableCopy(). */
    public i2_2 p() {
        return new i2_2(mRawPayload);
    }
}
