/*
 * Runs one in-app purchase from start to finish and reports its revenue to the analytics services.
 * pay() asks the game server to create an order, then the purchase system creates a serial, and
 * payByChannel() starts the Google Play purchase. A successful purchase fires the revenue events
 * and then goes through verifyOrder() and verifyOrderFinish(), which has the game server consume
 * the order. All steps share the per-purchase fields of one singleton, so only one purchase can be
 * in flight at a time; clearTempData() resets them on every terminal outcome.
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
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.purchase.WarriorGameServerPurchase;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCreateOrderCallback;
import com.talviria.paychannel.WarriorGooglePayChannel;
import com.talviria.paychannel.WarriorPayGetProductListCallback;
import com.talviria.paychannel.WarriorPayPurchaseCallback;
import com.talviria.purchase.WarriorPurchaseCommonCallback;
import com.talviria.purchase.WarriorPurchaseSystem;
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
 * 充值接口桥接
 * */
public class WarriorPayBridge {

    //---------------------------------------------------------------------
    private static final String TAG = "WarriorPayBridge";

    /**
     * Created lazily by getInstance() and never replaced, so every caller shares the same
     * per-purchase state.
     */
    private static WarriorPayBridge m_Inst;

    /**
     * Counts the verification attempts for the current purchase. It is reset to 0 just before the
     * first verifyOrder() call and again when verification gives up.
     */
    private int m_TotalVerifyNum = 0;
    private Purchase m_CurrentPurchase = null; //google purchase
    private String m_CurrentProductId = "";
    private String m_PurchasePos = "";
    private double m_CurrentProductAmount = 0.00;
    /**
     * Order id returned by the game server. Only the final consume step in verifyOrderFinish()
     * uses it.
     */
    private String m_CurrentGameOrderId = "";
    /**
     * Serial returned by the purchase system. It is passed to Google Play and sent with every
     * verification request.
     */
    private String m_CurrentSerialId = "";
    /**
     * The caller's callback for the purchase in flight; clearTempData() sets it to null once an
     * outcome has been delivered.
     */
    private WarriorPayBridgeCallback m_WarriorPayCallback;

    /**
     * Share of the price reported as revenue. For example, a 4.99 product is reported as 4.99 *
     * 0.7 = 3.493 in most events, while the full-price events use the raw amount.
     */
    private float m_RevenueCoefficient = 0.7f;  //渠道抽成

    private Activity m_Activity = null;

    private String[] m_DbPurchaseFields = null;
    private String m_PurchaseDataTable = "warrior_pay_bridge";

    private Map<String, String> m_PurchaseOrderMap = new HashMap<String, String>();

    private boolean m_Inited = false;

    //---------------------------------------------------------------------
    public static WarriorPayBridge getInstance() {
        // Lazy creation without locking, so the first call is expected to come from a single
        // thread.
        if(m_Inst == null) {
            m_Inst = new WarriorPayBridge();
        }

        return m_Inst;
    }

    //初始化
    public void init(Activity activity) {
        // A second init() leaves the original Activity and channel setup in place.
        if(m_Inited) {
            if(WarriorGame.getInstance().getDebugMode()) Log.d(TAG, "init: 重复初始化");
            return;
        }

        m_Activity = activity;
        //init google pay sdk
        WarriorGooglePayChannel.getInstance().init(activity);
        // Set only after the Google channel is initialised; until then pay() and
        // pullProductInfoList() fail with 1001.
        m_Inited = true;
    }

    /**
     * Clears the ids, amount and callback after an outcome; m_CurrentPurchase, m_PurchasePos and
     * m_TotalVerifyNum are left as they are.
     */
    private void clearTempData() {
        m_CurrentGameOrderId = null;
        m_CurrentSerialId = null;
        m_CurrentProductId = null;
        m_CurrentProductAmount = 0;
        m_WarriorPayCallback = null;
        m_CurrentPurchase = null;
    }

