package com.talviria.adjust;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;

/**
 * The deep link of the intent that opened or reopened the game: Adjust gets it for reattribution,
 * and getDataString gives it as text, "" when the intent carried none.
 */
public class WarriorAdjustDeepLink {
    private static WarriorAdjustDeepLink m_Inst;

    private Context m_Context;
    private String m_DataString = "";

    public static synchronized WarriorAdjustDeepLink getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorAdjustDeepLink();
        }
        return m_Inst;
    }

    public void onCreate(Activity act) {
        m_Context = act.getApplicationContext();
        onNewIntent(act.getIntent());
    }

    public void onNewIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        m_DataString = data == null ? "" : data.toString();
        if (data != null && m_Context != null) {
            Adjust.processDeeplink(new AdjustDeeplink(data), m_Context);
        }
    }

    public String getDataString() {
        return m_DataString;
    }
}
