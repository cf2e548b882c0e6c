/*
 * Stand-in for AppLovin MAX's reward (com.applovin.mediation.MaxReward); the project reads none
 * of its members.
 */
package com.applovin.mediation;

public interface MaxReward {
}
