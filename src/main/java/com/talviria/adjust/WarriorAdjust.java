/*
 * Wraps the Adjust SDK behind a lazily created singleton that starts the SDK once, collects
 * install attribution and the device's Adjust id, and sends tracking and ad-revenue events. Two
 * SDK callbacks can arrive in either order, attribution and adid, and they share m_InstallData and
 * m_Adid, so whichever comes second sends the new-user conversion data. A game-side listener gets
 * the attribution once, either right away or after a fixed wait, and timing events go to
 * WarriorAnalytics. Event tokens must be loaded with parseEventParams before getAdjustEvent is
 * used, and setSandbox only matters if called before initSDK.
 */
package com.talviria.adjust;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.alibaba.fastjson.JSONObject;
import com.talviria.bi.foregroundTime.WarriorTrackingForegroundTime;
import com.talviria.core.WarriorGame;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class WarriorAdjust {
    static private WarriorAdjust m_Inst = null;

    // 是否已经初始化
    private boolean m_IsInited = false;

    // adjust 环境，production、sandbox
    private String m_Environment = "production";
    private String m_Adid = "";
    private static final String TAG = "WarriorAdjust";

    private Map<String, String> m_InstallData = new HashMap<>();

    private boolean m_IsAttributionChanged = false;

    public interface WarriorAdjustAttributionListener{
        void onAttributionChanged(JSONObject params);
    }

    // channel 信息收集数据
    private WarriorAdjustAttributionListener m_attributionListener;
    private Map<String, String> m_eventTokens;

    // 归因回调计时起点
    private long m_startTimestamp = System.currentTimeMillis();
    private boolean m_IsAttributionChangedTag = false;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static public WarriorAdjust getInstance()
    {
        if(m_Inst == null)
            m_Inst  = new WarriorAdjust();
        return m_Inst;
    }

    /**
     * initSDK reads m_Environment only when it builds the config, so this has to run before
     * initSDK to take effect.
     */
    public void setSandbox(){
        m_Environment = AdjustConfig.ENVIRONMENT_SANDBOX;
    }

    public void initSDK(Application application, String token, String fbAppId) {
        // Only the first call configures the SDK; later calls return at once, even with a
        // different token.
        if (m_IsInited) return;
        m_IsInited = true;

        AdjustConfig config = new AdjustConfig(application, token, m_Environment);

        // fbAppId配置
        if(fbAppId != null && !"".equals(fbAppId)) {
            config.setFbAppId(fbAppId);
        }

        // channel 归因
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {

                // Records that attribution has arrived at all, so a listener registered later is
                // answered at once instead of after the wait.
                m_IsAttributionChangedTag = true;
                Log.d(TAG, "Attribution callback called!");
                Log.d(TAG, "Attribution: " + attribution.toString());

                // The adgroup stored under af_ad is replaced by the adid before any conversion
                // data is sent.
                m_InstallData.put("media_source", attribution.network);
                m_InstallData.put("campaign", attribution.campaign);
                m_InstallData.put("af_ad", attribution.adgroup);

                // If the adid has not been read yet, the flag leaves the upload to the adid
                // callback, which runs it once the id is known.
                if (m_Adid == "") {
                    m_IsAttributionChanged = true;
                } else {
                    m_InstallData.put("af_ad", m_Adid);
                    WarriorThinkingAnalytics.getInstance().setNewUserConversionData(m_InstallData);
                }

                // If a listener is pending, it is answered and cleared here, so the delayed run
                // posted in registerAttributionChangedListener later finds no listener and does
                // nothing.
                triggerAttributionListener();
            }
        });

        // 延迟深度链接
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                Log.e(TAG, "delay deeplink:" + uri.toString());
                // Returning true lets the SDK open the deferred deep link itself.
                return true;
            }
        });

        // adjust 配置
        config.setLogLevel(LogLevel.VERBOSE);
        // Allows the SDK to keep sending tracked data while the app is in the background.
        config.enableSendingInBackground();

        Adjust.initSdk(config);

        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                // Until this callback runs, getAdid returns the empty string.
                m_Adid = adid;
                if(WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "adjust id " + m_Adid);
                }
                WarriorTrackingForegroundTime.getInstance().uploadEvent(0,0);

                // channel 归因存在的条件判断
                if (m_IsAttributionChanged) {
                    m_InstallData.put("af_ad", m_Adid);
                    WarriorThinkingAnalytics.getInstance().setNewUserConversionData(m_InstallData);
                }
            }
        });

        // Adjust needs resume and pause signals, which the nested callbacks forward for every
        // activity.
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    public void registerAttributionChangedListener(WarriorAdjustAttributionListener listener) {
        // Only one listener can wait at a time; once triggerAttributionListener answers it and
        // clears the field, a new listener can be registered.
        if (listener == null || m_attributionListener != null) return;
        this.m_attributionListener = listener;

        // Restarts the clock, so delta_time in the analytics events measures the wait from
        // registration to the answer.
        this.m_startTimestamp = System.currentTimeMillis();
        // - 安装归因已完成，直接回调
        // - 安装归因尚未回调（部分手机存在异常），延迟 8 秒回调
        event2WarriorAnalytics("开始", m_startTimestamp, "", "");

        if (m_IsAttributionChangedTag) {
            triggerAttributionListener();
        } else {
            // On the main looper after 8000 ms, the listener is answered with whatever attribution
            // exists then, falling back to Organic and an empty campaign if none has come.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggerAttributionListener();
                }
            }, 8000);
        }
    }

    private void triggerAttributionListener() {
        // Returns early both when nothing is registered and when an earlier trigger has already
        // answered and cleared the listener.
        if (this.m_attributionListener == null) return;

        // Missing keys mean no attribution has arrived, so the install is reported as Organic with
        // an empty campaign.
        String mediaSource = m_InstallData.containsKey("media_source") ? m_InstallData.get("media_source") : "Organic";
        String campaign = m_InstallData.containsKey("campaign") ? m_InstallData.get("campaign") : "";

        JSONObject attribution = new JSONObject();
        attribution.put("media_source", mediaSource);
        attribution.put("campaign", campaign);
        this.m_attributionListener.onAttributionChanged(attribution);

        this.event2WarriorAnalytics("回调客户端", m_startTimestamp, mediaSource, campaign);
        // Clearing the field makes each registration get exactly one answer, whichever of the
        // attribution callback or the delayed run comes first.
        this.m_attributionListener = null;
    }

    /**
     * Maps comma-separated tokens to event names by position and replaces any earlier map, so
     * "t1,t2" stores purchase=t1 and first_purchase=t2, and later names get no entry.
     */
    public void parseEventParams(String tokensStr){
        m_eventTokens = new HashMap<String, String>();
        // String.split drops trailing empty fields, so "t1,t2,," gives two tokens, while an empty
        // field in the middle is stored as an empty token.
        String[] tokens = tokensStr.split(",");

        if (tokens.length>0)
            m_eventTokens.put("purchase", tokens[0]);

        if (tokens.length>1)
            m_eventTokens.put("first_purchase", tokens[1]);

        if (tokens.length>2)
            m_eventTokens.put("Initial_ltv", tokens[2]);

        if (tokens.length>3)
            m_eventTokens.put("firstltv", tokens[3]);

        if (tokens.length>4)
            m_eventTokens.put("secondeltv", tokens[4]);

        if (tokens.length>5)
            m_eventTokens.put("thirdltv", tokens[5]);

        if (tokens.length>6)
            m_eventTokens.put("gem", tokens[6]);

        if (tokens.length>7)
            m_eventTokens.put("ad_free", tokens[7]);

        if (tokens.length>8)
            m_eventTokens.put("pack", tokens[8]);

        if (tokens.length>9)
            m_eventTokens.put("login", tokens[9]);

        if (tokens.length>10)
            m_eventTokens.put("internal_purchase_full_price", tokens[10]);

        if (tokens.length>11)
            m_eventTokens.put("D3_initial_ltv", tokens[11]);

        if (tokens.length>12)
            m_eventTokens.put("D3_first_ltv", tokens[12]);

        if (tokens.length>13)
            m_eventTokens.put("D3_second_ltv", tokens[13]);

        if (tokens.length>14)
            m_eventTokens.put("D3_third_ltv", tokens[14]);

        if (tokens.length>15)
            m_eventTokens.put("New_initial_ltv", tokens[15]);

        if (tokens.length>16)
            m_eventTokens.put("New_first_ltv", tokens[16]);

        if (tokens.length>17)
            m_eventTokens.put("New_second_ltv", tokens[17]);

        if (tokens.length>18)
            m_eventTokens.put("New_third_ltv", tokens[18]);

        if (tokens.length>19)
            m_eventTokens.put("firstltv_new", tokens[19]);

        if (tokens.length>20)
            m_eventTokens.put("Initial_ltv_new", tokens[20]);

        if (tokens.length>21)
            m_eventTokens.put("secondeltv_new", tokens[21]);

        if (tokens.length>22)
            m_eventTokens.put("thirdltv_new", tokens[22]);
    }

    /**
     * Builds a fresh AdjustEvent on each call; it returns null before initSDK or when the name has
     * no token.
     */
    public AdjustEvent getAdjustEvent(String eventName){
        if (!m_IsInited) return null;

        if (m_eventTokens.containsKey(eventName))
            return new AdjustEvent(m_eventTokens.get(eventName));

        return null;
    }

    public AdjustEvent getAdjustTotalAJEvent(){
        if (!m_IsInited) return null;

        String kEventTotalTokenAj = "warrior_total_revenue_aj";
        // The token comes from the game config key rather than from the parsed token list.
        String adjustTrackTotalAj = WarriorGame.getInstance().getGameConfig(kEventTotalTokenAj);
        if (!adjustTrackTotalAj.isEmpty()) {
            return new AdjustEvent(adjustTrackTotalAj);
        } else {
            if (WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG,      " total_revenue_aj 事件 token 未配置");
            }
        }
        return null;
    }

    /**
     * Sends the login event only when a login token was parsed, and attaches the
     * signing-certificate SHA-1 as a callback parameter when it can be computed.
     */
    public void trackLoginEvent(){
        if (!m_IsInited) {
            Log.e(TAG, "未初始化adjust,无法上报login事件");
            return;
        }

        AdjustEvent event = getAdjustEvent("login");
        if(event != null) {
            String sha1 = getAppSHA1();
            if (sha1 != null) {
                if(WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "当前sha1 码 " + sha1);
                }
                event.addCallbackParameter("sha1", getAppSHA1());
            }

            Adjust.trackEvent(event);
        }
    }

    /**
     * Reports one rewarded impression: a fixed source string, the given network and ad unit, and
     * revenue in USD.
     */
    public void trackAdRevenue(double revenue, String platform, String adunit){
        if (!m_IsInited) return;

        AdjustAdRevenue event = new AdjustAdRevenue("applovin_max_sdk");
        event.setAdImpressionsCount(1);
        event.setAdRevenueNetwork(platform);
        event.setRevenue(revenue, "USD");
        event.setAdRevenueUnit(adunit);
        event.setAdRevenuePlacement("rewarded");
        Adjust.trackAdRevenue(event);
    }

    /**
     * Same as trackAdRevenue except the placement is interstitial.
     */
    public void trackAdRevenueWithInterstitial(double revenue, String platform, String adunit){
        if (!m_IsInited) return;

        AdjustAdRevenue event = new AdjustAdRevenue("applovin_max_sdk");
        event.setAdImpressionsCount(1);
        event.setAdRevenueNetwork(platform);
        event.setRevenue(revenue, "USD");
        event.setAdRevenueUnit(adunit);
        event.setAdRevenuePlacement("interstitial");
        Adjust.trackAdRevenue(event);
    }

    /**
     * Does not check m_IsInited and passes the token straight to Adjust.
     */
    public void trackCustomEvent(String token){
        AdjustEvent event = new AdjustEvent(token);
        Adjust.trackEvent(event);
    }

    public void trackCustomEvent(String token, double revenue){
        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(revenue, "USD");
        Adjust.trackEvent(event);
    }

    /**
     * Returns the empty string until the SDK has reported the adid.
     */
    public String getAdid()
    {
        return m_Adid;
    }

    /**
     * Hashes the first signing certificate of the bound activity's package with SHA-1 and formats
     * it as colon-separated uppercase hex, returning null if the package or algorithm cannot be
     * found.
     */
    public String getAppSHA1(){

        try {
            Activity activity = WarriorGame.getInstance().GetBindActivity();
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo =
                    activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = packageInfo.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            byte[] sha1 = md.digest(cert);
            return byte2HexFormatted(sha1);

        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e("SHA1", "Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * For the bytes 0x0A and 0xFF this returns "0A:FF"; each byte takes at most three characters,
     * which is why the builder is sized to length times 3.
     */
    private String byte2HexFormatted(byte[] arr) {

        StringBuilder str = new StringBuilder(arr.length * 3);
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) str.append(':');
            // Masking with 0xff turns a negative byte such as -1 into 255, which is "ff", instead
            // of the sign-extended "ffffffff".
            int b = arr[i] & 0xff;
            String stringValue = Integer.toHexString(b);
            // toHexString omits the leading zero, so values below 16, such as 0x0A giving "a", are
            // padded to two digits.
            if (stringValue.length()== 1) str.append('0');
            str.append(stringValue);

        }

        return str.toString().toUpperCase();
    }

    // 上传事件
    private void event2WarriorAnalytics(String state, long timestamp, String mediaSource, String campaign) {

        // 秒，保留 3 位小数
        double delta_time = Math.round(((System.currentTimeMillis() - timestamp)/1000.0) * 1000.0)/1000.0;

        // Sent as the wre_attribution_information event; the state label marks whether it records
        // the start of the wait or the answer to the client.
        Map<String, Object> information = new HashMap<>();
        information.put("state", state);
        information.put("delta_time", delta_time);
        information.put("media_source", mediaSource);
        information.put("campaign", campaign);
        WarriorAnalytics.getInstance().event("wre_attribution_information", information);
    }

    /**
     * Forwards only resume and pause to Adjust; the other lifecycle events are ignored.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {



        private AdjustLifecycleCallbacks() {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
