/*
 * Wraps the TikTok Business SDK for one-time setup, ad-revenue reporting from AppLovin MAX and
 * manual in-app purchase reporting. initSDK stores the activity and marks the wrapper initialized
 * as soon as it asks the SDK to initialize, without waiting for the SDK callback. Both tracking
 * methods return early until that flag is set. trackTTEventAd needs the stored activity to read
 * the AppLovin country code.
 */
package com.talviria.tiktok;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTAdRevenueEvent;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentParams;
import com.tiktok.appevents.contents.TTContentsEvent;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;
import com.talviria.core.WarriorGame;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarriorTiktok {
    private static final Logger log = LoggerFactory.getLogger(WarriorTiktok.class);
    private static WarriorTiktok m_Inst = null;
    private Activity m_BindAct;
    private static final String TAG = "WarriorTiktok";
    private boolean m_IsInited = false;
    private boolean m_TTInitialized = false;


    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static WarriorTiktok getInstance() {

        if (null == m_Inst) {
            m_Inst = new WarriorTiktok();
        }
        return m_Inst;
    }

    /**
     * 初始化Tiktok SDK
     */
    public void initSDK(Activity activity, String accessToken, String appId, boolean debugMode) {

        // 只需初始化一次
        if (m_IsInited) {
            return;
        }
        m_BindAct = activity;
        // Set before the SDK reports a result, so tracking is allowed once initSDK has run,
        // whether initialization then succeeds or fails.
        m_IsInited = true;

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "Tiktok: 开始初始化");
        }

        // The package name goes to setAppId, and the appId argument is the TikTok app id.
        // Automatic purchase tracking is off, so purchases reach TikTok only through
        // trackTTEventPurchase.
        TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(activity.getApplicationContext(), accessToken)
                .setAppId(activity.getPackageName()) // Android包名
                .setTTAppId(appId) // TikTok提供的TTAppID
                .disableAutoIapTrack(); // 关闭自动内购统计, 自行上报支付事件
        // SDK debug mode and log level follow the debugMode argument, while this class's own
        // logging follows WarriorGame's debug mode.
        if (debugMode) {
            ttConfig.openDebugMode();
            ttConfig.setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG);
        }
        TikTokBusinessSdk.initializeSdk(ttConfig
                , new TikTokBusinessSdk.TTInitCallback() {
                    @Override
                    public void success() {
                        Log.e(TAG, "Tiktok: SDK initialized successfully");
                    }

                    @Override
                    public void fail(int errorCode, String error) {
                        Log.e(TAG, "Tiktok: SDK initialisation failed : " + error);
                    }
                });


    }

    /**
     * 上报广告收益
     * @param ad 收益广告参数
     */
    public void trackTTEventAd(MaxAd ad) {
        if (!m_IsInited) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "Tiktok: 未初始化");
            }
            return;
        }
        double revenue = ad.getRevenue();
        // The country code comes from the AppLovin configuration for the stored activity, which
        // initSDK sets.
        String countryCode = AppLovinSdk.getInstance(m_BindAct).getConfiguration().getCountryCode();
        String networkName = ad.getNetworkName();
        String adUnitId = ad.getAdUnitId();
        String adFormat = ad.getFormat().toString();
        String placement = ad.getPlacement();
        String networkPlacement = ad.getNetworkPlacement();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("revenue",revenue);
            jsonObj.put("country_code",countryCode);
            jsonObj.put("network_name",networkName);
            jsonObj.put("ad_unit_id",adUnitId);
            jsonObj.put("ad_format",adFormat);
            jsonObj.put("placement",placement);
            jsonObj.put("network_placement",networkPlacement);
            jsonObj.put("device_ad_mediation_platform","applovin_max_sdk");
        } catch (JSONException ignored) {
        }
        TTBaseEvent evt = TTAdRevenueEvent.newBuilder(jsonObj).build();
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "上报广告事件 eventId:" + evt.eventId + "  eventName: " + evt.eventName + "  properties: " + evt.properties.toString());
        }
        TikTokBusinessSdk.trackTTEvent(evt);
    }

    /**
     * 上报内购收益
     */
    public void trackTTEventPurchase(double price) {
        if (!m_IsInited) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "Tiktok: 未初始化");
            }
            return;
        }
        // The value is sent as a double, while the single content item (quantity 1) carries the
        // price cast to float, e.g. 4.99 becomes 4.99f. The price is reported exactly as passed
        // in.
        TTContentsEvent evt = TTPurchaseEvent.newBuilder()
                .setCurrency(TTContentsEventConstants.Currency.USD)
                .setValue(price)
                .setContents(TTContentParams.newBuilder().setPrice((float)price).setQuantity(1).build())
                .build();

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "上报内购事件: eventId:" + evt.eventId + "  eventName: " + evt.eventName + "  properties: " + evt.properties.toString());
        }
        TikTokBusinessSdk.trackTTEvent(evt);
    }

}
