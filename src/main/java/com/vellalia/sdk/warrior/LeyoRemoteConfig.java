/*
 * A lazily created single instance whose getRemoteConfigs builds one fixed JSON object and sends
 * it to Unity via UnityPlayer.UnitySendMessage, addressed to the OnAndroidMessage method of
 * UGlobalGameObject.
 */
package com.vellalia.sdk.warrior;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class LeyoRemoteConfig {

    private static final String TAG = "LeyoRemoteConfig";

    private static LeyoRemoteConfig m_inst = null;

    public LeyoRemoteConfig() { }

    public static LeyoRemoteConfig getInstance() {
        if (m_inst == null) {
            m_inst = new LeyoRemoteConfig();
        }

        return m_inst;
    }

    public void getRemoteConfigs(Activity activity) {
        // Sends a fixed test remote config to Unity.
        try {

            // The payload sent is
            // {"remoteConfig":{"state":2,"value":"test1","duration":1,"end_time":0}}, the same on
            // every call.
            JSONObject notifyMsg = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", 2);
            jsonObject.put("value", "test1");
            jsonObject.put("duration", 1);
            jsonObject.put("end_time", 0);
            notifyMsg.put("remoteConfig", jsonObject);

            Log.d(TAG, "remote config callback: " + notifyMsg.toString());
            // Any exception from building the JSON or from the reflective call ends the method
            // silently, so a missing UnityPlayer class gives neither a message nor a log line.
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = cls.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(cls, "UGlobalGameObject", "OnAndroidMessage", notifyMsg.toString());
        }
        catch (Exception e) {
        }
    }
}
