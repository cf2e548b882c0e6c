/*
 * Stand-in for the configuration AppLovin's SDK reports once initialised
 * (com.applovin.sdk.AppLovinSdkConfiguration). Here the country is the device locale's.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
