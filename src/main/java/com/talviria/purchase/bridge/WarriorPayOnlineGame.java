/*
 * Runs one online-game purchase through the Google Play channel and reports its revenue to several
 * analytics services. pay stores the product, amount, order and user in instance fields and
 * reports state 1, and the channel's purchase callback then reads those same fields for the
 * Adjust, first-purchase, WarriorAnalytics, user-property and Firebase reports before starting
 * order verification. init must run first: it sets up the Google Play channel and loads the
 * category product lists, and pay and pullProductInfoList fail with code 1001 until it has. All
 * reported revenue is the product amount scaled by m_RevenueCoefficient.
 */
package com.talviria.purchase.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.paychannel.WarriorGooglePayChannel;
import com.talviria.paychannel.WarriorPayGetProductListCallback;
import com.talviria.paychannel.WarriorPayPurchaseCallback;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueTracker;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueType;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网游使用支付类
 */
public class WarriorPayOnlineGame {
    private static final String TAG = "WarriorPayOnlineGame";

    //订单校验次数
    private int m_TotalVerifyNum = 0;
    /**
     * Set from the channel's success callback and passed to verifyOrder.
     */
    private Purchase m_CurrentPurchase = null; //当前正在校验的支付信息

    private String m_CurrentProductId = ""; //当前支付的产品ID
    private double m_CurrentProductAmount = 0; //当前支付的产品价格
    private String m_CurrentGameOrderId = ""; //当前支付的游戏方订单ID
    private String m_CurrentSerialId = ""; //平台订单ID
    /**
     * Every reported revenue is m_CurrentProductAmount times this, e.g. a 9.99 product is reported
     * as 6.993 USD.
     */
    private float m_RevenueCoefficient = 0.7f; //收益系数  默认70%
    private String m_CurrentUserId = ""; //当前用户ID
    /**
     * Filled once by initExtraAnalyticsProductConfig; event2Adjust uses these three lists to pick
     * an extra category event.
     */
    private List<String> m_GemProductIdList = new ArrayList<String>();// 钻石商品列表
    private List<String> m_AdFreeProductIdList = new ArrayList<String>();// 去广告商品列表
    private List<String> m_PackProductIdList = new ArrayList<String>();// 礼包商品列表

    private Activity m_Activity = null;
    private String[] m_DbPurchaseFields = null;
    private String m_PurchaseDataTable = "warrior_pay_bridge";
    private Map<String, String> m_PurchaseOrderMap = new HashMap<>();
    private static WarriorPayOnlineGame m_Inst = null;
    private WarriorPayBridgeCallback m_WarriorPayCallback;

    private boolean m_Inited = false;// 是否已经初始化

