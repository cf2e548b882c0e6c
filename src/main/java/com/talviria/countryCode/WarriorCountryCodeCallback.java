package com.talviria.countryCode;

/**
 * Receives the country code of the device's IP address.
 */
public interface WarriorCountryCodeCallback {
    void onSuccess(String code);
}
