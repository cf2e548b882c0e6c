package com.talviria.totalRevenueEvent;

/**
 * Where a revenue added to WarriorTotalRevenueTracker comes from.
 */
public enum WarriorTotalRevenueType {
    INTERSTITIAL,
    REWARD,
    PURCHASE
}
