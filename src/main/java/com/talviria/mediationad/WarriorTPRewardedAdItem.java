/*
 * Wraps one AppLovin MAX rewarded ad unit, plus an optional second "TrackB" unit, and acts as the
 * listener for both. It drives loading, showing, retrying and reporting according to the load type
 * returned by WarriorTPRewardedAd. "nefta_load" runs two tracks coordinated through
 * WarriorNeftaAdapter insights and a first-response timeout. "serial_load" reports stage events
 * and hands exhausted retries back to the parent, and any other type retries with exponential
 * backoff. showAd resets the per-show flags that the MAX display, reward, revenue and hide
 * callbacks then fill in and read, so each show must go through showAd first.
 */
package com.talviria.mediationad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.talviria.OUVEvent.OUVAdType;
import com.talviria.OUVEvent.WarriorOUVTracker;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.feedback.WarriorFeedbackTools;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.mediationad.nefta.WarriorNeftaAdapter;
import com.talviria.tiktok.WarriorTiktok;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueTracker;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueType;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both MAX instances created here register this same object as listener, so every callback must
 * work out from the ad unit id which track it belongs to.
 */
public class WarriorTPRewardedAdItem implements MaxRewardedAdListener {
    private static final String TAG = "WarriorTPRewardedAdItem";
    private MaxRewardedAd m_RewardedAd;
    private WarriorTPRewardedAd.RewardedAdListener m_RewardedAdListener;
    /**
     * Set only by onUserRewarded and cleared by showAd and at the end of onAdHidden, so onAdHidden
     * sees true only if the reward callback arrived during the current show.
     */
    private boolean m_IsReward = false;

    /**
     * In "nefta_load" mode this flag also serves as TrackA's loading flag and stays true through a
     * pending insight request or retry wait.
     */
    private boolean m_IsLoadingAd = false; // 是否正在加载广告
    /**
     * True from the moment showAd actually calls showAd until onAdHidden or onAdDisplayFailed
     * clears it; a showAd call that finds nothing ready leaves it false.
     */
    private boolean m_IsShowing = false;

    String getADId() { return m_AdId; }

    /**
     * Backoff attempt count for non-ecpm items; capped at 6, reset to 0 on a successful load or
     * when serial retries are exhausted, and passed to stageEvent to label first request versus
     * retry.
     */
    private int m_RetryLoadCount = 0;
    /**
     * Shared by the backoff retry, the Nefta TrackA retry and the one-second serial restart after
     * a display failure or hide; every starter cancels a running task first, so only one of these
     * can be pending.
     */
    private WarriorTPTimer m_timer = new WarriorTPTimer();
    private String m_AdId;
    private String m_CurrentAdPos = "0";      // 展示广告所在的位置id
    private String m_CurrentAdSceneId = "0";  // 展示广告所在位置的触发场景id
    /**
     * Used as the prefix of stage event names; the constructor sets it to "Base" for non-ecpm
     * items and to an empty string for ecpm items.
     */
    private String m_GearName;

    /**
     * A null value is ignored, so the name set by the constructor or by an earlier call stays in
     * place.
     */
    void setGearName(String value)
    {
        if (value == null)
            return;

        m_GearName = value;
    }

    private String m_AdNetworkName = "";
    /**
     * Holds the converted revenue of the last paid impression; handleRevenuePaid writes it and
     * onAdHidden reads it for the reward, LTV and total revenue reports.
     */
    private Double m_AdRevenue = 0.0;

    /**
     * Cleared by showAd, so an OUV close is reported only for shows that produced a revenue
     * callback.
     */
    private boolean m_RevenuePaid = false;

    private Activity m_BindAct;

    /**
     * Ecpm items never start their own backoff retries or reloads; in serial mode they report load
     * results back to WarriorTPRewardedAd instead.
     */
    private boolean m_IsEcpmReward = false;

