/*
 * Broadcast receiver that posts the Notification carried in the intent extras under the id from
 * the NOTIFICATION_ID extra. On Android 8.0 and later, it first creates a high-importance channel.
 */
package com.vellalia.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MyNotificationPublisher extends BroadcastReceiver {
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    /**
     * The public no-argument constructor lets the system instantiate the receiver when a broadcast
     * is delivered.
     */
    public MyNotificationPublisher() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification =intent.getParcelableExtra(NOTIFICATION);

        // Channels are required from API 26 on; creating one again with an existing id does not
        // fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("d_channel", "NOTIFICATION_CHANNEL_NAME", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Defaults to 0, so intents without an id all post under id 0 and replace one another.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
    }
}
