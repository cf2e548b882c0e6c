/*
 * Thin factories for Notification.Builder with a channel id, NotificationChannel and
 * NotificationChannelGroup. Each of these constructors exists only from API 26, so callers must
 * check the SDK level first, as FirebaseUtil.createDefaultChannel does.
 */
package com.vellalia.sdk.warrior;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;

public final class NotificationApiHelper {

    // do nothing, just a placeholder.
    public static void placeholder() { }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup createChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

}
