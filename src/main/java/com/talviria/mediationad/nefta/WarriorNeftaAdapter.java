/*
 * Bridges the game's MAX rewarded and interstitial ads to the Nefta mediation adapter. init starts
 * the SDK and stores per-format first-response timeouts from its ready callback. getInsights
 * fetches a bid floor asynchronously and returns an opaque handle, which the caller passes back
 * into the next getInsights, getRetryDelaySeconds or onAdRequest call. The remaining methods
 * forward MAX request, load, failure, impression and click events. Every SDK call catches
 * Throwable and only logs. getInsights is the only method that reports a failure, through
 * available=false, and getRetryDelaySeconds falls back to a fixed value.
 */
package com.talviria.mediationad.nefta;

import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapters.NeftaMediationAdapter;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.nefta.sdk.AdInsight;
import com.nefta.sdk.InitConfiguration;
import com.nefta.sdk.Insights;
import com.nefta.sdk.NeftaPlugin;
import com.talviria.core.WarriorGame;

import java.util.Locale;

/**
 * 对接 Applovin MAX - Nefta Adapter SDK 的适配器。
 * <p>
 * 底层 SDK 调用均经过 try-catch 封装：Nefta SDK 调用失败时只记录日志，不向外抛出异常。
 */
public class WarriorNeftaAdapter {
    private static final String TAG = "WarriorNeftaAdapter";
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static WarriorNeftaAdapter m_Inst;

    /**
     * Adapter 初始化完成后，从 InitConfiguration 中获取的 firstResponse 超时时间（毫秒）。
     * 由 init() 的回调写入，通过 getFirstResponseTimeoutMs() 读取。
     */
    private int m_FirstResponseTimeoutRewardedMs = 0;
    /**
     * Interstitial counterpart of the rewarded timeout. It also stays 0 until the ready callback
     * runs, or forever if init returned early or threw.
     */
    private int m_FirstResponseTimeoutInterstitialMs = 0;

