/*
 * Stand-in for AppLovin's mediation-provider names (com.applovin.sdk.AppLovinMediationProvider),
 * not served by a public registry. Only MAX is named by the project's code.
 */
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
