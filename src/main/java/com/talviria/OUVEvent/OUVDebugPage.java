package com.talviria.OUVEvent;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Debug dialog listing the OUV player state: level, play time, login days, unsent worth and
 * trigger count of each event. The reset button clears every event's cooldown and count.
 */
public class OUVDebugPage extends AlertDialog {

    public OUVDebugPage(Context context, final OUVPlayerData playerData, OUVConfig config) {
        super(context);
        StringBuilder text = new StringBuilder();
        text.append("max level: ").append(playerData.getMaxLevelId())
                .append("\nplay time today (min): ").append(playerData.getDailyPlayTimeMinutes())
                .append("\nplay time total (min): ").append(playerData.getTotalPlayTimeMinutes())
                .append("\nlogin days: ").append(playerData.getTotalLoginDays())
                .append(" (consecutive ").append(playerData.getConsecutiveLoginDays()).append(')');
        for (String event : playerData.getEventUnsendWorthMap().keySet()) {
            text.append('\n').append(event).append(": unsent ").append(playerData.getEventUnsendWorth(event))
                    .append(", triggered ").append(playerData.getEventTriggerCount(event));
        }
        setTitle("OUV");
        setMessage(text);
        setButton(BUTTON_POSITIVE, "Reset events", (dialog, which) -> {
            playerData.debugResetAllEventCooldowns();
            playerData.debugResetAllEventCounts();
        });
    }
}
