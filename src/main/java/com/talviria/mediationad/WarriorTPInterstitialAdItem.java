/*
 * Wraps one AppLovin MAX interstitial ad unit, plus an optional second "track B" unit, and handles
 * loading, retrying, showing and the analytics sent for each impression. The load type reported by
 * WarriorTPInterstitialAd chooses the path. In "serial_load" and other modes only track A loads,
 * and base items back off exponentially. In "nefta_load" both tracks go through loadNeftaTrack:
 * each asks the Nefta adapter for insights first, and the two are coordinated through shared
 * loading flags and a one-time first-response timeout. Both ads report to this same listener, so
 * callbacks tell the tracks apart by ad unit id. Revenue callbacks store a converted eCPM that
 * onAdHidden later books into the LTV totals.
 */
package com.talviria.mediationad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.talviria.OUVEvent.OUVAdType;
import com.talviria.OUVEvent.WarriorOUVTracker;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.mediationad.nefta.WarriorNeftaAdapter;
import com.talviria.tiktok.WarriorTiktok;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueTracker;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueType;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both tracks. Each track keeps its own loading flag, insight handle,
 * revenue and retry timer in parallel fields.
 */
public class WarriorTPInterstitialAdItem implements MaxAdListener {
    private static final String TAG = "WarriorTPInterAdItem";

    public interface InterstitialAdListener {
        void onAdHidden();

        void onAdDisplayFailed(String reason);
    }

    private MaxInterstitialAd m_InterstitialAd;
    private String m_AdId;
    private Activity m_BindAct;
    /**
     * Set from the moment track A's request or insight request starts until the ad loads, an
     * ecpm-tier load fails, or the retry timer fires. loadAd and loadNeftaTrack skip the track
     * while it is set, including during a backoff wait.
     */
    private boolean m_IsLoadingAd = false;
    private boolean m_IsShowing = false;
    private WarriorTPInterstitialAd.InterstitialAdListener m_InterstitialAdListener;
    /**
     * Consecutive failed loads for a base item. onAdLoadFailed caps it at 6, and it resets to 0 on
     * success or when serial retries run out. stageEvent uses it to choose its wording.
     */
    private int m_RetryLoadCount = 0;
    /**
     * Shared by track A's backoff retries and the 1-second delay before serialLoadLogic after a
     * show. That sharing is why every start first cancels any task still running.
     */
    private WarriorTPTimer m_timer = new WarriorTPTimer();
    /**
     * Overwritten by showAd and reported with display, revenue and hidden events; "0" until the
     * first show.
     */
    private String m_CurrentAdPos = "0";
    private String m_CurrentAdSceneId = "0";
    /**
     * eCPM-converted value from this show's revenue callback (0.0 until it arrives), reused by
     * onAdHidden for the LTV and total-revenue bookkeeping.
     */
    private Double m_AdRevenue = 0.0;
    private String m_AdNetworkName = "";
    /**
     * Cleared by every showAd and set when revenue is paid, so onAdHidden reports an OUV close
     * only for shows that produced revenue.
     */
    private boolean m_RevenuePaid = false;
    private boolean m_IsEcpmTier = false;
    /**
     * Prefix for stage event names. Ecpm tiers start with an empty prefix until setGearName
     * supplies one.
     */
    private String m_GearName;

    // ---- NEFTA_LOAD A/B 双轨 ----
    private MaxInterstitialAd m_NeftaInterstitialAdTrackB;
    private String m_NeftaTrackBAdId;

    // 每轨独立维护的 insight 句柄
    private Object m_NeftaInsightTrackA;
    /**
     * Handles are passed back into getInsights and getRetryDelaySeconds, and each is cleared to
     * null when its track loads.
     */
    private Object m_NeftaInsightTrackB;

    /**
     * Track B counterpart of m_IsLoadingAd.
     */
    private boolean m_NeftaTrackBIsLoadingAd = false;

    // 标记各轨当前这次加载是否走 GetInsights 请求
    private boolean m_IsLoadingWithInsights = false;
    /**
     * loadNeftaTrack reads these to decide whether the other track should wait, follow with a
     * plain request, or start its own insight request.
     */
    private boolean m_NeftaTrackBIsLoadingWithInsights = false;

    // ECPM revenue per track (-1 表示未加载成功过)
    private double m_NeftaTrackARevenue = -1;
    /**
     * Revenue of the last ad each track loaded, or -1 if that track has never loaded. showAd
     * compares them strictly, so equal values favour track A.
     */
    private double m_NeftaTrackBRevenue = -1;

    /**
     * Track B's retry timer, the counterpart of m_timer for track A.
     */
    private final WarriorTPTimer m_NeftaTimerTrackB = new WarriorTPTimer();

