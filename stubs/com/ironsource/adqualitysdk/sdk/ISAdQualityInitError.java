/*
 * Stand-in for ironSource Ad Quality's init error (com.ironsource.adqualitysdk.sdk.ISAdQualityInitError).
 * Only the error this stand-in reports.
 */
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
    ILLEGAL_APP_KEY
}
