/*
 * Runs a Google Play in-app purchase from start to finish. It creates an order on the game server,
 * launches the Play payment, verifies the receipt on the server with retries, consumes the order
 * on the server, and then reports the result to the caller's callback. Each step calls the next
 * from its success callback. All steps share the singleton's fields for the current product,
 * serial id, amount, Purchase and caller callback, so one purchase is tracked at a time and
 * clearTempData ends each run. Serial ids waiting for server consumption are mirrored in a SQLite
 * table and an in-memory map, and the map is reloaded at init.
 */
package com.talviria.gameServer.purchase.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.purchase.WarriorGameServerPurchase;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCreateOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseVerifyOrderCallback;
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
 * Every public method except getInstance returns early or fails until init has run, because init
 * sets up the pay channel, the table column names and the pending-order map.
 */
public class WarriorPay {
    private static final String TAG="WarriorPay";
    private static WarriorPay m_Inst; //利用单例设计模式
    /**
     * Creates the single instance on the first call; all callers share its per-purchase fields.
     */
    public static WarriorPay getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorPay();
        }
        return m_Inst;
    }
    private boolean m_isInited=false; //SDK是否初始化完毕

    /**
     * Counts verify requests for the current Purchase; it is reset to 0 when payment succeeds and
     * when the retry limit is hit.
     */
    private int m_TotalVerifyNum =0; //验证订单调用后台次数
    private Purchase m_CurrentPurchase=null; //当前的购买记录
    private String m_CurrentProductId="";
    private String m_PurchasePos=""; //购买的位置
    private double m_CurrentProductAmount = 0;
    private String m_CurrentSerialId=""; //当前订单号
    /**
     * Multiplies the server-reported amount for every revenue figure except the full-price events,
     * so a 1.99 order reports 1.99 * 0.7 = 1.393.
     */
    private float m_RevenueCoefficient = 0.7f; //收益系数 一般是0.7
    private WarriorPayCallback m_WarriorPayCallback;
    private Activity m_Activity = null;
    /**
     * Holds the column names id, serialId and productId, assigned in createPurchaseDataTable; it
     * stays null until init runs, so the add and delete methods depend on init having happened.
     */
    private String[] m_DbPurchaseFields=null;
    private String m_PurchaseDataTable = "warrior_game_purchase"; //记录本地内购信息
    /**
     * Maps serial id to product id for orders sent for verification but not yet consumed; kept in
     * step with the table.
     */
    private Map<String,String> m_PurchaseOrderMap = new HashMap<>(); //本地内购表内容
    /**
     * 初始化内购
     * @param activity
     */
    public void init(Activity activity){
        // A second init keeps the first Activity and does not repeat table creation or reloading.
        if(m_isInited){
            if(WarriorGame.getInstance().getDebugMode()){
                Log.d(TAG, "init: 重复初始化");
            }
            return;
        }
        m_isInited = true;
        m_Activity = activity;
        // The table must exist before launchAndReadDataTable queries it, hence this order.
        WarriorGooglePayChannel.getInstance().init(activity);
        createPurchaseDataTable();
        launchAndReadDataTable();
    }

    /**
     * 获取商品信息列表
     * @param productIdList 商品ID列表
     * @param callback 回调
     */
    public void pullProductInfoList(List<String> productIdList, final WarriorPayGetProductListCallback callback){
        // Before init the callback gets failure code 1001 and the channel is not queried.
        if(!m_isInited){
            callback.onFailed("1001");
            return;
        }
        WarriorGooglePayChannel.getInstance().pullProductInfoList(productIdList,callback);
    }

    /**
     * 调起支付并且进行发货流程
     * @param productId 商品ID
     * @param amount 商品金额
     * @param currency 货币单位
     * @param pos 统计商品购买点
     * @param param 预留字段
     * @param callback 回调
     */
    public void pay(String productId,double amount,String currency,String pos,String param,final WarriorPayCallback callback){
        if(!m_isInited){
            callback.onFailed("1001");
            return;
        }
        // When the channel reports orders that need a query, the caller is sent onQueryOrder and
        // no new order is created.
        if (WarriorGooglePayChannel.getInstance().isNeedQueryOrder()) {
            callback.onQueryOrder();
            return;
        }
        // The async callbacks read these fields later. The amount stays 0 until the server returns
        // the order amount, so the state-1 analytics event below reports a price of 0 and, with
        // the Purchase cleared, no channel order id.
        m_PurchasePos = pos; //先存起来 回调里要用
        m_CurrentProductId = productId;
        m_CurrentProductAmount = 0;
        m_WarriorPayCallback = callback;
        m_CurrentPurchase = null;
        event2WarriorAnalytics(1);
        Map<String,Object> data = new HashMap<>();
        data.put("productId",productId);
        data.put("amount",amount);
        data.put("type","1");
        data.put("currency",currency);
        data.put("extra",param);
        // The server's amount, not the caller's amount, becomes m_CurrentProductAmount and drives
        // all later revenue events.
        WarriorGameServerPurchase.getInstance().createOrder(data, new WarriorGameServerPurchaseCreateOrderCallback() {
            @Override
            public void onSuccess(String serialId, double amount, String outTime) {
                m_CurrentSerialId = serialId;
                m_CurrentProductAmount = amount;
                pullUpPayment();
            }

            @Override
            public void onFailed(String code) {
                m_WarriorPayCallback.onFailed(code);
                clearTempData();
            }
        });
    }

    /**
     * 调起支付
     */
    private void pullUpPayment(){
        // Passes the server serial id and the logged-in user id to the channel along with the
        // product id.
        WarriorGooglePayChannel.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, WarriorGameServerLogin.getInstance().getUserId(), new WarriorPayPurchaseCallback() {
            @Override
            public void onSuccess(Purchase purchase) {
                // The analytics calls run before verification, so revenue is reported even if the
                // server later rejects the receipt; the verify counter restarts at 0 for this
                // Purchase.
                m_CurrentPurchase = purchase;
                m_TotalVerifyNum =0;
                event2WarriorAnalytics(2);
                event2Adjust();
                eventFirstPurchase();
                event2TAUserProperty();
                event2FirebaseTotalAds();
                event2Firebase();
                verifyOrder(m_CurrentPurchase);
            }

            @Override
            public void onFailed(String code) {
                // The null checks skip the caller when clearTempData has already dropped the
                // callback.
                if (m_WarriorPayCallback != null) {
                    m_WarriorPayCallback.onFailed(code);
                    clearTempData();
                }
            }

            @Override
            public void onQueryOrder() {
                if (m_WarriorPayCallback != null) {
                    m_WarriorPayCallback.onQueryOrder();
                    clearTempData();
                }

            }

            @Override
            public void onCancel() {
                if (m_WarriorPayCallback != null) {
                    m_WarriorPayCallback.onCancel();
                    clearTempData();
                }
            }
        });
    }

    /**
     * 验证订单
     */
    private void verifyOrder(Purchase purchase){
        // Counts this attempt before sending, so the limit check in onFailed sees how many
        // requests have been made.
        m_TotalVerifyNum +=1;
        Map<String,Object> data = new HashMap<>();
        data.put("dataJson",purchase.getOriginalJson());
        data.put("sign",purchase.getSignature());
        data.put("serialId",m_CurrentSerialId);
        data.put("type",1);
        // Records the serial id before the request, so a failure leaves it stored; it is removed
        // only after the server consumes the order.
        addPurchaseOrderData(m_CurrentSerialId,m_CurrentProductId);//当前订单存一份到本地  成功了再删除
        WarriorGameServerPurchase.getInstance().verifyOrder(data, new WarriorGameServerPurchaseVerifyOrderCallback() {
            @Override
            public void onSuccess() {
                verifyOrderFinish();
            }

            @Override
            public void onFailed(String code) {
                // Retries at once until five attempts have failed. Attempts 1 to 4 each fail and
                // call verifyOrder again, and the fifth failure reports the code to the caller.
                // The pending-order record stays in the map and table in that case.
                if(m_TotalVerifyNum >=5){
                    m_TotalVerifyNum =0;
                    m_WarriorPayCallback.onFailed(code);
                    clearTempData();
                }else{
                    // With no Purchase there is nothing to resend, so the failure is reported at
                    // once.
                    if(m_CurrentPurchase!=null){
                        verifyOrder(m_CurrentPurchase);
                    }else{
                        m_WarriorPayCallback.onFailed(code);
                        clearTempData();
                    }
                }
            }
        });
    }

    /**
     * 验证订单结束后 消耗订单
     */
    private void verifyOrderFinish(){
        // State 3 marks a successful server verification and is sent before the consume request.
        event2WarriorAnalytics(3);
        Map<String,Object> data = new HashMap<>();
        data.put("serialId",m_CurrentSerialId);
        WarriorGameServerPurchase.getInstance().costOrder(data, new WarriorGameServerPurchaseCostOrderCallback() {
            @Override
            public void onSuccess(String serialId,String orderId) {
                event2WarriorAnalytics(4);
                //删除本地内购订单数据信息
                deletePurchaseOrderData(m_CurrentSerialId);
                // The caller receives the product id and the orderId returned by the consume call,
                // not the serial id.
                m_WarriorPayCallback.onSuccess(m_CurrentProductId,orderId);
                clearTempData();
            }

            @Override
            public void onFailed(String code) {
                m_WarriorPayCallback.onFailed(code);
                clearTempData();
            }
        });
    }

    /**
     * 添加当前订单号数据到本地
     * @param serialId
     * @param productId
     */
    private void addPurchaseOrderData(String serialId,String productId){
        // Writes serialId into both the id and serialId columns, which is the match
        // launchAndReadDataTable requires when it reloads rows.
        m_PurchaseOrderMap.put(serialId,productId);
        Map<String,String> data = new HashMap<>();
        data.put(m_DbPurchaseFields[0],serialId);
        data.put(m_DbPurchaseFields[1],serialId);
        data.put(m_DbPurchaseFields[2],productId);
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db",m_PurchaseDataTable,data);
        if(WarriorGame.getInstance().getDebugMode()){
            Log.e(TAG,"存储内购数据到本地 订单号："+ serialId+"  productId"+productId);
        }
    }

    /**
     * 删除已验证的本地内购数据
     */
    public void deletePurchaseOrderData(String serialId) {
        // Does nothing before init or for a serial id not in the map, so table rows are deleted
        // only for ids known in memory.
        if (m_isInited && m_PurchaseOrderMap.containsKey(serialId)) {
            m_PurchaseOrderMap.remove(serialId);
            String where = m_DbPurchaseFields[0] + "=?";
            String[] whereValue = {serialId};
            WarriorSQLiteTools.getInstance().deleteData("warrior_sdk_db", m_PurchaseDataTable, where, whereValue);
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "删除本地内购订单号数据：" + serialId);
            }
        }
    }

    /**
     * 创建数据表
     */
    private void createPurchaseDataTable(){
        // These names are the keys used by every later create, insert, query and delete on the
        // table.
        m_DbPurchaseFields= new String[] {"id","serialId","productId"};
        Map<String,String> data = new HashMap<>();
        data.put(m_DbPurchaseFields[0],"varchar(20)");
        data.put(m_DbPurchaseFields[1],"varchar(20)");
        data.put(m_DbPurchaseFields[2],"varchar(30)");
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db",m_PurchaseDataTable,data);
    }

    /**
     * 读取数据表
     */
    private void launchAndReadDataTable(){
        // Reads all rows with no filter, ordering or limit; a null list leaves the map empty.
        List<Map<String,String>> list = WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db",m_PurchaseDataTable,m_DbPurchaseFields,null,null,null,null,null,null);
        if(list!=null){
            for(int i=0;i<list.size();i++){
                Map<String,String> temp = list.get(i);
                // Loads only rows whose id and serialId are equal, as written by
                // addPurchaseOrderData; the map then holds serialId to productId.
                if(TextUtils.equals(temp.get(m_DbPurchaseFields[0]),temp.get(m_DbPurchaseFields[1]))){
                    m_PurchaseOrderMap.put((String)temp.get(m_DbPurchaseFields[1]),(String)temp.get(m_DbPurchaseFields[2]));
                }
            }
            if(WarriorGame.getInstance().getDebugMode()){
                Log.d(TAG, "本地沒有消耗的订单列表: "+JSON.toJSONString(m_PurchaseOrderMap));
            }
        }
    }

    /**
     * 获取没有消耗的游戏内购商品订单数据
     * @return
     */
    public List<Map<String,String>> getNotCostProductData(){
        // Builds one entry per pending serial id, with the productId from the map and an empty
        // orderId.
        List<Map<String,String>> data = new ArrayList<>();
        for (String key:m_PurchaseOrderMap.keySet()) {
            Map<String,String> temp = new HashMap<>();
            temp.put("serialId",key);
            temp.put("productId",m_PurchaseOrderMap.get(key));
            temp.put("orderId","");
            data.add(temp);
        }
        return data;
    }
    /**
     * 清空临时数据
     */
    private void clearTempData(){
        // Resets the per-order fields and drops the caller callback. m_CurrentPurchase and
        // m_PurchasePos are left as they are; pay overwrites both when the next purchase starts.
        m_CurrentSerialId="";
        m_CurrentProductId = null;
        m_CurrentProductAmount =0;
        m_WarriorPayCallback = null;
    }

    /**
     * 推送到Adjust
     */
    private void event2Adjust(){
        // Three events carry the product id, serial id and role creation time. The purchase event
        // and the total event get the scaled revenue, and internal_purchase_full_price gets the
        // unscaled amount. Each event is skipped when WarriorAdjust returns null for it.
        double revenue = m_CurrentProductAmount*m_RevenueCoefficient;
        AdjustEvent adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("purchase");
        if(adjustEvent!=null){
            adjustEvent.setRevenue(revenue,"USD");//按系数折算后的收益
            adjustEvent.addCallbackParameter("wre_product_id",m_CurrentProductId);
            adjustEvent.addCallbackParameter("wre_order_id",m_CurrentSerialId);
            adjustEvent.addCallbackParameter("wre_create_role_time",String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
            Adjust.trackEvent(adjustEvent);
        }
        adjustEvent = WarriorAdjust.getInstance().getAdjustTotalAJEvent();
        if(adjustEvent!=null){
            adjustEvent.setRevenue(revenue,"USD");//按系数折算后的收益
            adjustEvent.addCallbackParameter("wre_product_id",m_CurrentProductId);
            adjustEvent.addCallbackParameter("wre_order_id",m_CurrentSerialId);
            adjustEvent.addCallbackParameter("wre_create_role_time",String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
            Adjust.trackEvent(adjustEvent);
        }
        adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("internal_purchase_full_price");
        if(adjustEvent!=null){
            adjustEvent.setRevenue(m_CurrentProductAmount,"USD");//将金额改为全价的
            adjustEvent.addCallbackParameter("wre_product_id",m_CurrentProductId);
            adjustEvent.addCallbackParameter("wre_order_id",m_CurrentSerialId);
            adjustEvent.addCallbackParameter("wre_create_role_time",String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
            Adjust.trackEvent(adjustEvent);
        }
        //事件按照价格分组
        if(Math.abs(m_CurrentProductAmount-1.99)<0.02){
            // The price buckets overlap. Any amount strictly between 1.97 and 2.01 sends pack, so
            // 1.99 sends pack and also gem, because 1.99 is at most 9.99. An amount of 19.99 sends
            // only ad_free.
            adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("pack");
            if(adjustEvent!=null){
                adjustEvent.setRevenue(revenue,"USD");//按系数折算后的收益
                Adjust.trackEvent(adjustEvent);
            }
        }
        if(m_CurrentProductAmount<=9.99){
            adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("gem");
            if(adjustEvent!=null){
                adjustEvent.setRevenue(revenue,"USD");//按系数折算后的收益
                Adjust.trackEvent(adjustEvent);
            }
        }
        if(m_CurrentProductAmount>9.99){
            adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("ad_free");
            if(adjustEvent!=null){
                adjustEvent.setRevenue(revenue,"USD");//按系数折算后的收益
                Adjust.trackEvent(adjustEvent);
            }
        }
    }

    /**
     * 首次充值事件 创建角色48小时内有效
     */
    private void eventFirstPurchase(){
        // Fires at most once per stored record: after the first qualifying purchase the record is
        // "1" and later calls return here.
        if(WarriorGameInfo.getInstance().getFirstPurchaseRecord().equals("1")){
            return;
        }
        // 172800 seconds is 48 hours, and the comparison treats the role creation timestamp as
        // seconds. A role created 50 hours ago gives 180000 > 172800, so no event is sent and the
        // record is not set; later purchases then fail this check too.
        if(System.currentTimeMillis()/1000-WarriorGameInfo.getInstance().getCreateRoleTimeStamp()> 172800L){
            return;
        }
        WarriorGameInfo.getInstance().setFirstPurchaseRecord("1");
        double revenue = m_CurrentProductAmount*m_RevenueCoefficient;
        AdjustEvent adjustEvent = WarriorAdjust.getInstance().getAdjustEvent("first_purchase");
        if(adjustEvent!=null){
            adjustEvent.setRevenue(revenue,"USD");//按系数折算后的收益
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * 推送到Warrior的数据分析
     * state 1 发起购买 2 支付到账 3 服务器验证成功 4发货成功
     */
    private void event2WarriorAnalytics(int state){
        // The price is the scaled revenue; at state 1 the amount is still 0.
        double revenue = m_CurrentProductAmount*m_RevenueCoefficient;
        Map<String,Object> data = new HashMap<>();
        if(m_CurrentPurchase!=null){//谷歌支付的订单号
            data.put("channel_order_id",m_CurrentPurchase.getOrderId());
        }
        data.put("product_id",m_CurrentProductId);
        data.put("price",revenue);
        data.put("state",state);
        data.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
        data.put("pos",m_PurchasePos);
        data.put("purchase_website",2); //购买网站 2 代表googlePlay
        WarriorAnalytics.getInstance().event("purchase",data);
    }

    /**
     * 恢复购买订单 统计
     * @param state
     * @param gameOrderId
     * @param channelOrderId
     * @param productId
     */
    public void eventRestoreOrder(int state,String gameOrderId,String channelOrderId,String productId){
        // Errors while building or sending the JSON are swallowed.
        JSONObject data = new JSONObject();
        try {
            data.put("state",state);
            data.put("game_order",gameOrderId);
            data.put("channel_order",channelOrderId);
            data.put("product_id",productId);
            WarriorAnalytics.getInstance().event("restore_purchase",data);
        }catch (Exception e){}
    }

    /**
     * The "add" operation increments total_pay_amount and total_pay_count, while first_pay_time
     * uses "setOnce" and is formatted in the GMT+8:00 zone.
     */
    private void event2TAUserProperty(){
        try {
            double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
            JSONObject json = new JSONObject();
            json.put("total_pay_amount",revenue);
            json.put("total_pay_count",1);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", json);

            JSONObject json1=new JSONObject();
            long nowTime = System.currentTimeMillis();
            json1.put("first_pay_time", WarriorUtil.GetDateFormat(nowTime,"GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", json1);
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * Sends the scaled purchase revenue as Total_Ads_Revenue and also adds it to the PURCHASE
     * entry of the total revenue tracker.
     */
    private void event2FirebaseTotalAds(){
        double revenue = m_CurrentProductAmount*m_RevenueCoefficient;
        Bundle bundle = new Bundle();
        bundle.putDouble("value",revenue);
        bundle.putString("currency","USD");
        WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue",bundle);
        //计入总收益统计
        WarriorTotalRevenueTracker.getInstance().addRevenue(WarriorTotalRevenueType.PURCHASE,revenue);
    }

    /**
     * 推送到Firebase 只有下面两个事件
     */
    private void event2Firebase(){
        // internal_app_purchase gets the scaled revenue and internal_purchase_full_price gets the
        // unscaled amount, both labelled USD.
        double revenue = m_CurrentProductAmount*m_RevenueCoefficient;
        Bundle bundle = new Bundle();
        bundle.putDouble("value",revenue);
        bundle.putString("currency","USD");
        WarriorFirebaseAnalytics.getInstance().event("internal_app_purchase",bundle);
        Bundle bundle2 = new Bundle();
        bundle2.putDouble("value",m_CurrentProductAmount);
        bundle2.putString("currency","USD");
        WarriorFirebaseAnalytics.getInstance().event("internal_purchase_full_price",bundle2);
    }
}
