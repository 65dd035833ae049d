// Stand-in for the OneSignal SDK 4.x OSNotificationReceivedEvent (obfuscated as t2_2 in the first
// commit). No notification arrives here by itself; completing one only keeps the notification to
// be shown.
package com.onesignal;

public class t2_2 {

    private final OSNotification mNotification;

    OSNotification mCompleted;

    t2_2(OSNotification notification) {
        mNotification = notification;
    }

    /** getNotification(). */
    public OSNotification c() {
        return mNotification;
    }

    /** complete(notification). */
    public void b(OSNotification notification) {
        mCompleted = notification;
    }
}
