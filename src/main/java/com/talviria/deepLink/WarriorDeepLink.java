package com.talviria.deepLink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talviria.deepLink.rewardLink.WarriorRewardLink;

/**
 * Hands the link the game was opened with, at start and on each new intent, to the reward link.
 */
public class WarriorDeepLink {
    private static WarriorDeepLink m_Inst;

    public static synchronized WarriorDeepLink getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorDeepLink();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        onNewIntent(act.getIntent());
    }

    public void onNewIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null) {
            WarriorRewardLink.getInstance().decodeData(data);
        }
    }
}
