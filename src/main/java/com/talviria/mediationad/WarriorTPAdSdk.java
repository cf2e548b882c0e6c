/*
 * Starts the ad monetization stack once per process. initSDK stores the inputs and checkTopParam
 * waits for WarriorLtvAndEcpm to finish its request. initTopParam then parses the top ad config
 * into eCPM maps per A/B group and registers them with the rewarded and interstitial singletons.
 * Finally initMax starts Nefta, AppLovin MAX, IronSource Ad Quality and a network monitor, in that
 * order. m_AllAdUnitIds is shared along this path: configured top unit ids are appended to it
 * before it is handed to MAX. The class also reports lifetime-value and revenue events, and relays
 * resume and network-recovery notices to the ad singletons.
 */
package com.talviria.mediationad;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.ltv.WarriorLtvAndEcpmRequestEndCallback;
import com.talviria.mediationad.nefta.WarriorNeftaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 第三方变现sdk初始化
 */
public class WarriorTPAdSdk {

    private static final String TAG = "WarriorTPAdSdk";
    private static WarriorTPAdSdk m_Inst;

    /**
     * Set by the first accepted initSDK call and never cleared, so every later call only logs.
     */
    private boolean m_IsInited = false;
    /**
     * initMax returns early while this is false, so MAX cannot start before the top config has
     * been handled, even when that config is missing.
     */
    private boolean m_IsInitTopParam = false;
    private Activity m_BindActivity;
    private String m_AppKey;
    private String m_NeftaAppId;
    private String m_IronSourceAdQualityKey;
    /**
     * Holds the very list the caller passed, or a new empty list if it was null. formatUnitIdInfo
     * appends to it, so the caller's list grows too.
     */
    private volatile List<String> m_AllAdUnitIds;
    private InitializaitonListener m_Listener;
    /**
     * The union of all reward groups' unit ids mapped to eCPM. If an id appears in several groups,
     * the last group read wins. A non-empty map makes initMax set disable_b2b_ad_unit_ids.
     */
    private Map<String, Double> m_rewardAdConfigMap;
    private Map<String, Double> m_interstitialAdConfigMap;
    /**
     * Defaults to 30 unless topAdConfig supplies restartCd.
     */
    private int m_restartCd = 30;

