/*
 * Stand-in for AppLovin's SDK entry point (com.applovin.sdk.AppLovinSdk), not served by a public
 * registry. One instance per process. initialize makes the configuration (country from the device
 * locale) and calls the listener back on the main looper; getConfiguration is null until then.
 * The mediation debugger has no screen here: it logs the SDK state.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private AppLovinSdkInitializationConfiguration initConfiguration;
    private AppLovinSdkConfiguration configuration;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initConfiguration, SdkInitializationListener listener) {
        this.initConfiguration = initConfiguration;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (configuration == null) {
                configuration = new AppLovinSdkConfiguration(Locale.getDefault().getCountry());
            }
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public void showMediationDebugger() {
        Log.d("AppLovinSdk", "mediation debugger: key=" + (initConfiguration == null ? null : initConfiguration.sdkKey)
                + ", provider=" + (initConfiguration == null ? null : initConfiguration.mediationProvider)
                + ", initialized=" + (configuration != null));
    }
}
