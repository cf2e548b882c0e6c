package com.talviria.starEvaluation;

import android.app.Activity;

import com.talviria.common.WarriorUtil;

/**
 * The store rating prompt: takes the player to the game's page in the Play Store.
 */
public class WarriorStarEvaluation {
    private static WarriorStarEvaluation m_Inst;

    public static synchronized WarriorStarEvaluation getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorStarEvaluation();
        }
        return m_Inst;
    }

    // Runs on the UI thread; openStore false leaves the player where they are.
    public void show(Activity activity, boolean openStore) {
        if (openStore) {
            WarriorUtil.GotoStorePage(activity);
        }
    }
}
