/*
 * Turns an incoming broadcast carrying notification data into a system notification. onReceive
 * looks for a JSON string in the intent extras and reads its title and content. It then posts a
 * big-text notification whose tap opens ActivityMain with the go_to_notification extra, which
 * ActivityMain uses to open the notifications screen. Any failure is caught and only logged.
 */
package com.talsatra.app.talsatra.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.NotificationChannelHelper;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            UiHelper.logDebug("message receive");

            Bundle extras = intent.getExtras();
            String data = null;
            // A null extras bundle throws here and ends in the catch, so no notification is shown.
            Set<String> keys = extras.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The key is matched ignoring case, and the first match wins.
                if (key.equalsIgnoreCase("notification_data")) {
                    data = extras.getString(key);
                    break;
                }
            }
            // Without that key the broadcast is ignored silently.
            if (data != null) {
                JSONObject object = new JSONObject(data);
                String title = JsonUtils.getString(object, "title");
                String body = JsonUtils.getString(object, "content");

                // The channel id comes from the helper and is passed to the builder below, which
                // posts the notification on that channel.
                String channel = NotificationChannelHelper.createChannel(context);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(body);
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.setSummaryText(body);
                Intent intent2 = new Intent(context, ActivityMain.class);
                intent2.putExtra("go_to_notification", true);
                // NEW_TASK is needed to start an activity from a receiver's context, and
                // CLEAR_TASK replaces any existing task so the main screen starts fresh.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // From API level S a PendingIntent must declare its mutability, so IMMUTABLE is
                // added there. UPDATE_CURRENT lets request code 0 be reused with the latest
                // extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent2, flags);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channel);
                builder.setStyle(bigTextStyle);
                builder.setContentTitle(title);
                builder.setContentText(body);
                builder.setSmallIcon(R.drawable.ic_logo);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo));
                builder.setContentIntent(pIntent);
                builder.setDefaults(-1);

                builder.setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary));
                builder.setCategory("reminder");
                builder.setPriority(3);
                builder.setVisibility(1);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The fixed id means each new notification replaces the one still shown instead of
                // stacking.
                notificationManager.notify(1152, notification);

            }
        } catch (Exception e) {
            UiHelper.logDebug("message receive error");
        }
    }
}
