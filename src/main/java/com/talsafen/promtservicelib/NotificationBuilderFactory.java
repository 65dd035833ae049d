package com.talsafen.promtservicelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationBuilderFactory {

    // для API >= 26
    protected static final String N_CHANNEL_ID = "promt_notification_channel";
    protected static final String N_CHANNEL_NAME = "PROMT";

    /**
     * Создает компоновщик уведомления {@link NotificationCompat.Builder}.
     * Для API >= {@link android.os.Build.VERSION_CODES#O} создает для уведомления канал и использует его при создании.
     * @param context {@link Context}
     * @return созданный NotificationCompat.Builder
     */
    public static NotificationCompat.Builder createBuilder(Context context) {
        // Stays null below API 26, so the builder gets no channel ID there.
        String notificationChannelID = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Если Android >= 8 то создается notificationChannel и ID соханяется в переменной notificationChannelID
            NotificationChannel notificationChannel = new NotificationChannel(N_CHANNEL_ID, N_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            notificationChannelID = N_CHANNEL_ID;
        }

        // Создаем строитель уведомлений
        // Если для Anrdoid >= 8 создан notificationChannel, то его ID передаем в конструктор
        return new NotificationCompat.Builder(
                context, notificationChannelID
        );
    }

}
