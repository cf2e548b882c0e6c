/*
 * Initialises AppLovin MAX with the SDK key from Contants and the MAX mediation provider. It keeps
 * the application context so that the mediation debugger can be opened later.
 */
package com.vellalia.sdk;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

/**
 * Starts AppLovin MAX, the rewarded ads' mediation. The listener runs on the main thread each time
 * the SDK reports it is initialised, including for a repeated call.
 */
public class LeyoApplovinMaxManager {

    public interface LeyoApplovinMaxInitialListener {
        void onInitialized();
    }

    private static LeyoApplovinMaxManager instance;
    /**
     * Holds the application context rather than the activity, so the singleton keeps no activity
     * alive; it is set by initMaxSDK.
     */
    private Context context;

    public static synchronized LeyoApplovinMaxManager getInstance() {
        if (instance == null) {
            instance = new LeyoApplovinMaxManager();
        }
        return instance;
    }

    /**
     * listener must be non-null, because it is called from the SDK's init callback without a
     * check.
     */
    public void initMaxSDK(Activity activity, final LeyoApplovinMaxInitialListener listener) {
        context = activity.getApplicationContext();
        AppLovinSdkInitializationConfiguration config = AppLovinSdkInitializationConfiguration.builder(Contants.APPLOVIN_SDK_KEY, context)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build();
        // AppLovinSdk.getInstance is keyed by the context, so showDebugger reaches the same SDK
        // instance.
        AppLovinSdk.getInstance(context).initialize(config, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration sdkConfig) {
                listener.onInitialized();
            }
        });
    }

    // Does nothing before initMaxSDK.
    public void showDebugger() {
        if (context != null) {
            AppLovinSdk.getInstance(context).showMediationDebugger();
        }
    }
}
