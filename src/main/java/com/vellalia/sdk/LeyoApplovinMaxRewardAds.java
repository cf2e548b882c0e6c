/*
 * Wraps one AppLovin MAX rewarded ad unit as a singleton: getInstance builds it, registers it as
 * the ad's listener and revenue listener, and starts a load. showAd plays a ready ad or requests
 * another load, and the MAX callbacks then drive the state held in isLoadingAd, retryLoadCount and
 * isReward. Each paid impression is sent to Firebase, Adjust and the ad_view event. On a rewarded
 * close, the revenue also feeds persisted running totals that fire one-time LTV events and batched
 * Firebase total-revenue events. The static _countryCode written by the revenue callback is reused
 * by the revenue conversions in the close path.
 */
package com.vellalia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeyoApplovinMaxRewardAds implements MaxRewardedAdListener {

    /**
     * Callbacks to the game: onAdHidden reports whether a reward was granted before the ad closed,
     * and onAdDisplayFailed passes on the MAX error message.
     */
    public interface LeyoRewardedAdListener {
        void onAdHidden(boolean isRewarded);

        void onAdDisplayFailed(String message);
    }

    private static final String TAG = "LeyoRewardAds";

    /**
     * Shared by all callers; it is created on the first getInstance call and never replaced.
     */
    private static LeyoApplovinMaxRewardAds instance = null;
    private LeyoRewardedAdListener leyoRewardedAdListener;
    private MaxRewardedAd maxRewardedAd;
    private Map<String, Object> impressionData = null;
    /**
     * Set by onUserRewarded during a showing, then read and cleared in onAdHidden; showAd also
     * clears it before each attempt.
     */
    private boolean isReward = false;
    private Activity activity;
    /**
     * Placement and scene of the ad last shown, both starting as "0"; they change only when showAd
     * finds an ad ready, and are reported with later display, revenue and close events.
     */
    private String currentAdPos = "0";
    private String currentAdSceneId = "0";
    /**
     * True while a MAX load is in flight, so loadAd does not start a second one; onAdLoaded and
     * onAdLoadFailed clear it.
     */
    private boolean isLoadingAd = false;
    /**
     * Counts consecutive failed loads since the last success; onAdLoadFailed caps it at 5.
     */
    private int retryLoadCount = 0;
    //LTV计算所需
    private static final String LeyoTotalNumberKey = "leyoTotalNumberKey";
    /**
     * Storage keys for the persisted count of rewarded closes and their summed converted revenue,
     * read and written through SPUtil for the LTV events.
     */
    private static final String LeyoTotalRevenueKey = "leyoTotalRevenueKey";
    /**
     * Country code from the AppLovin configuration, stored by the revenue callback; it stays null
     * until that callback first runs.
     */
    private static String _countryCode;


    /**
     * Only the first call uses activity, unitId and listener. Later calls return the same object
     * and just call loadAd, which returns early if a load is already running.
     */
    public static LeyoApplovinMaxRewardAds getInstance(Activity activity, String unitId, LeyoRewardedAdListener listener) {
        if (null == instance) {
            instance = new LeyoApplovinMaxRewardAds();
            instance.activity = activity;
            instance.maxRewardedAd = MaxRewardedAd.getInstance(unitId, activity);
            instance.leyoRewardedAdListener = listener;
            instance.maxRewardedAd.setListener(instance);
            // Runs for each paid impression whether or not a reward follows, so revenue reported
            // here is independent of the rewarded-close reporting in onAdHidden.
            instance.maxRewardedAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd maxAd) {
                    double revenue = maxAd.getRevenue();
                    _countryCode = AppLovinSdk.getInstance(instance.activity).getConfiguration().getCountryCode();//使用sdk返回的国家代码
                    // revenueInfo, a double from getEcpmToDouble, goes to the ad_view event; the
                    // string from getEcpm is parsed by event2Firebase and event2Adjust.
                    double revenueInfo = WarriorLtvAndEcpm.getInstance().getEcpmToDouble(revenue, _countryCode);//规则计算后(美元)
                    String network = maxAd.getNetworkName();
                    String _realRevenue = WarriorLtvAndEcpm.getInstance().getEcpm(revenue, _countryCode);//过规则计算后,爆点所需的美元string
                    Log.d(TAG, "_realRevenue is :" + _realRevenue);
                    //firebase
                    instance.event2Firebase(maxAd.getAdUnitId(), maxAd.getNetworkName(), _realRevenue);
                    //adJust
                    instance.event2Adjust(_realRevenue, _countryCode, maxAd.getAdUnitId(), maxAd.getNetworkName());
                    //warriorAnalytics
                    instance.event2WarriorAnalytics(instance.currentAdPos, instance.currentAdSceneId, 9, revenueInfo, network);
                }
            });

        }
        // Runs on every call, so asking for the instance also requests an ad when none is loading.
        instance.loadAd();
        return instance;
    }


    /**
     * The flag is set before the SDK call, so a second loadAd from showAd, onAdHidden or
     * onAdDisplayFailed while the request is pending returns at once. State 10 is reported for
     * each load that starts.
     */
    private void loadAd() {
        // 检查是否在加载广告，如果是则直接返回。
        if (isLoadingAd) {
            return;
        }
        // 更新加载状态，与load回调的值保持一致
        isLoadingAd = true;
        event2WarriorAnalytics(currentAdPos, currentAdSceneId, 10, 0, "");
        // 让SDK加载获取广告素材
        maxRewardedAd.loadAd();
    }

    /**
     * Returns true when a loaded ad was started, and false when none was ready, in which case a
     * load is requested. pos and id are stored only on the true path, so a missed attempt leaves
     * the earlier placement for later callbacks.
     */
    public boolean showAd(String pos, String id) {

        // Cleared so this showing counts as unrewarded until onUserRewarded runs.
        isReward = false;
        event2WarriorAnalytics(pos, id, 1, 0, "");
        if (maxRewardedAd.isReady()) {
            currentAdPos = pos;
            currentAdSceneId = id;
            // 展示广告素材
            maxRewardedAd.showAd();
            return true;
        } else {
            event2WarriorAnalytics(pos, id, 4, 0, "");
            // 以防上次加载失败，尝试加载
            loadAd();
            return false;
        }
    }


    /**
     * Sends the converted revenue under two Firebase event names with the same bundle; for
     * example, "0.0123" becomes value 0.0123 in USD. Double.parseDouble throws
     * NumberFormatException if sEcpm is not numeric.
     */
    private void event2Firebase(String unitId, String network, String sEcpm) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", Double.parseDouble(sEcpm));
        bundle.putString("currency", "USD");
        bundle.putString("ad_platform", "Applovin");
        bundle.putString("ad_source", network);
        bundle.putString("ad_format", "REWARDED");
        bundle.putString("ad_unit_name", unitId);
        WarriorFirebaseAnalytics.getInstance().event("ad_impression", bundle);
        WarriorFirebaseAnalytics.getInstance().event("Ad_Impression_Revenue", bundle);
    }

    /**
     * Reports one impression per call to Adjust, with the converted revenue in USD, tagged with
     * the mediation network and the ad unit.
     */
    private void event2Adjust(String realRevenue, String countryCode, String adUnitId, String networkName) {
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
        // 广告展示次数，固定传1
        adjustAdRevenue.setAdImpressionsCount(1);
        // 设置广告上报的网络名。
        adjustAdRevenue.setAdRevenueNetwork(networkName);
        // 设置广告收入。
        adjustAdRevenue.setRevenue(Double.parseDouble(realRevenue), "USD");
        // 设置广告收入的广告单元信息。
        adjustAdRevenue.setAdRevenueUnit(adUnitId);
        //跟踪广告收入事件。
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * Sends ad_view only when game config warrior_thinking_ad_view_cut equals "1" and state is 3,
     * 9 or 10; any other state returns here, so, for example, state 1 from showAd sends nothing.
     */
    private void event2WarriorAnalytics(String pos, String id, int state, double revenue, String network_name) {
        //广告播发控制开启才进行广告事件爆点
        if (!WarriorGame.getInstance().getGameConfig("warrior_thinking_ad_view_cut").equals("1")) {
            return;
        }

        if (state != 3 && state != 9 && state != 10) {
            return;
        }

        Map<String, Object> adMap = new HashMap<>();
        adMap.put("ad_pos", pos);
        adMap.put("state", state);
        adMap.put("revenue", revenue);
        adMap.put("sceneId", id);
        adMap.put("network_name", network_name);
        WarriorAnalytics.getInstance().event("ad_view", adMap);
    }


    /**
     * Passes the "add" operation with total_ad_time 1 and the "setOnce" operation with
     * first_ad_time, formatted from the current time in GMT+8, to WarriorThinkingAnalytics.
     */
    private void event2TAUserProperty() {
        try {
            // 创建 JSON 对象并设置属性
            JSONObject userPro = new JSONObject();
            userPro.put("total_ad_time", 1);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", userPro);
            //创建 JSON 对象，并设置属性
            JSONObject userProfile = new JSONObject();
            userProfile.put("first_ad_time", WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", userProfile);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Adds one close and its converted revenue to the persisted totals, then asks WarriorGame
     * which LTV event names fit the new totals, the time since role creation and the country. Each
     * name not already in the stored record goes to Firebase and, when WarriorAdjust maps it, to
     * Adjust, and is then recorded so it fires only once.
     */
    private void eventLtv(double revenue) {

        // Double.valueOf throws NumberFormatException if getEcpm returns a non-numeric string.
        Double realRevenue = Double.valueOf(WarriorLtvAndEcpm.getInstance().getEcpm(revenue, _countryCode));
        Log.d(TAG, "eventLtv warrior load realRevenue is : " + realRevenue);
        //1.累计金额
        addTotalRevenue(realRevenue);
        addTotalNumber(1);
        //2.读取累计金额与次数
        int totalNumber = getTotalNum();
        Log.d(TAG, "eventLtv load totalNumber is :" + totalNumber);
        double totalRevenue = getTotalRevenue();
        Log.d(TAG, "eventLtv load totalRevenue is :" + totalRevenue);
        //3.给出累计事件中该发送的事件
        long createTime = System.currentTimeMillis() / 1000 - WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
        String countryCode = AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode();
        List<String> eventNames = WarriorGame.getInstance().getLtvEvent(createTime, totalRevenue, totalNumber, countryCode);


        // Example: with the record "ltv_a,ltv_b" and eventNames [ltv_b, ltv_c], only ltv_c is
        // sent, and it is then stored via insertLtvEvent.
        String[] records = WarriorGameInfo.getInstance().getLtvEventRecord().split(",");
        //4.判断事件是否发送,发送之后需要将事件记录在本地
        for (int i = 0; i < eventNames.size(); i++) {
            boolean isSend = false;
            for (int j = 0; j < records.length; j++) {
                if (eventNames.get(i).equals(records[j])) {
                    isSend = true;
                    break;
                }
            }
            if (!isSend) {
                //发送事件Firebase
                Bundle bundle = new Bundle();
                // Each event carries the cumulative total, not this ad's revenue.
                bundle.putDouble("value", totalRevenue);
                bundle.putString("currency", "USD");
                WarriorFirebaseAnalytics.getInstance().event(eventNames.get(i), bundle);
                //发送事件AdJust
                AdjustEvent objAdjust = WarriorAdjust.getInstance().getAdjustEvent(eventNames.get(i));
                if (null != objAdjust) {
                    objAdjust.setRevenue(totalRevenue, "USD");
                    Adjust.trackEvent(objAdjust);
                }

                //将事件放入本地,用于下次判断
                WarriorGameInfo.getInstance().insertLtvEvent(eventNames.get(i));

            }
        }
    }

    /**
     * Read-add-write of the stored total under LeyoTotalRevenueKey; it starts from whatever SPUtil
     * returns for a missing key.
     */
    private void addTotalRevenue(Double value) {
        double total = SPUtil.getDoubleSP(activity, LeyoTotalRevenueKey);
        total += value;
        SPUtil.setDoubleSP(activity, LeyoTotalRevenueKey, total);
    }

    private double getTotalRevenue() {
        return SPUtil.getDoubleSP(activity, LeyoTotalRevenueKey);
    }

    private void addTotalNumber(int value) {
        int total = SPUtil.getIntSP(activity, LeyoTotalNumberKey);
        total += value;
        SPUtil.setIntSP(activity, LeyoTotalNumberKey, total);
    }

    private int getTotalNum() {
        return SPUtil.getIntSP(activity, LeyoTotalNumberKey);
    }

    /**
     * Separate running sum for the batched Firebase total events; unlike the LTV total, it is
     * cleared each time it is sent.
     */
    private static final String LeyoFirebaseTotalRevenueKey = "leyoFirebaseTotalRevenueKey";

    /**
     * Accumulates converted revenue until the stored sum reaches 0.01, then sends the sum as
     * Total_Ads_Revenue and Total_Ads_Revenue_AND and clears it. Example: three closes worth 0.004
     * each store 0.004, then 0.008, and the third sends 0.012 and resets.
     */
    private void event2FirebaseTotal(double revenue) {
        Double _realRevenue = Double.valueOf(WarriorLtvAndEcpm.getInstance().getEcpm(revenue, _countryCode));

        Log.d(TAG, "event2FirebaseTotal warrior load realRevenue is : " + _realRevenue);
        addFirebaseTotalRevenue(_realRevenue);
        double firebaseTotalRevenue = getFirebaseTotalRevenue();
        Log.d(TAG, "event2FirebaseTotal load totalRevenue is : " + firebaseTotalRevenue);
        //如果大于0.01则发送事件
        if (firebaseTotalRevenue >= 0.01f) {
            // 发送firebase收入事件
            Bundle bundle = new Bundle();
            bundle.putDouble("value", firebaseTotalRevenue);
            bundle.putString("currency", "USD");
            WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", bundle);
            WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue_AND", bundle);
            Log.e(TAG, "Total_Ads_Revenue_AND 事件:" + bundle.toString());
            Log.d(TAG, "event2FirebaseTotal start clean local data");
            // Clearing after sending starts the next batch from zero, so each batch is reported
            // once.
            cleanFirebaseTotalRevenue();

            if (WarriorGame.getInstance().getDebugMode()) {

                Log.e(TAG, "Total_Ads_Revenue 事件:" + bundle.toString());
            }
        }
    }

    private void addFirebaseTotalRevenue(double value) {
        double total = SPUtil.getDoubleSP(activity, LeyoFirebaseTotalRevenueKey);
        total += value;
        SPUtil.setDoubleSP(activity, LeyoFirebaseTotalRevenueKey, total);
    }


    private double getFirebaseTotalRevenue() {
        return SPUtil.getDoubleSP(activity, LeyoFirebaseTotalRevenueKey);
    }

    private void cleanFirebaseTotalRevenue() {
        SPUtil.cleanSPData(activity, LeyoFirebaseTotalRevenueKey);
    }


    /**
     * Only marks the showing as rewarded; the revenue events and the game callback wait for
     * onAdHidden.
     */
    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        isReward = true;
        // 用户获得奖励
        printMaxAdInfo(maxAd, "onUserRewarded");
    }

    // MaxAdListener
    @Override
    public void onAdLoaded(MaxAd maxAd) {
        // load广告成功，重置加载状态与重试次数
        isLoadingAd = false;
        // Resetting the counter gives the next streak of failures the full 5 retries.
        retryLoadCount = 0;
        printMaxAdInfo(maxAd, "onAdLoaded");
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        // 广告展示成功返回
        event2WarriorAnalytics(currentAdPos, currentAdSceneId, 2, 0, "");
        printMaxAdInfo(maxAd, "onAdDisplayed");
    }

    /**
     * On a rewarded close, reports state 3 with the converted revenue and updates the user
     * properties, the LTV totals and the Firebase batch. A new load follows so the next showAd can
     * find an ad ready.
     */
    @Override
    public void onAdHidden(MaxAd maxAd) {
        // 广告隐藏回调,说明广告关闭
        if (isReward) {
            // 获得奖励后上报广告收入和网络信息
            double revenue = maxAd.getRevenue();
            String realRevenue = WarriorLtvAndEcpm.getInstance().getEcpm(revenue, _countryCode);
            String network = maxAd.getNetworkName();
            event2WarriorAnalytics(currentAdPos, currentAdSceneId, 3, Double.parseDouble(realRevenue), network);
            event2TAUserProperty();
            //ltv事件计算
            eventLtv(revenue);
            //firebase累计广告收入小于0.01时合并次数累计成总收入发送
            event2FirebaseTotal(revenue);
        } else {
            event2WarriorAnalytics("0", "0", 8, 0, "");
        }
        // Must come before isReward is reset; otherwise the game would always receive false.
        leyoRewardedAdListener.onAdHidden(isReward);
        // 重置奖励状态
        isReward = false;
        // 重新加载下个广告
        loadAd();
        printMaxAdInfo(maxAd, "onAdHidden");
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        printMaxAdInfo(maxAd, "onAdClicked");
    }

    /**
     * Clears the loading flag first so loadAd can run, then retries at once up to 5 times. For
     * example, the first failure sets retryLoadCount to 1 and reloads; the sixth consecutive
     * failure resets it to 0, reports state 6 and stops until something calls loadAd again.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        Log.e(TAG, "广告加载失败：" + maxError.getMessage());
        event2WarriorAnalytics("0", "0", 5, 0, "");
        isLoadingAd = false;

        // 加载失败后立即重试，最多5次
        if (retryLoadCount < 5) {
            retryLoadCount++;
            loadAd();
        } else {
            retryLoadCount = 0;
            event2WarriorAnalytics("0", "0", 6, 0, "");
        }

    }

    /**
     * Tells the game the error message, then requests a fresh ad; isReward is not cleared here,
     * but showAd clears it before the next showing.
     */
    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.e("WarriorTPRewardedAd", "广告展示失败：" + maxError.getMessage());
        leyoRewardedAdListener.onAdDisplayFailed(maxError.getMessage());
        // 如果展示失败要在这里处理好失败逻辑
        event2WarriorAnalytics("0", "0", 7, 0, "");
        // 重新加载广告
        loadAd();
        printMaxAdInfo(maxAd, "onAdDisplayFailed");

    }

    private void printMaxAdInfo(MaxAd maxAd, String event) {
    }
}
