/*
 * Registers one default-importance notification channel with vibration and public lock-screen
 * visibility, and returns its fixed id for building notifications. Below Android O, where channels
 * don't exist, it creates nothing and returns null, so callers must accept a null id.
 */
package com.talsatra.app.talsatra.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannelHelper {
    public static String createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "465456";

            String name = "exampleshop";
            String description = "exampleshop android app";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Calling this again with the same id does not add a second channel.
            mNotificationManager.createNotificationChannel(mChannel);

            return channelId;
        }

        return null;
    }
}
