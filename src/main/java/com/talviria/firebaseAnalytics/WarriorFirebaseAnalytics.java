/*
 * Holds the FirebaseAnalytics instance obtained in init and forwards each named event with its
 * Bundle parameters to it.
 */
package com.talviria.firebaseAnalytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics events. Until init runs (the config enables it), events are dropped.
 */
public class WarriorFirebaseAnalytics {
    private static WarriorFirebaseAnalytics m_Inst;
    private FirebaseAnalytics m_FirebaseAnalytics;

    public static synchronized WarriorFirebaseAnalytics getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFirebaseAnalytics();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(act);
    }

    public void event(String eventName, Bundle params) {
        // A null instance means init has not run, and the event is neither logged nor queued.
        if (m_FirebaseAnalytics != null) {
            m_FirebaseAnalytics.logEvent(eventName, params);
        }
    }
}
