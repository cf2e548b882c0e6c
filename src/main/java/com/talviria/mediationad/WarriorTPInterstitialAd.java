/*
 * Chooses and shows interstitial ads, either from one base ad unit or from a serial chain of
 * priced tier units tried one after another. The tier chain runs only in serial_load mode:
 * serialLoadLogic builds a queue (Probe, Safe, Base), loadNextSerialAd pops one unit per call, and
 * revenue, load and no-fill callbacks move the safe tier up or down. The tier prices come per
 * group from registerTopAdUnitIdAbTest and are picked by initTopUnitId. The singleton must get
 * initSDK before anything else, since most methods use the base item it creates. Load mode and
 * tier state are kept in SQLite, read synchronously at init and written later on SQLiteThread.
 */
package com.talviria.mediationad;

import android.app.Activity;
import android.util.Log;

import com.talviria.OUVEvent.OUVAdType;
import com.talviria.OUVEvent.WarriorOUVTracker;
import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.thread.Handler;
import com.talviria.thread.SQLiteThread;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// max插屏广告的对象抽象
public class WarriorTPInterstitialAd{
    /**
     * Base ad created in initSDK; isReady, isLoadingAd, isShowing and showAd dereference it, so
     * they need initSDK to have run first.
     */
    private WarriorTPInterstitialAdItem m_InterstitialAd;
    // 当前串行链路中的分层广告
    private WarriorTPInterstitialAdItem m_InterstitialTierAd;
    // 插屏广告加载类型
    private String m_AdLoadType = "default_load"; // 默认 default_load/serial_load/nefta_load
    /**
     * Selects which entry of m_TopAdUnitIdAbTest and m_TopAdUnitIdAbTestRate initTopUnitId uses;
     * setAdLoadType turns null into "".
     */
    private String m_AdLoadGroup = ""; // 广告分组
    // 静态单例
    private static WarriorTPInterstitialAd m_Inst = null;
    /**
     * Activity passed to every tier item created in getTierAd and used to open the database.
     */
    private Activity m_BindAct; // 绑定的activity
    /**
     * Set from the item's showAd result in showAd and cleared through setShowingTag; while true,
     * nextLevel and onResume do not preload.
     */
    private boolean m_showing = false; // 广告是否是正在展示状态
    // 计时器
    private WarriorTPTimer m_timer;
    // 广告ID
    private List<String> m_SerialAdUnitId;
    private List<String> m_SerialAdUnitIdName;

    private volatile Map<String, Double> m_TopAdUnitId; // 注意：该值存在跨线程改变! 且可能是null
    private volatile Map<String, Map<String, Double>> m_TopAdUnitIdAbTest; // 注意：该值存在跨线程改变! 且可能是null
    private volatile Map<String, Float> m_TopAdUnitIdAbTestRate; // 注意：该值存在跨线程改变! 且可能是null
    /**
     * Multiplier applied to m_LastValidEcpm before it is matched to a tier price; stays 1 unless
     * the group has a rate entry.
     */
    private volatile float m_adRate = 1f;
    // 是否初始化过了
    private boolean m_IsInit = false;
    // 插屏广告回调
    private InterstitialAdListener m_Listener;
    // 分层广告缓存
    private Map<String, WarriorTPInterstitialAdItem> m_TierAdCache;

    // 串行分层调度状态
    private static final int MAX_EFFECTIVE_IMPRESSION_COUNT = 2; // 有效展示封锁阈值
    /**
     * Stored as revenue × 1000, so a paid revenue of 0.012 becomes 12.
     */
    private double m_LastValidEcpm = 0; // 最近一次有效eCPM（收益×1000）
    /**
     * Serial tiers are used only after this reaches MAX_EFFECTIVE_IMPRESSION_COUNT; until then
     * every round requests only the base unit.
     */
    private int m_EffectiveImpressionCount = 0; // 有效展示次数（封顶2，只增不减）
    /**
     * Unit id of the tier requested as the Safe step of each round; null means no safe tier yet,
     * which indexOfTier reports as -1, below every real tier.
     */
    private String m_CurrentSafeTier; // 当前安全档位
    private String m_CandidateUpgradeTier; // 候选升档档位
    private int m_ConsecutiveUpgradeCount = 0; // 候选连续出现次数
    /**
     * Counts rounds that reached the base unit after priced requests that all failed with explicit
     * no-fill; reset by any tier load and by a downgrade.
     */
    private int m_ConsecutivePricedNoFillCycles = 0; // 连续带价no-fill轮数
    /**
     * Decremented once at the start of each serialLoadLogic round; while above zero,
     * applyTierTransition makes no upgrade decision.
     */
    private int m_UpgradeCooldownCyclesRemaining = 0; // 升档冷却剩余轮数
    // 本轮串行链路的收尾状态
    private boolean m_SerialRoundHadPricedRequest = false; // 本轮是否发出过至少一次出价请求
    private boolean m_SerialRoundExplicitNoFillOnly = true; // 本轮是否仅出现显式no-fill

