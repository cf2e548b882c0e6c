/*
 * Sets up Firebase Cloud Messaging on the client: createDefaultChannel registers the app's default
 * notification channel from string resources, and initFirebaseDeviceToken asks FCM for the device
 * token asynchronously and only logs the result. The single instance is created on the first
 * getInstance call and holds no state, so the two methods can be called in either order.
 */
package com.vellalia.sdk.firebase;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vellalia.sdk.warrior.NotificationApiHelper;
import com.vellalia.tt.R;

public class FirebaseUtil {

    private static FirebaseUtil instance = null;
    private static final String TAG = "FirebaseUtil";

    public FirebaseUtil() { }

    public static FirebaseUtil getInstance() {
        if (instance == null) {
            instance = new FirebaseUtil();
        }
        return instance;
    }

    // Notification channels exist only from Android 8.0 (API 26) on.
    public void createDefaultChannel(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String channelId = activity.getString(R.string.default_notification_channel_id);
        String channelName = activity.getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // IMPORTANCE_LOW shows notifications on this channel without sound; creating a channel
        // whose id already exists makes no duplicate, so calling this on every launch is fine.
        notificationManager.createNotificationChannel(NotificationApiHelper.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
    }

    public void initFirebaseDeviceToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure the exception is only logged; no retry is scheduled and no token is
                // passed anywhere.
                if (!task.isSuccessful()) {
                    Log.d(TAG, "fetching FCM device token failed, reason = " + task.getException());
                    return;
                }

                // Get FCM token.
                String token = task.getResult();
                Log.d(TAG, "fetching FCM device token success, token = " + token);
            }
        });
    }
}
