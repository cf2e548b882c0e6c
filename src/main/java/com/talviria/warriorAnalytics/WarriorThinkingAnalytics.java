/*
 * Builds one JSON record per event or user-property change and stamps its time when it is
 * recorded. The record is either queued in m_Pending or posted at once, depending on whether init
 * has set the context. init loads or creates the distinct id and then flushes the queue, so held
 * records get the id and account at send time but keep their original #time. Every public method
 * synchronizes on the instance, which guards the queue, the timers and the delegate.
 */
package com.talviria.warriorAnalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events and user properties to the studio's BI collector, one POST per record on HttpThread:
 * {"#type": "track" | "user_set" | "user_add" | "user_setOnce" | ..., "#event_name", "#distinct_id",
 * "#account_id" (game-server user), "#time" (ms), "properties"}. Tracked events carry the common
 * properties of the super-properties delegate and, after timeEvent, "#duration" in seconds. The
 * distinct id is made once per install. Records arriving before init (Adjust's conversion data
 * can) are held and sent at init.
 */
public class WarriorThinkingAnalytics {
    private static final String TAG = "WarriorThinkingAnalytics";
    private static final String COLLECTOR_URL = "https://warrior-bi.example/bi/receive/add/event?appId=%s";
    private static WarriorThinkingAnalytics m_Inst;

    /**
     * Null until init; a non-null value is the sign that init ran and that records can be sent.
     */
    private Context m_Context;
    private String m_DistinctId = "";
    private WarriorThinkingSetSuperPropertiesListener m_SuperPropertiesListener;
    /**
     * Maps an event name to the timeEvent clock in milliseconds; the entry is removed by the next
     * track of that name.
     */
    private final Map<String, Long> m_TimedEvents = new HashMap<>();
    /**
     * Records made before init, which init sends in the order they arrived.
     */
    private final List<JSONObject> m_Pending = new ArrayList<>();

    public static synchronized WarriorThinkingAnalytics getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorThinkingAnalytics();
        }
        return m_Inst;
    }

    public synchronized void init(Context context) {
        // A second init is ignored, so the context and id from the first call stay.
        if (m_Context != null) {
            return;
        }
        m_Context = context.getApplicationContext();
        SharedPreferences sp = m_Context.getSharedPreferences("warrior_thinking", Context.MODE_PRIVATE);
        m_DistinctId = sp.getString("distinct_id", "");
        // On the first run of an install a random UUID is made and saved, and later starts reuse
        // it.
        if (m_DistinctId.isEmpty()) {
            m_DistinctId = UUID.randomUUID().toString();
            sp.edit().putString("distinct_id", m_DistinctId).apply();
        }
        // Sent only after the id is set, because send stamps #distinct_id from it.
        for (JSONObject record : m_Pending) {
            send(record);
        }
        m_Pending.clear();
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        try {
            if (m_SuperPropertiesListener != null) {
                // Super properties go in first, so an event's own property with the same key
                // overrides them.
                copy(m_SuperPropertiesListener.getGameInfo(), merged);
            }
            copy(properties, merged);
            // remove makes a duration apply once: timeEvent at 1000 ms and track at 3500 ms give
            // #duration 2.5, and a second track of the same name carries none.
            Long start = m_TimedEvents.remove(eventName);
            if (start != null) {
                merged.put("#duration", (System.currentTimeMillis() - start) / 1000.0);
            }
        } catch (JSONException e) {
            Log.e(TAG, "track " + eventName + ": " + e.getMessage());
        }
        record("track", eventName, merged);
    }

    // type is the user-property operation: "set", "add", "setOnce", ... (sent as "user_" + type).
    public synchronized void setUserProperties(String type, JSONObject properties) {
        record("user_" + type, null, properties);
    }

    public synchronized void setNewUserConversionData(Map<String, String> data) {
        // Conversion data is written as setOnce user properties.
        record("user_setOnce", null, new JSONObject(data));
    }

    public synchronized void setDynamicSuperPropertiesDelegate(WarriorThinkingSetSuperPropertiesListener listener) {
        m_SuperPropertiesListener = listener;
    }

    // Starts the clock of an event; its next track carries the time since then.
    public synchronized void timeEvent(String eventName) {
        // A second timeEvent before the track restarts the clock.
        m_TimedEvents.put(eventName, System.currentTimeMillis());
    }

    // The install's distinct id; "" before init.
    public synchronized String getDiscountId() {
        return m_DistinctId;
    }

    private void record(String type, String eventName, JSONObject properties) {
        JSONObject record = new JSONObject();
        try {
            record.put("#type", type);
            // org.json removes a key that is put with null, so user-property records carry no
            // #event_name.
            record.put("#event_name", eventName);
            // This is the time of recording, so a record held until init keeps the moment it
            // happened.
            record.put("#time", System.currentTimeMillis());
            record.put("properties", properties == null ? new JSONObject() : properties);
        } catch (JSONException e) {
            Log.e(TAG, "record " + type + ": " + e.getMessage());
            return;
        }
        // This runs under the public methods' lock, so this check cannot interleave with init's
        // flush.
        if (m_Context == null) {
            m_Pending.add(record);
        } else {
            send(record);
        }
    }

    private void send(final JSONObject record) {
        // The collector's appId is the app's package name.
        final String url = String.format(COLLECTOR_URL, m_Context.getPackageName());
        try {
            // Stamped at send time rather than at record time, so pending records take the id made
            // by init.
            record.put("#distinct_id", m_DistinctId);
            record.put("#account_id", WarriorGameServerLogin.getInstance().getUserId());
        } catch (JSONException e) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // A failed post is only logged, and the record is not queued again.
        WarriorHttpTools.doHttpPost(url, record.toString(), headers, new WarriorHttpCallback() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFailed(int code, String data) {
                Log.e(TAG, "collector refused " + record.optString("#type") + ": " + code);
            }

            @Override
            public void onThrow(String data) {
                Log.e(TAG, "collector unreachable: " + data);
            }
        });
    }

    /**
     * Shallow copy of the top-level keys; a null source adds nothing.
     */
    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
