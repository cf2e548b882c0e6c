package com.talviria.warriorAnalytics;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

/**
 * The studio's event tracking; events go out through WarriorThinkingAnalytics, which holds the
 * ones tracked before init until init runs.
 */
public class WarriorAnalytics {
    private static WarriorAnalytics m_Inst;

    public static synchronized WarriorAnalytics getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorAnalytics();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        WarriorThinkingAnalytics.getInstance().init(act);
    }

    // The launch event, once per start of the SDK.
    public void active() {
        event("app_active", new JSONObject());
    }

    public void event(String eventName, Map<String, Object> properties) {
        event(eventName, new JSONObject(properties));
    }

    public void event(String eventName, JSONObject properties) {
        WarriorThinkingAnalytics.getInstance().track(eventName, properties);
    }
}
