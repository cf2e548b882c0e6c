/*
 * Manages one rewarded ad placement that runs in one of three load modes. It keeps a Base ad item
 * that always exists and, in serial_load mode, a cache of per-tier ad items keyed by ad unit id.
 * Each serial round builds a queue of Probe, Safe and Base unit ids from a remote eCPM tier map
 * and loads them in order, taking each from the front. Revenue and no-fill callbacks feed a small
 * state machine that raises the safe tier only after two confirming rounds, and lowers it at once
 * or after two all-no-fill rounds. That tier state and the chosen mode are read synchronously from
 * a local SQLite database in initSDK and written asynchronously on SQLiteThread. Preloads start
 * from page entry, resume, network recovery and a restart timer, all routed through preloadCheck,
 * and every entry point returns early until initSDK has run.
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

/**
 * 激励广告
 *
 * <p>支持的加载模式：
 *
 * <ul>
 *   <li>default_load / nefta_load；
 *   <li>serial_load：由 Probe + Safe + Base 决策，引入现金流兜底；
 *   <li>建仓期（有效展示 &lt;2 次）固定只请求 Base。
 * </ul>
 */
public class WarriorTPRewardedAd
{
    private static final String TAG = "WarriorTPRewardedAd";

    /**
     * The load mode and group are stored as one row keyed by LOAD_TYPE_DB_KEY in the id column, so
     * replaceData overwrites that row instead of appending a new one.
     */
    private static final String LOAD_TYPE_DB_TABLE = "warrior_reward_load_type_v5";
    private static final String LOAD_TYPE_DB_KEY = "ad_load_type";
    private static final String LOAD_TYPE_DB_FIELD_ID = "id";
    private static final String LOAD_TYPE_DB_FIELD_VALUE = "value";
    private static final String LOAD_TYPE_DB_FIELD_GROUP = "ad_load_group";

    /** 串行分层加载状态的本地持久化（分层状态跨重启保留） */
    private static final String SERIAL_STATE_DB_TABLE = "warrior_reward_serial_state";
    /**
     * All serial tier state lives in a single row whose id is SERIAL_STATE_ROW_KEY, and both save
     * and load address only that row.
     */
    private static final String SERIAL_STATE_FIELD_ID = "id";
    private static final String SERIAL_STATE_ROW_KEY = "serial_state";
    // 串行分层状态本地字段
    private static final String SERIAL_FIELD_LAST_VALID_ECPM = "last_valid_ecpm";
    private static final String SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT = "effective_impression_count";
    private static final String SERIAL_FIELD_CURRENT_SAFE_TIER = "current_safe_tier";
    private static final String SERIAL_FIELD_CANDIDATE_UPGRADE_TIER = "candidate_upgrade_tier";
    private static final String SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT = "consecutive_upgrade_count";
    private static final String SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES = "consecutive_nofill_cycles";
    private static final String SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING = "upgrade_cooldown_remaining";

    /**
     * Created lazily; getInstance is the only place it is assigned.
     */
    private static WarriorTPRewardedAd m_Inst;
    /**
     * Set once by initSDK; handed to every ad item and used to open the database.
     */
    private Activity m_BindAct;

    /**
     * Always created by initSDK. Its unit id marks the Base entry in the serial queue, and it is
     * the fallback for showAd, isReady, isLoading and isShowing.
     */
    private WarriorTPRewardedAdItem m_RewardedDefaultAd;
    /** 串行分层模式当前轮加载出的档位广告（用于 showAd 播放与回调归属） */
    private WarriorTPRewardedAdItem m_RewardedTierAd;
    /** 分层广告缓存：同一 adUnit 只创建一个 AdItem 复用 */
    private Map<String, WarriorTPRewardedAdItem> m_TierAdCache;

    // ============ 串行分层（serial_load）状态 ============
    /** 远程开关：决策系数（缺省 1.0） */
    private float m_adRate = 1.0f;
    /**
     * One of default_load, serial_load or nefta_load. setAdLoadType rejects any other value.
     */
    private String m_AdLoadType = "default_load";

    /**
     * The serial request queue of ad unit ids. m_SerialAdUnitIdName holds the matching label
     * (Probe, Safe or Base) at the same index, and loadNextSerialAd removes the front entry of
     * both lists together.
     */
    private List<String> m_SerialAdUnitId;
    private List<String> m_SerialAdUnitIdName;

    /**
     * Set before anything else in initSDK, so a second call returns early.
     */
    private boolean m_IsInit = false;

    /**
     * Selects which entry of m_TopAdUnitIdAbTest and m_TopAdUnitIdAbTestRate initTopUnitId
     * applies. It is never null after setAdLoadType or loadAdLoadTypeFromLocal.
     */
    private String m_AdLoadGroup = "";
    /** 远程广告档位配置，分别为档位ID，档位eCPM */
    private volatile Map<String, Double> m_TopAdUnitId;
    /**
     * Per-group tier maps and per-group decision rates, registered from outside. They are volatile
     * so that a reference assigned on one thread is seen by others.
     */
    private volatile Map<String, Map<String, Double>> m_TopAdUnitIdAbTest;
    private volatile Map<String, Float> m_TopAdUnitIdAbTestRate;