    /**
     * 获取 WarriorNeftaAdapter 单例实例
     */
    public static WarriorNeftaAdapter getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorNeftaAdapter();
        }
        return m_Inst;
    }

    private WarriorNeftaAdapter() {
    }

    // ==================== 初始化 ====================

    /**
     * 初始化 Nefta SDK。
     * 调用 NeftaMediationAdapter.InitWithAppId 及 NeftaPlugin.SetInterstitialLogic / SetRewardedLogic。
     * 同时在回调中写入 firstResponseTimeoutRewardedMs / firstResponseTimeoutInterstitialMs。
     */
    public void init(Context context, String appId) {
        // A null context or a null or empty appId skips initialization entirely, so both timeouts
        // stay 0.
        if (context == null || appId == null || appId.isEmpty()) {
            Log.e(TAG, "init: 被拦截，原因=context 或 appId 为空");
            return;
        }
        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "init: 开始初始化 appId=" + appId);
        try {
            // SDK logging follows the game's debug flag.
            NeftaPlugin.EnableLogging(WarriorGame.getInstance().getDebugMode());
            NeftaMediationAdapter.InitWithAppId(context, appId, new NeftaPlugin.IOnReady() {
                @Override
                public void Invoke(InitConfiguration initConfiguration) {
                    // Written whenever the SDK invokes the ready callback, which may be after init
                    // has returned, so a reader that runs earlier still sees 0.
                    m_FirstResponseTimeoutRewardedMs = initConfiguration._firstResponseTimeoutRewardedInMs;
                    m_FirstResponseTimeoutInterstitialMs = initConfiguration._firstResponseTimeoutInterstitialInMs;
                    if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG,
                            "init: 初始化完成"
                                    + " nuid=" + initConfiguration._nuid
                                    + ", firstResponseTimeoutRewardedMs=" + m_FirstResponseTimeoutRewardedMs
                                    + ", firstResponseTimeoutInterstitialMs=" + m_FirstResponseTimeoutInterstitialMs);
                }
            });
            // These run right after InitWithAppId returns, without waiting for the ready callback.
            NeftaPlugin.SetInterstitialLogic(true);
            NeftaPlugin.SetRewardedLogic(true);
        } catch (Throwable e) {
            Log.e(TAG, "init failed: " + e.getMessage());
        }
    }

    /**
     * 返回所指定 adType 对应的第一次请求超时时长（毫秒）。
     * 由初始化回调写入，回调前为 0。
     */
    public int getFirstResponseTimeoutMs(AdType adType) {
        // Any value other than REWARDED, null included, returns the interstitial timeout.
        return adType == AdType.REWARDED ? m_FirstResponseTimeoutRewardedMs : m_FirstResponseTimeoutInterstitialMs;
    }

    // ==================== 用户同意 ====================

    /**
     * 设置用户同意状态。
     */
    public void setHasUserConsent(boolean hasConsent) {
        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "setHasUserConsent: hasConsent=" + hasConsent);
        try {
            // The flag is passed through unchanged; a failure is only logged and not retried.
            NeftaPlugin.SetHasUserConsent(hasConsent);
        } catch (Throwable e) {
            Log.e(TAG, "setHasUserConsent failed: " + e.getMessage());
        }
    }

    // ==================== 拉取 Bid Floor ====================

    /**
     * 拉取 Nefta Bid Floor Prices。
     * <p>
     * adType 支持 REWARDED / INTERSTITIAL，分别对应底层类型值 8 / 4。
     * previousInsight 为上一轮结果中的 insightHandle，不是 AdInsight 时按 null 处理。
     * <p>
     * 注意：本方法为异步调用，结果通过 callback 回调；底层调用失败时 callback 收到 available=false。
     */
    public void getInsights(AdType adType, Object previousInsight, InsightCallback callback) {
        // With no callback there is nowhere to deliver the result, so no request is made.
        if (callback == null) {
            return;
        }

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "getInsights: 发起请求 adType=" + adType + ", hasPreviousInsight=" + (previousInsight != null));
        }


        try {
            // A null adType also maps to 4, the same as INTERSTITIAL.
            int type = (adType == AdType.REWARDED)
                    ? 8
                    : 4;
            // A handle that isn't an AdInsight, such as null or any other object, is passed as
            // null instead of causing a ClassCastException.
            AdInsight prevInsight = previousInsight instanceof AdInsight ? (AdInsight) previousInsight : null;
            NeftaMediationAdapter.GetInsights(type, prevInsight, new NeftaPlugin.IOnInsights() {
                @Override
                public void Invoke(Insights insights) {
                    // A null Insights object and a missing _insight both yield available=false,
                    // with "" as the price and null as the handle.
                    AdInsight adInsight = insights == null ? null : insights._insight;
                    if (adInsight == null) {
                        if (WarriorGame.getInstance().getDebugMode())
                            Log.e(TAG, "getInsights: 没有拿到有效结果 adType=" + adType);
                        callback.onResult(new InsightResult(false, "", null));
                        return;
                    }
                    String floorPriceStr = "";
                    // A negative floor leaves the string as "" while available stays true.
                    // Locale.ROOT keeps '.' as the decimal separator on every device, so
                    // 1.43251538 becomes "1.4325153800" and never "1,4325153800".
                    if (adInsight._floorPrice >= 0) {
                        floorPriceStr = String.format(Locale.ROOT, "%.10f", adInsight._floorPrice);
                    }
                    if (WarriorGame.getInstance().getDebugMode())
                        Log.e(TAG, "getInsights: 拿到结果 adType=" + adType + ", floorPrice=" + floorPriceStr);
                    // The AdInsight itself travels back as insightHandle, so the caller can chain
                    // it into the next request.
                    callback.onResult(new InsightResult(true, floorPriceStr, adInsight));
                }
            });
        } catch (Throwable e) {
            // If GetInsights throws synchronously, the callback runs at once on the calling
            // thread, before getInsights returns.
            Log.e(TAG, "getInsights failed: " + e.getMessage());
            callback.onResult(new InsightResult(false, "", null));
        }
    }

    /**
     * 拉取 Insights 的结果封装。
     * <p>
     * available=true 时，floorPriceStr 为十进制浮点字符串，保留 10 位小数，如 "1.4325153800"（floorPrice 为负时为 ""）；
     * insightHandle 为底层 SDK 返回的 {@link com.nefta.sdk.AdInsight}，
     * 供下一轮 getInsights 的 previousInsight 参数使用；
     * available=false 时 floorPriceStr 和 insightHandle 分别为 "" 和 null。
     */
    public static class InsightResult {
        /**
         * False only for a thrown call, a null result or a missing insight; it does not reflect
         * whether a floor price is present.
         */
        public final boolean available;
        public final String floorPriceStr;
        /**
         * 底层句柄，可空。作为下一轮 getInsights 的 previousInsight 参数传回。
         * 运行时类型为 {@link com.nefta.sdk.AdInsight}，使用 Object 接收以避免对 SDK 强耦合。
         */
        public final Object insightHandle;

        /**
         * Package-private, so only code in this package can build results.
         */
        InsightResult(boolean available, String floorPriceStr, Object insightHandle) {
            this.available = available;
            this.floorPriceStr = floorPriceStr;
            this.insightHandle = insightHandle;
        }
    }

    /**
     * getInsights 的回调接口。
     * 成功、失败、空结果均通过 onResult 返回 InsightResult。
     */
    public interface InsightCallback {
        /**
         * Called either synchronously on a thrown failure or later from the SDK's callback;
         * implementations can't rely on a particular timing.
         */
        void onResult(InsightResult result);
    }

    // ==================== 拉取重试间隔 ====================

    /**
     * 拉取 Nefta 重试间隔。
     *
     * @param previousInsight 上一次的 bidding insight
     * @param mediationId     广告位 id
     * @return 重试间隔（秒），底层调用失败时返回 32
     */
    public float getRetryDelaySeconds(Object previousInsight, String mediationId) {
        try {
            // A handle that isn't an AdInsight, null included, is passed to the SDK as null.
            AdInsight prevInsight = previousInsight instanceof AdInsight ? (AdInsight) previousInsight : null;
            float delaySeconds = NeftaMediationAdapter.GetRetryDelayInSeconds(prevInsight, mediationId);
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "getRetryDelaySeconds: adUnitId=" + mediationId + ", delaySeconds=" + delaySeconds);
            }
            return delaySeconds;
        } catch (Throwable e) {
            Log.e(TAG, "getRetryDelaySeconds failed: " + e.getMessage());
            // Any thrown failure, such as the SDK being absent, yields a fixed 32 seconds so
            // callers still get a usable delay.
            return 32.0f;
        }
    }

    // ==================== 上报广告请求 ====================

    /**
     * 上报广告请求信息。
     */
    public void onAdRequest(MaxRewardedAd ad) {
        // A null ad throws inside the try, either in the debug log or in the SDK call, and is only
        // logged.
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequest: adUnitId=" + ad.getAdUnitId() + ", withInsight=false");
            }
            NeftaMediationAdapter.OnExternalMediationRequest(ad);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequest failed: " + e.getMessage());
        }
    }

    /**
     * 上报广告请求信息（携带 bidding insight）。
     *
     * @param insight 广告 bidding insight，{@link com.nefta.sdk.AdInsight}
     */
    public void onAdRequest(MaxRewardedAd ad, Object insight) {
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequest: adUnitId=" + ad.getAdUnitId() + ", withInsight=true");
            }
            // An insight that isn't an AdInsight is forwarded as null while still using the
            // overload that takes an insight.
            AdInsight bidInsight = insight instanceof AdInsight ? (AdInsight) insight : null;
            NeftaMediationAdapter.OnExternalMediationRequest(ad, bidInsight);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequest failed: " + e.getMessage());
        }
    }

    /**
     * 上报广告请求信息。
     */
    public void onAdRequest(MaxInterstitialAd ad) {
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequest: adUnitId=" + ad.getAdUnitId() + ", withInsight=false");
            }
            NeftaMediationAdapter.OnExternalMediationRequest(ad);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequest failed: " + e.getMessage());
        }
    }

    /**
     * 上报广告请求信息（携带 bidding insight）。
     *
     * @param insight 广告 bidding insight，{@link com.nefta.sdk.AdInsight}
     */
    public void onAdRequest(MaxInterstitialAd ad, Object insight) {
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequest: adUnitId=" + ad.getAdUnitId() + ", withInsight=true");
            }
            // Same conversion as the rewarded overload: anything that isn't an AdInsight is
            // forwarded as null.
            AdInsight bidInsight = insight instanceof AdInsight ? (AdInsight) insight : null;
            NeftaMediationAdapter.OnExternalMediationRequest(ad, bidInsight);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequest failed: " + e.getMessage());
        }
    }

    /**
     * 上报广告请求失败。
     *
     * @param error       MAX 错误对象
     */
    public void onAdRequestFailed(MaxRewardedAd ad, MaxError error) {
        // error.getMessage is evaluated only in debug mode; otherwise the error object is
        // forwarded untouched.
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequestFailed: adUnitId=" + ad.getAdUnitId() + ", error=" + error.getMessage());
            }
            NeftaMediationAdapter.OnExternalMediationRequestFailed(ad, error);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequestFailed failed: " + e.getMessage());
        }
    }

    /**
     * 上报广告请求失败。
     *
     * @param error       MAX 错误对象
     */
    public void onAdRequestFailed(MaxInterstitialAd ad, MaxError error) {
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequestFailed: adUnitId=" + ad.getAdUnitId() + ", error=" + error.getMessage());
            }
            NeftaMediationAdapter.OnExternalMediationRequestFailed(ad, error);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequestFailed failed: " + e.getMessage());
        }
    }

    /**
     * 上报广告请求加载成功。
     *
     * @param maxAd       MaxAd 广告对象
     */
    public void onAdRequestLoaded(MaxRewardedAd ad, MaxAd maxAd) {
        // Forwards both the ad wrapper and the loaded MaxAd, so the SDK sees which request
        // produced the ad.
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequestLoaded: adUnitId=" + ad.getAdUnitId());
            }
            NeftaMediationAdapter.OnExternalMediationRequestLoaded(ad, maxAd);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequestLoaded failed: " + e.getMessage());
        }
    }

    /**
     * 上报广告请求加载成功。
     *
     * @param maxAd       MaxAd 广告对象
     */
    public void onAdRequestLoaded(MaxInterstitialAd ad, MaxAd maxAd) {
        // Interstitial counterpart of the rewarded load report, with the same logging and error
        // handling.
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdRequestLoaded: adUnitId=" + ad.getAdUnitId());
            }
            NeftaMediationAdapter.OnExternalMediationRequestLoaded(ad, maxAd);
        } catch (Throwable e) {
            Log.e(TAG, "onAdRequestLoaded failed: " + e.getMessage());
        }
    }

    // ==================== 上报展示事件 ====================

    /**
     * 上报广告展示事件。
     *
     * @param maxAd       MaxAd 广告对象
     */
    public void onAdImpression(MaxAd maxAd) {
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdImpression: adUnitId=" + maxAd.getAdUnitId());
            }
            // Only the MaxAd is forwarded; the rewarded and interstitial cases share this method.
            NeftaMediationAdapter.OnExternalMediationImpression(maxAd);
        } catch (Throwable e) {
            Log.e(TAG, "onAdImpression failed: " + e.getMessage());
        }
    }

    // ==================== 上报点击事件 ====================

    /**
     * 上报广告点击事件。
     *
     * @param maxAd       MaxAd 广告对象
     */
    public void onAdClick(MaxAd maxAd) {
        try {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "onAdClick: adUnitId=" + maxAd.getAdUnitId());
            }
            // Like impressions, clicks for both formats go through this single method.
            NeftaMediationAdapter.OnExternalMediationClick(maxAd);
        } catch (Throwable e) {
            Log.e(TAG, "onAdClick failed: " + e.getMessage());
        }
    }

    /**
     * Nefta 兼容的广告格式枚举。
     * getInsights 中 REWARDED 对应底层类型值 8，INTERSTITIAL 对应 4。
     */
    public enum AdType {
        /**
         * getInsights compares by identity, so only REWARDED gets the rewarded type value and
         * every other constant falls through to the interstitial one.
         */
        REWARDED,
        INTERSTITIAL,
    }
}
