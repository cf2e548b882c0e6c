/*
 * Builds a mail body with blank lines on top for the player's own text, then a separator and a
 * block of details. It opens it with ACTION_SENDTO and a mailto URI, with the app name plus
 * "feedback" as the subject. The user id and device id come from the login and tourist-login
 * singletons when the mail is built.
 */
package com.talviria.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;

/**
 * Opens the player's mail app on a message to the support address (config key
 * "warrior_feedback_mail") carrying the details support needs to find the player: app, version,
 * device, system, language, user and device ids.
 */
public class WarriorFeedbackTools {
    private static final String TAG = "WarriorFeedbackTools";
    private static WarriorFeedbackTools m_Inst;

    public static synchronized WarriorFeedbackTools getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFeedbackTools();
        }
        return m_Inst;
    }

    public void sendFeedbackMail(String language, Activity activity) {
        String appName = WarriorUtil.GetAppName(activity);
        // The leading newlines leave room above the separator, so the player types the message
        // before the details.
        String body = "\n\n-----\n"
                + "App: " + appName + " " + WarriorUtil.GetAppVersionName(activity) + "\n"
                + "Device: " + WarriorUtil.GetModel() + ", Android " + WarriorUtil.GetAndroidVersion() + "\n"
                + "Language: " + language + "\n"
                + "User: " + WarriorGameServerLogin.getInstance().getUserId() + "\n"
                + "Device id: " + WarriorTouristLogin.getInstance().getAndroidId(activity) + "\n";
        // ACTION_SENDTO with a mailto: URI limits the apps that can handle it to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + WarriorGame.getInstance().getGameConfig("warrior_feedback_mail")));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " feedback");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // startActivity throws when no app handles mailto. The exception is caught, so the game
        // goes on with only a log line.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "no mail app: " + e.getMessage());
        }
    }
}