    /** 上一条有效 eCPM（revenue * 1000） */
    private double m_LastValidEcpm = 0.0;
    /** 有效展示次数（收到 revenue&gt;0 的回调一次 +1，到 2 停止） */
    private int m_EffectiveImpressionCount = 0;
    /** 当前安全档 TierID，null 表示无安全档 */
    private String m_CurrentSafeTier;
    /** 连续 2 轮成交才允许升档 */
    private int m_ConsecutiveUpgradeCount = 0;
    /** 升档连续成交候选档 */
    private String m_CandidateUpgradeTier;
    /** 现金流保护：连续 2 轮带价广告位全部 no-fill -> downgradeSafeTierByOne() */
    private int m_ConsecutivePricedNoFillCycles = 0;
    /** 降档后升档冷却（轮数） */
    private int m_UpgradeCooldownCyclesRemaining = 0;

    /** 本轮是否至少请求过一个带价广告位（用于 no-fill 轮判定） */
    private boolean m_SerialRoundHadPricedRequest = false;
    /** 本轮带价广告位是否全部“明确无返回”（仅 no-fill） */
    private boolean m_SerialRoundExplicitNoFillOnly = true;

    // ==================================
    private boolean m_showing = false;
    /**
     * While this cooldown timer runs, enterAdPage and onResume start no preload.
     */
    private WarriorTPTimer m_timer = new WarriorTPTimer();

    /**
     * The same listener is handed to the Base item and to every tier item.
     */
    public interface RewardedAdListener
    {
        void onAdLoaded();
        void onAdDisplayFailed(String message);
        void onAdHidden(boolean isComplete);
    }
    private RewardedAdListener m_Listener;

    public static WarriorTPRewardedAd getInstance()
    {
        if(m_Inst == null)
        {
            m_Inst = new WarriorTPRewardedAd();
        }
        return m_Inst;
    }