    // ---- NEFTA_LOAD 首响应限时等待 ----
    /**
     * 进入 NEFTA_LOAD 时双轨同时发起加载。
     * 1) 任一轨首次发起请求时启动该定时器
     * 2) 任一轨收到成功/失败结果, 视为首响应已到, 立即取消定时器
     * 3) 超时时若两轨仍未出结果, 强制 loadNeftaTrack 唤醒双轨
     * 4) 超时值通过 WarriorNeftaAdapter.getFirstResponseTimeoutMs() 获取, 单位 ms
     */
    private final WarriorTPTimer m_NeftaFirstResponseTimeoutTimer = new WarriorTPTimer();
    /**
     * Never cleared once set. After the first result, a track that finds the other busy with an
     * insight request follows with a plain request instead of waiting.
     */
    private boolean m_NeftaFirstResponseReceived = false;
    /**
     * Once true, scheduleNeftaFirstResponseTimeout returns at once, so the timeout window is armed
     * at most once for this item.
     */
    private boolean m_NeftaFirstRequestIssued = false;

    /**
     * The constructor only configures the ads and sends no request unless loadImmediately is true.
     * Track B is built only for a non-empty neftaTrackBAdId, and every later use of track B first
     * checks that id or the ad for null.
     */
    public WarriorTPInterstitialAdItem(Activity activity,
                                       String interstitialAdId,
                                       WarriorTPInterstitialAd.InterstitialAdListener adListener,
                                       boolean isEcpmTier,
                                       boolean loadImmediately,
                                       String neftaTrackBAdId) {
        m_AdId = interstitialAdId;
        m_IsEcpmTier = isEcpmTier;
        m_GearName = m_IsEcpmTier ? "" : "Base";

        // Create an ad instance.
        m_BindAct = activity;
        m_InterstitialAd = new MaxInterstitialAd(m_AdId, m_BindAct);
        // Asks the SDK not to retry on its own, so retry timing comes from this class's timers.
        m_InterstitialAd.setExtraParameter("disable_auto_retries", "true");
        m_InterstitialAdListener = adListener;
        m_InterstitialAd.setListener(this);
        m_InterstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                handleRevenuePaid(ad);
            }
        });

        m_NeftaTrackBAdId = neftaTrackBAdId;
        if (m_NeftaTrackBAdId != null && !m_NeftaTrackBAdId.isEmpty()) {
            m_NeftaInterstitialAdTrackB = new MaxInterstitialAd(m_NeftaTrackBAdId, m_BindAct);
            m_NeftaInterstitialAdTrackB.setExtraParameter("disable_auto_retries", "true");
            // Track B shares track A's listener, so callbacks compare ad unit ids to learn which
            // track fired.
            m_NeftaInterstitialAdTrackB.setListener(this);
            m_NeftaInterstitialAdTrackB.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    handleRevenuePaid(ad);
                }
            });
        }

        if (loadImmediately) {
            loadAd();
        }
    }

    // 广告展示后回传公共逻辑
    private void handleRevenuePaid(MaxAd ad) {
        // Both tracks' revenue callbacks land here. The Nefta adapter hears about the impression
        // only in nefta_load mode.
        if (WarriorTPInterstitialAd.getInstance().getAdLoadType().equals("nefta_load")) {
            WarriorNeftaAdapter.getInstance().onAdImpression(ad);
        }
        double dollarRevenue = ad.getRevenue();
        m_AdNetworkName = ad.getNetworkName();
        final String countryCode = AppLovinSdk.getInstance(m_BindAct).getConfiguration().getCountryCode();
        // m_AdRevenue holds the eCPM converted with the SDK's country code, not the raw amount.
        // The raw dollarRevenue still feeds the trigger, serial and OUV calls below.
        m_AdRevenue = WarriorLtvAndEcpm.getInstance().getEcpmToDouble(dollarRevenue, countryCode);
        String ecpm = WarriorLtvAndEcpm.getInstance().getEcpm(dollarRevenue, countryCode);
        event2Firebase(ecpm);
        event2Adjust(ecpm, countryCode, ad.getAdUnitId(), ad.getNetworkName());
        WarriorTPInterstitialAd.getInstance().event2WarriorAnalytics(m_CurrentAdPos, m_CurrentAdSceneId,
                9, m_AdRevenue, m_AdNetworkName, "", ad.getAdUnitId());

        WarriorTPAdSdk.getInstance().triggerAlways(dollarRevenue);
        WarriorTPAdSdk.getInstance().triggerTotalAJEvent(dollarRevenue);
        WarriorTPInterstitialAd.getInstance().onSerialRevenuePaid(dollarRevenue);
        // Marks this show as having produced revenue; onAdHidden checks it.
        m_RevenuePaid = true;
        WarriorOUVTracker.getInstance().onAdRevenue(OUVAdType.INTERSTITIAL, dollarRevenue);
        WarriorOUVTracker.getInstance().onAdSuccess(OUVAdType.INTERSTITIAL);
        WarriorTiktok.getInstance().trackTTEventAd(ad);
    }

    /**
     * True if either track holds an ad. Track B counts here in every mode, though only the nefta
     * path of showAd can display it.
     */
    boolean isReady() {
        if (m_InterstitialAd != null && m_InterstitialAd.isReady()) {
            return true;
        }
        return m_NeftaInterstitialAdTrackB != null && m_NeftaInterstitialAdTrackB.isReady();
    }

    String getADId() {
        return m_AdId;
    }

    /**
     * Reports loading while either track is busy, including a track waiting on its retry timer.
     */
    boolean isLoadingAd() {
        return m_IsLoadingAd || m_NeftaTrackBIsLoadingAd;
    }

    boolean isShowing() {
        return m_IsShowing;
    }

    /**
     * A null gear name is ignored and the current one is kept.
     */
    void setGearName(String gearName) {
        if (gearName == null) return;
        m_GearName = gearName;
    }


    // 广告展示
    public boolean showAd(String adPos, String sceneId) {
        // Cleared before any show attempt so a revenue flag or amount from an earlier show cannot
        // reach this show's close event or bookkeeping.
        m_RevenuePaid = false;
        m_AdRevenue = 0.0;
        String adLoadType = WarriorTPInterstitialAd.getInstance().getAdLoadType();
        // Picks between tracks only when track B exists, otherwise falls through to track A alone.
        // Examples: A ready at 0.8 and B ready at 1.2 shows B; only A ready shows A; neither ready
        // returns false without touching m_IsShowing.
        if (adLoadType.equals("nefta_load") && m_NeftaInterstitialAdTrackB != null) {
            MaxInterstitialAd candidate = null;
            boolean trackAReady = m_InterstitialAd.isReady();
            boolean trackBReady = m_NeftaInterstitialAdTrackB.isReady();
            if (trackAReady && trackBReady) {
                // 双方都就绪, 选上一轮 loadAd 完成后 ECPM 更高的一轨
                candidate = m_NeftaTrackBRevenue > m_NeftaTrackARevenue
                        ? m_NeftaInterstitialAdTrackB
                        : m_InterstitialAd;
            } else if (trackAReady) {
                candidate = m_InterstitialAd;
            } else if (trackBReady) {
                candidate = m_NeftaInterstitialAdTrackB;
            }

            if (candidate == null) {
                return false;
            }

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "showAd: 选中" + (candidate == m_InterstitialAd ? "TrackA" : "TrackB")
                        + " 展示, trackARevenue=" + m_NeftaTrackARevenue
                        + ", trackBRevenue=" + m_NeftaTrackBRevenue);
            }

            // Position and scene are stored before showing so the display, revenue and hidden
            // callbacks report them.
            m_IsShowing = true;
            m_CurrentAdPos = adPos;
            m_CurrentAdSceneId = sceneId;
            candidate.showAd(m_BindAct);
            return true;
        }

        if (m_InterstitialAd.isReady()) {
            m_IsShowing = true;
            m_CurrentAdPos = adPos;
            m_CurrentAdSceneId = sceneId;
            m_InterstitialAd.showAd(m_BindAct);
            return true;
        }
        // Only this single-track failure path clears m_IsShowing; the nefta path returns false
        // leaving it as it was.
        m_IsShowing = false;
        return false;
    }

    // 广告加载
    void loadAd() {
        // In nefta_load each track is scheduled through loadNeftaTrack, which does its own busy
        // checks. Other modes load track A only when nothing is loading and isReady is false, and
        // that isReady also counts track B.
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "loadAd " + m_AdId + " isLoading : " + m_IsLoadingAd + "    _    isReady:" + isReady());
        }
        WarriorTPInterstitialAd wtpInterstitialAd = WarriorTPInterstitialAd.getInstance();
        String adLoadType = wtpInterstitialAd.getAdLoadType();
        if (adLoadType.equals("nefta_load")) {
            // 调度 A 轨与 B 轨, 任一轨发起了请求就挂首响应超时
            boolean aIsTriggered = loadNeftaTrack(true);
            boolean bIsTriggered = loadNeftaTrack(false);
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "loadAd: NEFTA_LOAD 双轨调度结果 triggeredA=" + aIsTriggered + ", triggeredB=" + bIsTriggered);
            }
            if (aIsTriggered || bIsTriggered) {
                // Armed only when at least one track actually sent something. The method itself
                // makes sure this happens once.
                scheduleNeftaFirstResponseTimeout();
            }
        } else if (!m_IsLoadingAd && !isReady()) {
            m_IsLoadingAd = true;
            wtpInterstitialAd.event2WarriorAnalytics("0", "0", 10, 0.0, "", "", m_AdId);
            // Emits the stage "begin" event with the current retry count, so a reload after
            // failures is named as a backoff retry.
            stageEvent(true, false, "", m_RetryLoadCount);
            // Overwritten on every plain track A load so a value set by an earlier nefta insight
            // load is not carried over.
            m_InterstitialAd.setExtraParameter("jC7Fp", "");
            m_InterstitialAd.loadAd();
        }
    }

    /**
     * NEFTA_LOAD 单轨请求辅助 (调度 A/B 双轨)
     * loadTrackA: true=A 轨, false=B 轨
     * 返回 true = 该轨此次已发起(普通 loadAd 或 insights 请求); false = 未动
     */
    private boolean loadNeftaTrack(boolean loadTrackA) {
        // The checks run in a fixed order: idle, then follow, then wait, then the track's own
        // insight request. Example: A is idle and B is loading with insights before any first
        // response, so A returns false. A is woken later by onNeftaTrackConcluded or by the
        // timeout. If B were loading a plain request instead, A would start its own insight
        // request.
        final String trackLabel = loadTrackA ? "TrackA" : "TrackB";
        // TrackB 广告单元 ID 为空时直接跳过
        if (!loadTrackA && (m_NeftaTrackBAdId == null || m_NeftaTrackBAdId.isEmpty())) {
            return false;
        }
        // Idle means not loading and not holding a ready ad, so a ready ad is never reloaded until
        // it is shown. The track B ad exists here because the id check above matches the
        // constructor's condition.
        final boolean isIdle = loadTrackA
                ? (!m_IsLoadingAd && !m_InterstitialAd.isReady())
                : (!m_NeftaTrackBIsLoadingAd && !m_NeftaInterstitialAdTrackB.isReady());
        if (!isIdle) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "loadNeftaTrack: " + trackLabel + " 不是空闲状态，跳过");
            }
            return false;
        }
        // 对方正走 insights 请求且首响应已到时, 直接走普通请求跟进
        final boolean isOtherTrackLoadingFirst = loadTrackA
                ? (m_NeftaTrackBIsLoadingAd && m_NeftaTrackBIsLoadingWithInsights && m_NeftaFirstResponseReceived)
                : (m_IsLoadingAd && m_IsLoadingWithInsights && m_NeftaFirstResponseReceived);
        if (isOtherTrackLoadingFirst) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "loadNeftaTrack: " + trackLabel + " 对方在走insights请求且已收到首响应，走普通请求跟进");
            }
            loadNeftaTrackPlain(loadTrackA);
            return true;
        }
        // 对方正在 insights 请求但首响应还没到, 原地等待首响应, 不抢跑
        final boolean isOtherTrackWaitingFirstResponse =
                (loadTrackA
                        ? (m_NeftaTrackBIsLoadingAd && m_NeftaTrackBIsLoadingWithInsights)
                        : (m_IsLoadingAd && m_IsLoadingWithInsights))
                        && !m_NeftaFirstResponseReceived;
        if (isOtherTrackWaitingFirstResponse) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "loadNeftaTrack: " + trackLabel + " 对方在走insights请求但还没收到首响应，原地等待");
            }
            return false;
        }
        // 正常 insights 流程
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "loadNeftaTrack: " + trackLabel + " 走 GetInsights 请求");
        }
        loadNeftaTrackWithInsights(loadTrackA);
        return true;
    }

    /**
     * 走 Nefta GetInsights 请求并在回调里真正 loadAd / 失败重试
     */
    private void loadNeftaTrackWithInsights(boolean loadTrackA) {
        // Flags are set before the asynchronous insight call, so other loadNeftaTrack calls see
        // this track as busy while the callback is pending.
        if (loadTrackA) {
            m_IsLoadingAd = true;
            m_IsLoadingWithInsights = true;
        } else {
            m_NeftaTrackBIsLoadingAd = true;
            m_NeftaTrackBIsLoadingWithInsights = true;
        }
        // Sends the track's previous handle, which is null before the first insight and after
        // every successful load.
        final Object insightHandle = loadTrackA ? m_NeftaInsightTrackA : m_NeftaInsightTrackB;
        WarriorNeftaAdapter.getInstance().getInsights(WarriorNeftaAdapter.AdType.INTERSTITIAL, insightHandle,
                new WarriorNeftaAdapter.InsightCallback() {
                    @Override
                    public void onResult(WarriorNeftaAdapter.InsightResult result) {
                        // A missing insight counts as a load failure: a retry is scheduled and the
                        // other track is woken. This track's loading flag stays set until the
                        // retry fires.
                        if (!result.available) {
                            if (WarriorGame.getInstance().getDebugMode()) {
                                Log.e(TAG, "loadNeftaTrackWithInsights: " + (loadTrackA ? "TrackA" : "TrackB") + " 没拿到insight，当作失败走重试");
                            }
                            onNeftaTrackLoadFail(loadTrackA);
                            return;
                        }
                        MaxInterstitialAd target = loadTrackA ? m_InterstitialAd : m_NeftaInterstitialAdTrackB;
                        if (loadTrackA) {
                            // The stored handle is used for the retry delay and sent with the next
                            // insight request.
                            m_NeftaInsightTrackA = result.insightHandle;
                        } else {
                            m_NeftaInsightTrackB = result.insightHandle;
                        }
                        if (WarriorGame.getInstance().getDebugMode()) {
                            Log.e(TAG, "loadNeftaTrackWithInsights: " + (loadTrackA ? "TrackA" : "TrackB")
                                    + " 拿到insight，floorPrice=" + result.floorPriceStr
                                    + "，发起加载 adUnitId=" + target.getAdUnitId());
                        }
                        neftaLoadEvent(loadTrackA);
                        // The insight's floor price string goes in as the extra parameter before
                        // the request is sent.
                        target.setExtraParameter("jC7Fp", result.floorPriceStr);
                        // The adapter is told about the request together with the insight handle;
                        // the plain path calls the overload without one.
                        WarriorNeftaAdapter.getInstance().onAdRequest(target, result.insightHandle);
                        target.loadAd();
                    }
                });
    }

    /**
     * 发一个不带 insight 的普通 loadAd,
     * 用于对方轨正在走 GetInsights 请求且首响应已到时跟进。
     */
    private void loadNeftaTrackPlain(boolean loadTrackA) {
        // The with-insights flag is cleared, so the other track never waits on a plain request.
        if (loadTrackA) {
            m_IsLoadingAd = true;
            m_IsLoadingWithInsights = false;
        } else {
            m_NeftaTrackBIsLoadingAd = true;
            m_NeftaTrackBIsLoadingWithInsights = false;
        }
        MaxInterstitialAd target = loadTrackA ? m_InterstitialAd : m_NeftaInterstitialAdTrackB;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "loadNeftaTrackPlain: " + (loadTrackA ? "TrackA" : "TrackB")
                    + " 发起无insight加载 adUnitId=" + target.getAdUnitId());
        }
        neftaLoadEvent(loadTrackA);
        // Overwritten so a value from an earlier insight load on this ad is not reused.
        target.setExtraParameter("jC7Fp", "");
        WarriorNeftaAdapter.getInstance().onAdRequest(target);
        target.loadAd();
    }

    /**
     * NEFTA_LOAD 某轨没拿到 insight 时按失败处理: 排定重试并唤醒另一轨
     */
    private void onNeftaTrackLoadFail(boolean loadTrackA) {
        // The retry is scheduled before concluding. The failing track stays marked as loading,
        // while the other track is woken.
        scheduleNeftaRetry(loadTrackA);
        onNeftaTrackConcluded(loadTrackA);
    }

    /**
     * 根据 getRetryDelaySeconds 给该轨排一次延迟重试, 到点后重新 loadNeftaTrack
     */
    private void scheduleNeftaRetry(boolean loadTrackA) {
        String adIdForThisTrack = loadTrackA ? m_AdId : m_NeftaTrackBAdId;
        Object thisInsight = loadTrackA ? m_NeftaInsightTrackA : m_NeftaInsightTrackB;
        WarriorTPTimer timer = loadTrackA ? m_timer : m_NeftaTimerTrackB;
        // The adapter returns the delay in seconds from this track's insight and unit id.
        // Fractions survive the conversion below, for example 1.5 becomes 1500 ms.
        float delaySec = WarriorNeftaAdapter.getInstance().getRetryDelaySeconds(thisInsight, adIdForThisTrack);
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "scheduleNeftaRetry: " + (loadTrackA ? "TrackA" : "TrackB") + " 排一个 " + delaySec + " 秒后的重试");
        }
        if (timer.isRunning()) {
            timer.cancel();
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "scheduleNeftaRetry: 此时不应该有延迟任务, 需要检查");
            }
        }
        timer.start((long) (delaySec * 1000), new WarriorTPTimer.TimerCallback() {
            @Override
            public void onTimeUp() {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "scheduleNeftaRetry: " + (loadTrackA ? "TrackA" : "TrackB") + " 重试计时器触发");
                }
                if (loadTrackA) {
                    // The flag is cleared only here, right before reloading, because
                    // loadNeftaTrack's idle check would otherwise skip the track.
                    m_IsLoadingAd = false;
                } else {
                    m_NeftaTrackBIsLoadingAd = false;
                }
                loadNeftaTrack(loadTrackA);
            }
        });
    }

    /**
     * 某轨有了结果 (加载成功 或 失败排定重试) 后, 主动把另一轨重新 loadNeftaTrack 一次。
     * 用来处理另一轨因对方走 insights 请求而原地等待, 没能立刻发请求的场景。
     */
    private void onNeftaTrackConcluded(boolean loadTrackA) {
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "onNeftaTrackConcluded: " + (loadTrackA ? "TrackA" : "TrackB") + " 有了结果，唤醒另一轨");
        }
        // 任一轨拿到结果 (成功 or 失败排定重试), 都算首响应已到
        m_NeftaFirstResponseReceived = true;
        // Whichever track answers first ends the wait window, so the timeout is cancelled.
        m_NeftaFirstResponseTimeoutTimer.cancel();
        // If the other track is still loading or already holds a ready ad, loadNeftaTrack's idle
        // check skips it.
        loadNeftaTrack(!loadTrackA);
    }

    /**
     * 首响应超时兜底: 两轨都还没出结果时, 标记首响应已到并强制唤醒双轨。
     */
    private void onNeftaFirstResponseTimeout() {
        // Does nothing if a track has already concluded.
        if (m_NeftaFirstResponseReceived) {
            return;
        }
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "onNeftaFirstResponseTimeout: 超时了两轨都还没出结果，强制唤醒双轨");
        }
        // Set before the two calls so the wait branch in loadNeftaTrack no longer applies. A track
        // held behind the other's insight request now follows with a plain request.
        m_NeftaFirstResponseReceived = true;
        loadNeftaTrack(true);
        loadNeftaTrack(false);
    }

    /**
     * 第一次进入 NEFTA_LOAD 时, 启动一个超时定时器作为「首响应等待窗口」。
     * 超时值单位为 ms，<=0 表示不启用。
     */
    private void scheduleNeftaFirstResponseTimeout() {
        if (m_NeftaFirstRequestIssued) {
            return;
        }
        // The flag is set before the timeout is read. A value of 0 or less therefore disables the
        // window for this item for good; it is not read again on later loads.
        m_NeftaFirstRequestIssued = true;
        int timeoutMs = WarriorNeftaAdapter.getInstance()
                .getFirstResponseTimeoutMs(WarriorNeftaAdapter.AdType.INTERSTITIAL);
        if (timeoutMs <= 0) {
            return;
        }
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "scheduleNeftaFirstResponseTimeout: 挂一个 " + timeoutMs + " ms 的首响应超时兜底");
        }
        m_NeftaFirstResponseTimeoutTimer.start(timeoutMs, new WarriorTPTimer.TimerCallback() {
            @Override
            public void onTimeUp() {
                onNeftaFirstResponseTimeout();
            }
        });
    }

    /**
     * Adds 1 to the total_inter_ad_time user property; onAdHidden calls it on each close.
     */
    private void event2TAUserProperty() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("total_inter_ad_time", 1);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() + ", adId=" + m_AdId);
        }
    }


    // 上报广告价值
    private void event2Adjust(String adRevenue, String countryCode, String adUnitId, String networkName) {
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "上报adjust : " + adRevenue + ", adId=" + m_AdId);
        }
        // The eCPM string is parsed back to a double. Network and ad unit come from the paid ad,
        // so they name whichever track showed.
        WarriorAdjust.getInstance().trackAdRevenueWithInterstitial(Double.parseDouble(adRevenue), networkName, adUnitId);
    }

    private void event2Firebase(String adRevenue) {
        Bundle params = new Bundle();
        params.putString("value", adRevenue);
        // The value goes out as a string tagged with currency USD.
        params.putString("currency", "USD");

        WarriorFirebaseAnalytics.getInstance().event("Inter_Ad_Impression_Revenue", params);
    }

    private void eventLtv() {
        // Books whatever m_AdRevenue holds, which is 0.0 until this show's revenue callback, and
        // counts one interstitial.
        WarriorGameInfo.getInstance().addInterstitialTotalRevenue(m_AdRevenue);
        WarriorGameInfo.getInstance().addInterstitialTotalNum(1);

        WarriorTPAdSdk.getInstance().ltvEventFullscreen();
    }

    void stageEvent2WarriorAnalytics(String state, String requestResult, String serialResult) {
        String adLoadType = WarriorTPInterstitialAd.getInstance().getAdLoadType();
        // Stage analytics are sent only in serial_load mode; other modes return here.
        if (!adLoadType.equals("serial_load")) {
            return;
        }

        Map<String, Object> analyticsData = new HashMap<>();
        analyticsData.put("state", state);
        analyticsData.put("request_result", requestResult);
        analyticsData.put("serial_result", serialResult);
        analyticsData.put("adunitid", m_AdId);
        WarriorAnalytics.getInstance().event("ad_interstitial_stage", analyticsData);
    }

    void stageEvent(boolean isBeginRequest, boolean isSuccess, String requestResult, int retryCount) {
        String adLoadType = WarriorTPInterstitialAd.getInstance().getAdLoadType();
        if (!adLoadType.equals("serial_load")) {
            return;
        }

        String requestName = "";
        if (m_IsEcpmTier) {
            requestName = "请求";
        } else {
            if (retryCount > 0) {
                requestName = "退避重试";
            } else {
                requestName = "首次请求";
            }
        }
        // Examples: a base item, retry 0, beginning gives "Base首次请求开始". Retry 2 at the end gives
        // "Base退避重试结束". An ecpm tier with an empty gear name gives "请求开始".
        String stage = String.format("%s%s%s", m_GearName, requestName,isBeginRequest ? "开始" : "结束");

        // 开始
        if (isBeginRequest) {
            stageEvent2WarriorAnalytics(stage, "", "");
            return;
        }

        // 请求结束
        String serialResult = "";
        if (m_IsEcpmTier) {
            if (isSuccess) {
                serialResult = String.format("%s填充成功", m_GearName);
            } else {
                serialResult = "本轮尚未结束";
            }
        } else {
            if (isSuccess) {
                serialResult = retryCount > 0 ? "Base重试后填充成功" : "Base填充成功";
            } else {
                // More than 5 means the count 6 that onAdLoadFailed passes when serial retries are
                // exhausted.
                if (retryCount > 5) {
                    serialResult = "Base全部重试耗尽";
                } else {
                    serialResult = "本轮尚未结束";
                }
            }
        }

        stageEvent2WarriorAnalytics(stage, requestResult == null ? "" : requestResult, serialResult);
    }

    private void neftaLoadEvent(boolean loadTrackA) {
        WarriorTPInterstitialAd wtpInterstitialAd = WarriorTPInterstitialAd.getInstance();
        String adUnit = loadTrackA ? m_AdId : m_NeftaTrackBAdId;
        // A null track B id is reported as an empty string.
        if (adUnit == null) {
            adUnit = "";
        }
        wtpInterstitialAd.event2WarriorAnalytics("0", "0", 10, 0.0, "", "", adUnit);
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        Log.e(TAG, "onAdLoaded, adId=" + maxAd.getAdUnitId());
        WarriorTPInterstitialAd wtpInterstitialAd = WarriorTPInterstitialAd.getInstance();
        String adLoadType = wtpInterstitialAd.getAdLoadType();
        // Track B is recognised by ad unit id, and only in nefta_load. Every other load is handled
        // as track A.
        if (adLoadType.equals("nefta_load") && m_NeftaTrackBAdId != null && m_NeftaTrackBAdId.equals(maxAd.getAdUnitId())) {
            m_NeftaTimerTrackB.cancel();
            m_NeftaTrackBIsLoadingAd = false;
            m_NeftaInsightTrackB = null;
            m_NeftaTrackBRevenue = maxAd.getRevenue();
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdLoaded: TrackB 加载成功, revenue=" + m_NeftaTrackBRevenue);
            }
            // The adapter is told of the load before the other track is woken.
            WarriorNeftaAdapter.getInstance().onAdRequestLoaded(m_NeftaInterstitialAdTrackB, maxAd);
            onNeftaTrackConcluded(false);
            return;
        }

        // Cancels any pending backoff, then sends the success stage event with the count reached
        // before resetting it.
        m_timer.cancel();
        stageEvent(false, true, "加载成功", m_RetryLoadCount);
        m_IsLoadingAd = false;
        m_RetryLoadCount = 0;
        if (adLoadType.equals("nefta_load")) {
            WarriorNeftaAdapter.getInstance().onAdRequestLoaded(m_InterstitialAd, maxAd);
            m_NeftaInsightTrackA = null;
            m_NeftaTrackARevenue = maxAd.getRevenue();
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdLoaded: TrackA 加载成功, revenue=" + m_NeftaTrackARevenue);
            }
            // Records A's revenue for showAd's comparison and wakes track B.
            onNeftaTrackConcluded(true);
            return;
        }

        // Only ecpm tiers in serial mode report to the serial coordinator.
        if (m_IsEcpmTier && adLoadType.equals("serial_load")) {
            wtpInterstitialAd.onSerialTierAdLoaded();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        Log.e(TAG, "onAdLoadFailed : " + maxError.getMessage() + ", adId=" + adUnitId);
        WarriorTPInterstitialAd wtpInterstitialAd = WarriorTPInterstitialAd.getInstance();
        wtpInterstitialAd.event2WarriorAnalytics("0", "0", 5, 0.0, "", maxError.getMessage(), adUnitId);

        String adLoadType = wtpInterstitialAd.getAdLoadType();
        if (adLoadType.equals("nefta_load")) {
            // The failure is matched to a track by ad unit id. An unknown id in nefta mode falls
            // out with no retry.
            boolean failedTrackA = adUnitId.equals(m_AdId);
            boolean failedTrackB = m_NeftaTrackBAdId != null && m_NeftaTrackBAdId.equals(adUnitId);
            if (failedTrackA || failedTrackB) {
                WarriorNeftaAdapter.getInstance().onAdRequestFailed(failedTrackA ? m_InterstitialAd : m_NeftaInterstitialAdTrackB, maxError);
                scheduleNeftaRetry(failedTrackA);
                onNeftaTrackConcluded(failedTrackA);
                return;
            }

        } else {
            // The local copy keeps the count reached even after m_RetryLoadCount is reset on
            // exhaustion, so the stage event below still reports exhaustion.
            int retryCount = m_RetryLoadCount;
            if (!m_IsEcpmTier) {
                retryCount = Math.min(retryCount + 1, 6);
                m_RetryLoadCount = retryCount;
                // Backoff trace: counts 1 to 5 give 2, 4, 8, 16 and 32 seconds. Count 6 would give
                // 64 and is capped to 32.
                int loadDelaySeconds = (int)Math.min(32, Math.pow(2, m_RetryLoadCount));
                // Exhaustion is handled only in serial_load. Other modes keep the count at 6 and
                // retry every 32 seconds.
                if (m_RetryLoadCount > 5 && wtpInterstitialAd.getAdLoadType().equals("serial_load")) {
                    // 重试次数耗尽, 交给外层重启计时
                    m_IsLoadingAd = false;
                    m_RetryLoadCount = 0;
                    wtpInterstitialAd.startRestartTimer();
                } else {
                    if (m_timer.isRunning()) {
                        m_timer.cancel();
                        if (WarriorGame.getInstance().getDebugMode()) {
                            Log.e(TAG, "onAdLoadFailed: 此时不应该有延迟任务, 需要检查");
                        }
                    }
                    m_timer.start(loadDelaySeconds * 1000, new WarriorTPTimer.TimerCallback() {
                        @Override
                        public void onTimeUp() {
                            // The loading flag is cleared first because loadAd skips track A while
                            // it is set.
                            m_IsLoadingAd = false;
                            loadAd();
                        }
                    });
                }
            } else {
                // ecpm 档不自行重试
                m_IsLoadingAd = false;
            }

            // MAX error code 204 is reported as "No Fill", and every other error by its message.
            stageEvent(false, false, maxError.getCode() == 204 ? "No Fill" : maxError.getMessage(), retryCount);
            if (m_IsEcpmTier && wtpInterstitialAd.getAdLoadType().equals("serial_load")){
                boolean isNoFill = maxError.getCode() == 204;
                wtpInterstitialAd.onSerialTierAdLoadFailed(isNoFill);
                // The coordinator hears about the failure first, then the next serial ad is
                // requested.
                wtpInterstitialAd.loadNextSerialAd();
            }
        }
    }


    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.e(TAG, "ad error：" + maxError.getMessage() + ", adId=" + m_AdId);
        // Showing state is cleared and the listener told before any bookkeeping runs.
        m_IsShowing = false;
        m_InterstitialAdListener.onAdDisplayFailed(maxError.getMessage());
        WarriorTPInterstitialAd wtpInterstitialAd = WarriorTPInterstitialAd.getInstance();
        wtpInterstitialAd.event2WarriorAnalytics("0", "0", 7, 0.0, "", "", maxAd.getAdUnitId());
        wtpInterstitialAd.preloadEvent2WarriorAnalytics("广告展示失败");
        if (wtpInterstitialAd.getAdLoadType().equals("serial_load")) {
            if (m_timer.isRunning()) {
                m_timer.cancel();
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "onAdDisplayFailed: 此时不应该有延迟任务, 需要检查");
                }
            }
            // In serial mode, serialLoadLogic resumes one second later on the shared timer.
            m_timer.start(1000, new WarriorTPTimer.TimerCallback() {
                @Override
                public void onTimeUp() {
                    wtpInterstitialAd.serialLoadLogic();
                }
            });
        } else if (!m_IsEcpmTier) {
            // Base items outside serial mode reload at once; ecpm tiers wait for their
            // coordinator.
            loadAd();
        }
        // 重置展示状态
        wtpInterstitialAd.setShowingTag();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        // Reports the display with the position and scene stored by showAd.
        WarriorTPInterstitialAd.getInstance().event2WarriorAnalytics(m_CurrentAdPos, m_CurrentAdSceneId, 2, 0.0, "", "", maxAd.getAdUnitId());
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        String adLoadType = WarriorTPInterstitialAd.getInstance().getAdLoadType();
        if (adLoadType.equals("nefta_load")) {
            // Clicks reach the Nefta adapter only in nefta_load mode.
            WarriorNeftaAdapter.getInstance().onAdClick(maxAd);
        }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        m_IsShowing = false;
        // Revenue goes through a string and back to a double for the hidden event.
        String adRevenue = m_AdRevenue.toString();

        WarriorTPInterstitialAd wtpInterstitialAd = WarriorTPInterstitialAd.getInstance();
        wtpInterstitialAd.event2WarriorAnalytics(m_CurrentAdPos, m_CurrentAdSceneId, 3, Double.parseDouble(adRevenue), m_AdNetworkName, "", maxAd.getAdUnitId());
        wtpInterstitialAd.preloadEvent2WarriorAnalytics("广告展示结束");
        event2TAUserProperty();
        eventLtv();
        WarriorTotalRevenueTracker.getInstance().addRevenue(WarriorTotalRevenueType.INTERSTITIAL, m_AdRevenue);

        // The listener is notified only after the analytics, LTV and total-revenue bookkeeping.
        m_InterstitialAdListener.onAdHidden();
        String adLoadType = wtpInterstitialAd.getAdLoadType();
        // Base items outside serial mode reload right away; serial mode resumes through the
        // delayed serialLoadLogic below.
        if (!m_IsEcpmTier && !adLoadType.equals("serial_load")) {
            loadAd();
        }

        if (adLoadType.equals("serial_load")) {
            if (m_timer.isRunning()) {
                m_timer.cancel();
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "onAdHidden: 此时不应该有延迟任务, 需要检查");
                }
            }
            m_timer.start(1000, new WarriorTPTimer.TimerCallback() {
                @Override
                public void onTimeUp() {
                    wtpInterstitialAd.serialLoadLogic();
                }
            });
        }

        // The OUV close event is sent only when a revenue callback arrived since the last showAd.
        if (m_RevenuePaid) {
            WarriorOUVTracker.getInstance().onAdClosed(OUVAdType.INTERSTITIAL);
        }
        // 重置展示状态
        wtpInterstitialAd.setShowingTag();
    }
}
