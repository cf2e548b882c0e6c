/*
 * Tracks play time, per-event AQ, prop use and ad revenue, and when an ad closes decides, for each
 * configured dynamic event, whether to report that event's accumulated worth to analytics. init
 * loads config from the player data store or the bundled asset, then asks for remote config on
 * HttpThread through two chained requests: the first looks up a config URL and the second fetches
 * the config, which replaces mConfig and is persisted. Game callbacks feed counters in
 * mPlayerData, and onAdClosed runs the limit, cooldown and condition-set checks before
 * triggerOUVEvent reports the event and resets its unsent worth. onResume and onPause bracket
 * session timing, and the live minute getters add the open session to the stored totals. Every
 * public method except getInstance, init and debugSetLifeCycleDays logs and returns until init has
 * succeeded.
 */
package com.talviria.OUVEvent;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WarriorOUVTracker {
    private static final String TAG = "WarriorOUVTracker";
    /**
     * Asset file that readAssetsConfig reads as the fallback config when the player data store
     * holds none.
     */
    private static final String ASSETS_CONFIG_FILE = "OUV_config.json";
    /**
     * Lookup endpoint queried with the game's code and type=all; the data field of its JSON reply
     * is the URL that the real config is fetched from.
     */
    private static final String CONFIG_BASE_URL = "https://config.example/ServerLink/server/getUrl4codeAndType";

    private static volatile WarriorOUVTracker mInst;

    /**
     * Kept from init for asset access and for building the debug page.
     */
    private Context mContext;
    /**
     * Dynamic event definitions, updated in place from stored JSON, the asset file or the remote
     * response.
     */
    private OUVConfig mConfig;
    /**
     * Persisted counters and histories that all conditions and weights read; it must be
     * initialised before loadLocalConfig, which reads saved config JSON through it.
     */
    private OUVPlayerData mPlayerData;

    /**
     * Wall-clock milliseconds at which the current foreground session began; init and onResume
     * reset it, and onPause and the live minute getters measure from it.
     */
    private long mSessionStartTime;
    private boolean mIsInited = false;
    /**
     * Starts true, so the live getters return only stored totals until init starts a session;
     * onPause uses it to ignore repeated calls.
     */
    private boolean mIsPaused = true;

    public static WarriorOUVTracker getInstance(){
        // Creates the instance lazily on first call; later calls return the same object.
        if(mInst == null){
            mInst = new WarriorOUVTracker();
        }
        return mInst;
    }

    /**
     * OUV初始化
     */
    public void init(Context context) {
        // Without a configured code the tracker stays uninitialised, so every later callback just
        // logs and returns.
        String ouvCode = WarriorGame.getInstance().getGameConfig("warrior_OUV_config_key");
        if(ouvCode.isEmpty()) return;

        // A second init keeps the first context, config and data rather than rebuilding them.
        if (mIsInited) {
            Log.e(TAG, "重复初始化");
            return;
        }

        mContext = context;

        mConfig = new OUVConfig();
        mPlayerData = new OUVPlayerData();
        mPlayerData.init(context);

        // Runs before the remote request, so the stored or asset config is in effect until a
        // remote response arrives.
        loadLocalConfig();

        // Refreshes login-day bookkeeping before the first session clock starts.
        mPlayerData.checkAndUpdateLoginDay();

        // init counts as the start of a foreground session; without these lines no time would be
        // counted until the first onResume.
        mSessionStartTime = System.currentTimeMillis();
        mIsPaused = false;
        mIsInited = true;

        // Asynchronous; init returns before any network result is known.
        requestRemoteConfig();

        if(WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "OUV Tracker 初始化完成");
        }
    }

    /**
     * lifeCycleAQ回调
     * @param levelId 关卡变化后的新关卡ID
     * @param aqValue 本次关卡获得的AQ值
     */
    public void onLevelEnd(int levelId, double aqValue) {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }

        // Keeps the highest level seen, which condition type 5 compares against.
        mPlayerData.updateMaxLevelId(levelId);

        List<OUVConfig.EventConfig> dynamicEvents = mConfig.getDynamicEvents();
        if (dynamicEvents != null) {
            // The same aqValue is added separately to every event whose aqMaxLevel is at least
            // levelId, so each event keeps its own AQ total for condition type 6; with aqMaxLevel
            // 30, levelId 30 adds and levelId 31 is skipped.
            for (OUVConfig.EventConfig eventConfig : dynamicEvents) {
                if (levelId > eventConfig.aqMaxLevel) {
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.d(TAG, "Event " + eventConfig.eventName + " -> levelId(" + levelId
                                + ") exceeds event aqMaxLevel(" + eventConfig.aqMaxLevel + "), skip AQ");
                    }
                    continue;
                }
                mPlayerData.addEventTotalAQ(eventConfig.eventName, aqValue);
            }
        }

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "AQ added -> levelId:" + levelId + " aqValue:" + aqValue
                    + " eventAQMap:" + mPlayerData.getEventTotalAQMap());
        }
    }

    /**
     * 道具使用次数时候调用
     */
    public void addPropCount(int propUseCount) {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }
        mPlayerData.addPropUseCount(propUseCount);
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, " propUseCount:" + propUseCount
                    + " totalPropUseCount:" + mPlayerData.getTotalPropUseCount());
        }
    }

    /**
     * 广告收益回调
     */
    public void onAdRevenue(OUVAdType adType, double originalAdValue) {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }

        // Stores the revenue scaled by 1000 in the history for this ad type; condition type 3
        // averages these scaled values, so its thresholds use the same scale.
        mPlayerData.addAdEcpm(adType, originalAdValue * 1000d);

        List<OUVConfig.EventConfig> dynamicEvents = mConfig.getDynamicEvents();
        if (dynamicEvents != null) {
            // Computed once before the loop so every event is weighted against the same snapshot.
            int lifeCycleDays = getLifeCycleDays();
            int totalPlayMins = getLiveTotalPlayTimeMinutes();
            int propUseCount = mPlayerData.getTotalPropUseCount();

            for (OUVConfig.EventConfig eventConfig : dynamicEvents) {
                // Only events configured for the ad type that earned the revenue gain worth.
                if (eventConfig.adType != adType.getValue()) continue;
                // Events without worthWeights gain no worth from revenue.
                if (eventConfig.worthWeights != null) {
                    double lifeCycleWeight = getDurationWeight(eventConfig.worthWeights, lifeCycleDays, totalPlayMins);
                    double propUseWeight = getPropUseWeight(eventConfig.worthWeights, propUseCount);
                    // Equals value times the sum of both weights, then scaled by 1000; for example
                    // 0.002 with weights 1.2 and 0.3 gives 0.003, stored as 3.0, and
                    // triggerOUVEvent divides it back to 0.003 when reporting.
                    double worth = originalAdValue * lifeCycleWeight + originalAdValue * propUseWeight;
                    worth = worth * 1000d;

                    mPlayerData.addEventUnsendWorth(eventConfig.eventName, worth);

                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.d(TAG, "Worth calc -> event:" + eventConfig.eventName
                                + " adType:" + adType + " adValue:" + originalAdValue
                                + " lifeCycleDays:" + lifeCycleDays
                                + " totalMins:" + totalPlayMins
                                + " propUseCount:" + propUseCount
                                + " durationW:" + lifeCycleWeight
                                + " puwW:" + propUseWeight
                                + " worth:" + worth);
                    }
                }
            }
        }
    }

    /**
     * 根据生命周期天数和累计游戏时长匹配权重
     */
    private double getDurationWeight(OUVConfig.WorthWeights weights, int lifeCycleDays, int totalMins) {
        // durationByDay maps a lifecycle-day key to a list of [minMinutes, maxMinutes, weight]
        // triples; without the map the weight is 0.
        if (weights.durationByDay == null) return 0.0;

        // Looks for an entry keyed exactly by today's lifecycle day as a string.
        List<double[]> ranges = weights.durationByDay.get(String.valueOf(lifeCycleDays));
        if (ranges == null || ranges.isEmpty() ) {
            // 当天没有配置时，取最大天数的配置
            int maxKey = -1;
            List<double[]> defaultRanges = null;
            for (String k : weights.durationByDay.keySet()) {
                try {
                    int day = Integer.parseInt(k);
                    if (day > maxKey) {
                        maxKey = day;
                    }
                } catch (NumberFormatException ignored) {}
            }
            // No numeric key at all gives a weight of 0.
            if(maxKey < 0) return 0.0;

            defaultRanges = weights.durationByDay.get(String.valueOf(maxKey));
            if (defaultRanges == null || defaultRanges.isEmpty()) {
                return 0.0;
            }
            ranges = defaultRanges;
        }

        // The first matching triple wins, so their order matters; min is inclusive, max exclusive,
        // and a negative max is open-ended. With [[0,30,1.0],[30,-1,0.5]], 29 minutes gives 1.0
        // while 30 and 45 give 0.5.
        for (double[] range : ranges) {
            if (range.length < 3) continue;
            double min = range[0];
            double max = range[1];
            if (totalMins >= min) {
                if (max < 0) {
                    return range[2];
                }
                if (totalMins < max) {
                    return range[2];
                }
            }
        }
        // Play time outside every range gives 0, so this term adds nothing to the worth.
        return 0.0;
    }

    /**
     * 根据玩家道具使用总次数，获取权重
     */
    private double getPropUseWeight(OUVConfig.WorthWeights weights, int propUseCount) {
        // Same triple rule as the duration ranges, applied to the running prop-use total; with
        // [[0,10,0.2],[10,-1,0.4]], 9 uses give 0.2 and 10 or more give 0.4.
        if(weights.propUseCount == null) return 0.0;

        for (double[] range : weights.propUseCount) {
            if(range.length < 3) continue;

            double min = range[0];
            double max = range[1];

            if (propUseCount >= min) {
                if (max < 0) return range[2];
                if (propUseCount < max) return range[2];
            }
        }
        return 0.0;
    }

    /**
     * 广告尝试展示回调
     */
    public void onAdAttempt(OUVAdType adType) {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }
        // Attempts form the denominator of the show rate in condition type 4.
        mPlayerData.incrementAdShowAttempts(adType);
    }

    /**
     * 广告成功展示回调
     */
    public void onAdSuccess(OUVAdType adType) {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }
        // Successes form the numerator of the show rate in condition type 4.
        mPlayerData.incrementAdShowSuccesses(adType);
    }

    /**
     * 广告关闭回调。所有数据已更新完毕，在此执行OUV事件检查
     */
    public void onAdClosed(OUVAdType adType) {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }

        List<OUVConfig.EventConfig> dynamicEvents = mConfig.getDynamicEvents();
        // Without dynamic events there is nothing to check, so the snapshot log is skipped as
        // well.
        if (dynamicEvents == null || dynamicEvents.isEmpty()) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "动态事件配置为空，跳过OUV检查");
            }
            return;
        }

        if (WarriorGame.getInstance().getDebugMode()) {
            // Builds the condition snapshot only in debug mode, since it queries every counter.
            logCurrentConditionValues(adType);
        }

        for (OUVConfig.EventConfig eventConfig : dynamicEvents) {
            // Only events configured for the ad type that just closed are considered.
            if (eventConfig.adType != adType.getValue()) continue;

            // Limit and cooldown are checked before the condition sets, so the condition-set debug
            // logs appear only for events that passed both.
            if (!checkEventLimit(eventConfig)) continue;
            if (!checkCooldown(eventConfig)) continue;
            if (!checkConditionSets(eventConfig)) continue;

            // Each passing event triggers on its own, so a single ad close can report several
            // events.
            triggerOUVEvent(eventConfig.eventName, eventConfig);
        }
    }

    /**
     * 获取实时累计游戏内时长（分钟），含当前未暂停的会话时长
     */
    int getLiveTotalPlayTimeMinutes() {
        // While paused the stored total already contains every finished session.
        if (mIsPaused) {
            return mPlayerData.getTotalPlayTimeMinutes();
        }
        long sessionElapsed = System.currentTimeMillis() - mSessionStartTime;
        long totalMs = mPlayerData.getTotalPlayTimeMs() + sessionElapsed;
        // Adds the open session and truncates to whole minutes; 125,000 stored ms plus 70,000
        // session ms is 195,000 ms, which gives 3 minutes.
        return (int)(totalMs / 60000L);
    }

    /**
     * 获取实时当日游戏内时长（分钟），含当前未暂停的会话时长
     */
    int getLiveDailyPlayTimeMinutes() {
        // Same approach as the total, applied to the daily counter.
        if (mIsPaused) {
            return mPlayerData.getDailyPlayTimeMinutes();
        }
        long sessionElapsed = System.currentTimeMillis() - mSessionStartTime;
        long dailyMs = mPlayerData.getDailyPlayTimeMs() + sessionElapsed;
        return (int)(dailyMs / 60000L);
    }

    /**
     * 显示OUV调试界面
     */
    public void showDebugPage() {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }
        // The page gets the live config and player data objects, not snapshots of them.
        new OUVDebugPage(mContext, mPlayerData, mConfig).show();
    }

    /**
     * App前台
     */
    public void onResume() {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }

        // Repeated on every return to the foreground, so a day change that happened while in the
        // background is picked up.
        mPlayerData.checkAndUpdateLoginDay();
        // Restarts the session clock; time spent in the background was not added because onPause
        // closed the previous session.
        mSessionStartTime = System.currentTimeMillis();
        mIsPaused = false;

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "onResume -> 开始计时");
        }
    }

    /**
     * App后台
     */
    public void onPause() {
        if (!mIsInited) {
            Log.e(TAG, "not init yet");
            return;
        }

        // A repeated onPause adds nothing, so one session is never counted twice.
        if (mIsPaused) return;

        long sessionTime = System.currentTimeMillis() - mSessionStartTime;
        // A non-positive elapsed time, such as after the clock moved backward, is not added.
        if (sessionTime > 0) {
            mPlayerData.addPlayTime(sessionTime);
        }

        mIsPaused = true;

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "onPause -> 累加时长:" + sessionTime + "ms"
                    + " dailyMs:" + mPlayerData.getDailyPlayTimeMs()
                    + " totalMs:" + mPlayerData.getTotalPlayTimeMs());
        }
    }

    /**
     * 打印所有条件判断项的当前值，便于调试定位哪个条件不满足
     */
    private void logCurrentConditionValues(OUVAdType adType) {
        // Any type other than REWARDED is labelled as interstitial.
        String adTypeStr = (adType == OUVAdType.REWARDED) ? "激励视频" : "插屏";
        int lifeCycleDays = getLifeCycleDays();
        Map<String,Double> unsendWorthMap = mPlayerData.getEventUnsendWorthMap();
        List<Double> ecpmHistory = mPlayerData.getAdEcpmHistory(adType);
        int showAttempts = mPlayerData.getAdShowAttempts(adType);
        int showSuccesses = mPlayerData.getAdShowSuccesses(adType);
        int maxLevelId = mPlayerData.getMaxLevelId();
        int dailyMins = getLiveDailyPlayTimeMinutes();
        int consecutiveLoginDays = mPlayerData.getConsecutiveLoginDays();
        List<Long> dailyHistory = mPlayerData.getDailyPlayTimeHistory();
        int totalLoginDays = mPlayerData.getTotalLoginDays();
        int totalPlayMins = getLiveTotalPlayTimeMinutes();

        StringBuilder sb = new StringBuilder();
        sb.append("onAdClosed 条件当前值快照 ");
        sb.append("广告类型=").append(adTypeStr).append("\n");
        // The numbered entries follow condition types 1 to 9; the per-event AQ of type 6 is logged
        // by the condition checks, and the total minutes in entry 9 also cover type 10.
        sb.append("  [1] 生命周期天数=").append(lifeCycleDays).append("\n");

        // eventUnsendWorth
        StringBuilder unsendSb = new StringBuilder();
        for (Map.Entry<String, Double> entry : unsendWorthMap.entrySet()) {
            if (unsendSb.length() > 0) unsendSb.append(" ");
            unsendSb.append(entry.getKey()).append("=")
                    .append(String.format(Locale.US, "%.4f", entry.getValue()));
        }
        sb.append("  [2] 待上报价值(各事件): ").append(unsendSb.length() > 0 ? unsendSb : "暂无").append("\n");

        // ECPM历史
        StringBuilder ecpmHistorySb = new StringBuilder();
        ecpmHistorySb.append("[");
        for (int i = 0; i < ecpmHistory.size(); i++) {
            if (i > 0) ecpmHistorySb.append(",");
            ecpmHistorySb.append(String.format(Locale.US, "%.2f", ecpmHistory.get(i)));
        }
        ecpmHistorySb.append("]");
        sb.append("  [3] ECPM历史").append("(").append(adTypeStr).append(") ")
                .append("条数=").append(ecpmHistory.size())
                .append(" ").append(ecpmHistorySb).append("\n");

        // 展示成功率
        double showRate = (showAttempts > 0) ? (double) showSuccesses / showAttempts : 0;
        sb.append("  [4] 展示成功率(").append(adTypeStr).append(")=")
                .append(String.format(Locale.US, "%.2f", showRate))
                .append("(").append(showSuccesses).append("/").append(showAttempts).append(")").append("\n");

        sb.append("  [5] 最高关卡=").append(maxLevelId).append("\n");
        sb.append("  [6] eventAQ=per-event, see trigger log\n");
        sb.append("  [7] 生命周期天数=").append(lifeCycleDays)
                .append(" 当日游戏时长=").append(dailyMins).append("分钟\n");

        StringBuilder historySb = new StringBuilder();
        for (int i = 0; i < dailyHistory.size(); i++) {
            if (i > 0) historySb.append(",");
            // History entries are milliseconds, shown here as whole minutes.
            historySb.append(dailyHistory.get(i) / 60000L).append("分钟");
        }
        sb.append("  [8] 连续登录天数=").append(consecutiveLoginDays)
                .append(" 当日时长=").append(dailyMins).append("分钟")
                .append(" 历史=[").append(historySb).append("]\n");

        sb.append("  [9] 累计登录天数=").append(totalLoginDays)
                .append(" 累计游戏时长=").append(totalPlayMins).append("分钟");

        Log.d(TAG, sb.toString());
    }

    /**
     * 检查事件触发次数限制
     */
    private boolean checkEventLimit(OUVConfig.EventConfig eventConfig) {
        // A negative limit means unlimited triggers; a limit of 0 blocks the event entirely.
        if (eventConfig.limit < 0) return true;

        int triggerCount = mPlayerData.getEventTriggerCount(eventConfig.eventName);
        // With limit 3, trigger counts 0, 1 and 2 pass and the third trigger raises the count to
        // 3, which blocks any further trigger.
        boolean pass = triggerCount < eventConfig.limit;
        if (!pass && WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "次数限制 -> event:" + eventConfig.eventName
                    + " triggerCount:" + triggerCount + " configCount:" + eventConfig.limit);
        }
        return pass;
    }

    /**
     * 检查事件触发冷却时间
     */
    private boolean checkCooldown(OUVConfig.EventConfig eventConfig) {
        long lastTriggerTime = mPlayerData.getLastEventTriggerTime(eventConfig.eventName);
        // A stored time of 0 means the event has not triggered yet, so there is no cooldown.
        if (lastTriggerTime == 0) return true;

        long cooldownMs = eventConfig.cdSeconds * 1000L;
        long timeSinceLast = System.currentTimeMillis() - lastTriggerTime;
        // Strictly greater: with cdSeconds 60, exactly 60,000 ms since the last trigger still
        // blocks and 60,001 ms passes.
        boolean pass = timeSinceLast > cooldownMs;
        if (!pass && WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "冷却中 -> event:" + eventConfig.eventName
                    + " remaining:" + (cooldownMs - timeSinceLast) + "ms");
        }
        return pass;
    }

    /**
     * 检查所有条件集，所有条件集均满足才返回true
     */
    private boolean checkConditionSets(OUVConfig.EventConfig eventConfig) {
        // An event without condition sets passes this step, so it triggers on every close of its
        // ad type subject only to limit and cooldown.
        if (eventConfig.conditionSets == null || eventConfig.conditionSets.isEmpty()) {
            return true;
        }

        // Sets are combined with AND and checking stops at the first set that fails.
        for (OUVConfig.ConditionSet cs : eventConfig.conditionSets) {
            if (!evaluateConditionSet(cs, eventConfig.eventName)) return false;
        }
        return true;
    }

    /**
     * 评估单个条件集
     * setType=2: 组内任一条件满足即返回true
     * 其他setType: 组内所有条件AND，全部满足返回true
     */
    private boolean evaluateConditionSet(OUVConfig.ConditionSet cs, String eventName) {
        // An empty set passes, unlike an empty single condition, which fails in evaluateCondition.
        if (cs.conditions == null || cs.conditions.isEmpty()) return true;

        boolean dbgEnabled =WarriorGame.getInstance().getDebugMode();

        // Any setType other than 2 is treated as AND.
        if (cs.setType != 2) {
            for (List<Double> cond : cs.conditions) {
                if (!evaluateCondition(cond, eventName)) {
                    if (dbgEnabled) {
                        Log.d(TAG, "条件集不满足(AND) -> event:" + eventName + "\n  失败条件: " + describeCondition(cond, eventName));
                    }
                    return false;
                }
            }
            return true;
        }

        // For setType 2 the first satisfied condition decides, so with [[5,10],[6,100]] a max
        // level of 11 passes without the AQ being checked.
        for (List<Double> cond : cs.conditions) {
            if (evaluateCondition(cond, eventName)) {
                if (dbgEnabled) {
                    Log.d(TAG, "条件集当前满足 -> event:" + eventName + "\n  " + describeCondition(cond, eventName));
                }
                return true;
            }
        }
        // Only on a total miss are all conditions described again for the log.
        if (dbgEnabled) {
            StringBuilder failDetail = new StringBuilder();
            failDetail.append("条件集不满足(OR全未命中) -> event:").append(eventName);
            for (List<Double> cond : cs.conditions) {
                failDetail.append("\n  ").append(describeCondition(cond, eventName));
            }
            Log.d(TAG, failDetail.toString());
        }
        return false;
    }

    /**
     * 描述支持的条件类型
     * 格式: [type] condName=currentValue op threshold -> OK/FAIL
     */
    private String describeCondition(List<Double> cond, String eventName) {
        // Mirrors evaluateCondition for logging only and returns text, not a decision.
        if (cond == null || cond.isEmpty()) return "[]";

        int type = (int) cond.get(0).doubleValue();
        StringBuilder sb = new StringBuilder();

        // Unlike evaluateCondition there are no size checks here; a list that is too short throws
        // and is caught below, which returns a parse-error description.
        try {
            switch (type) {
                case 1: {
                    int minDay = (int) cond.get(1).doubleValue();
                    int maxDay = (int) cond.get(2).doubleValue();
                    int currentDays = getLifeCycleDays();
                    boolean pass = currentDays >= minDay && currentDays <= maxDay;
                    return "[1] lifeCycleDays=" + currentDays + " in [" + minDay + "," + maxDay
                            + "] -> " + (pass ? "OK" : "FAIL");
                }
                case 2: {
                    double needWorth = cond.get(1);
                    double currentWorth = mPlayerData.getEventUnsendWorth(eventName);
                    boolean pass = currentWorth >= needWorth;
                    return "[2] unsendWorth(" + eventName + ")=" + currentWorth
                            + " >= " + needWorth + " -> " + (pass ? "OK" : "FAIL");
                }
                case 3: {
                    int adInt = (int) cond.get(1).doubleValue();
                    int sampleCount = (int) cond.get(2).doubleValue();
                    double needEcpm = cond.get(3);
                    OUVAdType adType = adTypeFromInt(adInt);
                    String adTypeStr = (adInt == 1) ? "rewarded" : "interstitial";
                    List<Double> history = mPlayerData.getAdEcpmHistory(adType);
                    // Too few samples is reported as a failure before any average is computed.
                    if (history.size() < sampleCount) {
                        return "[3] adType=" + adTypeStr + " ecpmSamples=" + history.size() + "/" + sampleCount
                                + " -> FAIL(样本不足)";
                    }
                    double sum = 0;
                    for (int i = 0; i < sampleCount; i++) {
                        sum += history.get(i);
                    }
                    double avg = sum / sampleCount;
                    return String.format("[3] adType=%s avgEcpm(前%d次)=%.2f > %.2f -> %s",
                            adTypeStr, sampleCount, avg, needEcpm, avg > needEcpm ? "OK" : "FAIL");
                }
                case 4: {
                    int adInt = (int) cond.get(1).doubleValue();
                    double needRate = cond.get(2);
                    OUVAdType adType = adTypeFromInt(adInt);
                    String adTypeStr = (adInt == 1) ? "rewarded" : "interstitial";
                    int attempts = mPlayerData.getAdShowAttempts(adType);
                    int successes = mPlayerData.getAdShowSuccesses(adType);
                    if (attempts <= 0) {
                        sb.append("[4] adType=").append(adTypeStr).append(" showRate=0/0 -> FAIL(无尝试记录)");
                        return sb.toString();
                    }
                    double rate = (double) successes / attempts;
                    return String.format("[4] adType=%s showRate=%.2f(%d/%d) > %.2f -> %s",
                            adTypeStr, rate, successes, attempts, needRate, rate > needRate ? "OK" : "FAIL");
                }
                case 5: {
                    int needLevel = (int) cond.get(1).doubleValue();
                    int currentLevel = mPlayerData.getMaxLevelId();
                    boolean pass = currentLevel > needLevel;
                    return "[5] maxLevelId=" + currentLevel + " > " + needLevel
                            + " -> " + (pass ? "OK" : "FAIL");
                }
                case 6: {
                    int needAQ = (int) cond.get(1).doubleValue();
                    double currentAQ = mPlayerData.getEventTotalAQ(eventName);
                    boolean pass = currentAQ > needAQ;
                    return "[6] eventAQ=" + currentAQ + " > " + needAQ
                            + " -> " + (pass ? "OK" : "FAIL");
                }
                case 7: {
                    int day = (int) cond.get(1).doubleValue();
                    int minutes = (int) cond.get(2).doubleValue();
                    int currentDays = getLifeCycleDays();
                    int dailyMins = getLiveDailyPlayTimeMinutes();
                    boolean pass = currentDays == day && dailyMins >= minutes;
                    return "[7] lifeCycleDays=" + currentDays + "==" + day
                            + " dailyMins=" + dailyMins + ">=" + minutes
                            + " -> " + (pass ? "OK" : "FAIL");
                }
                case 8: {
                    int days = (int) cond.get(1).doubleValue();
                    int minutesPerDay = (int) cond.get(2).doubleValue();
                    int consecutiveDays = mPlayerData.getConsecutiveLoginDays();
                    int todayMins = getLiveDailyPlayTimeMinutes();
                    List<Long> history = mPlayerData.getDailyPlayTimeHistory();

                    // Repeats the type 8 rule from evaluateCondition so that the logged verdict
                    // matches.
                    boolean pass = consecutiveDays >= days && todayMins >= minutesPerDay;
                    if (pass) {
                        pass = history.size() >= days - 1;
                    }
                    if (pass) {
                        for (int i = 0; i < days - 1; i++) {
                            if (history.get(i) / 60000L < minutesPerDay) {
                                pass = false;
                                break;
                            }
                        }
                    }

                    sb.append("[8] 连续").append(days).append("天时长>=").append(minutesPerDay).append("min: ");
                    sb.append("consecutiveDays=").append(consecutiveDays);
                    sb.append(" today=").append(todayMins).append("min");
                    // Lists only the history days the rule inspects, or fewer if the history is
                    // short.
                    for (int i = 0; i < Math.min(days - 1, history.size()); i++) {
                        sb.append(" day-").append(i + 1).append("=").append(history.get(i) / 60000L).append("min");
                    }
                    if (history.size() < days - 1) {
                        sb.append(" (历史不足").append(days - 1).append("天)");
                    }
                    sb.append(" -> ").append(pass ? "OK" : "FAIL");
                    return sb.toString();
                }
                case 9: {
                    int totalDays = (int) cond.get(1).doubleValue();
                    int totalPlayMins = (int) cond.get(2).doubleValue();
                    int currentTotalDays = mPlayerData.getTotalLoginDays();
                    int currentTotalMins = getLiveTotalPlayTimeMinutes();
                    boolean pass = currentTotalDays >= totalDays && currentTotalMins >= totalPlayMins;
                    return "[9] totalLoginDays=" + currentTotalDays + ">=" + totalDays
                            + " totalPlayMins=" + currentTotalMins + ">=" + totalPlayMins
                            + " -> " + (pass ? "OK" : "FAIL");
                }
                case 10: {
                    int totalPlayMins = (int) cond.get(1).doubleValue();
                    int currentTotalMins = getLiveTotalPlayTimeMinutes();
                    boolean pass = currentTotalMins >= totalPlayMins;
                    return "[10] totalPlayMins=" + currentTotalMins + " >= " + totalPlayMins
                            + " -> " + (pass ? "OK" : "FAIL");
                }
                default:
                    return "[" + type + "] 未知条件类型 " + cond;
            }
        } catch (Exception e) {
            return cond + " (解析异常:" + e.getMessage() + ")";
        }
    }

    /**
     * 评估单个条件
     * 格式: [type, param1, param2, ...]
     *   1: 生命周期检测 [1, minDay, maxDay]
     *   2: 价值检测     [2, worthValue]
     *   3: ECPM检测     [3, adType, adCount, ecpm]
     *   4: 展示成功率    [4, adType, successRate]
     *   5: 当前最高关卡  [5, level]
     *   6: 事件累计AQ    [6, aqValue]
     *   7: 今日游戏时长   [7, day, minutes]
     *   8: N天游戏时长    [8, days, minutesPerDay]
     *   9: 累计登录天数+累计游戏时长 [9, totalDays, totalPlayMinutes]
     *  10: 累计游戏时长    [10, totalPlayMinutes]
     */
    private boolean evaluateCondition(List<Double> cond, String eventName) {
        // A missing or empty condition fails, so an empty entry makes an AND set fail.
        if (cond == null || cond.isEmpty()) return false;

        // The type and integer parameters are truncated from doubles, so 5.9 is read as type 5.
        int type = cond.get(0).intValue();
        try {
            switch (type) {
                case 1: {
                    // Each case checks the list size first; unknown types and any exception thrown
                    // while reading give false.
                    if (cond.size() < 3) return false;
                    int minDay = cond.get(1).intValue();
                    int maxDay = cond.get(2).intValue();
                    int currentDays = getLifeCycleDays();
                    // Both bounds are inclusive: [1,0,6] passes from lifecycle day 0 through day
                    // 6.
                    return currentDays >= minDay && currentDays <= maxDay;
                }
                case 2: {
                    if (cond.size() < 2) return false;
                    double needWorth = cond.get(1);
                    // Compares the unsent worth, which is still scaled by 1000, so thresholds use
                    // that scale.
                    return mPlayerData.getEventUnsendWorth(eventName) >= needWorth;
                }
                case 3: {
                    if (cond.size() < 4) return false;
                    OUVAdType adType = adTypeFromInt(cond.get(1).intValue());
                    int sampleCount = cond.get(2).intValue();
                    double needEcpm = cond.get(3);
                    List<Double> history = mPlayerData.getAdEcpmHistory(adType);
                    // Requires at least sampleCount entries, then averages entries 0 to
                    // sampleCount-1.
                    if (history.size() < sampleCount) return false;
                    double sum = 0;
                    for (int i = 0; i < sampleCount; i++) {
                        sum += history.get(i);
                    }
                    // Strict comparison: history [40,60,80] with [3,1,2,50] averages 50, which
                    // fails, while [3,1,3,50] averages 60, which passes; a sampleCount of 0 gives
                    // 0/0, which is NaN, so the comparison is false.
                    return (sum / sampleCount) > needEcpm;
                }
                case 4: {
                    if (cond.size() < 3) return false;
                    OUVAdType adType = adTypeFromInt(cond.get(1).intValue());
                    double requiredRate = cond.get(2);
                    int attempts = mPlayerData.getAdShowAttempts(adType);
                    // Without any attempt the rate is undefined, so the condition fails.
                    if (attempts <= 0) return false;
                    int successes = mPlayerData.getAdShowSuccesses(adType);
                    // Strict comparison: 8 successes out of 10 attempts against 0.8 fails.
                    return ((double) successes / attempts) > requiredRate;
                }
                case 5: {
                    if (cond.size() < 2) return false;
                    int needLevel = cond.get(1).intValue();
                    // Strictly greater: [5,10] needs a max level of 11 or more.
                    return mPlayerData.getMaxLevelId() > needLevel;
                }
                case 6: {
                    if (cond.size() < 2) return false;
                    int needAQ = cond.get(1).intValue();
                    // The AQ threshold is truncated to an int and compared strictly with this
                    // event's own total.
                    return mPlayerData.getEventTotalAQ(eventName) > needAQ;
                }
                case 7: {
                    if (cond.size() < 3) return false;
                    int day = cond.get(1).intValue();
                    int minutes = cond.get(2).intValue();
                    int lifeDays = getLifeCycleDays();
                    // Only matches on exactly the given lifecycle day, with today's live minutes
                    // at least the required amount.
                    if (lifeDays != day) return false;
                    return getLiveDailyPlayTimeMinutes() >= minutes;
                }
                case 8: {
                    if (cond.size() < 3) return false;
                    int days = cond.get(1).intValue();
                    int minutesPerDay = cond.get(2).intValue();

                    int consecutiveDays = mPlayerData.getConsecutiveLoginDays();
                    // Today counts as one of the days, so the history must supply the other days-1
                    // days.
                    if (consecutiveDays < days) return false;

                    int todayMins = getLiveDailyPlayTimeMinutes();
                    if (todayMins < minutesPerDay) return false;

                    List<Long> history = mPlayerData.getDailyPlayTimeHistory();
                    if (history.size() < days - 1) return false;

                    // Checks history entries 0 to days-2, converted from ms to whole minutes;
                    // [8,3,20] needs today and two history days each at 20 minutes or more, while
                    // days 1 checks only today.
                    for (int i = 0; i < days - 1; i++) {
                        long dayMins = history.get(i) / 60000L;
                        if (dayMins < minutesPerDay) return false;
                    }
                    return true;
                }
                case 9: {
                    if (cond.size() < 3) return false;
                    int totalDays = cond.get(1).intValue();
                    int totalPlayMinutes = cond.get(2).intValue();
                    // Both the login-day total and the live total minutes must reach their
                    // thresholds.
                    return mPlayerData.getTotalLoginDays() >= totalDays
                            && getLiveTotalPlayTimeMinutes() >= totalPlayMinutes;
                }
                case 10: {
                    if (cond.size() < 2) return false;
                    int totalPlayMinutes = cond.get(1).intValue();
                    return getLiveTotalPlayTimeMinutes() >= totalPlayMinutes;
                }
                default:
                    return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "条件解析异常 type:" + type + " " + e.getMessage());
            return false;
        }
    }

    private OUVAdType adTypeFromInt(int value) {
        // Any value other than the REWARDED value maps to INTERSTITIAL.
        if (value == OUVAdType.REWARDED.getValue()) return OUVAdType.REWARDED;
        return OUVAdType.INTERSTITIAL;
    }

    /**
     * 触发并上报OUV事件
     */
    private void triggerOUVEvent(String eventName, OUVConfig.EventConfig eventConfig) {
        double worthValue = mPlayerData.getEventUnsendWorth(eventName);
        // Undoes the 1000 scaling applied in onAdRevenue, so the reported value is in the units of
        // the original revenue.
        worthValue = worthValue / 1000d;

        // Reset before reporting, so the next trigger reports only worth gathered after this one,
        // whatever happens during the reporting below.
        mPlayerData.resetEventUnsendWorth(eventName);

        //用户属性
        try {
            JSONObject jsonObject = new JSONObject();
            // The user property key is the event name lowercased with an English locale, which
            // keeps the result independent of the device locale.
            jsonObject.put(eventName.toLowerCase(Locale.ENGLISH), worthValue);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", jsonObject);

            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("value", worthValue);
            WarriorAnalytics.getInstance().event(eventName, propertyMap);
        }catch (Exception ignored){}

        // 事件上报
        Bundle bundle = new Bundle();
        bundle.putDouble("value", worthValue);
        bundle.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event(eventName,bundle);

        // Recorded after reporting; checkCooldown and checkEventLimit read these values on the
        // next ad close.
        mPlayerData.setLastEventTriggerTime(eventName, System.currentTimeMillis());
        mPlayerData.incrementEventTriggerCount(eventName);

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "OUV事件上报 -> event:" + eventName
                    + " value:" + worthValue
                    + " triggerCount:" + mPlayerData.getEventTriggerCount(eventName));
        }
    }

    /**
     * Debug override for the lifecycle day; any negative value, including the initial -1, turns it
     * off.
     */
    int mDebugLifeCycleDays = -1;

    public void debugSetLifeCycleDays(int days) {
        // Pass a negative value to return to the day computed from the role creation time.
        mDebugLifeCycleDays = days;
    }

    private int getLifeCycleDays() {
        if (mDebugLifeCycleDays >= 0) {
            return mDebugLifeCycleDays;
        }
        WarriorGameInfo gameInfo = WarriorGameInfo.getInstance();
        long creationTime = gameInfo.getCreateRoleTimeStamp();
        // An unknown creation time counts as day 0.
        if (creationTime <= 0) return 0;
        // The creation timestamp is in seconds, so it is converted to ms before subtracting.
        long elapsed = System.currentTimeMillis() - creationTime * 1000L;
        if (elapsed < 0) return 0;
        // Whole elapsed days, so the first 24 hours are day 0; a role created 36 hours ago is on
        // day 1.
        return (int)(elapsed / 86400000L);
    }

    /**
     * 加载本地配置：优先从DB读取，为空则从assets读取并持久化到DB
     */
    private void loadLocalConfig() {
        String dbConfig = mPlayerData.loadConfigJson();
        // Saved config takes priority; the asset is read only when nothing is saved or the saved
        // JSON fails to parse.
        if (dbConfig != null && !dbConfig.isEmpty()) {
            try {
                com.alibaba.fastjson.JSONObject json = JSON.parseObject(dbConfig);
                mConfig.updateFromJson(json);
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "从DB读取OUV配置成功");
                }
                return;
            } catch (Exception e) {
                Log.e(TAG, "解析DB中的OUV配置失败: " + e.getMessage());
            }
        }

        String assetsConfig = readAssetsConfig();
        if (assetsConfig != null && !assetsConfig.isEmpty()) {
            try {
                com.alibaba.fastjson.JSONObject json = JSON.parseObject(assetsConfig);
                mConfig.updateFromJson(json);
                // Persists the serialized config so the next init takes the stored branch.
                mPlayerData.saveConfigJson(mConfig.toJsonString());
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "从assets读取OUV默认配置并持久化到DB");
                }
            } catch (Exception e) {
                Log.e(TAG, "解析assets中的OUV配置失败: " + e.getMessage());
            }
        }
    }

    private String readAssetsConfig() {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager am = mContext.getAssets();
            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(am.open(ASSETS_CONFIG_FILE)));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators.
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            Log.e(TAG, "读取assets配置失败: " + e.getMessage());
            // A null return is treated by loadLocalConfig as a missing asset.
            return null;
        }
        return sb.toString();
    }

    /**
     * 请求远程配置（网络请求在子线程执行）
     */
    private void requestRemoteConfig() {
        String ouvCode = WarriorGame.getInstance().getGameConfig("warrior_OUV_config_key");
        // Checks the same key again so no request is made without a code.
        if (ouvCode.isEmpty()) return;

        final String requestUrl = CONFIG_BASE_URL + "?code=" + ouvCode + "&type=all";
        // The network work runs on HttpThread, off the calling thread.
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                requestConfigUrl(requestUrl);
            }
        });
    }

    private void requestConfigUrl(String requestUrl) {
        HttpsURLConnection httpsURLConnection = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(requestUrl);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("accept", "*/*");
            httpsURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpsURLConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpsURLConnection.setConnectTimeout(6000);
            httpsURLConnection.setReadTimeout(6000);
            httpsURLConnection.connect();

            // Only an HTTP 200 reply is read; other codes are logged and nothing changes.
            if (httpsURLConnection.getResponseCode() == 200) {
                inputStream = httpsURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }

                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result.toString());
                // The reply JSON must also carry code 200, and its data string is taken as the
                // config URL.
                if (jsonObject.getIntValue("code") == 200) {
                    final String configUrl = jsonObject.getString("data");
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.d(TAG, "OUV config url -> " + configUrl);
                    }
                    // The config fetch is queued as a separate handler instead of running inside
                    // this one.
                    HttpThread.getInstance().addHandler(new Handler() {
                        @Override
                        public void action() {
                            requestServerConfig(configUrl);
                        }
                    });
                } else {
                    Log.d(TAG, "OUV获取配置地址失败 -> " + result.toString());
                }
            } else {
                Log.d(TAG, "OUV获取配置地址失败, code:" + httpsURLConnection.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "requestConfigUrl error: " + e.getMessage());
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (inputStream != null) inputStream.close();
                if (httpsURLConnection != null) httpsURLConnection.disconnect();
            } catch (Exception ignored) {}
        }
    }

    private void requestServerConfig(String configUrl) {
        HttpsURLConnection httpsURLConnection = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(configUrl);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("accept", "*/*");
            httpsURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpsURLConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpsURLConnection.setConnectTimeout(6000);
            httpsURLConnection.setReadTimeout(6000);
            httpsURLConnection.connect();

            if (httpsURLConnection.getResponseCode() == 200) {
                inputStream = httpsURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                String jsonStr = result.toString();
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "OUV远程配置数据 -> " + jsonStr);
                }
                com.alibaba.fastjson.JSONObject json = JSON.parseObject(jsonStr);
                // On success the remote config replaces the current config in place.
                mConfig.updateFromJson(json);
                // Persisted so the next init loads this remote config from storage before its own
                // request finishes.
                mPlayerData.saveConfigJson(mConfig.toJsonString());

                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "OUV远程配置已生效并持久化到DB");
                }
            } else {
                Log.d(TAG, "OUV获取配置数据失败, code:" + httpsURLConnection.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "requestServerConfig error: " + e.getMessage());
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (inputStream != null) inputStream.close();
                if (httpsURLConnection != null) httpsURLConnection.disconnect();
            } catch (Exception ignored) {}
        }
    }
}
