package com.vellalia.sdk.adjust;

import com.talviria.adjust.WarriorAdjust;

/**
 * Sends game events to Adjust by event token.
 */
public class AdjustUtil {
    public static void logEvent(String adjustEventToken) {
        WarriorAdjust.getInstance().trackCustomEvent(adjustEventToken);
    }
}