    //----------------------------------------------------------------
    //事件广播
    private void event2Adjust() {
    	// Sends several Adjust events for one successful purchase. Every event except the
    	// full-price one carries the reduced revenue, e.g. 1.99 becomes 1.393 USD.
    	double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        //purchase event
        AdjustEvent adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("purchase");
        if(adjustEvent != null) {
            adjustEvent.setRevenue(revenue, "USD");
            adjustEvent.addCallbackParameter("wre_product_id", m_CurrentProductId);
            adjustEvent.addCallbackParameter("wre_order_id", m_CurrentSerialId);
            long sTime = WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
            adjustEvent.addCallbackParameter("wre_create_role_time", String.valueOf(sTime));
            Adjust.trackEvent(adjustEvent);
        }
        //tiktok
        WarriorTiktok.getInstance().trackTTEventPurchase(revenue);

        //total_aj
        AdjustEvent adj_total = WarriorAdjust.getInstance().getAdjustTotalAJEvent();
        if(adj_total != null) {
            adj_total.setRevenue(revenue, "USD");
            adj_total.addCallbackParameter("wre_product_id", m_CurrentProductId);
            adj_total.addCallbackParameter("wre_order_id", m_CurrentSerialId);
            long sTime = WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
            adj_total.addCallbackParameter("wre_create_role_time", String.valueOf(sTime));
            Adjust.trackEvent(adj_total);
        }

        //internal_purchase_full_price
        AdjustEvent adjFullPrice = WarriorAdjust.getInstance().getAdjustEvent("internal_purchase_full_price");
        if(adjFullPrice != null) {
            adjFullPrice.setRevenue(m_CurrentProductAmount, "USD");
            adjFullPrice.addCallbackParameter("wre_product_id", m_CurrentProductId);
            adjFullPrice.addCallbackParameter("wre_order_id", m_CurrentSerialId);
            long sTime = WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
            adjFullPrice.addCallbackParameter("wre_create_role_time", String.valueOf(sTime));
            Adjust.trackEvent(adjFullPrice);
        }

        // Matches amounts within 0.02 of 1.99; for example, 1.99 and 2.00 both count as a pack.
        if(Math.abs(m_CurrentProductAmount - 1.99) < 0.02) {   //pack event
            AdjustEvent ae_pack = WarriorAdjust.getInstance().getAdjustEvent("pack");
            if(ae_pack != null) {
                ae_pack.setRevenue(revenue, "USD");
                Adjust.trackEvent(ae_pack);
            }
        }

        // The gem and ad_free branches split on 9.99, so exactly one of the two fires: 9.99 goes
        // to gem and 14.99 goes to ad_free.
        if(m_CurrentProductAmount <= 9.99) {   //gem event
            AdjustEvent gemEvent = WarriorAdjust.getInstance().getAdjustEvent("gem");
            if(gemEvent != null) {
                gemEvent.setRevenue(revenue, "USD");
                Adjust.trackEvent(gemEvent);
            }
        }

        if(m_CurrentProductAmount > 9.99) {   //ad free event
            AdjustEvent ad_free = WarriorAdjust.getInstance().getAdjustEvent("ad_free");
            if(ad_free != null) {
                ad_free.setRevenue(revenue, "USD");
                Adjust.trackEvent(ad_free);
            }
        }
    }

    //首充事件
    private void eventFirstPurchase() {
        // The stored record turns to "1" once first_purchase has been handled, so the event is
        // sent at most once per stored record.
        String firstPurchaseRec = WarriorGameInfo.getInstance().getFirstPurchaseRecord();
        if(!firstPurchaseRec.equals("1")) {
            long curSec = System.currentTimeMillis() / 1000;
            // Purchases made more than 172800 seconds (48 hours) after role creation return before
            // the record is written. Any later purchase is then also past the window, so the event
            // never fires.
            long firstSec = WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
            //later than 48 hours, do nothing
            if(curSec - firstSec > 48 * 60 * 60) return;

            //first purchase record it
            WarriorGameInfo.getInstance().setFirstPurchaseRecord("1");

            // The record is already written at this point, so a missing Adjust event still counts
            // as the first purchase.
            double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
            AdjustEvent adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("first_purchase");
            if(adjustEvent != null) {
                adjustEvent.setRevenue(revenue, "USD");
                Adjust.trackEvent(adjustEvent);
            }
        }
    }

    private void event2WarriorAnalytics(int state){
    	// Called at every stage of the flow with the current amount. Before the game server has
    	// replied, the amount is still 0, so the state-1 event reports a price of 0.
    	double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> map = new HashMap<>();
        if(m_CurrentPurchase != null) map.put("channel_order_id", m_CurrentPurchase.getOrderId());
        map.put("product_id", m_CurrentProductId);
        map.put("price", revenue);
        map.put("state", state);   //1发起充值，2 google支付成功，3内部验证订单完成，4游戏服消耗订单完成
        map.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
        map.put("pos", m_PurchasePos);
        map.put("purchase_website", 2);

        WarriorAnalytics.getInstance().event("purchase", map);
    }