    /**
     * Lazily creates the one shared instance on the first call and returns the same object
     * afterwards.
     */
    public static WarriorTPInterstitialAd getInstance() {
        if(m_Inst == null) {
            m_Inst = new WarriorTPInterstitialAd();
        }
        return m_Inst;
    }

    /**
     * Only the timer is built here; all other setup waits for initSDK.
     */
    public WarriorTPInterstitialAd(){
        m_timer = new WarriorTPTimer();
    }

    // 初始化
    public void initSDK(Activity act, String adUnitId, String warriorMaxBtAdUnitId, InterstitialAdListener listener){
        // A second call returns at once, keeping the first activity, listener and base item.
        if(m_IsInit){
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "initSDK: 被拦截，原因=已经初始化过");
            }
            return;
        }
        m_IsInit = true;
        // 成员赋值
        m_BindAct = act;
        m_Listener = listener;
        // 数组初始化
        m_SerialAdUnitId = new ArrayList<>();
        m_SerialAdUnitIdName = new ArrayList<>();
        // 从各分组的档位配置中移除 普通/bt 广告id
        if(m_TopAdUnitIdAbTest != null) {
            for (Map.Entry<String, Map<String, Double>> entry : m_TopAdUnitIdAbTest.entrySet()) {
                entry.getValue().remove(adUnitId);
                if (warriorMaxBtAdUnitId != null && !warriorMaxBtAdUnitId.isEmpty()) {
                    entry.getValue().remove(warriorMaxBtAdUnitId);
                }
            }
        }
        // 创建缓存组
        m_TierAdCache = new HashMap<>();

        // 加载串行状态
        loadSerialStateFromLocal();

        // 获取加载类型
        loadAdLoadTypeFromLocal();

        // 广告初始化加载
        m_InterstitialAd = new WarriorTPInterstitialAdItem(act, adUnitId, m_Listener, false, !m_AdLoadType.equals("serial_load"), warriorMaxBtAdUnitId);

        // 串行加载模式初始化处理
        if(m_AdLoadType.equals("serial_load")){
            initTopUnitId();
            serialLoadLogic();
        }

        preloadEvent2WarriorAnalytics("MAX初始化及隐私授权完成");
    }

    // 设置广告加载模式
    public void setAdLoadType(String type, String group){
        // Calls made before initSDK are dropped; initSDK later reads its mode from the database
        // instead.
        if(!m_IsInit){
            Log.e(TAG, "setAdLoadType: 被拦截，未初始化");
            return;
        }
        if(type == null || type.isEmpty()
                || !(type.equals("default_load") || type.equals("serial_load") || type.equals("nefta_load"))){
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "setAdLoadType: 被拦截，原因= 传入的值不合法");
            }
            return;
        }

        // 只在模式真正变化时才清理并重新开始
        if(!m_AdLoadType.equals(type)){
            // 清理串行队列
            clearTierState(type);

            // 非串行模式：直接加载底池广告
            if(!type.equals("serial_load")){
                m_InterstitialAd.loadAd();
                preloadEvent2WarriorAnalyticsForce("多Ad Unit开关由开变关", group);
            }
            else{
                preloadEvent2WarriorAnalyticsForce("多Ad Unit开关由关变开", group);
            }
        }

        // 成员值赋值
        m_AdLoadType = type;
        m_AdLoadGroup = group;
        if(m_AdLoadGroup == null){
            m_AdLoadGroup = "";
        }

        // 串行加载模式初始化处理，固定分组请求的时候，也需要拿到对应的分组参数
        if(m_AdLoadType.equals("serial_load")){
            // Runs on every serial call, even with the same mode, so a new group picks up its own
            // price map and rate.
            initTopUnitId();
        }

        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "setAdLoadType 当前模式: " + m_AdLoadType + " 当前分组 : " + m_AdLoadGroup);
        }

        // 加载类型 本地化储存
        saveAdLoadTypeToLocal(type, group);
    }

    /**
     * Copies the current group's price map and rate into m_TopAdUnitId and m_adRate, only in
     * serial mode with a non-empty group; when the group has no entry the earlier values are kept
     * as they are.
     */
    private void initTopUnitId(){
        // 初始化串行逻辑 动态id
        boolean hasData = false;
        if(m_AdLoadType.equals("serial_load")){
            if(m_AdLoadGroup != null && !m_AdLoadGroup.isEmpty()){
                if(m_TopAdUnitIdAbTest != null && m_TopAdUnitIdAbTest.containsKey(m_AdLoadGroup)){
                    m_TopAdUnitId = m_TopAdUnitIdAbTest.get(m_AdLoadGroup);
                    hasData = true;
                }
                if(m_TopAdUnitIdAbTestRate != null && m_TopAdUnitIdAbTestRate.containsKey(m_AdLoadGroup)){
                    hasData = true;
                    m_adRate = m_TopAdUnitIdAbTestRate.get(m_AdLoadGroup);
                }
            }
        }

        // 有数据的时候，统计次数
        if(hasData){
            serialLoadEvent2WarriorAnalytics();
        }

        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "initTopUnitId 当前动态id配置: " + (m_TopAdUnitId == null ? "" : m_TopAdUnitId.toString()) + " 当前分组 : " + m_AdLoadGroup);
        }
    }

    // 广告是否已经加载
    boolean isReady(){
        if(m_InterstitialTierAd != null && m_InterstitialTierAd.isReady()){
            return true;
        }
        if(m_InterstitialAd.isReady()){
            return true;
        }
        return false;
    }

    // 广告是否正在加载
    boolean isLoadingAd(){
        if(m_InterstitialTierAd != null && m_InterstitialTierAd.isLoadingAd()){
            return true;
        }
        if(m_InterstitialAd.isLoadingAd()){
            return true;
        }
        return false;
    }

    // 广告是否正在展示
    boolean isShowing(){
        if(m_InterstitialTierAd != null && m_InterstitialTierAd.isShowing()){
            return true;
        }
        if(m_InterstitialAd.isShowing()){
            return true;
        }
        return false;
    }

    // 获取广告加载方式
    public String getAdLoadType() {
        return m_AdLoadType;
    }

    // 下一关开始
    public void nextLevel(){
        // 无弹窗展示 且 广告没有在CD 才会触发
        if(!m_showing && !m_timer.isRunning()){
            if(preloadCheck()){
                preloadEvent2WarriorAnalytics("新关卡开始");
            }
        }
    }

    // 设置广告展示结束标签
    void setShowingTag(){
        m_showing = false;
    }

    // 网络恢复回调
    void restoreNetwork(){
        if(!m_IsInit){
            return;
        }
        // 检测预加载条件
        if(!preloadCheck()){
            return;
        }
        // CD停止
        m_timer.cancel();
        preloadEvent2WarriorAnalytics("网络恢复");
    }

    // OnResume回调
    void onResume(){
        if(!m_IsInit){
            return;
        }
        // 广告正在展示 和 广告正在CD中，不触发
        if(m_showing || m_timer.isRunning()){
            return;
        }
        // 检测预加载条件
        if(!preloadCheck()){
            return;
        }
        preloadEvent2WarriorAnalytics("App重新进入前台");
    }

    // 预加载条件检测
    boolean preloadCheck(){
        if(!m_IsInit){
            return false;
        }
        if(m_AdLoadType.equals("default_load")){ // 这种模式下不使用预加载操作
            return false;
        }
        if(isReady() || isLoadingAd() || isShowing()){ // 对于任何广告处于 已加载/加载中/展示中 状态的，不触发
            return false;
        }

        // 检测模式并根据模式进行广告加载
        if(m_AdLoadType.equals("nefta_load")){
            m_InterstitialAd.loadAd();
        }
        else{
            serialLoadLogic();
        }
        return true;
    }

    // 启用重启计时器
    void startRestartTimer(){
        // 已经在CD中，不触发
        if(m_timer.isRunning()){
            return;
        }
        // 开启CD
        m_timer.start(WarriorTPAdSdk.getInstance().getRestartCd() * 1000L, new WarriorTPTimer.TimerCallback(){
            @Override
            public void onTimeUp(){
                preloadEvent2WarriorAnalytics("CD结束后恢复待处理预加载");
                preloadCheck();
            }
        });
    }

    // 清理串行队列（仅在加载模式发生切换时调用）
    private void clearTierState(String curLoadType){
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "clearTierState: 加载模式从" + m_AdLoadType + "切换到" + curLoadType + "，清理串行队列");
        }
        // 清掉残留的串行链路
        if(m_SerialAdUnitId != null){
            m_SerialAdUnitId.clear();
            m_SerialAdUnitIdName.clear();
        }
    }

    // 广告展示
    public boolean showAd(String adPosition, String scene){
        // State 1 is logged for every attempt, state 4 below only when neither item is ready.
        event2WarriorAnalytics(adPosition, scene, 1, 0, "", "","");
        WarriorOUVTracker.getInstance().onAdAttempt(OUVAdType.INTERSTITIAL);

        // 有分层广告？播放分层广告
        if(m_InterstitialTierAd != null && m_InterstitialTierAd.isReady()){
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "showAd: 播放分层广告 adid:" + m_InterstitialTierAd.getADId());
            }
            // Returns true once a ready ad is found; m_showing keeps the item's own showAd result.
            m_showing = m_InterstitialTierAd.showAd(adPosition, scene);
            return true;
        }
        // 展示底池插屏广告
        if(m_InterstitialAd.isReady()){
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "showAd: 播放兜底广告 adid:" + m_InterstitialAd.getADId());
            }
            m_showing = m_InterstitialAd.showAd(adPosition, scene);
            return true;
        }
        // 分层/兜底均未就绪
        event2WarriorAnalytics(adPosition, scene, 4, 0, "", "","");
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "showAd: 被拦截，原因=没有可播放的广告(分层/兜底均未就绪)");
        }
        m_showing = false;
        return false;
    }

    // 插屏广告事件统计
    void event2WarriorAnalytics(String adPosition, String sceneId, int adState, double fillValue, String fillNetworkName, String message, String adUnitId){
        // 远程开关 warrior_thinking_ad_view_cut=1 时只保留 state=3 / state=9 的埋点
        if(WarriorGame.getInstance().getGameConfig("warrior_thinking_ad_view_cut").equals("1")){
            if(adState != 3 && adState != 9){
                return;
            }
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("ad_pos", adPosition);
        properties.put("state", adState);
        properties.put("revenue", fillValue);
        properties.put("scene_id", sceneId);
        properties.put("network_name", fillNetworkName);
        properties.put("message", message);
        properties.put("adUnitId", adUnitId);
        // 事件统计
        WarriorAnalytics.getInstance().event("ad_interstitial_view", properties);
    }

    // 广告预加载事件统计
    // 消息
    void preloadEvent2WarriorAnalytics(String message) {
        // 插页广告 非串行加载模式，不做埋点打印
        if(!m_AdLoadType.equals("serial_load")){
            return;
        }
        preloadEvent2WarriorAnalyticsForce(message, m_AdLoadGroup);
    }

    /**
     * Sends a preload event whatever the mode, writing a null group as "".
     */
    void preloadEvent2WarriorAnalyticsForce(String message, String group){
        if(group == null){
            group = "";
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("state", message);
        properties.put("group", group);
        // 事件统计
        WarriorAnalytics.getInstance().event("ad_interstitial_preloading", properties);
    }

    // 串行方案初始化事件统计
    void serialLoadEvent2WarriorAnalytics(){
        // Without a price map the ids field is sent as an empty string.
        String idText = "";
        if(m_TopAdUnitId != null){
            idText = m_TopAdUnitId.toString();
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("ids", idText);
        properties.put("group", m_AdLoadGroup);
        properties.put("rate", m_adRate);
        // 事件统计
        WarriorAnalytics.getInstance().event("sdk_ad_interstitial_sl_info", properties);
    }

    // 多ad unit设置回调入口
    void registerTopAdUnitIdAbTest(Map<String, Map<String, Double>> topAdUnitIdAbTest){
        // Stores the per-group price maps; they take effect only when initTopUnitId next runs for
        // a group.
        m_TopAdUnitIdAbTest = topAdUnitIdAbTest;
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "registerTopAdUnitId: " + topAdUnitIdAbTest);
        }
    }

    // 多ad unit rate设置回调入口
    void registerTopAdUnitIdAbTestRate(Map<String, Float> topAdUnitIdAbTestRate){
        // Stores the per-group rates; initTopUnitId copies the matching one into m_adRate.
        m_TopAdUnitIdAbTestRate = topAdUnitIdAbTestRate;
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "registerTopAdUnitId: " + topAdUnitIdAbTestRate);
        }
    }

    // 串行方案请求方案逻辑
    void serialLoadLogic(){
        if(!m_IsInit){
            return;
        }
        // 升档冷却递减（每开始一轮 -1）
        if(m_UpgradeCooldownCyclesRemaining > 0){
            m_UpgradeCooldownCyclesRemaining -= 1;
            saveSerialStateToLocal();
        }
        // 数据清理
        m_SerialAdUnitId.clear();
        m_SerialAdUnitIdName.clear();
        m_SerialRoundHadPricedRequest = false;
        m_SerialRoundExplicitNoFillOnly = true;

        // 多档是否可用：已配置档位 且 有效展示次数达到阈值
        boolean multiTierUsable = isMultiTierEnabled() && m_EffectiveImpressionCount >= MAX_EFFECTIVE_IMPRESSION_COUNT;
        if(multiTierUsable){
            // 探测节点
            String probeId = computeProbeId();
            if(probeId != null){
                m_SerialAdUnitId.add(probeId);
                m_SerialAdUnitIdName.add("Probe");
                m_SerialRoundHadPricedRequest = true;
            }
            // 安全节点（当前安全档；为空时本轮只请求探测+底池）
            if(m_CurrentSafeTier != null){
                m_SerialAdUnitId.add(m_CurrentSafeTier);
                m_SerialAdUnitIdName.add("Safe");
                m_SerialRoundHadPricedRequest = true;
            }
            // 底池兜底
            m_SerialAdUnitId.add(m_InterstitialAd.getADId());
            m_SerialAdUnitIdName.add("Base");

            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "serialLoadLogic: probe=" + probeId + ", safe=" + m_CurrentSafeTier + ", queue=" + m_SerialAdUnitId + ", name: " + m_SerialAdUnitIdName);
            }
        }
        else{
            // 建价期（前2次有效展示）/远程关闭/未配置档位：只请求底池
            if(WarriorGame.getInstance().getDebugMode()) {
                String reason;
                if(!isMultiTierEnabled()){
                    reason = "远程开关关闭或未配置档位";
                }
                else{
                    reason = "建价期，有效展示次数不足(" + m_EffectiveImpressionCount + "/" + MAX_EFFECTIVE_IMPRESSION_COUNT + ")";
                }
                Log.e(TAG, "serialLoadLogic: 本轮跳过多档只请求Base，原因=" + reason);
            }
            // During the first two paid impressions, or without a price map, the round holds only
            // the base unit.
            m_SerialAdUnitId.add(m_InterstitialAd.getADId());
            m_SerialAdUnitIdName.add("Base");
        }
        // 执行下一个
        loadNextSerialAd();
    }

    // 串行方案请求下一个广告
    void loadNextSerialAd(){
        // 数组存在
        if(m_SerialAdUnitId.isEmpty()){
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "loadNextSerialAd: 被拦截，原因=串行队列为空");
            }
            return;
        }
        // 取出广告ID
        String adUnitId = m_SerialAdUnitId.remove(0);
        // Used as the role name if the names list is shorter than the id list.
        String adUnitIdName = "档位错误";
        if(!m_SerialAdUnitIdName.isEmpty()){
            adUnitIdName = m_SerialAdUnitIdName.remove(0);
        }
        // 是底池广告 的特殊处理
        if(Objects.equals(adUnitId, m_InterstitialAd.getADId())){
            m_InterstitialTierAd = null;
            // 底池为本轮最后一项：若本轮已发出带价请求且全部为显式no-fill，触发降档计数
            if(m_SerialRoundHadPricedRequest && m_SerialRoundExplicitNoFillOnly){
                onSerialPricedNoFillCycle();
            }
            m_InterstitialAd.loadAd();
        }
        else{
            // Every other id is a tier, loaded through the shared cache.
            m_InterstitialTierAd = getTierAd(adUnitId, adUnitIdName);
        }
    }

    // ============ 串行分层调度逻辑 ============

    // 是否配置了多档（无配置即视为关闭）
    private boolean isMultiTierEnabled(){
        // A missing or empty price map counts as disabled, so a group without config always runs
        // base-only rounds.
        return m_TopAdUnitId != null && !m_TopAdUnitId.isEmpty();
    }

    // 取当前配置的档位列表（按价格升序：价格低=档位低）
    private List<Map.Entry<String, Double>> getSortedTierList(){
        List<Map.Entry<String, Double>> list = new ArrayList<>();
        if(m_TopAdUnitId != null){
            list.addAll(m_TopAdUnitId.entrySet());
        }
        Collections.sort(list, new Comparator<Map.Entry<String, Double>>() {
            @Override
            public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                return Double.compare(o1.getValue(), o2.getValue()); // 升序
            }
        });
        return list;
    }

    // 取档位在列表中的下标，不存在或未配置返回-1
    private int indexOfTier(List<Map.Entry<String, Double>> sortedList, String adUnitId){
        if(adUnitId == null){
            return -1;
        }
        for(int i = 0; i < sortedList.size(); i++){
            if(Objects.equals(sortedList.get(i).getKey(), adUnitId)){
                return i;
            }
        }
        return -1;
    }

    // 原始档：价格<=该值的最高档；不存在返回null
    private String rawTier(double ecpm){
        String tier = null;
        for(Map.Entry<String, Double> entry : getSortedTierList()){
            if(entry.getValue() <= ecpm){
                tier = entry.getKey();
            }
            else{
                break;
            }
        }
        return tier;
    }

    // 计算探测节点档位：currentSafeTier尚无值时返回原始档（无档返回最低档）；已有值返回其上一档；顶档或未知档返回null
    private String computeProbeId(){
        List<Map.Entry<String, Double>> list = getSortedTierList();
        if(list.isEmpty()){
            return null;
        }
        // 尚无安全档：按原始档探测，无原始档则取最低档
        if(m_CurrentSafeTier == null){
            String raw = rawTier(m_LastValidEcpm * m_adRate);
            return raw != null ? raw : list.get(0).getKey();
        }
        // 已有安全档：探测节点=上一档；顶档不探测（返回null）
        int curIdx = indexOfTier(list, m_CurrentSafeTier);
        // A safe tier that is already the top tier, or no longer in the map, produces no probe.
        if(curIdx < 0 || curIdx >= list.size() - 1){
            return null;
        }
        return list.get(curIdx + 1).getKey();
    }

    // 广告收益回调：更新有效展示次数、最近有效eCPM与档位，并持久化
    void onSerialRevenuePaid(double revenue){
        // Zero or negative revenue changes neither the count, the eCPM nor the tiers.
        if(revenue <= 0){
            return; // 无收益不处理
        }
        // 仅当本次展示前多档已可用时才做档位回放
        boolean wasTierActive = isMultiTierEnabled() && m_EffectiveImpressionCount >= MAX_EFFECTIVE_IMPRESSION_COUNT;
        if(m_EffectiveImpressionCount < MAX_EFFECTIVE_IMPRESSION_COUNT){
            m_EffectiveImpressionCount += 1; // 封顶2
        }
        m_LastValidEcpm = revenue * 1000.0; // eCPM = 收益 × 1000

        // 有效展示后档位回放
        if(wasTierActive){
            // The new eCPM is scaled by m_adRate before matching, the same way computeProbeId
            // ranks it.
            applyTierTransition(rawTier(m_LastValidEcpm * m_adRate));
        }

        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "onSerialRevenuePaid: lastValidEcpm=" + m_LastValidEcpm*m_adRate
                    + ", effectiveImpressionCount=" + m_EffectiveImpressionCount
                    + ", currentSafeTier=" + m_CurrentSafeTier + ", candidateUpgradeTier=" + m_CandidateUpgradeTier);
        }
        // Saved after every paid impression so the count, eCPM and tiers survive a restart.
        saveSerialStateToLocal();
    }

    // 档位回放
    // 升档：原始档高于安全档时，首次记为候选；再次达到候选档及以上时候选晋升为安全档；未再达到则清空候选
    // 降档：原始档低于安全档时，安全档直接回落到原始档并清空候选
    private void applyTierTransition(String rawSafeTier){
        List<Map.Entry<String, Double>> list = getSortedTierList();
        int curIdx = indexOfTier(list, m_CurrentSafeTier);
        int rawIdx = indexOfTier(list, rawSafeTier);

        if(rawIdx > curIdx){
            // 升档冷却中，不做升档判断
            if(m_UpgradeCooldownCyclesRemaining > 0){
                if(WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "applyTierTransition: 升档判断被拦截，原因=处于升档冷却期(剩余" + m_UpgradeCooldownCyclesRemaining + "轮)");
                }
                return;
            }
            int candidateIdx = indexOfTier(list, m_CandidateUpgradeTier);
            // Promotion uses the candidate, not the new raw tier, so the safe tier rises to the
            // earlier level even if this impression ranked higher; a candidate no longer in the
            // map has index -1, so any higher raw tier promotes it.
            if(m_CandidateUpgradeTier != null && rawIdx >= candidateIdx){
                // 再次达到候选档及以上：候选晋升为安全档
                m_CurrentSafeTier = m_CandidateUpgradeTier;
                m_CandidateUpgradeTier = null;
                m_ConsecutiveUpgradeCount = 0;
            }
            else if(m_CandidateUpgradeTier == null){
                m_CandidateUpgradeTier = rawSafeTier;
                m_ConsecutiveUpgradeCount = 1;
            }
            else{
                // 候选被中断（本次价格未再次达到候选档），清空候选与计数
                if(WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "applyTierTransition: 升档候选被中断，原因=候选档(" + m_CandidateUpgradeTier + ")本次未再次达到，价格回落到(" + rawSafeTier + ")");
                }
                m_CandidateUpgradeTier = null;
                m_ConsecutiveUpgradeCount = 0;
            }
        }
        else if(rawIdx < curIdx){
            // 降档：安全档回落到原始档（无档时为null）
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "applyTierTransition: 降档，原因=价格回落到(" + rawSafeTier + ")");
            }
            // A downgrade may skip several tiers in one step and becomes null when the eCPM is
            // below every price.
            m_CurrentSafeTier = rawSafeTier;
            m_CandidateUpgradeTier = null;
            m_ConsecutiveUpgradeCount = 0;
        }
        else{
            // 未变更，清空候选与计数
            m_CandidateUpgradeTier = null;
            m_ConsecutiveUpgradeCount = 0;
        }
    }

    // 分层广告加载成功：清零连续带价no-fill轮数
    void onSerialTierAdLoaded(){
        // 出单清零
        if(m_ConsecutivePricedNoFillCycles != 0){
            m_ConsecutivePricedNoFillCycles = 0;
            saveSerialStateToLocal();
        }
    }

    // 只要本轮出现任一非显式失败，本轮就不视为仅显式no-fill
    void onSerialTierAdLoadFailed(boolean explicitNoFill){
        // Explicit no-fills leave the flag alone, so one other kind of failure keeps the whole
        // round out of the no-fill count.
        if(!explicitNoFill){
            m_SerialRoundExplicitNoFillOnly = false;
        }
    }

    // 带价no-fill轮累计，达阈值降档（连续2轮）并进入升档冷却
    private void onSerialPricedNoFillCycle(){
        m_ConsecutivePricedNoFillCycles += 1;
        if(m_ConsecutivePricedNoFillCycles >= 2){
            String before = m_CurrentSafeTier;
            downgradeSafeTierByOne();
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onSerialPricedNoFillCycle: 触发降档，原因=连续2轮带价广告位全部no-fill，" + before + " -> " + m_CurrentSafeTier + "，进入升档冷却");
            }
            m_ConsecutivePricedNoFillCycles = 0;
            m_UpgradeCooldownCyclesRemaining = 2;
        }
        saveSerialStateToLocal();
    }

    // 安全档下移一档；已是最低档或未知档则清空
    private void downgradeSafeTierByOne(){
        List<Map.Entry<String, Double>> list = getSortedTierList();
        int curIdx = indexOfTier(list, m_CurrentSafeTier);
        // Index 0 (cheapest) and -1 (null or unknown) both clear the safe tier instead of
        // wrapping.
        if(curIdx <= 0){
            m_CurrentSafeTier = null;
        }
        else{
            m_CurrentSafeTier = list.get(curIdx - 1).getKey();
        }
        m_CandidateUpgradeTier = null;
        m_ConsecutiveUpgradeCount = 0;
    }

    // ============ 分层广告缓存 ============

    // 刷新分层广告（从缓存取复用，未命中则新建并缓存，随后加载）
    WarriorTPInterstitialAdItem getTierAd(String adId, String gearName){
        WarriorTPInterstitialAdItem tierAd = m_TierAdCache.get(adId);
        if(tierAd == null){
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "refreshTierAd: 新建分层广告 adId=" + adId);
            }
            // Tier items share the base listener, so display failures and closes reach the same
            // callback whichever unit showed.
            tierAd = new WarriorTPInterstitialAdItem(m_BindAct, adId, m_Listener, true, false, null);
            m_TierAdCache.put(adId, tierAd);
        }
        else{
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "refreshTierAd: 复用缓存的分层广告 adId=" + adId);
            }
        }
        tierAd.setGearName(gearName);
        tierAd.loadAd();
        return tierAd;
    }

    // ============ 本地SQLite持久化 ============

    // 加载广告模式
    private void loadAdLoadTypeFromLocal(){
        // 数据库链接
        WarriorSQLiteTools.getInstance().openOrCreateDatabase(m_BindAct,"warrior_sdk_db");
        // 数据预加工
        Map<String,String> sqData = new HashMap<>();
        sqData.put(LOAD_TYPE_DB_FIELD_ID,"varchar(30)");
        sqData.put(LOAD_TYPE_DB_FIELD_VALUE,"varchar(30)");
        sqData.put(LOAD_TYPE_DB_FIELD_GROUP,"varchar(30)");
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db",LOAD_TYPE_DB_TABLE,sqData);

        // 获取存储的数据
        List<Map<String,String>> data = WarriorSQLiteTools.getInstance().queryData(
                "warrior_sdk_db",
                LOAD_TYPE_DB_TABLE,
                new String[]{LOAD_TYPE_DB_FIELD_ID,LOAD_TYPE_DB_FIELD_VALUE,LOAD_TYPE_DB_FIELD_GROUP},
                LOAD_TYPE_DB_FIELD_ID + "=?",
                new String[]{LOAD_TYPE_DB_KEY},
                null,null,null,null
        );

        // No stored row means default_load with an empty group.
        if(data == null || data.isEmpty()){
            m_AdLoadType = "default_load";
            m_AdLoadGroup = "";
        }
        else{
            // A stored mode is taken as it is, without the name check that setAdLoadType applies.
            String loadType = data.get(0).get(LOAD_TYPE_DB_FIELD_VALUE);
            if(loadType == null || loadType.isEmpty()){
                loadType = "default_load";
            }
            m_AdLoadType = loadType;

            String group = data.get(0).get(LOAD_TYPE_DB_FIELD_GROUP);
            if(group == null || group.isEmpty()){
                group = "";
            }
            m_AdLoadGroup = group;
        }
    }

    // 保存当前加载类型到本地
    private void saveAdLoadTypeToLocal(String loadType, String group){
        // Runs on SQLiteThread, so the caller never waits on disk; every write uses
        // LOAD_TYPE_DB_KEY, the same key that loadAdLoadTypeFromLocal queries.
        SQLiteThread.getInstance().addHandler(new Handler(){
            @Override
            public void action() {
                Map<String,String> sqData = new HashMap<>();
                sqData.put(LOAD_TYPE_DB_FIELD_ID,LOAD_TYPE_DB_KEY);
                sqData.put(LOAD_TYPE_DB_FIELD_VALUE,loadType);
                String groupValue = group;
                if(groupValue == null){
                    groupValue = "";
                }
                sqData.put(LOAD_TYPE_DB_FIELD_GROUP, groupValue);
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", LOAD_TYPE_DB_TABLE, sqData);
            }
        });
    }

    // 从本地加载串行分层调度状态
    private void loadSerialStateFromLocal(){
        // Creates the state table if needed with every state column, then queries those same
        // columns for the row stored under SERIAL_STATE_ROW_KEY.
        WarriorSQLiteTools.getInstance().openOrCreateDatabase(m_BindAct,"warrior_sdk_db");
        Map<String,String> sqData = new HashMap<>();
        sqData.put(SERIAL_STATE_DB_FIELD_ID,"varchar(30)");
        sqData.put(SERIAL_FIELD_LAST_VALID_ECPM,"varchar(64)");
        sqData.put(SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT,"varchar(16)");
        sqData.put(SERIAL_FIELD_CURRENT_SAFE_TIER,"varchar(128)");
        sqData.put(SERIAL_FIELD_CANDIDATE_UPGRADE_TIER,"varchar(128)");
        sqData.put(SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT,"varchar(16)");
        sqData.put(SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES,"varchar(16)");
        sqData.put(SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING,"varchar(16)");
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db",SERIAL_STATE_DB_TABLE,sqData);

        List<Map<String,String>> data = WarriorSQLiteTools.getInstance().queryData(
                "warrior_sdk_db",
                SERIAL_STATE_DB_TABLE,
                sqData.keySet().toArray(new String[0]),
                SERIAL_STATE_DB_FIELD_ID + "=?",
                new String[]{SERIAL_STATE_ROW_KEY},
                null,null,null,null
        );
        // Without a stored row all state keeps its field defaults.
        if(data == null || data.isEmpty()){
            return; // 无历史数据，按默认值启动
        }
        // Fields are assigned in order, so if one fails to parse, those parsed before it keep
        // their loaded values and the rest keep their defaults.
        try{
            Map<String,String> row = data.get(0);
            m_LastValidEcpm = Double.parseDouble(row.get(SERIAL_FIELD_LAST_VALID_ECPM));
            m_EffectiveImpressionCount = Integer.parseInt(row.get(SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT));
            m_CurrentSafeTier = emptyToNull(row.get(SERIAL_FIELD_CURRENT_SAFE_TIER));
            m_CandidateUpgradeTier = emptyToNull(row.get(SERIAL_FIELD_CANDIDATE_UPGRADE_TIER));
            m_ConsecutiveUpgradeCount = Integer.parseInt(row.get(SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT));
            m_ConsecutivePricedNoFillCycles = Integer.parseInt(row.get(SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES));
            m_UpgradeCooldownCyclesRemaining = Integer.parseInt(row.get(SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING));
        }
        catch(NumberFormatException e){
            Log.e(TAG, "解析串行分层状态失败，按无历史处理: " + e.getMessage());
        }
    }

    /**
     * Reverses the save step, which stores a null tier as an empty string.
     */
    private String emptyToNull(String value){
        return (value == null || value.isEmpty()) ? null : value;
    }

    // 保存串行分层调度状态到本地（先取快照，再在数据库线程写入）
    private void saveSerialStateToLocal(){
        // Copies every field on the calling thread before queuing, so the write stores the state
        // as it was at this call even if later callbacks change it first.
        final double lastValidEcpm = m_LastValidEcpm;
        final int effectiveImpressionCount = m_EffectiveImpressionCount;
        final String currentSafeTier = m_CurrentSafeTier;
        final String candidateUpgradeTier = m_CandidateUpgradeTier;
        final int consecutiveUpgradeCount = m_ConsecutiveUpgradeCount;
        final int consecutivePricedNoFillCycles = m_ConsecutivePricedNoFillCycles;
        final int upgradeCooldownCyclesRemaining = m_UpgradeCooldownCyclesRemaining;
        SQLiteThread.getInstance().addHandler(new Handler(){
            @Override
            public void action() {
                Map<String,String> sqData = new HashMap<>();
                // Every save uses SERIAL_STATE_ROW_KEY as its id, the only key that
                // loadSerialStateFromLocal reads.
                sqData.put(SERIAL_STATE_DB_FIELD_ID, SERIAL_STATE_ROW_KEY);
                sqData.put(SERIAL_FIELD_LAST_VALID_ECPM, String.valueOf(lastValidEcpm));
                sqData.put(SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT, String.valueOf(effectiveImpressionCount));
                sqData.put(SERIAL_FIELD_CURRENT_SAFE_TIER, currentSafeTier == null ? "" : currentSafeTier);
                sqData.put(SERIAL_FIELD_CANDIDATE_UPGRADE_TIER, candidateUpgradeTier != null ? candidateUpgradeTier : "");
                sqData.put(SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT, String.valueOf(consecutiveUpgradeCount));
                sqData.put(SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES, String.valueOf(consecutivePricedNoFillCycles));
                sqData.put(SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING, String.valueOf(upgradeCooldownCyclesRemaining));
                WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", SERIAL_STATE_DB_TABLE, sqData);
            }
        });
    }

    private static final String LOAD_TYPE_DB_FIELD_ID = "id"; // 数据表设定
    private static final String LOAD_TYPE_DB_FIELD_VALUE = "value"; // 数据表设定
    private static final String LOAD_TYPE_DB_FIELD_GROUP = "ad_load_group"; // 数据表设定
    /**
     * Table for the load mode and group; it holds the row keyed by LOAD_TYPE_DB_KEY.
     */
    private static final String LOAD_TYPE_DB_TABLE = "warrior_interstitial_load_type_v5"; // 数据表
    private static final String LOAD_TYPE_DB_KEY = "ad_load_type"; // 数据键

    private static final String SERIAL_STATE_DB_FIELD_ID = "id";
    /**
     * Table for the tier scheduling state, read at init and written after each change.
     */
    private static final String SERIAL_STATE_DB_TABLE = "warrior_interstitial_serial_state"; // 串行分层调度状态表
    private static final String SERIAL_STATE_ROW_KEY = "serial_state"; // 单行键
    private static final String SERIAL_FIELD_LAST_VALID_ECPM = "last_valid_ecpm";
    private static final String SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT = "effective_impression_count";
    private static final String SERIAL_FIELD_CURRENT_SAFE_TIER = "current_safe_tier";
    private static final String SERIAL_FIELD_CANDIDATE_UPGRADE_TIER = "candidate_upgrade_tier";
    private static final String SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT = "consecutive_upgrade_count";
    private static final String SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES = "consecutive_nofill_cycles";
    private static final String SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING = "upgrade_cooldown_remaining";

    /**
     * Tag used by every log call in this class; most of those calls run only in debug mode.
     */
    private static final String TAG = "WarriorTPInterAd";
    // 插屏广告结果回调
    public interface InterstitialAdListener{
        // 展示失败
        void onAdDisplayFailed(String msg);
        // 展示结束
        void onAdHidden();
    }
}
