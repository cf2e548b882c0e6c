/*
 * Stand-in for ironSource Ad Quality's init listener
 * (com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener).
 */
package com.ironsource.adqualitysdk.sdk;

public interface ISAdQualityInitListener {
    void adQualitySdkInitSuccess();

    void adQualitySdkInitFailed(ISAdQualityInitError error, String message);
}
