/*
 * Stand-in for ironSource Ad Quality (com.ironsource.adqualitysdk.sdk.IronSourceAdQuality), not
 * served by a public registry. initialize reports to the config's listener on the main looper:
 * success, or ILLEGAL_APP_KEY when the app key is null or empty.
 */
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IronSourceAdQuality {
    private static IronSourceAdQuality instance;

    public static synchronized IronSourceAdQuality getInstance() {
        if (instance == null) {
            instance = new IronSourceAdQuality();
        }
        return instance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        ISAdQualityInitListener listener = config == null ? null : config.initListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null || appKey.isEmpty()) {
                listener.adQualitySdkInitFailed(ISAdQualityInitError.ILLEGAL_APP_KEY, "app key is empty");
            } else {
                listener.adQualitySdkInitSuccess();
            }
        });
    }
}
