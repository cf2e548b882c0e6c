/*
 * Firebase messaging service that forwards each refreshed registration token to
 * WarriorFirebaseMessage and gives subclasses a helper for posting a simple notification. The
 * helper wraps the target activity in a one-shot pending intent, adds the default notification
 * sound, and posts on channel "gp", creating that channel first on Android O and later.
 */
package com.talviria.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

public class WarriorFCMService extends FirebaseMessagingService
{
	private static String TAG = "Warrior WarriorFCMService";

	/**
	 * Tapping opens targetActivity and clears activities above it. Request code 0 and notification id 0
	 * mean each new notification replaces the previous one.
	 */
	protected void sendNotification(String title, String messageBody, Class targetActivity, int iconId)
	{
		Intent intent = new Intent(this,targetActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_ONE_SHOT lets the intent fire only once; an explicit mutability flag such as
		// FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this, "gp" ).setSmallIcon(iconId).setContentTitle(title)
				.setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			// Creating a channel whose id already exists does not duplicate it, so running this on
			// every notification is harmless.
			NotificationChannel channel = new NotificationChannel("gp","Channel human readable title",NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		notificationManager.notify(0,notificationBuilder.build());
	}

	@Override
	public void onNewToken(String token)
	{
		Log.d( TAG, "refresh token : "+token );
		// Every new token is sent on so the server can address this device.
		WarriorFirebaseMessage.getInstance().sendToken2Server(token);
	}
}