    /**
     * Runs once. adUnitId becomes the Base unit, and adUnitId1 is passed to the Base item as a
     * second id. Step order matters. The tier maps are purged of both ids first, so no tier can
     * equal the Base id that loadNextSerialAd uses to spot the Base entry. Local state and load
     * mode are read before the Base item is built, because its constructor flag depends on
     * m_AdLoadType. The tier cache exists before serialLoadLogic can call getTierAd.
     */
    public void initSDK(Activity act, String adUnitId, String adUnitId1, RewardedAdListener listener)
    {
        if(m_IsInit)
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG,"initSDK: 被拦截，原因=已经初始化过");
            }
            return;
        }
        m_IsInit = true;
        m_BindAct = act;
        m_Listener = listener;
        m_SerialAdUnitId = new ArrayList<>();
        m_SerialAdUnitIdName = new ArrayList<>();

        // The purge edits the registered maps in place, and only maps registered before initSDK
        // are purged; registerTopAdUnitIdAbTest does no removal.
        if (m_TopAdUnitIdAbTest != null)
        {
            for (Map.Entry<String, Map<String, Double>> entry : m_TopAdUnitIdAbTest.entrySet())
            {
                entry.getValue().remove(adUnitId);  // 移除指定key
                if (adUnitId1 != null && !adUnitId1.isEmpty())
                {
                    entry.getValue().remove(adUnitId1);
                }
            }
        }

        m_TierAdCache = new HashMap<>();
        loadSerialStateFromLocal();
        loadAdLoadTypeFromLocal();

        m_RewardedDefaultAd = new WarriorTPRewardedAdItem(m_BindAct, adUnitId, m_Listener, false, !m_AdLoadType.equals("serial_load"), adUnitId1);
        // This method starts a serial round only in serial_load mode and starts no load of its own
        // in the other modes.
        if (m_AdLoadType.equals("serial_load"))
        {
            initTopUnitId();
            serialLoadLogic();
        }
        preloadEvent2WarriorAnalytics("MAX初始化及隐私授权完成");
    }

    /**
     * Switches the load mode at runtime and saves it. Null, empty or unknown types are ignored and
     * leave all state unchanged. Example: going from serial_load to default_load clears the queue,
     * loads Base at once and reports the on-to-off event. Going into serial_load only refreshes
     * the tier config, and the first serial round waits for the next preloadCheck trigger.
     */
    public void setAdLoadType(String type, String group)
    {
        if (!m_IsInit)
        {
            Log.e(TAG, "setAdLoadType: 被拦截，未初始化");
            return;
        }
        if (type == null || type.isEmpty() || !(type.equals("default_load") || type.equals("serial_load") || type.equals("nefta_load")))
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG,"setAdLoadType: 被拦截，原因= 传入的值不合法");
            }
            return;
        }

        if(!m_AdLoadType.equals(type))
        {
            // Runs while m_AdLoadType still holds the old mode, so its log shows both the old and
            // the new mode.
            clearTierState(type);
            if (!type.equals("serial_load"))
            {
                //非串行模式直接进行预加载
                m_RewardedDefaultAd.loadAd();
                preloadEvent2WarriorAnalyticsForce("多Ad Unit开关由开变关", group);
            }
            else
            {
                preloadEvent2WarriorAnalyticsForce("多Ad Unit开关由关变开", group);
            }
        }

        // The group is assigned even when the mode is unchanged, so a new group for the same mode
        // still takes effect through initTopUnitId.
        m_AdLoadType = type;
        m_AdLoadGroup = group;
        if (m_AdLoadGroup == null)
        {
            m_AdLoadGroup = "";
        }

        if (type.equals("serial_load"))
        {
            initTopUnitId();
        }

        if(WarriorGame.getInstance().getDebugMode())
        {
            Log.e(TAG, "setAdLoadType 当前模式: "+m_AdLoadType +" 当前分组 : "+m_AdLoadGroup);
        }
        // Saves the normalized group, so a null group is stored as an empty string.
        saveAdLoadTypeToLocal(type, m_AdLoadGroup);
    }

    /**
     * Picks the tier map and rate for the current group. Only serial_load with a non-empty group
     * can change them. If the group is missing from a map, that value keeps what it had before:
     * null tiers and a rate of 1.0 on a fresh instance. The analytics event is sent only when at
     * least one of the two lookups matched.
     */
    private void initTopUnitId()
    {
        boolean enable = false;
        if (m_AdLoadType.equals("serial_load") && m_AdLoadGroup != null && !m_AdLoadGroup.isEmpty())
        {
            if(m_TopAdUnitIdAbTest != null && m_TopAdUnitIdAbTest.containsKey(m_AdLoadGroup))
            {
                enable = true;
                m_TopAdUnitId = m_TopAdUnitIdAbTest.get(m_AdLoadGroup);
            }
            if(m_TopAdUnitIdAbTestRate != null && m_TopAdUnitIdAbTestRate.containsKey(m_AdLoadGroup))
            {
                enable = true;
                m_adRate = m_TopAdUnitIdAbTestRate.get(m_AdLoadGroup);
            }
        }

        if(enable)
        {
            serialLoadEvent2WarriorAnalytics();
        }

        if(WarriorGame.getInstance().getDebugMode())
        {
            String topUnitIds = m_TopAdUnitId == null ? "" : m_TopAdUnitId.toString();
            Log.e(TAG, "initTopUnitId 当前动态id配置: "+ topUnitIds + " 当前分组 : "+ m_AdLoadGroup + "当前系数:" + m_adRate);
        }
    }

    public String getAdLoadType()
    {
        return m_AdLoadType;
    }

    /**
     * Page-entry preload trigger. It is skipped while an ad shows or the restart cooldown runs,
     * and the event is sent only when preloadCheck actually started a load.
     */
    public void enterAdPage()
    {
        if(!m_IsInit)
        {
            return;
        }
        if(m_showing)
        {
            return;
        }
        if(m_timer.isRunning())
        {
            return;
        }
        if(preloadCheck())
        {
            preloadEvent2WarriorAnalytics("进入存在激励广告入口的页面");
        }
    }

    /**
     * Clears m_showing, so enterAdPage and onResume may preload again.
     */
    void setShowingTag()
    {
        m_showing = false;
    }

    /**
     * Unlike enterAdPage and onResume, this ignores a running timer. It starts the load first and
     * cancels the cooldown only after that, so the timer is cancelled only when a load really
     * began.
     */
    void restoreNetwork()
    {
        if(!m_IsInit)
        {
            return;
        }
        if(!preloadCheck())
        {
            return;
        }
        m_timer.cancel();
        preloadEvent2WarriorAnalytics("网络恢复");
    }

    void onResume()
    {
        if(!m_IsInit)
        {
            return;
        }
        if(m_showing)
        {
            return;
        }
        if(m_timer.isRunning())
        {
            return;
        }
        if(preloadCheck())
        {
            preloadEvent2WarriorAnalytics("App重新进入前台");
        }
    }

    /**
     * Central gate for starting a preload; it returns true only when a load was started.
     * default_load never preloads from here, and nothing starts while either item is ready,
     * loading or showing. nefta_load loads Base, and serial_load starts a new serial round.
     */
    boolean preloadCheck()
    {
        if(!m_IsInit)
        {
            return false;
        }
        if(m_AdLoadType.equals("default_load"))
        {
            return false;
        }
        if(isReady() || isLoading() || isShowing())
        {
            return false;
        }
        if(m_AdLoadType.equals("nefta_load"))
        {
            m_RewardedDefaultAd.loadAd();
            return true;
        }
        serialLoadLogic();
        return true;
    }

    /**
     * getRestartCd is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so
     * 30 becomes 30000. A running timer is left alone, not restarted. On expiry the event is sent
     * before preloadCheck runs, whatever that check returns.
     */
    void startRestartTimer()
    {
        if(m_timer.isRunning())
        {
            return;
        }
        long restartCd = WarriorTPAdSdk.getInstance().getRestartCd() * 1000L;
        m_timer.start(restartCd, new WarriorTPTimer.TimerCallback()
        {
            @Override
            public void onTimeUp()
            {
                preloadEvent2WarriorAnalytics("CD结束后恢复待处理预加载");
                preloadCheck();
            }
        });
    }

    /**
     * 加载模式切换：清空串行队列。
     * 分层加载的状态（safe_tier 等）不在此处清除。
     */
    private void clearTierState(String newType)
    {
        if(WarriorGame.getInstance().getDebugMode())
        {
            Log.e(TAG, "clearTierState: 加载模式从"+m_AdLoadType+"切换到"+newType+"，清理串行队列");
        }
        // Null before initSDK. The name list is created together with it, so checking one list
        // covers both.
        if(m_SerialAdUnitId != null)
        {
            m_SerialAdUnitId.clear();
            m_SerialAdUnitIdName.clear();
        }
    }

    /**
     * Reports state 1 on every attempt and state 4 when neither item is ready. A ready tier ad is
     * shown before Base, so the priced unit loaded in the serial round gets the impression first.
     */
    public boolean showAd(String ad_pos, String sceneId)
    {
        event2WarriorAnalytics(ad_pos, sceneId, 1, 0, "", "", "");
        WarriorOUVTracker.getInstance().onAdAttempt(OUVAdType.REWARDED);

        if(m_RewardedTierAd != null && m_RewardedTierAd.isReady())
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "showAd: 播放分层广告 adid:" + m_RewardedTierAd.getADId());
            }
            m_showing = m_RewardedTierAd.showAd(ad_pos, sceneId);
            return true;
        }

        if (m_RewardedDefaultAd != null && m_RewardedDefaultAd.isReady())
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "showAd: 播放兜底广告 adid:" + m_RewardedDefaultAd.getADId());
            }
            m_showing = m_RewardedDefaultAd.showAd(ad_pos, sceneId);
            return true;
        }

        event2WarriorAnalytics(ad_pos, sceneId, 4, 0, "", "", "");
        if(WarriorGame.getInstance().getDebugMode())
        {
            Log.e(TAG,"showAd: 被拦截，原因=没有可播放的广告(分层/兜底均未就绪)");
        }
        m_showing = false;
        return false;
    }

    /**
     * True when either item is ready, checking the tier ad first and then Base. isLoading and
     * isShowing follow the same pattern, and all three block preloadCheck.
     */
    public boolean isReady()
    {
        if(m_RewardedTierAd != null && m_RewardedTierAd.isReady())
        {
            return true;
        }
        return m_RewardedDefaultAd != null && m_RewardedDefaultAd.isReady();
    }

    boolean isLoading()
    {
        if(m_RewardedTierAd != null && m_RewardedTierAd.isLoadingAd())
        {
            return true;
        }
        return m_RewardedDefaultAd != null && m_RewardedDefaultAd.isLoadingAd();
    }

    boolean isShowing()
    {
        if(m_RewardedTierAd != null && m_RewardedTierAd.isShowing())
        {
            return true;
        }
        return m_RewardedDefaultAd != null && m_RewardedDefaultAd.isShowing();
    }

    /**
     * 广告位配置cut==1时只上报状态 3 和 9
     * */
    void event2WarriorAnalytics(String ad_pos, String sceneId, int ad_state, double revenue, String network_name, String message, String adUnitId)
    {
        // With the cut flag set to 1, only states 3 and 9 are sent; otherwise every state is sent
        // with the same parameters.
        if(WarriorGame.getInstance().getGameConfig("warrior_thinking_ad_view_cut").equals("1"))
        {
            if(ad_state != 3 && ad_state != 9)
            {
                return;
            }
            Map<String, Object> param = new HashMap<>();
            param.put("ad_pos", ad_pos);
            param.put("state", ad_state);
            param.put("revenue", revenue);
            param.put("sceneId", sceneId);
            param.put("network_name", network_name);
            param.put("message", message);
            param.put("adUnitId", adUnitId);
            WarriorAnalytics.getInstance().event("ad_view", param);
        }
        else
        {
            Map<String, Object> param = new HashMap<>();
            param.put("ad_pos", ad_pos);
            param.put("state", ad_state);
            param.put("revenue", revenue);
            param.put("sceneId", sceneId);
            param.put("network_name", network_name);
            param.put("message", message);
            param.put("adUnitId", adUnitId);
            WarriorAnalytics.getInstance().event("ad_view", param);
        }
    }

    /**
     * Preload events are reported only in serial_load mode. The Force variant skips the mode
     * check, so setAdLoadType can report mode switches.
     */
    void preloadEvent2WarriorAnalytics(String state)
    {
        if (!m_AdLoadType.equals("serial_load"))
        {
            return;
        }
        preloadEvent2WarriorAnalyticsForce(state, m_AdLoadGroup);
    }

    void preloadEvent2WarriorAnalyticsForce(String state, String groupId)
    {
        if (groupId == null)
        {
            groupId = "";
        }
        Map<String, Object> param = new HashMap<>();
        param.put("state", state);
        param.put("group", groupId);
        WarriorAnalytics.getInstance().event("ad_reward_preloading", param);
    }

    void serialLoadEvent2WarriorAnalytics()
    {
        // Sends the toString form of the active tier map, or empty when none is active.
        String ids = m_TopAdUnitId != null ? m_TopAdUnitId.toString() : "";
        Map<String, Object> param = new HashMap<>();
        param.put("ids", ids);
        param.put("group", m_AdLoadGroup);
        param.put("rate", m_adRate);
        WarriorAnalytics.getInstance().event("sdk_ad_reward_sl_info", param);
    }

    /**
     * Replaces the whole per-group tier map. The active m_TopAdUnitId changes only on the next
     * initTopUnitId.
     */
    void registerTopAdUnitIdAbTest(Map<String, Map<String, Double>> config)
    {
        m_TopAdUnitIdAbTest = config;
        if(WarriorGame.getInstance().getDebugMode())
        {
            Log.e(TAG,"registerTopAdUnitId: " + config);
        }
    }

    void registerTopAdUnitIdAbTestRate(Map<String, Float> config)
    {
        // A group found in this rate map is enough to send the analytics event in initTopUnitId,
        // even when that group has no tier map.
        m_TopAdUnitIdAbTestRate = config;
        if(WarriorGame.getInstance().getDebugMode())
        {
            Log.e(TAG,"registerTopAdUnitId: " + config);
        }
    }

    /**
     * 串行分层加载主流程
     * <ol>
     *   <li>未配置档位或有效展示 &lt;2 -> 仅请求 Base</li>
     *   <li>否则 Probe -> Safe -> Base（跳过 null），逐级加载</li>
     * </ol>
     */
    void serialLoadLogic()
    {
        if(!m_IsInit)
        {
            return;
        }
        // 每进入一轮分层决策，冷却计数 -1（cd 单位为轮）
        if (m_UpgradeCooldownCyclesRemaining > 0)
        {
            // Cooldown counts rounds. After a downgrade sets it to 2, the next round lowers it to
            // 1, and upgrades in that round stay blocked. The round after lowers it to 0, and
            // upgrades are allowed again.
            m_UpgradeCooldownCyclesRemaining--;
            saveSerialStateToLocal();
        }

        // Entries left from an unfinished round are dropped, so every round starts from a fresh
        // queue.
        m_SerialAdUnitId.clear();
        m_SerialAdUnitIdName.clear();
        // 轮次标志复位
        m_SerialRoundHadPricedRequest = false;
        // Starts true, and only onSerialTierAdLoadFailed ever lowers it during the round.
        m_SerialRoundExplicitNoFillOnly = true;

        // Multi-tier requests need a non-empty tier map and two paid impressions. Example: with
        // tiers configured but only one paid impression so far, the queue holds only Base.
        boolean useMultiTier = isMultiTierEnabled() && m_EffectiveImpressionCount >= 2;
        if (!useMultiTier)
        {
            // 只请求 Base
            if(WarriorGame.getInstance().getDebugMode())
            {
                String reason = !isMultiTierEnabled() ? "远程开关关闭或未配置档位" : "建仓期，有效展示次数不足("+m_EffectiveImpressionCount+"/2)";
                Log.e(TAG,"serialLoadLogic: 本轮跳过多档只请求Base，原因="+ reason);
            }
            m_SerialAdUnitId.add(m_RewardedDefaultAd.getADId());
            m_SerialAdUnitIdName.add("Base");
        }
        else
        {
            String probeId = computeProbeId();
            // Probe is null when the safe tier is already the highest or is not in the current
            // map. Example: with tiers A 5, B 10, C 20 and safe tier B, the queue is C, B, Base.
            if (probeId != null)
            {
                m_SerialAdUnitId.add(probeId);
                m_SerialAdUnitIdName.add("Probe");
                m_SerialRoundHadPricedRequest = true;
            }
            if (m_CurrentSafeTier != null)
            {
                m_SerialAdUnitId.add(m_CurrentSafeTier);
                m_SerialAdUnitIdName.add("Safe");
                m_SerialRoundHadPricedRequest = true;
            }

            // Base is always the last queue entry, in both branches.
            m_SerialAdUnitId.add(m_RewardedDefaultAd.getADId());
            m_SerialAdUnitIdName.add("Base");

            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "serialLoadLogic: probe=" + probeId + ", safe=" + m_CurrentSafeTier
                        + ", queue=" + m_SerialAdUnitId);
            }
        }

        loadNextSerialAd();
    }

    /**
     * Takes the front entry and starts its request; each further call moves one step down the
     * queue. Reaching Base clears m_RewardedTierAd, so readiness checks and showAd fall back to
     * the Base item. The no-fill outcome of the round is judged here, because every priced entry
     * ahead of Base has already been taken.
     */
    void loadNextSerialAd()
    {
        if(m_SerialAdUnitId.isEmpty())
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG,"loadNextSerialAd: 被拦截，原因=串行队列为空");
            }
            return;
        }
        String adUnitId = m_SerialAdUnitId.remove(0);
        // The name list is checked on its own; if it is empty, the tier gets the fallback label.
        String gearName = !m_SerialAdUnitIdName.isEmpty() ? m_SerialAdUnitIdName.remove(0) : "档位错误";

        if(Objects.equals(adUnitId,m_RewardedDefaultAd.getADId()))
        {
            m_RewardedTierAd = null;
            // 本轮请求过带价广告位且全部明确 no-fill：计一次 no-fill 轮
            if (m_SerialRoundHadPricedRequest && m_SerialRoundExplicitNoFillOnly)
            {
                // Counted before Base loads. A round that made no priced request, such as a
                // Base-only build-up round, never counts.
                onSerialPricedNoFillCycle();
            }
            m_RewardedDefaultAd.loadAd();
        }
        else
        {
            // The tier ad comes from the cache or is newly created, is loaded, and becomes the
            // item showAd prefers.
            m_RewardedTierAd = getTierAd(adUnitId, gearName);
        }
    }

    // ============ 串行分层辅助方法 ============

    private boolean isMultiTierEnabled()
    {
        return m_TopAdUnitId != null && !m_TopAdUnitId.isEmpty();
    }

    /** 档位列表，按 eCPM 升序返回 (adUnitId,eCPM) */
    private List<Map.Entry<String, Double>> getSortedTierList()
    {
        List<Map.Entry<String, Double>> tiers = new ArrayList<>();
        if (m_TopAdUnitId != null)
        {
            tiers.addAll(m_TopAdUnitId.entrySet());
        }
        // Collections.sort is stable, so tiers with equal eCPM keep the map's iteration order. A
        // null or empty map gives an empty list.
        Collections.sort(tiers, new Comparator<Map.Entry<String, Double>>()
        {
            @Override
            public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2)
            {
                return Double.compare(o1.getValue(), o2.getValue());
            }
        });
        return tiers;
    }

    /**
     * Returns -1 for a null or unknown id. Callers compare these indexes directly, so a missing
     * safe tier ranks below every real tier.
     */
    private int indexOfTier(List<Map.Entry<String, Double>> tiers, String adUnitId)
    {
        if (adUnitId == null) return -1;
        for (int i = 0; i < tiers.size(); i++)
        {
            if (Objects.equals(tiers.get(i).getKey(), adUnitId))
            {
                return i;
            }
        }
        return -1;
    }

    /** 由给定 ecpm 返回“ecpm 以下最大档”id；全部 &gt;ecpm -> null */
    private String rawTier(double ecpm)
    {
        String result = null;
        List<Map.Entry<String, Double>> tiers = getSortedTierList();
        for (Map.Entry<String, Double> t : tiers)
        {
            // The test is inclusive and relies on ascending order. With A 5, B 10, C 20, an eCPM
            // of 12 passes A and B and stops at C, giving B. An eCPM of exactly 10 also gives B,
            // and 3 gives null.
            if (t.getValue() <= ecpm)
            {
                result = t.getKey();
            }
            else
            {
                break;
            }
        }
        return result;
    }

    /** 探针档：无安全档用 last_valid_ecpm 算 rawTier；有安全档取高一档 */
    private String computeProbeId()
    {
        List<Map.Entry<String, Double>> tiers = getSortedTierList();
        if (tiers.isEmpty()) return null;

        if (m_CurrentSafeTier == null)
        {
            // 无安全档：按 last_valid_ecpm * 系数取档
            String t = rawTier(m_LastValidEcpm * m_adRate);
            if (t != null) return t;
            // 边界：所有档位都高于 ecpm -> 探针取最低档
            return tiers.get(0).getKey();
        }
        // 有安全档：取高一档
        int idx = indexOfTier(tiers, m_CurrentSafeTier);
        if (idx < 0 || idx >= tiers.size() - 1) return null; // 安全档已是最高或不存在
        // Example: safe tier B at index 1 gives probe C at index 2.
        return tiers.get(idx + 1).getKey();
    }

    /**
     * 串行请求成交回调。
     * upgrade_cooldown 递减不在此处，这里只更新成交状态与档位。
     */
    void onSerialRevenuePaid(double revenuePaid)
    {
        // Zero or negative revenue leaves every counter and tier unchanged.
        if (revenuePaid <= 0) return;
        // Decided before the impression count rises, so the paid impression that completes the
        // two-impression build-up does not move tiers; it only records the eCPM.
        boolean useMultiTier = isMultiTierEnabled() && m_EffectiveImpressionCount >= 2;
        if (m_EffectiveImpressionCount < 2)
        {
            m_EffectiveImpressionCount++;
        }
        // Revenue is per impression, so multiplying by 1000 gives eCPM: 0.012 becomes 12. The
        // stored value is unscaled, and m_adRate is applied each time it is used.
        m_LastValidEcpm = revenuePaid * 1000.0;

        if (useMultiTier)
        {
            // 档位归属：rawTier 后按升/降/维持派发
            String raw = rawTier(m_LastValidEcpm * m_adRate);
            applyTierTransition(raw);
        }

        if(WarriorGame.getInstance().getDebugMode())
        {
            // The logged eCPM is the rate-scaled value, not the one stored.
            Log.e(TAG, "onSerialRevenuePaid: lastValidEcpm=" + m_LastValidEcpm * m_adRate
                    + ", effectiveImpressionCount=" + m_EffectiveImpressionCount
                    + ", currentSafeTier=" + m_CurrentSafeTier
                    + ", candidateUpgradeTier=" + m_CandidateUpgradeTier);
        }
        // Saved on every positive revenue, whether or not the tier changed.
        saveSerialStateToLocal();
    }

    // 若newTier>safeTier（升档候选）必须连续2轮达到候选才生效；降档直接生效
    private void applyTierTransition(String raw)
    {
        // Indexes are positions in the ascending list, with -1 for null or unknown. So a null raw
        // tier with a null safe tier counts as no change.
        List<Map.Entry<String, Double>> tiers = getSortedTierList();
        int idxSafe = indexOfTier(tiers, m_CurrentSafeTier);
        int idxRaw = indexOfTier(tiers, raw);

        if (idxRaw > idxSafe)
        {
            // 升档候选：检查冷却是否允许
            if (m_UpgradeCooldownCyclesRemaining > 0)
            {
                if(WarriorGame.getInstance().getDebugMode())
                {
                    Log.e(TAG, "applyTierTransition: 升档判断被拦截，原因=处于升档冷却期(剩余"+m_UpgradeCooldownCyclesRemaining+"轮)");
                }
                return;
            }
            // 冷却解除 -> 进入连续 2 轮验证
            int candIdx = indexOfTier(tiers, m_CandidateUpgradeTier);
            // Example with tiers A, B, C and safe tier A. A first round at raw C records C as the
            // candidate, and a second round at C or above promotes the safe tier to C. If the
            // second round reaches only B, the candidate is dropped and counting restarts without
            // recording B. Promotion always uses the stored candidate, not the new raw tier.
            if (m_CandidateUpgradeTier != null && idxRaw >= candIdx)
            {
                // 第 2 轮仍升到 >= 候选：升档生效，清空跟踪
                m_CurrentSafeTier = m_CandidateUpgradeTier;
                m_CandidateUpgradeTier = null;
                m_ConsecutiveUpgradeCount = 0;
            }
            else
            {
                if (m_CandidateUpgradeTier == null)
                {
                    // 第 1 轮：记录候选，等第 2 轮确认
                    m_CandidateUpgradeTier = raw;
                    m_ConsecutiveUpgradeCount = 1;
                }
                else
                {
                    if(WarriorGame.getInstance().getDebugMode())
                    {
                        Log.e(TAG, "applyTierTransition: 升档候选被中断，原因=候选档("+m_CandidateUpgradeTier+")本次未再次达到，价格回落到("+raw+")");
                    }
                    // 第 2 轮没再达到候选：中断，重新计数
                    m_CandidateUpgradeTier = null;
                    m_ConsecutiveUpgradeCount = 0;
                }
            }
        }
        else if (idxRaw < idxSafe)
        {
            // 降档：立即生效，清空候选
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "applyTierTransition: 降档，原因=价格回落到("+raw+")");
            }
            // Cooldown never blocks a downgrade. The safe tier becomes null when the eCPM is below
            // every tier.
            m_CurrentSafeTier = raw;
            m_CandidateUpgradeTier = null;
            m_ConsecutiveUpgradeCount = 0;
        }
        else
        {
            // 价格维持原档：候选清零
            m_CandidateUpgradeTier = null;
            m_ConsecutiveUpgradeCount = 0;
        }
    }

    /** 串行分层轮有成交：清零连续 no-fill 计数 */
    void onSerialTierAdLoaded()
    {
        // The state is saved only when the count actually changes, so a fill with no streak causes
        // no database write.
        if (m_ConsecutivePricedNoFillCycles != 0)
        {
            m_ConsecutivePricedNoFillCycles = 0;
            saveSerialStateToLocal();
        }
    }

    /** 串行分层轮一档加载失败：非“明确无返回”（no-fill）的失败使本轮不计为 no-fill 轮 */
    void onSerialTierAdLoadFailed(boolean isExplicitNoFill)
    {
        if (!isExplicitNoFill)
        {
            // 非明确 no-fill：本轮不计为 no-fill 轮
            m_SerialRoundExplicitNoFillOnly = false;
        }
    }

    /**
     * 仅在“全部明确无返回”后调用：连续 2 轮才计一次 downgradeSafeTierByOne()。
     */
    private void onSerialPricedNoFillCycle()
    {
        // Example: the first all-no-fill round raises the count to 1. The second raises it to 2,
        // lowers the safe tier one step, resets the count and sets a two-round upgrade cooldown.
        m_ConsecutivePricedNoFillCycles++;
        if (m_ConsecutivePricedNoFillCycles >= 2)
        {
            String oldSafe = m_CurrentSafeTier;
            downgradeSafeTierByOne();
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "onSerialPricedNoFillCycle: 触发降档，原因=连续2轮带价广告位全部no-fill，"+
                        oldSafe+" -> "+m_CurrentSafeTier+"，进入升档冷却");
            }
            m_ConsecutivePricedNoFillCycles = 0;
            m_UpgradeCooldownCyclesRemaining = 2;
        }
        // Saved after every counted round, so the streak survives a restart.
        saveSerialStateToLocal();
    }

    /**
     * Moves one step down the sorted list. From the lowest tier, or from a safe tier missing in
     * the current map, the result is null, so the next probe is computed from the last eCPM again.
     */
    private void downgradeSafeTierByOne()
    {
        List<Map.Entry<String, Double>> tiers = getSortedTierList();
        int idx = indexOfTier(tiers, m_CurrentSafeTier);
        if (idx <= 0)
        {
            m_CurrentSafeTier = null; // 降到最低档后无安全档
        }
        else
        {
            m_CurrentSafeTier = tiers.get(idx - 1).getKey();
        }
        // 降档后清空升级连续成交计数
        m_CandidateUpgradeTier = null;
        m_ConsecutiveUpgradeCount = 0;
    }

    /**
     * 获取或创建分层广告对象。
     * AdItem 按 adUnit 缓存复用，置档位名后加载。
     */
    WarriorTPRewardedAdItem getTierAd(String adUnitId, String gearName)
    {
        // There is one item per ad unit id for the life of this instance. The label is set again
        // on each call because the same unit can be Probe in one round and Safe in another.
        WarriorTPRewardedAdItem tierAd = m_TierAdCache.get(adUnitId);
        if (tierAd == null)
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "refreshTierAd: 新建分层广告 adId=" + adUnitId);
            }
            tierAd = new WarriorTPRewardedAdItem(m_BindAct, adUnitId, m_Listener, true, false, null);
            m_TierAdCache.put(adUnitId, tierAd);
        }
        else
        {
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG,"refreshTierAd: 复用缓存的分层广告 adId=" + adUnitId);
            }
        }
        tierAd.setGearName(gearName);
        tierAd.loadAd();
        return tierAd;
    }

    /**
     * Runs synchronously on the calling thread during initSDK and creates the table when needed.
     * No stored row, or an empty value, means default_load with an empty group.
     */
    private void loadAdLoadTypeFromLocal()
    {
        WarriorSQLiteTools tools = WarriorSQLiteTools.getInstance();
        String dbName = "warrior_sdk_db";
        tools.openOrCreateDatabase(m_BindAct, dbName);
        Map<String, String> field = new HashMap<>();
        field.put(LOAD_TYPE_DB_FIELD_ID, "varchar(30)");
        field.put(LOAD_TYPE_DB_FIELD_VALUE, "varchar(30)");
        field.put(LOAD_TYPE_DB_FIELD_GROUP, "varchar(30)");
        tools.createDataTable(dbName, LOAD_TYPE_DB_TABLE, field);
        List<Map<String, String>> data;
        data = tools.queryData(dbName, LOAD_TYPE_DB_TABLE, new String[]{
                LOAD_TYPE_DB_FIELD_ID, LOAD_TYPE_DB_FIELD_VALUE, LOAD_TYPE_DB_FIELD_GROUP
        }, LOAD_TYPE_DB_FIELD_ID + "=?", new String[]{LOAD_TYPE_DB_KEY}, null, null, null, null);
        if(data == null || data.isEmpty())
        {
            m_AdLoadType = "default_load";
            m_AdLoadGroup = "";
        }
        else
        {
            String loadType = data.get(0).get(LOAD_TYPE_DB_FIELD_VALUE);
            m_AdLoadType = loadType == null || loadType.isEmpty() ? "default_load" : loadType;
            String group = data.get(0).get(LOAD_TYPE_DB_FIELD_GROUP);
            m_AdLoadGroup = group == null || group.isEmpty() ? "" : group;
        }
    }

    /**
     * The write is queued on SQLiteThread. type and group are final captures, so the handler
     * stores the values from this call.
     */
    private void saveAdLoadTypeToLocal(final String type, final String group)
    {
        SQLiteThread.getInstance().addHandler(new Handler()
        {
            @Override
            public void action()
            {
                Map<String, String> data = new HashMap<>();
                data.put(LOAD_TYPE_DB_FIELD_ID, LOAD_TYPE_DB_KEY);
                data.put(LOAD_TYPE_DB_FIELD_VALUE, type);
                data.put(LOAD_TYPE_DB_FIELD_GROUP, group == null ? "" : group);
                WarriorSQLiteTools.getInstance().replaceData(
                        "warrior_sdk_db", LOAD_TYPE_DB_TABLE, data);
            }
        });
    }

    // ==================== 串行分层状态本地持久化 ====================

    private void loadSerialStateFromLocal()
    {
        // Reads the single state row synchronously during initSDK; with no row, every field keeps
        // its initial value. Fields are parsed in order, so if one fails, those before it keep
        // their loaded values and the rest keep their defaults.
        WarriorSQLiteTools tools = WarriorSQLiteTools.getInstance();
        String dbName = "warrior_sdk_db";
        tools.openOrCreateDatabase(m_BindAct, dbName);
        Map<String, String> field = new HashMap<>();
        field.put(SERIAL_STATE_FIELD_ID, "varchar(30)");
        field.put(SERIAL_FIELD_LAST_VALID_ECPM, "varchar(64)");
        field.put(SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT, "varchar(16)");
        field.put(SERIAL_FIELD_CURRENT_SAFE_TIER, "varchar(128)");
        field.put(SERIAL_FIELD_CANDIDATE_UPGRADE_TIER, "varchar(128)");
        field.put(SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT, "varchar(16)");
        field.put(SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES, "varchar(16)");
        field.put(SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING, "varchar(16)");
        tools.createDataTable(dbName, SERIAL_STATE_DB_TABLE, field);
        List<Map<String, String>> data;
        // Queries exactly the columns declared for the table, taken from the same map.
        String[] fields = field.keySet().toArray(new String[0]);
        data = tools.queryData(dbName, SERIAL_STATE_DB_TABLE, fields,
                SERIAL_STATE_FIELD_ID + "=?", new String[]{SERIAL_STATE_ROW_KEY}, null, null, null, null);
        if(data == null || data.isEmpty())
        {
            return;
        }
        Map<String, String> row = data.get(0);
        try
        {
            m_LastValidEcpm = Double.parseDouble(row.get(SERIAL_FIELD_LAST_VALID_ECPM));
            m_EffectiveImpressionCount = Integer.parseInt(row.get(SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT));
            m_CurrentSafeTier = emptyToNull(row.get(SERIAL_FIELD_CURRENT_SAFE_TIER));
            m_CandidateUpgradeTier = emptyToNull(row.get(SERIAL_FIELD_CANDIDATE_UPGRADE_TIER));
            m_ConsecutiveUpgradeCount = Integer.parseInt(row.get(SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT));
            m_ConsecutivePricedNoFillCycles = Integer.parseInt(row.get(SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES));
            m_UpgradeCooldownCyclesRemaining = Integer.parseInt(row.get(SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING));
        }
        catch (NumberFormatException e)
        {
            // 解析失败按无历史处理
            Log.e(TAG, "解析串行分层状态失败，按无历史处理: " + e.getMessage());
        }
    }

    /**
     * Reverses the save step, where null tier ids are stored as empty strings.
     */
    private String emptyToNull(String s)
    {
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * Copies every field on the calling thread, so the queued write stores the state at this
     * moment even if later callbacks change the fields before SQLiteThread runs. replaceData on
     * the fixed row id keeps a single row.
     */
    private void saveSerialStateToLocal()
    {
        // 提取快照以在匿名内部类中使用
        final double ecpm = m_LastValidEcpm;
        final int cnt = m_EffectiveImpressionCount;
        final String safe = m_CurrentSafeTier;
        final String cand = m_CandidateUpgradeTier;
        final int upCnt = m_ConsecutiveUpgradeCount;
        final int nfCnt = m_ConsecutivePricedNoFillCycles;
        final int cd = m_UpgradeCooldownCyclesRemaining;
        SQLiteThread.getInstance().addHandler(new Handler()
        {
            @Override
            public void action()
            {
                Map<String, String> field = new HashMap<>();
                field.put(SERIAL_STATE_FIELD_ID, SERIAL_STATE_ROW_KEY);
                field.put(SERIAL_FIELD_LAST_VALID_ECPM, String.valueOf(ecpm));
                field.put(SERIAL_FIELD_EFFECTIVE_IMPRESSION_COUNT, String.valueOf(cnt));
                field.put(SERIAL_FIELD_CURRENT_SAFE_TIER, safe == null ? "" : safe);
                field.put(SERIAL_FIELD_CANDIDATE_UPGRADE_TIER, cand == null ? "" : cand);
                field.put(SERIAL_FIELD_CONSECUTIVE_UPGRADE_COUNT, String.valueOf(upCnt));
                field.put(SERIAL_FIELD_CONSECUTIVE_NOFILL_CYCLES, String.valueOf(nfCnt));
                field.put(SERIAL_FIELD_UPGRADE_COOLDOWN_REMAINING, String.valueOf(cd));
                WarriorSQLiteTools.getInstance().replaceData(
                        "warrior_sdk_db", SERIAL_STATE_DB_TABLE, field);
            }
        });
    }
}
