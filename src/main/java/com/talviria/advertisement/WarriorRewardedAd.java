/*
 * Entry point for local rewarded video ads. Once initSDK has bound an activity and loaded the
 * local config of WarriorRewardedAdData, showAd picks a random ad and launches
 * WarriorMediaActivity from that activity. The activity reports failure, reward and close back
 * through the callback methods, which forward them to the AdListener. setAdListener, isReady and
 * showAd refuse to act before initSDK, so initSDK must come first.
 */
package com.talviria.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class WarriorRewardedAd {
    private static final String TAG = "WarriorRewardedAd";

    /**
     * Lazily created on the first getInstance call and shared by the activity and the game.
     */
    private static WarriorRewardedAd m_Inst;
    /**
     * Used by showAd to launch WarriorMediaActivity.
     */
    private Activity m_BindActivity;

    private boolean m_IsInited = false;

    /**
     * In this class, onAdReward is always called with true.
     */
    public interface AdListener {
        void onAdFailed(String error);
        void onAdReward(boolean isReward);
        void onAdClose();
        void onAdImpressionRevenue(double price, String adId);
    }

    public static WarriorRewardedAd getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorRewardedAd();
        }
        return m_Inst;
    }

    public void initSDK(Activity activity) {
        m_BindActivity = activity;
        WarriorRewardedAdData.getInstance().loadLocalConfig();
        m_IsInited = true;
    }

    private AdListener m_AdListener;

    public void setAdListener(AdListener adListener) {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法设置监听");
            return;
        }
        m_AdListener = adListener;
    }

    /**
     * After initSDK this returns true on every call; no per-ad state is checked.
     */
    public boolean isReady() {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法获取广告准备状态");
            return false;
        }

        return true;
    }

    public void showAd() {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法展示广告");
            return;
        }

        // Must run before the activity starts, since the activity reads getCurrentAdInfo when
        // binding its views.
        WarriorRewardedAdData.getInstance().randomAd();

        Intent intent = new Intent(m_BindActivity, WarriorMediaActivity.class);
        m_BindActivity.startActivity(intent);
    }

    /**
     * Reports the current ad's price, with its name passed as the ad id.
     */
    public void adImpressionRevenueCallback() {
        WarriorRewardedAdData.RewardedAdInfo adInfo = WarriorRewardedAdData.getInstance().getCurrentAdInfo();

        m_AdListener.onAdImpressionRevenue(adInfo.price, adInfo.name);
    }

    public void adFailedCallback(String msg) {
        m_AdListener.onAdFailed(msg);
    }

    public void adCloseCallback() {
        m_AdListener.onAdClose();
    }

    public void adRewardCallback() {
        m_AdListener.onAdReward(true);
    }
}