    public static WarriorTPAdSdk getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorTPAdSdk();
        }

        return m_Inst;
    }

    public void initSDK(String maxKey, String levelPlayId, String neftaAppId, List<String> allAdUnitIds, Activity activity, InitializaitonListener listener)
    {
        if (m_IsInited)
        {
            Log.e(TAG, "init repeatly");
            return;
        }
        // This return comes before m_IsInited is set, so a later call that supplies an activity
        // can still initialize.
        if (activity == null)
        {
            Log.e(TAG, "activity is null");
            return;
        }

        m_IsInited = true;
        m_IsInitTopParam = false;
        m_BindActivity = activity;
        m_AppKey = maxKey;
        m_IronSourceAdQualityKey = levelPlayId;
        m_NeftaAppId = neftaAppId;
        m_AllAdUnitIds = allAdUnitIds;
        if (m_AllAdUnitIds == null) {
            m_AllAdUnitIds = new ArrayList<>();
        }
        m_Listener = listener;

        checkTopParam();
    }

    private void checkTopParam() {
        // If the request is still pending, initTopParam runs later from the registered callback.
        // Otherwise it runs now with the cached eCPM string.
        if (!WarriorLtvAndEcpm.getInstance().isRequestEnd()) {
            WarriorLtvAndEcpm.getInstance().addRequestCallback(new WarriorLtvAndEcpmRequestEndCallback() {
                @Override
                public void execute(String json) {
                    initTopParam(json);
                }
            });
            return;
        }

        initTopParam(WarriorLtvAndEcpm.getInstance().getEcpmStr());
    }

    private void initTopParam(String jsonStr) {
        m_IsInitTopParam = true;
        // With no config string, MAX starts with the caller's unit ids and all defaults.
        if (jsonStr == null) {
            initMax();
            return;
        }

        try {
            Log.e(TAG, "开始解析json数据" + jsonStr);

            JSONObject json = JSON.parseObject(jsonStr);
            // Expects the shape {"topAdConfig": {...}}. Without that key, only initMax runs, with
            // defaults.
            if (json.containsKey("topAdConfig")) {
                JSONObject topAdConfig = json.getJSONObject("topAdConfig");
                if (topAdConfig.containsKey("rewardAdConfigAbTest")) {
                    m_rewardAdConfigMap = new HashMap<>();
                    Map<String, Map<String, Double>> mapAbTest = new HashMap<>();
                    JSONObject rewardAd = topAdConfig.getJSONObject("rewardAdConfigAbTest");
                    Set<Map.Entry<String, Object>> set = rewardAd.entrySet();
                    // Each group key gets its own map. For example, group "A" with
                    // {"u1":12.5,"u2":0} yields A → {u1:12.5}, and u1 is added to the global map
                    // and to the unit id list.
                    for (Map.Entry<String, Object> entry : set) {
                        Map<String, Double> infoMap = new HashMap<>();
                        formatUnitIdInfo(rewardAd.getJSONObject(entry.getKey()), m_AllAdUnitIds, infoMap);
                        m_rewardAdConfigMap.putAll(infoMap);
                        mapAbTest.put(entry.getKey(), infoMap);
                    }

                    WarriorTPRewardedAd.getInstance().registerTopAdUnitIdAbTest(mapAbTest);
                }

                if (topAdConfig.containsKey("rewardAdConfigAbTestRate")) {
                    Map<String, Float> mapAbTestRate = new HashMap<>();
                    JSONObject rewardAdRate = topAdConfig.getJSONObject("rewardAdConfigAbTestRate");
                    Set<Map.Entry<String, Object>> set = rewardAdRate.entrySet();
                    for (Map.Entry<String, Object> entry : set) {
                        Object value = entry.getValue();
                        // Non-numeric rates are dropped, so {"A":0.5,"B":"x"} registers only A →
                        // 0.5f.
                        if (value instanceof Number) {
                            mapAbTestRate.put(entry.getKey(), ((Number) value).floatValue());
                        }
                    }
                    WarriorTPRewardedAd.getInstance().registerTopAdUnitIdAbTestRate(mapAbTestRate);
                }

                if (topAdConfig.containsKey("intertitialAdConfigAbTest")) {
                    m_interstitialAdConfigMap = new HashMap<>();
                    Map<String, Map<String, Double>> mapAbTest = new HashMap<>();
                    JSONObject interstitialAd = topAdConfig.getJSONObject("intertitialAdConfigAbTest");
                    Set<Map.Entry<String, Object>> set = interstitialAd.entrySet();
                    for (Map.Entry<String, Object> entry : set) {
                        Map<String, Double> infoMap = new HashMap<>();
                        formatUnitIdInfo(interstitialAd.getJSONObject(entry.getKey()), m_AllAdUnitIds, infoMap);
                        m_interstitialAdConfigMap.putAll(infoMap);
                        mapAbTest.put(entry.getKey(), infoMap);
                    }

                    WarriorTPInterstitialAd.getInstance().registerTopAdUnitIdAbTest(mapAbTest);
                }

                if (topAdConfig.containsKey("intertitialAdConfigAbTestRate")) {
                    Map<String, Float> mapAbTestRate = new HashMap<>();
                    JSONObject interstitialAdRate = topAdConfig.getJSONObject("intertitialAdConfigAbTestRate");
                    Set<Map.Entry<String, Object>> set = interstitialAdRate.entrySet();
                    for (Map.Entry<String, Object> entry : set) {
                        Object value = entry.getValue();
                        if (value instanceof Number) {
                            mapAbTestRate.put(entry.getKey(), ((Number) value).floatValue());
                        }
                    }

                    WarriorTPInterstitialAd.getInstance().registerTopAdUnitIdAbTestRate(mapAbTestRate);
                }

                if (topAdConfig.containsKey("restartCd")) {
                    // Replaces the default cooldown that getRestartCd returns.
                    m_restartCd = topAdConfig.getIntValue("restartCd");
                }
            }
        }
        catch(Exception e) {
            // Any failure is logged and skipped. Maps and registrations completed before the
            // failure stay in place, and initMax below still runs.
            Log.e(TAG, "无法解析json数据("+e.getMessage()+") -> " + jsonStr);
        }

        // 最后进行初始化max
        initMax();
    }

    /**
     * Copies positive numeric eCPM entries into output and appends each new unit id to addUnitIds.
     * Non-numbers, zero and negative values are ignored.
     */
    private void formatUnitIdInfo(JSONObject ecpmInfo, List<String> addUnitIds, Map<String, Double> output) {
        if (ecpmInfo == null)
            return;

        Set<Map.Entry<String, Object>> set = ecpmInfo.entrySet();
        for (Map.Entry<String, Object> entry : set) {
            Object value = entry.getValue();
            if (!(value instanceof Number))
                continue;
            double ecpmValue = ((Number) value).doubleValue();
            if (ecpmValue > 0d) {
                // output is new for each group, so this only removes duplicates inside one group.
                // An id in two groups appears in both groups' maps but is appended to the list
                // only once.
                if (!output.containsKey(entry.getKey())) {
                    // 添加不承接
                    if (!addUnitIds.contains(entry.getKey())) {
                        addUnitIds.add(entry.getKey());
                    }
                    // 添加top广告位
                    output.put(entry.getKey(), ecpmValue);
                }
            }
        }
    }

    private void initMax() {
        // Guards against running before initTopParam has set the flag.
        if (!m_IsInitTopParam)
            return;

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "开始初始化max:" + m_AllAdUnitIds.toString());
        }

        if (m_NeftaAppId != null && !m_NeftaAppId.isEmpty()) {
            WarriorNeftaAdapter.getInstance().init(m_BindActivity.getApplicationContext(), m_NeftaAppId);
        }

        // All three branches set the same parameter. It is set when either top map is non-empty or
        // a Nefta id is given, always before initialize below. For example, ids ["a","b"] give
        // "a,b".
        if (m_rewardAdConfigMap != null && !m_rewardAdConfigMap.isEmpty()) {
            String unitStr = TextUtils.join(",", m_AllAdUnitIds);
            AppLovinSdk.getInstance(m_BindActivity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", unitStr);
        } else if (m_interstitialAdConfigMap != null && !m_interstitialAdConfigMap.isEmpty()) {
            String unitStr = TextUtils.join(",", m_AllAdUnitIds);
            AppLovinSdk.getInstance(m_BindActivity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", unitStr);
        } else {
            if (m_NeftaAppId != null && !m_NeftaAppId.isEmpty()) {
                String unitStr = TextUtils.join(",", m_AllAdUnitIds);
                AppLovinSdk.getInstance(m_BindActivity).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", unitStr);
            }
        }

        // 最后再初始化max
        AppLovinSdkInitializationConfiguration initializationConfiguration = AppLovinSdkInitializationConfiguration.builder(m_AppKey, m_BindActivity)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .setAdUnitIds(m_AllAdUnitIds)
                .build();
        
        // The unit id list passed here already includes every top unit id that formatUnitIdInfo
        // appended.
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(m_BindActivity);
        appLovinSdk.initialize(initializationConfiguration, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "init finish");
                }
                // The caller's listener is notified only from AppLovin's initialization callback,
                // not when this method returns.
                m_Listener.onInitialized();
            }
        });

        // 初始化 IronSource
        if (m_IronSourceAdQualityKey != null && !m_IronSourceAdQualityKey.isEmpty()) {
            ISAdQualityConfig isAdQualityConfig = new ISAdQualityConfig.Builder()
                    .setAdQualityInitListener(new ISAdQualityInitListener() {
                        @Override
                        public void adQualitySdkInitSuccess()
                        {
                            Log.d(TAG, "adQualitySdkInitSuccess");
                        }

                        @Override
                        public void adQualitySdkInitFailed(ISAdQualityInitError initError, String message)
                        {
                            Log.d(TAG, "adQualitySdkInitFailed " + initError + " message: " + message);
                        }

                    })
                    .build();

            IronSourceAdQuality.getInstance().initialize(m_BindActivity, m_IronSourceAdQualityKey, isAdQualityConfig);
        }

        // 最后监听网络情况
        startNetworkMonitor();
    }

    /**
     * Returns the restartCd from topAdConfig, or 30 by default.
     */
    int getRestartCd() {
        return m_restartCd;
    }

    // 开启AppLovin Debug面板（用于检查聚合结果是否成功）
    public void showDebugger()
    {
        if (m_BindActivity == null)
        {
            Log.e(TAG, "wanner show debugger but not init");
            return;
        }

        AppLovinSdk.getInstance(m_BindActivity).showMediationDebugger();
    }

    public void ltvEventFullscreen() {
        int fullNum = WarriorGameInfo.getInstance().getAdTotalNum();
        double fullECPM = WarriorGameInfo.getInstance().getAdTotalRevenue();
        int interNum = WarriorGameInfo.getInstance().getInterstitialTotalNum();
        double interECPM = WarriorGameInfo.getInstance().getInterstitialTotalRevenue();
        double ecpm = fullECPM + interECPM;
        // Divides the current time by 1000 before subtracting, so the creation timestamp must be
        // in seconds. For example, 5,000,000 ms now with creation at 4,400 gives 600.
        long lifeTime = System.currentTimeMillis()/1000 - WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
        // 账号国家
        String country = AppLovinSdk.getInstance(m_BindActivity).getConfiguration().getCountryCode();
        List<String> ltvEvents = WarriorLtvAndEcpm.getInstance().getFullscreenLtvEvent(lifeTime, ecpm, fullNum+interNum, country);

        String ltvEventRecord = WarriorGameInfo.getInstance().getLtvEventRecord();
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "_lifeTime : "+ lifeTime);
            Log.e(TAG, "ltvEvents:" + ltvEvents);
            Log.e(TAG, "ltvRecord: " + ltvEventRecord);
        }

        // 判断是否已经触发 --> 排重
        String[] records = ltvEventRecord.split(",");
        for (int i = 0; i < ltvEvents.size(); i++) {

            boolean findEqual = false;
            for (int j = 0; j < records.length; j++) {
                if (ltvEvents.get(i).equals(records[j])) {
                    findEqual = true;
                    break;
                }
            }

            if (!findEqual) {
                WarriorGameInfo.getInstance().insertLtvEvent(ltvEvents.get(i));
                // 上传事件

                // Firebase
                Bundle bundle = new Bundle();
                // Every newly fired event carries the combined fullscreen and interstitial revenue
                // as its value, not an amount of its own.
                bundle.putDouble("value", ecpm);
                bundle.putString("currency", "USD");
                WarriorFirebaseAnalytics.getInstance().event(ltvEvents.get(i), bundle);

                // Events with no Adjust mapping still go to Firebase but are skipped for Adjust.
                AdjustEvent adjustEvent = WarriorAdjust.getInstance().getAdjustEvent(ltvEvents.get(i));
                if (adjustEvent != null) {
                    adjustEvent.setRevenue(ecpm, "USD");
                    Adjust.trackEvent(adjustEvent);
                }
            }
        }
    }

    // 上报累计ecpm
    public void triggerAlways(double value) {
        String token = WarriorGame.getInstance().getGameConfig("warrior_adjust_event_ad_aj");
        // An empty config token means no Adjust event is configured, so nothing is sent.
        if (token.equals("")) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "上报自定义广告价值 total_ad_revenue_aj 事件: 失败,没有配置事件token");
            }
            return;
        }

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "上报自定义广告价值 total_ad_revenue_aj 事件: " + Double.toString(value));
        }
        WarriorAdjust.getInstance().trackCustomEvent(token, value);
    }

    // 上报累计收益
    void triggerTotalAJEvent(double value) {
        // A null event skips the Adjust report, but the debug log below still prints the value.
        AdjustEvent adjustEvent = WarriorAdjust.getInstance().getAdjustTotalAJEvent();
        if (adjustEvent != null) {
            adjustEvent.setRevenue(value, "USD");
            Adjust.trackEvent(adjustEvent);
        }

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "广告 上报 total_revenue_aj 事件: " + Double.toString(value));
        }
    }

    private void startNetworkMonitor() {
        if (m_BindActivity == null)
            return;


        ConnectivityManager cm = (ConnectivityManager) m_BindActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return;

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // The restore work is posted to the main looper, so the ad singletons are called on the
        // main thread rather than on the network callback's thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            // The first onAvailable after registration only records the starting state, so a
            // network already up at startup does not count as a recovery. With no network at
            // registration there is no such call, so the first connection counts.
            private boolean m_HasInitialState = cm.getActiveNetwork() == null;
            // Tracks every usable network, so losing one of two networks does not mark the device
            // as offline.
            private final Set<Network> m_AvailableNetworks = new HashSet<>();

            @Override
            public void onAvailable(Network network) {
                boolean wasEmpty = m_AvailableNetworks.isEmpty();
                m_AvailableNetworks.add(network);

                if (!m_HasInitialState) {
                    m_HasInitialState = true;
                    return;
                }

                // Restore fires only when the set goes from empty to non-empty. For example, after
                // wifi is lost, cell becoming available restores, but wifi returning while cell is
                // still up does not.
                if (wasEmpty) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (WarriorGame.getInstance().getDebugMode()) {
                                Log.e(TAG, "startNetworkMonitor: 网络已恢复");
                            }
                            WarriorTPRewardedAd.getInstance().restoreNetwork();
                            WarriorTPInterstitialAd.getInstance().restoreNetwork();
                        }
                    });
                }
            }

            @Override
            public void onLost(Network network) {
                // If a loss is the first event seen, this lets the next availability count as a
                // recovery.
                m_HasInitialState = true;
                m_AvailableNetworks.remove(network);
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "startNetworkMonitor: 网络已断开");
                }
            }
        });
    }

    // 通知激励广告与插屏广告 onResume
    public void onResume()
    {
        // Forwards resume to both ad types; it does not check whether initSDK has run.
        WarriorTPRewardedAd.getInstance().onResume();
        WarriorTPInterstitialAd.getInstance().onResume();
    }

    public interface InitializaitonListener {
        void onInitialized();
    }
}
