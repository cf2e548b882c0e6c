/*
 * Reads today's date in the device time zone and compares it with the date stored in the
 * warrior_daily_event preferences. Only when the date is new does it store the date and send the
 * event, with that date as its date property.
 */
package com.talviria.dailyEvent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.talviria.common.WarriorUtil;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Sends "daily_active" once per calendar day (device time zone) the game is started.
 */
public class WarriorDailyEventTracker {
    private static WarriorDailyEventTracker m_Inst;

    public static synchronized WarriorDailyEventTracker getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorDailyEventTracker();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        // "yyyy-MM-dd HH:mm:ss": the date is its first ten characters.
        String today = WarriorUtil.GetDateFormat(System.currentTimeMillis(), TimeZone.getDefault().getID()).substring(0, 10);
        SharedPreferences sp = act.getSharedPreferences("warrior_daily_event", Context.MODE_PRIVATE);
        // On the first run the stored default "" never equals a date, so the event is sent.
        if (today.equals(sp.getString("last_day", ""))) {
            return;
        }
        // The date is stored before the event is sent, so a later start on the same date returns
        // above. apply writes to disk asynchronously.
        sp.edit().putString("last_day", today).apply();
        Map<String, Object> properties = new HashMap<>();
        properties.put("date", today);
        WarriorAnalytics.getInstance().event("daily_active", properties);
    }
}
