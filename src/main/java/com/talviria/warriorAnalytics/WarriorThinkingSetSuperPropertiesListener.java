package com.talviria.warriorAnalytics;

import org.json.JSONObject;

/**
 * Supplies the game's common properties, merged into every tracked event when it is sent.
 */
public interface WarriorThinkingSetSuperPropertiesListener {
    JSONObject getGameInfo();
}
