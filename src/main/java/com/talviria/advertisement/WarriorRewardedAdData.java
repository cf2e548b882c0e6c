package com.talviria.advertisement;

import com.talviria.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The studio's own rewarded video ads, played from the app's raw resources, and the one picked
 * for the next show.
 */
public class WarriorRewardedAdData {
    private static WarriorRewardedAdData m_Inst;

    private final List<RewardedAdInfo> m_Ads = new ArrayList<>();
    private final Random m_Random = new Random();
    private RewardedAdInfo m_CurrentAd;

    /** One video ad: its name, the revenue counted per show (USD) and its raw resource. */
    public static class RewardedAdInfo {
        public final String name;
        public final double price;
        public final int rawId;

        RewardedAdInfo(String name, double price, int rawId) {
            this.name = name;
            this.price = price;
            this.rawId = rawId;
        }
    }

    public static synchronized WarriorRewardedAdData getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorRewardedAdData();
        }
        return m_Inst;
    }

    public void loadLocalConfig() {
        m_Ads.clear();
        m_Ads.add(new RewardedAdInfo("reward_ad_1", 0.01, R.raw.reward_ad_1));
    }

    public void randomAd() {
        m_CurrentAd = m_Ads.get(m_Random.nextInt(m_Ads.size()));
    }

    public RewardedAdInfo getCurrentAdInfo() {
        return m_CurrentAd;
    }
}