    /**
     * Lazily creates the one shared instance on the first call and returns it afterwards, so all
     * purchase state lives in a single object.
     */
    public static WarriorPayOnlineGame getInstance() {
        if (null == m_Inst) {
            m_Inst = new WarriorPayOnlineGame();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        // A repeated init is ignored and keeps the first activity, so the product lists are never
        // filled twice.
        if (m_Inited) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "init: 重复初始化");
            }
            return;
        }
        m_Activity = act;

        WarriorGooglePayChannel.getInstance().init(act);

        initExtraAnalyticsProductConfig();

        // Set only after the channel and product lists are ready, so the m_Inited checks in pay
        // and pullProductInfoList also ensure that setup is complete.
        m_Inited = true;
    }

    /**
     * 初始化AF相关配置
     */
    private void initExtraAnalyticsProductConfig() {

        // Each config value is a comma-separated id list; an empty value leaves its list empty.
        // Ids are not trimmed, so "a, b" stores "a" and " b", and the second will not match the
        // product id "b".
        String gemProductIds = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_gem");
        if (!gemProductIds.equals("")) {
            String[] ids = gemProductIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                m_GemProductIdList.add(ids[i]);
            }
        }
        String adFreeProductIds = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_ad_free");
        if (!adFreeProductIds.equals("")) {
            String[] ids = adFreeProductIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                m_AdFreeProductIdList.add(ids[i]);
            }
        }
        String packProductIds = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_pack");
        if (!packProductIds.equals("")) {
            String[] ids = packProductIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                m_PackProductIdList.add(ids[i]);
            }
        }
    }

    private void event2Adjust() {
        // Adjust gets two events for every purchase, a "purchase" event and the total-pay event,
        // both carrying the scaled revenue, product id, platform order id and role-creation time.
        // A missing event from WarriorAdjust skips only that report.
        double price = m_CurrentProductAmount * m_RevenueCoefficient;
        AdjustEvent purchaseEvent = WarriorAdjust.getInstance().getAdjustEvent("purchase");
        if (purchaseEvent != null) {
            purchaseEvent.setRevenue(price, "USD");
            purchaseEvent.addCallbackParameter("wre_product_id", m_CurrentProductId);
            purchaseEvent.addCallbackParameter("wre_order_id", m_CurrentSerialId);
            purchaseEvent.addCallbackParameter("wre_create_role_time", String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
            Adjust.trackEvent(purchaseEvent);
        }

        AdjustEvent purchaseAJTotalPayEvent = WarriorAdjust.getInstance().getAdjustTotalAJEvent();
        if (purchaseAJTotalPayEvent != null) {
            purchaseAJTotalPayEvent.setRevenue(price, "USD");
            purchaseAJTotalPayEvent.addCallbackParameter("wre_product_id", m_CurrentProductId);
            purchaseAJTotalPayEvent.addCallbackParameter("wre_order_id", m_CurrentSerialId);
            purchaseAJTotalPayEvent.addCallbackParameter("wre_create_role_time", String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
            Adjust.trackEvent(purchaseAJTotalPayEvent);
        }

        // 这里如果发现也是商品表中的商品会进行单独上报
        if (m_GemProductIdList.contains(m_CurrentProductId)) {
            AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("gem");
            if (event != null) {
                event.setRevenue(price, "USD");
                Adjust.trackEvent(event);
            }
        } else if (m_AdFreeProductIdList.contains(m_CurrentProductId)) {
            AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("ad_free");
            if (event != null) {
                event.setRevenue(price, "USD");
                Adjust.trackEvent(event);
            }
        } else if (m_PackProductIdList.contains(m_CurrentProductId)) {
            AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("pack");
            if (event != null) {
                event.setRevenue(price, "USD");
                Adjust.trackEvent(event);
            }
        }
    }


    private void eventFirstPurchase() {
        // Only the first purchase within 48 hours (172800 s) of role creation is reported, e.g.
        // created at T, a purchase at T+172800 counts and at T+172801 does not. The record is set
        // to "1" before the event is looked up, so even with no "first_purchase" event configured,
        // later purchases are not checked again.
        String isFirst = WarriorGameInfo.getInstance().getFirstPurchaseRecord();
        long currentTimeStamp = System.currentTimeMillis() / 1000;// second
        long createRoleTimeStamp = WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
        // 只统计创角后48小时内的首次购买
        if (!isFirst.equals("1") && (currentTimeStamp - createRoleTimeStamp) <= 172800) {
            WarriorGameInfo.getInstance().setFirstPurchaseRecord("1");
            double price = m_CurrentProductAmount * m_RevenueCoefficient;
            AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("first_purchase");
            if (event != null) {
                event.setRevenue(price, "USD");
                Adjust.trackEvent(event);
            }
        }
    }

    /**
     * purchase_state follows the flow: 1 when pay starts, 2 when the channel reports success, 3
     * when verification finishes.
     */
    private void event2WarriorAnalytics(int purchase_state) {
        double price = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> data = new HashMap<>();
        data.put("product_id", m_CurrentProductId);
        data.put("price", price);
        data.put("state", purchase_state);
        data.put("purchase_website", 2);
        WarriorAnalytics.getInstance().event("purchase", data);
    }

    private void event2TAUserProperty() {

        try {
            double price = m_CurrentProductAmount * m_RevenueCoefficient;
            JSONObject user_add_json = new JSONObject();
            // With "add" these values are added to the user's running totals, so each purchase
            // adds its scaled price and one to the count. "setOnce" keeps only the first payment
            // time, formatted in GMT+8.
            user_add_json.put("total_pay_amount", price);
            user_add_json.put("total_pay_count", 1);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", user_add_json);

            JSONObject user_setOnce_json = new JSONObject();
            user_setOnce_json.put("first_pay_time", WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", user_setOnce_json);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    private void event2FirebaseTotalAds() {
        // Purchase revenue is sent to Firebase under the "Total_Ads_Revenue" name and is also
        // added to the total-revenue tracker as PURCHASE.
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Bundle admobTaReport = new Bundle();
        admobTaReport.putDouble("value", revenue);
        admobTaReport.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", admobTaReport);

        WarriorTotalRevenueTracker.getInstance().addRevenue(WarriorTotalRevenueType.PURCHASE, revenue);
    }

    /**
     * google 支付
     */
    private void doGooglePay() {

        // The callbacks forward to m_WarriorPayCallback, which pay sets, so pay must run first.
        WarriorGooglePayChannel.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, m_CurrentUserId, new WarriorPayPurchaseCallback() {

            @Override
            public void onSuccess(Purchase p) {
                // All revenue reports go out as soon as the channel reports success, before
                // verifyOrder runs.
                event2Adjust();
                eventFirstPurchase();
                event2WarriorAnalytics(2);
                event2TAUserProperty();
                event2FirebaseTotalAds();
                m_CurrentPurchase = p;
                // The attempt counter is reset here, and verifyOrder's increment makes this first
                // attempt count as 1.
                m_TotalVerifyNum = 0;
                verifyOrder(m_CurrentPurchase);
            }

            @Override
            public void onFailed(String errorCode) {
                // errorCode must be a decimal integer string, because Integer.parseInt is applied
                // to it.
                m_WarriorPayCallback.onFailed(Integer.parseInt(errorCode), "google支付失败");
            }

            @Override
            public void onQueryOrder() {
                m_WarriorPayCallback.onQueryOrder();
            }

            @Override
            public void onCancel() {
                m_WarriorPayCallback.onCancel();
            }
        });
    }

    private void verifyOrder(Purchase purchaseInfo) {

        // Counts verification attempts for the current purchase. The raw purchase JSON and
        // signature are logged only in debug mode.
        m_TotalVerifyNum++;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "开始校验订单->dataJson:" + purchaseInfo.getOriginalJson() + "; signature:" + purchaseInfo.getSignature());
        }
    }

    private void verifyOrderFinish() {
        // Reports state 3 and then tells the game the purchase succeeded, passing "0".
        event2WarriorAnalytics(3);
        m_WarriorPayCallback.onSuccess("0");
    }

    public void pullProductInfoList(List<String> productList, WarriorPayGetProductListCallback callback) {
        if (!m_Inited) {
            // Before init this reports "1001" to the callback and does not call the channel.
            callback.onFailed("1001");
            return;
        }
        WarriorGooglePayChannel.getInstance().pullProductInfoList(productList, callback);
    }

    /**
     * 网游服支付接口
     * @param productId 商品ID
     * @param productAmount 商品金额
     * @param gameOrderId 游戏方订单ID
     * @param uid 用户Uid
     * @param callback 回调
     */
    public void pay(String productId, double productAmount, String payType, String gameOrderId, String uid, String extraParam, WarriorPayBridgeCallback callback) {
        if (!m_Inited) {
            callback.onFailed(1001, "Not init");
            return;
        }

        // These must be stored before event2WarriorAnalytics(1), which reads them for the state-1
        // report.
        m_CurrentProductId = productId;
        m_CurrentProductAmount = productAmount;
        m_WarriorPayCallback = callback;

        event2WarriorAnalytics(1);

        Map<String, Object> payParam = new HashMap<String, Object>();
        payParam.put("productId", productId);
        payParam.put("amount", productAmount);
        payParam.put("type", "1");

        m_CurrentGameOrderId = gameOrderId;
        m_CurrentSerialId = gameOrderId;
        m_CurrentUserId = uid;
    }
}