    private void event2TAUserProperty() {
        try {
            // The reduced revenue is added to the running totals together with a count of 1, and
            // the first payment time is written with the "setOnce" mode.
            double revenue = m_CurrentProductAmount * m_RevenueCoefficient;

            JSONObject addObj = new JSONObject();
            addObj.put("total_pay_amount", revenue);
            addObj.put("total_pay_count", 1);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", addObj);

            JSONObject onceObj = new JSONObject();
            // The timestamp is formatted in the GMT+8 zone, not the device's own zone.
            onceObj.put("first_pay_time", WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", onceObj);
        }catch (JSONException e){
            Log.e(TAG, e.getMessage());
        }
    }

    //total_Ads_Revenue
    private void event2FirebaseTotalAds() {
        // Sends the purchase revenue to Firebase as part of the combined revenue figure and also
        // adds it to the local total-revenue tracker under PURCHASE.
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Bundle bundle = new Bundle();
        bundle.putDouble("value", revenue);
        bundle.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", bundle);
        WarriorTotalRevenueTracker.getInstance().addRevenue(WarriorTotalRevenueType.PURCHASE, revenue);
    }

    private void event2Firebase() {
        // Sends two Firebase events: internal_app_purchase with the reduced revenue and
        // internal_purchase_full_price with the undiscounted amount.
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        //internal_app_purchase
        Bundle bundle_revenue = new Bundle();
        bundle_revenue.putDouble("value", revenue);
        bundle_revenue.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("internal_app_purchase", bundle_revenue);

        //internal_purchase_full_price
        Bundle bundle_fullprice_rev = new Bundle();
        bundle_fullprice_rev.putDouble("value", m_CurrentProductAmount);
        bundle_fullprice_rev.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("internal_purchase_full_price", bundle_fullprice_rev);
    }

    private void eventRestoreOrder(int state, String gameOrder, String channelOrder, String productId) {
        //restore_purchase
        JSONObject obj = new JSONObject();
        try {
            obj.put("state", state);
            obj.put("game_order", gameOrder);
            obj.put("channel_order", channelOrder);
            obj.put("product_id", productId);
            WarriorAnalytics.getInstance().event("restore_purchase", obj);
        }catch (Exception e) {
        }
    }

    //----------------------------------------------------------------
    //渠道google连接成功,充值
    private void payByChannel() {
        // Requires m_CurrentProductId and m_CurrentSerialId to have been set by the two
        // create-order steps in pay(). The serial ties the Google purchase to the purchase-system
        // order.
        WarriorGooglePayChannel.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, WarriorGameServerLogin.getInstance().getUserId(), new WarriorPayPurchaseCallback() {
            @Override
            public void onSuccess(Purchase purchase) {
                // The revenue events fire as soon as Google reports success, before the server has
                // verified or consumed the order.
                event2Adjust();
                eventFirstPurchase();
                event2WarriorAnalytics(2);
                event2TAUserProperty();
                event2FirebaseTotalAds();
                event2Firebase();
                m_CurrentPurchase = purchase;
                // Resets the attempt counter so the first verifyOrder() call counts as attempt 1.
                m_TotalVerifyNum = 0;
                verifyOrder(m_CurrentPurchase);
            }

            @Override
            public void onFailed(String code) {
                // The channel reports its error code as a string; it is parsed to an int for the
                // caller's callback.
                m_WarriorPayCallback.onFailed(Integer.parseInt(code), "google支付失败");
                clearTempData();
            }

            @Override
            public void onQueryOrder() {
                // Query and cancel results are forwarded only while a callback is still
                // registered.
                if(m_WarriorPayCallback != null) {
                    m_WarriorPayCallback.onQueryOrder();
                    clearTempData();
                }
            }

            @Override
            public void onCancel() {
                if(m_WarriorPayCallback != null) {
                    m_WarriorPayCallback.onCancel();
                    clearTempData();
                }
            }
        });
    }