    /**
     * The "disable_auto_retries" extra parameter is set on each instance so that retry timing is
     * controlled only by the timers in this class; when load is false the caller must call loadAd
     * later.
     */
    public WarriorTPRewardedAdItem(Activity act, String adId, WarriorTPRewardedAd.RewardedAdListener listener, boolean isEcpmReward, boolean load, String neftaTrackBAdIdParam) {
        m_AdId = adId;
        m_IsEcpmReward = isEcpmReward;
        m_GearName = !m_IsEcpmReward ? "Base" : "";
        m_BindAct = act;
        m_RewardedAd = MaxRewardedAd.getInstance(adId, act);
        m_RewardedAd.setExtraParameter("disable_auto_retries", "true");
        m_RewardedAdListener = listener;
        m_RewardedAd.setListener(this);
        m_RewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                handleRevenuePaid(ad);
            }
        });

        m_NeftaTrackBAdId = neftaTrackBAdIdParam;
        // TrackB exists only for a non-empty id; otherwise m_NeftaRewardedAdTrackB stays null, and
        // showAd, isReady and loadNeftaTrack fall back to TrackA alone.
        if (m_NeftaTrackBAdId != null && !m_NeftaTrackBAdId.isEmpty()) {
            m_NeftaRewardedAdTrackB = MaxRewardedAd.getInstance(m_NeftaTrackBAdId, act);
            m_NeftaRewardedAdTrackB.setExtraParameter("disable_auto_retries", "true");
            m_NeftaRewardedAdTrackB.setListener(this);
            m_NeftaRewardedAdTrackB.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    handleRevenuePaid(ad);
                }
            });
        }

        if (load)
            loadAd();
    }

    /**
     * Shared revenue handler for both tracks. It converts the raw revenue once through
     * WarriorLtvAndEcpm with the SDK's country code, then fans the values out to every reporting
     * sink in a fixed order.
     */
    private void handleRevenuePaid(MaxAd ad) {
        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("nefta_load")) {
            WarriorNeftaAdapter.getInstance().onAdImpression(ad);
        }
        double revenue = ad.getRevenue();
        String countryCode = AppLovinSdk.getInstance(m_BindAct).getConfiguration().getCountryCode();
        m_AdNetworkName = ad.getNetworkName();
        // m_AdRevenue must be assigned before the Warrior analytics call below, which sends it as
        // the revenue value.
        m_AdRevenue = WarriorLtvAndEcpm.getInstance().getEcpmToDouble(revenue, countryCode);
        // The ecpm string is later parsed with Double.parseDouble in event2Firebase and
        // event2Adjust, so it has to hold a plain number.
        String ecpm = WarriorLtvAndEcpm.getInstance().getEcpm(revenue, countryCode);

        // 上报firebase
        event2Firebase(ad.getAdUnitId(), ad.getNetworkName(), ecpm);
        // 上报adjust
        event2Adjust(ecpm, countryCode, ad.getAdUnitId(), ad.getNetworkName());
        // 上报warrior
        WarriorTPRewardedAd.getInstance().event2WarriorAnalytics(
                m_CurrentAdPos,
                m_CurrentAdSceneId,
                9,
                m_AdRevenue,
                m_AdNetworkName, "",
                ad.getAdUnitId());

        // The trigger calls, the serial revenue total and the OUV tracker receive the raw MAX
        // revenue, not the converted m_AdRevenue.
        WarriorTPAdSdk.getInstance().triggerAlways(revenue);

        WarriorTPAdSdk.getInstance().triggerTotalAJEvent(revenue);

        // 累计串行收益
        WarriorTPRewardedAd.getInstance().onSerialRevenuePaid(revenue);

        m_RevenuePaid = true; // 关闭广告时据此上报OUV

        // OUV数据收集
        WarriorOUVTracker.getInstance().onAdRevenue(OUVAdType.REWARDED, revenue);
        WarriorOUVTracker.getInstance().onAdSuccess(OUVAdType.REWARDED);

        // 上报TikTok
        WarriorTiktok.getInstance().trackTTEventAd(ad);
    }

    // 展示广告
    public boolean showAd(String pos, String sceneId) {
        // Resets the per-show flags so that a reward or revenue from an earlier show cannot be
        // counted for this one.
        m_IsReward = false;
        m_RevenuePaid = false;
        m_AdRevenue = 0.0;

        // In two-track mode the item shows whichever track holds an ad; without a TrackB instance
        // it falls through to the single-unit path below.
        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("nefta_load") && m_NeftaRewardedAdTrackB != null) {
            boolean aReady = m_RewardedAd.isReady();
            boolean bReady = m_NeftaRewardedAdTrackB.isReady();
            MaxRewardedAd chosen = null;
            // Revenues start at -1 and are updated on each load; for example, with TrackA at 0.02
            // and TrackB at 0.05 TrackB is shown, while equal values pick TrackA.
            if (aReady && bReady) {
                // 双轨都持有广告 → 选 revenue 高的展示
                chosen = (m_NeftaTrackBRevenue > m_NeftaTrackARevenue) ? m_NeftaRewardedAdTrackB : m_RewardedAd;
            } else if (aReady) {
                chosen = m_RewardedAd;
            } else if (bReady) {
                chosen = m_NeftaRewardedAdTrackB;
            }
            if (chosen != null) {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "showAd: 选中" + (chosen == m_RewardedAd ? "TrackA" : "TrackB")
                            + " 展示, trackARevenue=" + m_NeftaTrackARevenue + ", trackBRevenue=" + m_NeftaTrackBRevenue);
                }
                m_IsShowing = true;
                m_CurrentAdPos = pos;
                m_CurrentAdSceneId = sceneId;
                chosen.showAd();
                return true;
            }
            // This return leaves m_IsShowing as it was, unlike the single-unit path, which clears
            // it.
            return false;
        }

        if (m_RewardedAd.isReady()) {
            // 设置显示状态，避免短时间内重复展示
            m_IsShowing = true;
            m_CurrentAdPos = pos;
            m_CurrentAdSceneId = sceneId;
            m_RewardedAd.showAd();
            return true;
        }
        m_IsShowing = false;
        return false;
    }

    /**
     * Reports true when either track holds a loaded ad, matching the choices that showAd can make.
     */
    public boolean isReady() {
        if (m_RewardedAd == null) {
            return false;
        }
        if (m_RewardedAd.isReady()) {
            return true;
        }
        return m_NeftaRewardedAdTrackB != null && m_NeftaRewardedAdTrackB.isReady();
    }

    /**
     * Counts TrackB's loading flag too, so callers see the item as busy while either track is
     * loading.
     */
    boolean isLoadingAd() {
        return m_IsLoadingAd || m_NeftaTrackBIsLoadingAd;
    }
    boolean isShowing() {
        return m_IsShowing;
    }

    /**
     * In "nefta_load" mode it schedules both tracks and arms the first-response timeout once;
     * otherwise it loads the single unit only when it is neither loading nor already holding an
     * ad.
     */
    public void loadAd() {
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "loadAd " + m_AdId + " isLoading : " + m_IsLoadingAd + "    _    isReady:" + isReady());
        }

        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("nefta_load")) {
            boolean triggeredA = loadNeftaTrack(true);
            boolean triggeredB = loadNeftaTrack(false);
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "loadAd: NEFTA_LOAD 双轨调度结果 triggeredA=" + triggeredA + ", triggeredB=" + triggeredB);
            }
            // 两轨都跳过则无需启动兜底 timer；任一轨真正发起请求才挂首响应超时兜底
            if (triggeredA || triggeredB) {
                scheduleNeftaFirstResponseTimeout();
            }
        } else {
            if (!m_IsLoadingAd && !isReady()) {
                // Sends the same analytics event code as neftaLoadEvent, so both load paths report
                // their requests in the same way.
                WarriorTPRewardedAd.getInstance().event2WarriorAnalytics("0", "0", 10, 0.0, "", "", m_AdId);
                stageEvent(true, false, "", m_RetryLoadCount);
                m_IsLoadingAd = true;
                // Clears the extra parameter that the insight path fills with the floor price
                // string, so a value from an earlier Nefta load is not carried into this request.
                m_RewardedAd.setExtraParameter("jC7Fp", "");
                m_RewardedAd.loadAd();
            }
        }
    }

    // 双轨 Nefta 单轨调度：trackA = m_RewardedAd / m_AdId；trackB = m_NeftaRewardedAdTrackB / m_NeftaTrackBAdId。
    // 仅在该轨空闲（未加载且无广告缓存）时发起请求：
    //   1. 另一轨正在走 insights 请求且已收到首响应 → 走普通请求跟进
    //   2. 另一轨正在走 insights 请求但还没收到首响应 → 原地等待
    //   3. 其他情况 → 走 GetInsights 请求
    // 返回值：true=本次发起了请求，false=跳过或等待。
    private boolean loadNeftaTrack(boolean isTrackA) {
        String tag = isTrackA ? "TrackA" : "TrackB";
        if (!isTrackA && (m_NeftaTrackBAdId == null || m_NeftaTrackBAdId.isEmpty())) return false;
        // A track counts as idle only when it is neither loading nor holding a ready ad; a track
        // in a retry wait keeps its loading flag and is skipped.
        boolean isIdle = isTrackA ? (!m_IsLoadingAd && !m_RewardedAd.isReady()) : (!m_NeftaTrackBIsLoadingAd && !m_NeftaRewardedAdTrackB.isReady());
        if (isIdle) {
            // Example: TrackA starts an insight request and TrackB is scheduled at once, so TrackB
            // waits; when TrackA concludes, onNeftaTrackConcluded calls this method for TrackB,
            // which then takes the plain path.
            boolean otherInInsights = isTrackA ? (m_NeftaTrackBIsLoadingAd && m_NeftaTrackBIsLoadingWithInsights) : (m_IsLoadingAd && m_IsLoadingWithInsights);
            if (otherInInsights) {
                if (m_NeftaFirstResponseReceived) {
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "loadNeftaTrack: " + tag + " 对方在走insights请求且已收到首响应，走普通请求跟进");
                    }
                    loadNeftaTrackPlain(isTrackA);
                    return true;
                }
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "loadNeftaTrack: " + tag + " 对方在走insights请求但还没收到首响应，原地等待");
                }
                return false;
            }
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "loadNeftaTrack: " + tag + " 走 GetInsights 请求");
            }
            loadNeftaTrackWithInsights(isTrackA);
            return true;
        }
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "loadNeftaTrack: " + tag + " 不是空闲状态，跳过");
        }
        return false;
    }

    /**
     * The flags are set before the asynchronous insight call, so a scheduling pass for the other
     * track in the meantime sees this track as loading with insights and waits.
     */
    private void loadNeftaTrackWithInsights(boolean isTrackA) {
        if (isTrackA) {
            m_IsLoadingAd = true;
            m_IsLoadingWithInsights = true;
        } else {
            m_NeftaTrackBIsLoadingAd = true;
            m_NeftaTrackBIsLoadingWithInsights = true;
        }
        Object triggerHandle = isTrackA ? m_NeftaInsightTrackA : m_NeftaInsightTrackB;
        WarriorNeftaAdapter.getInstance().getInsights(WarriorNeftaAdapter.AdType.REWARDED, triggerHandle, new WarriorNeftaAdapter.InsightCallback() {
            @Override
            public void onResult(WarriorNeftaAdapter.InsightResult result) {
                // A missing insight goes through the same retry-and-conclude path as a load
                // failure; the loading flags stay set until the retry timer clears them.
                if (!result.available) {
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "loadNeftaTrackWithInsights: " + (isTrackA ? "TrackA" : "TrackB") + " 没拿到insight，当作失败走重试");
                    }
                    onNeftaTrackLoadFail(isTrackA);
                    return;
                }
                MaxRewardedAd adForLoad = isTrackA ? m_RewardedAd : m_NeftaRewardedAdTrackB;
                if (isTrackA) {
                    // The stored handle is later passed to getRetryDelaySeconds for this track and
                    // is cleared to null when the track loads successfully.
                    m_NeftaInsightTrackA = result.insightHandle;
                } else {
                    m_NeftaInsightTrackB = result.insightHandle;
                }
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "loadNeftaTrackWithInsights: " + (isTrackA ? "TrackA" : "TrackB") + " 拿到insight，floorPrice=" + result.floorPriceStr + "，发起加载 adUnitId=" + adForLoad.getAdUnitId());
                }
                neftaLoadEvent(isTrackA);
                // Passes the insight's floor price string through the same extra parameter that
                // the plain path clears.
                adForLoad.setExtraParameter("jC7Fp", result.floorPriceStr);
                WarriorNeftaAdapter.getInstance().onAdRequest(adForLoad, result.insightHandle);
                adForLoad.loadAd();
            }
        });
    }

    /**
     * Follows up without an insight, marking the track as plain so that the other track will not
     * wait on it.
     */
    private void loadNeftaTrackPlain(boolean isTrackA) {
        if (isTrackA) {
            m_IsLoadingAd = true;
            m_IsLoadingWithInsights = false;
        } else {
            m_NeftaTrackBIsLoadingAd = true;
            m_NeftaTrackBIsLoadingWithInsights = false;
        }
        MaxRewardedAd adForLoad = isTrackA ? m_RewardedAd : m_NeftaRewardedAdTrackB;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "loadNeftaTrackPlain: " + (isTrackA ? "TrackA" : "TrackB") + " 发起无insight加载 adUnitId=" + adForLoad.getAdUnitId());
        }
        neftaLoadEvent(isTrackA);
        adForLoad.setExtraParameter("jC7Fp", "");
        WarriorNeftaAdapter.getInstance().onAdRequest(adForLoad);
        adForLoad.loadAd();
    }

    /**
     * The order matters: the retry is armed before the other track is woken, and this track's
     * loading flag stays set, so the wake-up pass skips it.
     */
    private void onNeftaTrackLoadFail(boolean isTrackA) {
        scheduleNeftaRetry(isTrackA);
        onNeftaTrackConcluded(isTrackA);
    }

    // 按 Nefta 给出的延迟为该轨安排一次重试；到期时清掉该轨加载标志后重新调度该轨。
    private void scheduleNeftaRetry(boolean isTrackA) {
        String adId = isTrackA ? m_AdId : m_NeftaTrackBAdId;
        Object handle = isTrackA ? m_NeftaInsightTrackA : m_NeftaInsightTrackB;
        WarriorTPTimer timer = isTrackA ? m_timer : m_NeftaTimerTrackB;
        // The delay comes from the adapter for this track's id and current insight handle; for
        // example, 2.5 seconds becomes 2500 ms after the cast below.
        float delaySeconds = WarriorNeftaAdapter.getInstance().getRetryDelaySeconds(handle, adId);
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "scheduleNeftaRetry: " + (isTrackA ? "TrackA" : "TrackB") + " 排一个 " + delaySeconds + " 秒后的重试");
        }
        if (timer.isRunning()) {
            timer.cancel();
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "scheduleNeftaRetry: 此时不应该有延迟任务, 需要检查");
            }
        }
        long delayMs = (long) (delaySeconds * 1000);
        timer.start(delayMs, new WarriorTPTimer.TimerCallback() {
            @Override
            public void onTimeUp() {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "scheduleNeftaRetry: " + (isTrackA ? "TrackA" : "TrackB") + " 重试计时器触发");
                }
                // The loading flag has to be cleared first, because loadNeftaTrack treats a
                // loading track as not idle and would skip it.
                if (isTrackA) {
                    m_IsLoadingAd = false;
                } else {
                    m_NeftaTrackBIsLoadingAd = false;
                }
                loadNeftaTrack(isTrackA);
            }
        });
    }

    // 任一轨结果（成功/失败）都收敛到这里；置位首响应标志，取消超时兜底，并唤醒另一轨。
    private void onNeftaTrackConcluded(boolean isTrackA) {
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "onNeftaTrackConcluded: " + (isTrackA ? "TrackA" : "TrackB") + " 有了结果，唤醒另一轨");
        }
        // Nothing in this class clears this flag, so after the first result every later insight
        // request by one track lets the other follow at once with a plain request.
        m_NeftaFirstResponseReceived = true;
        m_NeftaFirstResponseTimeoutTimer.cancel();
        loadNeftaTrack(!isTrackA);
    }

    // 兜底：首响应超时仍无结果时，强制唤醒两轨（非空闲的轨在 loadNeftaTrack 内会被跳过）。
    private void onNeftaFirstResponseTimeout() {
        // If either track has already concluded, the timeout does nothing, even when the timer was
        // not cancelled in time.
        if (m_NeftaFirstResponseReceived) return;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "onNeftaFirstResponseTimeout: 超时了两轨都还没出结果，强制唤醒双轨");
        }
        m_NeftaFirstResponseReceived = true;
        loadNeftaTrack(true);
        loadNeftaTrack(false);
    }

    // 首次发起请求时挂一次首响应超时兜底；超时时长由 Nefta 配置，不大于 0 则不挂。
    private void scheduleNeftaFirstResponseTimeout() {
        // Armed at most once per item, on the first scheduling pass that actually sends a request;
        // a timeout of zero or less means no timeout is armed.
        if (m_NeftaFirstRequestIssued) return;
        m_NeftaFirstRequestIssued = true;
        int timeoutMs = WarriorNeftaAdapter.getInstance().getFirstResponseTimeoutMs(WarriorNeftaAdapter.AdType.REWARDED);
        if (timeoutMs <= 0) return;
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
     * Retry timer for TrackB only; TrackA reuses m_timer.
     */
    private final WarriorTPTimer m_NeftaTimerTrackB = new WarriorTPTimer();
    // Nefta insight 句柄：每轨独立保存
    private Object m_NeftaInsightTrackA;
    private Object m_NeftaInsightTrackB;
    // 双轨路由：trackA = m_RewardedAd / m_AdId；trackB = m_NeftaRewardedAdTrackB / m_NeftaTrackBAdId
    private String m_NeftaTrackBAdId;
    private MaxRewardedAd m_NeftaRewardedAdTrackB;
    // 每轨独立 loading 旗标，用于调度时区分"正在走 insights 请求" vs "普通请求"
    private boolean m_NeftaTrackBIsLoadingAd = false;
    private boolean m_IsLoadingWithInsights = false;
    private boolean m_NeftaTrackBIsLoadingWithInsights = false;
    // 每轨最近一次 onAdLoaded 的 revenue，showAd 时比高下
    private double m_NeftaTrackARevenue = -1;
    private double m_NeftaTrackBRevenue = -1;
    // Nefta 首响应超时兜底：
    // m_NeftaFirstResponseReceived：任一轨有了结果（成功或失败）即置位。
    // m_NeftaFirstRequestIssued：首次有轨发起请求时才挂兜底，且只挂一次。
    // m_NeftaFirstResponseTimeoutTimer：超时仍无结果时强制唤醒双轨。
    private boolean m_NeftaFirstResponseReceived = false;
    private boolean m_NeftaFirstRequestIssued = false;
    private final WarriorTPTimer m_NeftaFirstResponseTimeoutTimer = new WarriorTPTimer();

    /**
     * Sends a total_ad_time increment of 1 in "add" mode and a first_ad_time timestamp formatted
     * in GMT+8 in "setOnce" mode; a JSON failure is only logged.
     */
    private void event2TAUserProperty() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("total_ad_time", 1);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", properties);

            JSONObject onceProperties = new JSONObject();
            onceProperties.put("first_ad_time", WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", onceProperties);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() + ", adId=" + m_AdId);
        }
    }

    private void event2Adjust(String ecpm, String countryCode, String adunit, String ad_source) {
        // The ecpm string is parsed to a double here, so a non-numeric value would throw out of
        // handleRevenuePaid.
        WarriorAdjust.getInstance().trackAdRevenue(Double.parseDouble(ecpm), ad_source, adunit);
    }

    private void event2Firebase(String adunit, String ad_source, String ecpm) {
        // Log ad impression revenue to Firebase with AppLovin's Revenue Paid Impression ad revenue callback.

        Bundle params = new Bundle();
        // Both Firebase events below receive the same bundle.
        params.putDouble("value", Double.parseDouble(ecpm));
        params.putString("currency", "USD");  // All the AppLovin revenue is sent in USD

        // Custom params
        params.putString("ad_platform", "Applovin");
        params.putString("ad_source", ad_source);
        params.putString("ad_format", "REWARDED");
        params.putString("ad_unit_name", adunit);
        WarriorFirebaseAnalytics.getInstance().event("ad_impression", params);
        WarriorFirebaseAnalytics.getInstance().event("Ad_Impression_Revenue", params);

    }

    /**
     * Adds this impression to a stored running total and sends the total only once it reaches
     * 0.01, then clears it; for example, 0.004 followed by 0.007 gives 0.011, which is sent and
     * reset.
     */
    private void event2FirebaseTotal() {
        WarriorGameInfo.getInstance().addFirebaseTotalRevenue(m_AdRevenue);
        double totalRevenue = WarriorGameInfo.getInstance().getAdTotalFirebaseEventRevenue();
        if (totalRevenue >= 0.01f) {
            Bundle params = new Bundle();
            params.putDouble("value", totalRevenue);
            params.putString("currency", "USD");  // All the AppLovin revenue is sent in USD

            WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", params);
            WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue_AND", params);

            // 清空累计
            WarriorGameInfo.getInstance().clearFirebaseTotalRevenue();

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "Total_Ads_Revenue 事件:" + params.toString() + ", adId=" + m_AdId);
            }
        }
    }

    /**
     * Adds this impression to the stored revenue and count, asks WarriorGame which LTV events
     * apply for the lifetime, revenue, count and country, and sends each event that is not yet
     * recorded.
     */
    private void eventLtv() {

        WarriorGameInfo.getInstance().addAdTotalRevenue(m_AdRevenue);
        WarriorGameInfo.getInstance().addAdTotalNum(1);

        int adNum = WarriorGameInfo.getInstance().getAdTotalNum();
        double totalRevenue = WarriorGameInfo.getInstance().getAdTotalRevenue();
        // Lifetime in seconds, from the stored role-creation timestamp to now.
        long lifeTime = System.currentTimeMillis() / 1000 - WarriorGameInfo.getInstance().getCreateRoleTimeStamp();    // 秒

        String countryCode = AppLovinSdk.getInstance(m_BindAct).getConfiguration().getCountryCode();

        List<String> ltvEvents = WarriorGame.getInstance().getLtvEvent(lifeTime, totalRevenue, adNum, countryCode);

        String ltvRecord = WarriorGameInfo.getInstance().getLtvEventRecord();

        if (WarriorGame.getInstance().getDebugMode()) {

            Log.e(TAG, "_lifeTime : " + lifeTime + ", adId=" + m_AdId);
            Log.e(TAG, "ltvEvents:" + ltvEvents + ", adId=" + m_AdId);
            Log.e(TAG, "ltvRecord: " + ltvRecord + ", adId=" + m_AdId);
        }

        // The record is a comma-separated list; for example, a record of "a,b" with events [b, c]
        // sends and records only c.
        String[] records = ltvRecord.split(",");
        for (int i = 0; i < ltvEvents.size(); i++) {
            boolean send = true;
            for (int j = 0; j < records.length; j++) {
                if (ltvEvents.get(i).equals(records[j])) {
                    send = false;
                }
            }

            if (send) {
                WarriorGameInfo.getInstance().insertLtvEvent(ltvEvents.get(i));

                // Firebase
                Bundle bundle = new Bundle();
                bundle.putDouble("value", totalRevenue);
                bundle.putString("currency", "USD");
                WarriorFirebaseAnalytics.getInstance().event(ltvEvents.get(i), bundle);

                // Adjust
                AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent(ltvEvents.get(i));
                // Events with no Adjust mapping are still sent to Firebase.
                if (event != null) {
                    event.setRevenue(totalRevenue, "USD");

                    Adjust.trackEvent(event);
                }
            }
        }

        WarriorTPAdSdk.getInstance().ltvEventFullscreen();
    }

    void stageEvent2WarriorAnalytics(String state, String requestResult, String serialResult) {
        // Stage events are recorded only in "serial_load" mode; the three strings become state,
        // request_result and serial_result.
        if (!WarriorTPRewardedAd.getInstance().getAdLoadType().equals("serial_load")) return;   // 仅串行情况下，统计此项
        Map<String, Object> stage_rewardAd = new HashMap<>();
        stage_rewardAd.put("state", state);
        stage_rewardAd.put("request_result", requestResult);
        stage_rewardAd.put("serial_result", serialResult);
        stage_rewardAd.put("adunitid", m_AdId);
        WarriorAnalytics.getInstance().event("ad_reward_stage", stage_rewardAd);
    }

    void stageEvent(boolean start, boolean filled, String request_result, int loadCount) {
        if (!WarriorTPRewardedAd.getInstance().getAdLoadType().equals("serial_load")) return;   // 仅串行情况下，统计此项

        // The name joins gear, state and phase; for example, a non-ecpm first load that starts
        // gives "Base首次请求开始".
        String state = m_IsEcpmReward ? "请求" : (loadCount > 0 ? "退避重试" : "首次请求");
        String stateName = String.format("%s%s%s", m_GearName, state, start ? "开始" : "结束");

        if (start) {
            this.stageEvent2WarriorAnalytics(stateName, "", "");
        } else {
            String serialResult = "";
            if (m_IsEcpmReward) {
                // An ecpm tier that gets no fill reports the round as not finished, because the
                // serial flow moves on to another tier.
                serialResult = filled ? String.format("%s填充成功", m_GearName) : "本轮尚未结束";
            } else {
                if (filled) {
                    serialResult = loadCount > 0 ? "Base重试后填充成功" : "Base填充成功";
                } else {
                    // 退避最多重试 5 次（loadCount 此时已被 ++，最大为 6），超过 5 即视为耗尽
                    serialResult = loadCount > 5 ? "Base全部重试耗尽" : "本轮尚未结束";
                }
            }
            this.stageEvent2WarriorAnalytics(stateName, request_result == null ? "" : request_result, serialResult);
        }
    }

    private void neftaLoadEvent(boolean isTrackA) {
        String adId = isTrackA ? m_AdId : m_NeftaTrackBAdId;
        if (adId == null) adId = "";
        WarriorTPRewardedAd.getInstance().event2WarriorAnalytics("0", "0", 10, 0.0, "", "", adId);
    }

    /**
     * Routes by ad unit id: only a TrackB id in "nefta_load" mode takes the TrackB branch, and
     * every other load is handled as TrackA or as the single unit.
     */
    @Override
    public void onAdLoaded(MaxAd maxAd) {
        Log.e(TAG, "onAdLoaded, adId=" + maxAd.getAdUnitId());

        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("nefta_load")
                && m_NeftaTrackBAdId != null && m_NeftaTrackBAdId.equals(maxAd.getAdUnitId())) {
            // Nefta TrackB 加载成功：TrackB 独立回调分支
            m_NeftaTimerTrackB.cancel();
            m_NeftaTrackBIsLoadingAd = false;
            m_NeftaInsightTrackB = null;
            m_NeftaTrackBRevenue = maxAd.getRevenue();
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdLoaded: TrackB 加载成功, revenue=" + m_NeftaTrackBRevenue);
            }
            WarriorNeftaAdapter.getInstance().onAdRequestLoaded(m_NeftaRewardedAdTrackB, maxAd);
            m_RewardedAdListener.onAdLoaded();
            onNeftaTrackConcluded(false);
            return;
        }

        // A successful load cancels any pending retry on the shared timer.
        m_timer.cancel();

        // Logged before the count is reset, so a success after backoff is reported as a retry
        // success.
        stageEvent(false, true, "加载成功", m_RetryLoadCount);

        m_RetryLoadCount = 0;
        m_IsLoadingAd = false;

        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("nefta_load")) {
            // Nefta TrackA 加载成功：清空 insights、保存 revenue 并收敛状态
            WarriorNeftaAdapter.getInstance().onAdRequestLoaded(m_RewardedAd, maxAd);
            m_NeftaInsightTrackA = null;
            m_NeftaTrackARevenue = maxAd.getRevenue();
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdLoaded: TrackA 加载成功, revenue=" + m_NeftaTrackARevenue);
            }
            m_RewardedAdListener.onAdLoaded();
            onNeftaTrackConcluded(true);
            return;
        }

        // In serial mode an ecpm tier also tells the parent which tier filled, before the generic
        // listener is notified.
        if (m_IsEcpmReward) {
            if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("serial_load")) {
                WarriorTPRewardedAd.getInstance().onSerialTierAdLoaded();
            }
        }

        m_RewardedAdListener.onAdLoaded();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        Log.e(TAG, "广告加载失败：" + maxError.getMessage() + ", adId=" + adUnitId);

        WarriorTPRewardedAd.getInstance().event2WarriorAnalytics("0", "0", 5, 0.0, "", maxError.getMessage(), adUnitId);

        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("nefta_load")) {
            // Nefta 双轨失败分支：按 adUnitId 分流到 TrackA / TrackB
            boolean isTrackA = adUnitId.equals(m_AdId);
            boolean isTrackB = (m_NeftaTrackBAdId != null && m_NeftaTrackBAdId.equals(adUnitId));
            if (isTrackA || isTrackB) {
                MaxRewardedAd adForError = isTrackA ? m_RewardedAd : m_NeftaRewardedAdTrackB;
                WarriorNeftaAdapter.getInstance().onAdRequestFailed(adForError, maxError);
                scheduleNeftaRetry(isTrackA);
                onNeftaTrackConcluded(isTrackA);
            }
            return;
        }

        // Ecpm items keep the unchanged count, so their stage event uses the current value.
        int loadCount = m_RetryLoadCount;

        if (!m_IsEcpmReward) {
            m_RetryLoadCount += 1;
            // Backoff example: failures 1 to 5 wait 2, 4, 8, 16 and 32 seconds; the sixth gives
            // min(32, 64), which is 32, and outside serial mode the count stays at 6, so later
            // retries keep using 32 seconds.
            m_RetryLoadCount = Math.min(m_RetryLoadCount, 6);
            loadCount = m_RetryLoadCount;

            // Calculate the delay before the next ad load.
            int delaySec = (int) Math.min(32, Math.pow(2, m_RetryLoadCount));

            // 串行模式下重试耗尽后交给重启计时器
            if (m_RetryLoadCount > 5 && WarriorTPRewardedAd.getInstance().getAdLoadType().equals("serial_load")) {
                m_IsLoadingAd = false;
                m_RetryLoadCount = 0;
                WarriorTPRewardedAd.getInstance().startRestartTimer();
            } else {
                if (m_timer.isRunning()) {
                    m_timer.cancel();
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "onAdLoadFailed: 此时不应该有延迟任务, 需要检查");
                    }
                }
                m_timer.start(delaySec * 1000L, new WarriorTPTimer.TimerCallback() {
                    @Override
                    public void onTimeUp() {
                        // Clearing the flag lets the guard in loadAd pass for the retry.
                        m_IsLoadingAd = false;
                        loadAd();
                    }
                });
            }
        } else {
            m_IsLoadingAd = false;
        }

        // The incremented count is passed on, so stageEvent sees a value above 5 and reports the
        // Base retries as exhausted.
        stageEvent(false, false, maxError.getCode() == 204 ? "No Fill" : maxError.getMessage(), loadCount);

        if (m_IsEcpmReward) {
            if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("serial_load")) {
                boolean isNoFill = maxError.getCode() == 204;
                WarriorTPRewardedAd.getInstance().onSerialTierAdLoadFailed(isNoFill);
            }
        }

        // After any failure in serial mode the parent moves on to the next serial ad.
        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("serial_load")) {
            WarriorTPRewardedAd.getInstance().loadNextSerialAd();
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // Clears the showing state and notifies the listener before any reload, so the caller can
        // react to the failed show.
        Log.e(TAG, "广告展示失败：" + maxError.getMessage() + ", adId=" + m_AdId);
        m_IsShowing = false;
        m_RewardedAdListener.onAdDisplayFailed(maxError.getMessage());

        WarriorTPRewardedAd.getInstance().event2WarriorAnalytics("0", "0", 7, 0.0, "", "", maxAd.getAdUnitId());

        WarriorTPRewardedAd.getInstance().preloadEvent2WarriorAnalytics("广告展示失败");

        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("serial_load")) {
            if (m_timer.isRunning()) {
                m_timer.cancel();
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "onAdDisplayFailed: 此时不应该有延迟任务, 需要检查");
                }
            }
            // In serial mode the serial flow restarts after one second on the shared timer, while
            // outside it only non-ecpm items reload right away.
            m_timer.start(1000, new WarriorTPTimer.TimerCallback() {
                @Override
                public void onTimeUp() {
                    // 重新进入串行加载流程
                    WarriorTPRewardedAd.getInstance().serialLoadLogic();
                }
            });
        } else {
            if (!m_IsEcpmReward)
                loadAd();
        }

        WarriorTPRewardedAd.getInstance().setShowingTag();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        WarriorTPRewardedAd.getInstance().event2WarriorAnalytics(m_CurrentAdPos, m_CurrentAdSceneId, 2, 0.0, "", "", maxAd.getAdUnitId());
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        if (WarriorTPRewardedAd.getInstance().getAdLoadType().equals("nefta_load")) {
            WarriorNeftaAdapter.getInstance().onAdClick(maxAd);
        }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        m_IsShowing = false;

        // This branch is taken only if onUserRewarded fired during this show; a closed ad without
        // a reward is reported with a separate event code and no revenue.
        if (m_IsReward) {
            WarriorTPRewardedAd.getInstance().event2WarriorAnalytics(m_CurrentAdPos, m_CurrentAdSceneId, 3, m_AdRevenue, m_AdNetworkName, "", maxAd.getAdUnitId());

            // TA事件
            event2TAUserProperty();

            // TA-ltv
            eventLtv();

            // Firebase总广告收益上报（根据条件）
            event2FirebaseTotal();

            // 总收益
            WarriorTotalRevenueTracker.getInstance().addRevenue(WarriorTotalRevenueType.REWARD, m_AdRevenue);
        } else {
            WarriorTPRewardedAd.getInstance().event2WarriorAnalytics("0", "0", 8, 0.0, "", "", maxAd.getAdUnitId());
        }

        WarriorTPRewardedAd.getInstance().preloadEvent2WarriorAnalytics("广告展示结束");

        // Reports an OUV close only for shows that produced a revenue callback since showAd.
        if (m_RevenuePaid) {
            WarriorOUVTracker.getInstance().onAdClosed(OUVAdType.REWARDED);
        }

        m_RewardedAdListener.onAdHidden(m_IsReward);
        // Cleared after the listener call, so the listener receives this show's reward result.
        m_IsReward = false;
        // 记录最近一次广告信息
        String creativeId = maxAd.getCreativeId();
        if (creativeId == null) {
            creativeId = "";
        }
        WarriorFeedbackTools.getInstance().setLastAdInfo(
                maxAd.getAdUnitId(), // adUnitId
                maxAd.getFormat().toString(), // 广告格式
                maxAd.getNetworkName(), // 广告网络名称
                maxAd.getNetworkPlacement(), // 广告网络平台端id
                maxAd.getPlacement(), // MAX位置标记
                creativeId // 广告创意id
        );
        // Outside serial mode a non-ecpm item reloads at once, which in "nefta_load" mode runs the
        // two-track scheduling again; in serial mode the serial flow restarts after one second
        // instead.
        String adLoadType = WarriorTPRewardedAd.getInstance().getAdLoadType();
        if (!m_IsEcpmReward && !adLoadType.equals("serial_load"))
            loadAd();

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
                    WarriorTPRewardedAd.getInstance().serialLoadLogic();
                }
            });
        }

        WarriorTPRewardedAd.getInstance().setShowingTag();
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        // Only sets the flag; the reward itself is delivered through onAdHidden.
        m_IsReward = true;
    }
}
