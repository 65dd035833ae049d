// Stand-in for the OneSignal SDK 4.x OSNotificationOpenedResult (obfuscated as s2_2 in the first
// commit).
package com.onesignal;

public class s2_2 {

    private final OSNotification mNotification;

    s2_2(OSNotification notification) {
        mNotification = notification;
    }

    /** getNotification(). */
    public OSNotification d() {
        return mNotification;
    }
}