    //内部服务器验证订单
    private void verifyOrder(Purchase purchase) {
        // Counts this attempt before sending. On failure the method calls itself again, up to 5
        // attempts in total for one purchase.
        m_TotalVerifyNum += 1;
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "开始校验订单->dataJson:" + purchase.getOriginalJson() + "; signature:" + purchase.getSignature());
        }

        Map<String, Object> map = new HashMap<>();
        map.put("serialId", m_CurrentSerialId);
        // Sends the raw Google purchase JSON and its signature so the purchase system can check
        // the purchase against the serial.
        map.put("dataJson", purchase.getOriginalJson());
        map.put("sign", purchase.getSignature());
        map.put("type", "0");

        WarriorPurchaseSystem.getInstance().verifyOrder(map, new WarriorPurchaseCommonCallback() {
            @Override
            public void onSuccess(String... param) {
                verifyOrderFinish();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // On the fifth failure the latest error is passed to the caller and the counter
                // goes back to 0.
                if(m_TotalVerifyNum >= 5) {
                    m_TotalVerifyNum = 0;
                    m_WarriorPayCallback.onFailed(errorCode, errorMsg);
                    clearTempData();
                } else {
                    // Retries with the stored purchase right away, with no delay between attempts.
                    if(m_CurrentPurchase != null) {
                        verifyOrder(m_CurrentPurchase);
                    } else {
                        m_WarriorPayCallback.onFailed(errorCode, errorMsg);
                        clearTempData();
                    }
                }
            }

            @Override
            public void onThrow(String msg) {
                // Code 6002 marks an exception during verification; no retry is made.
                m_WarriorPayCallback.onFailed(6002, msg);
                clearTempData();
            }
        });
    }

    //校验支付完成,服务端消耗订单
    private void verifyOrderFinish() {
        // Runs only after the purchase system has accepted the purchase. The game server is then
        // asked to consume the order so the item can be delivered.
        event2WarriorAnalytics(3);

        Map<String, Object> map = new HashMap<>();
        // Consumes by the game-server order id, not by the purchase-system serial used in the
        // steps before.
        map.put("serialId", m_CurrentGameOrderId);
        map.put("isNewPurchaseSys", 1);

        WarriorGameServerPurchase.getInstance().costOrder(map, new WarriorGameServerPurchaseCostOrderCallback() {
            @Override
            public void onSuccess(String msg, String serialId) {
                event2WarriorAnalytics(4);
                // The caller receives the serial that the game server returns from the consume
                // call.
                m_WarriorPayCallback.onSuccess(serialId);
                clearTempData();
            }

            @Override
            public void onFailed(String code) {
                m_WarriorPayCallback.onFailed(Integer.parseInt(code), "消耗订单失败");
                clearTempData();
            }
        });
    }

    //------------------------------------------------------------------
    //获取产品信息列表
    public void pullProductInfoList(List<String> productList, WarriorPayGetProductListCallback getProductInfoCallback) {
        // Fails with "1001" before init() has run, just as pay() does.
        if(!m_Inited) {
            getProductInfoCallback.onFailed("1001");
            return;
        }

        WarriorGooglePayChannel.getInstance().pullProductInfoList(productList, getProductInfoCallback);
    }

    //充值
    public void pay(String productId, double money,String currencyCode, String position, String extraInfo, WarriorPayBridgeCallback payCallback){
        // Refuses with 1001 before init(); in that case no state is changed and no analytics event
        // is sent.
        if(!m_Inited) {
            payCallback.onFailed(1001, "Not init");
            return;
        }

        m_PurchasePos = position;
        m_CurrentProductId = productId;
        // The amount is 0 until the game server returns the real product amount in createOrder's
        // onSuccess.
        m_CurrentProductAmount = 0.00;
        m_WarriorPayCallback = payCallback;

        event2WarriorAnalytics(1);

        Map<String, Object> map = new HashMap<>();
        map.put("productId", productId);
        map.put("amount", money);
        map.put("currency", currencyCode);
        map.put("type", "1");
        map.put("extra", extraInfo);

        // 1、Create Order
        WarriorGameServerPurchase.getInstance().createOrder(map, new WarriorGameServerPurchaseCreateOrderCallback() {
            @Override
            public void onSuccess(String serialId, double productAmount,String gameOrderMsg) {
                m_CurrentGameOrderId = serialId;
                // From here on every revenue calculation uses the amount set by the server, not
                // the money value passed in by the caller.
                m_CurrentProductAmount = productAmount;

                Map<String, Object> createMap = new HashMap<>();
                createMap.put("userId", WarriorGameServerLogin.getInstance().getUserId());
                createMap.put("rechargeId", m_CurrentGameOrderId);
                createMap.put("productId", productId);
                // The purchase system receives the caller's amount as a string, while the game
                // server received it as a double.
                createMap.put("amount",  String.valueOf(money));
                createMap.put("currency", currencyCode);
                createMap.put("rechargeInfo", extraInfo);
                createMap.put("type", "0");

                WarriorPurchaseSystem.getInstance().createOrder(createMap, new WarriorPurchaseCommonCallback() {
                    @Override
                    public void onSuccess(String... param) {
                        // The purchase system's first returned value is the serial used for the
                        // Google purchase and for verification.
                        m_CurrentSerialId = param[0];
                        if(WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "充值创建订单成功");

                        payByChannel();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        m_WarriorPayCallback.onFailed(errorCode, errorMsg);
                        clearTempData();
                    }

                    @Override
                    public void onThrow(String msg) {
                        // Code 6001 marks an exception while the purchase-system order was being
                        // created.
                        m_WarriorPayCallback.onFailed(6001, msg);
                        clearTempData();
                    }
                });

            }

            @Override
            public void onFailed(String code) {
                // The game server's string code is parsed to an int; the message names the
                // game-server order step.
                m_WarriorPayCallback.onFailed(Integer.parseInt(code), "游戏服创建订单失败");
                clearTempData();
            }
        });
    }
}
