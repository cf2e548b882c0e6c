/*
 * Firebase messaging service that first lets WarriorFCMService handle each new token and incoming
 * message, then logs them. For messages that carry a notification payload, it posts a notification
 * through the inherited sendNotification, using the payload's title and body, the app icon and the
 * main activity class.
 */
package com.vellalia.sdk.warrior;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.vellalia.tt.R;
import com.talviria.fcm.WarriorFCMService;

public class LeyoFCMService extends WarriorFCMService {

    private static final String TAG = "LeyoFCMService";

    public LeyoFCMService() {}

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "FCM service received a new token, token = " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "FCM service on received a message");

        // Data-only messages carry no notification payload.
        RemoteMessage.Notification notification = message.getNotification();
        if (notification == null) {
            return;
        }

        final String mainActivityName = "com.pellavio.leyo.MainActivity";
        try {
            String title = notification.getTitle();
            String body = notification.getBody();
            int iconResId = R.drawable.app_icon;

            // The activity class is resolved by name at run time; if the name does not resolve,
            // the error is logged and no notification is posted for this message.
            Class<?> mainActivityClass = Class.forName(mainActivityName);
            super.sendNotification(title, body, mainActivityClass, iconResId);
        }
        catch (ClassNotFoundException e) {
            Log.e(TAG, "MainActivity not found", e);
        }
    }
}
