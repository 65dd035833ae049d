// Stand-in for the OneSignal SDK 4.x OSNotificationReceivedEvent (obfuscated as t2_2 in the first
// commit). No notification arrives here, so completing one shows nothing.
package com.onesignal;

public class t2_2 {

    private final OSNotification mNotification;

    t2_2(OSNotification notification) {
        mNotification = notification;
    }

    /** getNotification(). */
    public OSNotification c() {
        return mNotification;
    }

    /** complete(notification). */
    public void b(OSNotification notification) {
    }
}
