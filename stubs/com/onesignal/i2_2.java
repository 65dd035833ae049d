// Stand-in for the OneSignal SDK 4.x OSMutableNotification (obfuscated as i2_2 in the first commit).
package com.onesignal;

import androidx.core.app.NotificationCompat;

public class i2_2 extends OSNotification {

    NotificationCompat.Extender mExtender;

    i2_2(String rawPayload) {
        super(rawPayload);
    }

    /** setExtender(extender). */
    public void T(NotificationCompat.Extender extender) {
        mExtender = extender;
    }
}
