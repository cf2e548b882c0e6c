/*
 * Stand-in for AppLovin MAX's rewarded ad (com.applovin.mediation.ads.MaxRewardedAd), not served by
 * a public registry. One instance per ad unit. Every callback is posted on the main looper.
 * - loadAd: the ad becomes ready and onAdLoaded is called. Loads take the networks below in turn
 *   (first load AppLovin, then Google AdMob, then Unity Ads, then AppLovin again, ...); the
 *   impression revenue is that network's eCPM / 1000 USD.
 * - showAd when ready: onAdDisplayed, the revenue listener's onAdRevenuePaid, onUserRewarded,
 *   onAdHidden, in that order; the ad is then no longer ready until the next loadAd.
 * - showAd when not ready: onAdDisplayFailed with a MaxError.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final String[] NETWORKS = {"AppLovin", "Google AdMob", "Unity Ads"};
    private static final double[] ECPM_USD = {12.0, 9.0, 6.0};
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private int loads = 0;
    private Ad loaded;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        main.post(() -> {
            if (loaded == null) {
                int i = loads++ % NETWORKS.length;
                loaded = new Ad(adUnitId, NETWORKS[i], ECPM_USD[i] / 1000);
            }
            if (listener != null) {
                listener.onAdLoaded(loaded);
            }
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void showAd() {
        Ad ad = loaded;
        loaded = null;
        main.post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null) {
                listener.onAdDisplayFailed(new Ad(adUnitId, "", 0), () -> "Ad is not ready: " + adUnitId);
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            listener.onUserRewarded(ad, new MaxReward() {
            });
            listener.onAdHidden(ad);
        });
    }

    private static class Ad implements MaxAd {
        private final String adUnitId;
        private final String networkName;
        private final double revenue;

        Ad(String adUnitId, String networkName, double revenue) {
            this.adUnitId = adUnitId;
            this.networkName = networkName;
            this.revenue = revenue;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }

        @Override
        public String getNetworkName() {
            return networkName;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }
    }
}
