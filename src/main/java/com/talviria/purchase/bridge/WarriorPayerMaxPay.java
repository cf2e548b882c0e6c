/*
 * Runs one in-app purchase through a payment channel and a game server, then reports its revenue
 * to analytics. pay stores the order in singleton fields and asks the game server for an order.
 * Unless warrior_server_id is "0", it also creates an order in WarriorPurchaseSystem, and the
 * returned token drives payByChannel. After the channel reports success, verifyOrder checks the
 * order with up to five attempts, then verifyOrderFinish consumes it on the game server and calls
 * the caller's callback. The fields hold one purchase at a time and are reset by clearTempData
 * when a flow ends, and init must run before pay.
 */
package com.talviria.purchase.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.purchase.WarriorGameServerPurchase;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCreateOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseVerifyOrderCallback;
import com.talviria.payment.WarriorPayment;
import com.talviria.purchase.WarriorPurchaseCommonCallback;
import com.talviria.purchase.WarriorPurchaseSystem;
import com.talviria.purchase.paychannel.WarriorPayerMaxPayChannel;
import com.talviria.purchase.paychannel.WarriorPayerMaxPurchaseCallback;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueTracker;
import com.talviria.totalRevenueEvent.WarriorTotalRevenueType;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorPayerMaxPay {
    private static final String TAG = "WarriorPayerMaxPay";
    private static WarriorPayerMaxPay m_Inst = null;

    /**
     * Lazily creates the shared instance on first call, so every caller works on the same order
     * fields.
     */
    static public WarriorPayerMaxPay getInstance()
    {
        if(m_Inst == null)
            m_Inst = new WarriorPayerMaxPay();
        return m_Inst;
    }
    /**
     * Counts verification attempts for the current order; it is reset to 0 before the first
     * attempt and after giving up, and is compared against 5 to stop retrying.
     */
    private int m_TotalVerifyNum = 0;
    private String m_CurrentProductId = "";//游戏支付ID
    private String m_CurrentPayerMaxProductId = "";//payermax产品ID
    private String m_PurchasePos = "";
    private double m_CurrentProductAmount = 0;//only USD
    private double m_CurrentProductRUBPrice = 0;
    /**
     * Order id returned by the game server's createOrder; it is sent as serialId when verifying on
     * the "0" path and when consuming.
     */
    private String m_CurrentGameOrderId = "";
    /**
     * Serial id returned as args[0] by WarriorPurchaseSystem.createOrder; only the purchase-system
     * verify path and the channel call use it, and it is not set on the "0" path.
     */
    private String m_CurrentSerialId = "";

    /**
     * Read from game config in init; "0" selects the game-server-only order and verify path, any
     * other value goes through WarriorPurchaseSystem, and "1" also adds a flag to the consume
     * request.
     */
    private String m_warrior_server_id;

    /**
     * Multiplies the USD price for every net revenue value reported; for example 4.99 USD is
     * reported as about 3.493.
     */
    private float m_RevenueCoefficient = 0.70f;//收益系数


    //下单、支付、验证、消耗回调
    private WarriorPayerMaxPayBridgeCallback m_WarriorPayCallback;

    private Activity m_Activity = null;
    private boolean m_Inited = false;
    /**
     * Only the first call takes effect; later calls return early, so the activity and server id
     * cannot be replaced by calling again.
     */
    public void init(Activity activity)
    {
        if(m_Inited)
        {
            if(WarriorGame.getInstance().getDebugMode())
                Log.d(TAG, "init: 重复初始化");
            return;
        }
        m_Activity = activity;

        // The channel is initialised with the same activity before m_Inited is set, and pay checks
        // that flag.
        WarriorPayerMaxPayChannel.getInstance().init(m_Activity);
        m_warrior_server_id = WarriorGame.getInstance().getGameConfig("warrior_server_id");
        m_Inited = true;
    }

    /**
     * Ends a purchase by dropping the order fields and the caller's callback; m_PurchasePos and
     * m_TotalVerifyNum keep their values. It is called after the caller has been told the result.
     */
    private void clearTempData(){
        m_CurrentGameOrderId = null;
        m_CurrentSerialId = null;
        m_CurrentProductId = null;
        m_CurrentPayerMaxProductId = null;
        m_CurrentProductAmount = 0;
        m_CurrentProductRUBPrice = 0;
        m_WarriorPayCallback = null;

    }
    private void event2Adjust()
    {
        // Net value sent with each event; for example 19.99 USD gives 13.993.
        double _productPrice = m_CurrentProductAmount * m_RevenueCoefficient;

        // Matches prices strictly between 1.97 and 2.01; such a price also passes the next check,
        // so 1.99 sends both "pack" and "gem".
        if(Math.abs(m_CurrentProductAmount - 1.9900) < 0.02)//price
        {
            AdjustEvent _event = WarriorAdjust.getInstance().getAdjustEvent("pack");
            // An event name with no lookup result is skipped silently.
            if(_event != null)
            {
                _event.setRevenue(_productPrice, "USD");
                Adjust.trackEvent(_event);
            }
        }

        // Exactly one of "gem" and "ad_free" is sent, split at 9.99 USD with 9.99 itself on the
        // "gem" side.
        if(m_CurrentProductAmount<=9.9900)
        {
            AdjustEvent _event = WarriorAdjust.getInstance().getAdjustEvent("gem");
            if(_event != null)
            {
                _event.setRevenue(_productPrice, "USD");
                Adjust.trackEvent(_event);
            }
        }

        //adfree-----------------------------------------------------------------------

        if(m_CurrentProductAmount > 9.9900)
        {
            AdjustEvent _event = WarriorAdjust.getInstance().getAdjustEvent("ad_free");
            if(_event != null)
            {
                _event.setRevenue(_productPrice, "USD");
                Adjust.trackEvent(_event);
            }
        }
    }
    private void eventFirstPurchase()
    {
        // Once the stored record is "1" the first-purchase event is not sent again.
        if(WarriorGameInfo.getInstance().getFirstPurchaseRecord().equals("1"))
        {
            return;
        }

        long _curTime = System.currentTimeMillis()/1000L;
        // Only purchases within 172800 seconds of role creation count; a role created 100000 s ago
        // qualifies, one created 200000 s ago does not, and the record then stays unset.
        if(_curTime-WarriorGameInfo.getInstance().getCreateRoleTimeStamp() > 2*24*3600)
        {//创角时间戳，超过2天不算
            return;
        }

        // The record is written before the event is looked up, so a missing event still uses up
        // the first purchase.
        WarriorGameInfo.getInstance().setFirstPurchaseRecord("1");

        double _productPrice = m_CurrentProductAmount * m_RevenueCoefficient;

        AdjustEvent _event = WarriorAdjust.getInstance().getAdjustEvent("first_purchase");
        if(_event != null)
        {
            _event.setRevenue(_productPrice, "USD");
            Adjust.trackEvent(_event);
        }
    }
    /**
     * The state marks the stage reached: pay sends 1, paySuccessDot 2, verifyOrderFinish 3 and a
     * successful consume 4. The price is the net value, and purchase_website is always 3 here.
     */
    private void event2WarriorAnalytics(int orderState)
    {
        double _productPrice = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> _properties = new HashMap<>();
        _properties.put("product_id", m_CurrentProductId);
        _properties.put("payermax_product_id", m_CurrentPayerMaxProductId);
        _properties.put("price", _productPrice);
        _properties.put("state", orderState);
        _properties.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
        _properties.put("pos", m_PurchasePos);
        _properties.put("purchase_website", 3);
        WarriorAnalytics.getInstance().event("purchase", _properties);
    }
    private void event2TAUserProperty()
    {

        try {
            double _productPrice = m_CurrentProductAmount * m_RevenueCoefficient;
            // The "add" operation sends this order's net amount and a count of 1; the "setOnce"
            // operation carries the current time formatted in GMT+8 as first_pay_time.
            JSONObject _addProperties = new JSONObject();
            _addProperties.put("total_pay_amount", _productPrice);
            _addProperties.put("total_pay_count", 1);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add",_addProperties);

            JSONObject _setOnceProperties = new JSONObject();
            _setOnceProperties.put("first_pay_time",  WarriorUtil.GetDateFormat( System.currentTimeMillis(), "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce",_setOnceProperties);
        } catch (JSONException e) {
            // A JSON failure is only logged and the purchase flow continues.
            Log.e(TAG, e.getMessage());
        }
    }
    private void event2FirebaseTotalAds()
    {
        // Reports the net value both as a Firebase event and to WarriorTotalRevenueTracker under
        // the PURCHASE type.
        double _productPrice = m_CurrentProductAmount * m_RevenueCoefficient;
        Bundle _bundle = new Bundle();
        _bundle.putDouble("value", _productPrice);
        _bundle.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", _bundle);
        WarriorTotalRevenueTracker.getInstance().addRevenue(WarriorTotalRevenueType.PURCHASE, _productPrice);
    }
    private void event2Firebase()
    {
        double _productPrice = m_CurrentProductAmount * m_RevenueCoefficient;
        Bundle _bundle = new Bundle();
        _bundle.putDouble("value", _productPrice);
        _bundle.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("internal_app_purchase", _bundle);

        Bundle _bundle2 = new Bundle();
        // The second event carries the undiscounted USD price, for example 4.99 rather than 3.493.
        _bundle2.putDouble("value", m_CurrentProductAmount);
        _bundle2.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("internal_purchase_full_price", _bundle2);

    }

    private void payByChannel(String tokenId)
    {
        // Starts the channel payment with the game product id, the purchase-system serial id and
        // the token from order creation.
        WarriorPayerMaxPayChannel.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, tokenId, new WarriorPayerMaxPurchaseCallback() {
            // For a self-verified payment, revenue events fire here and verifyOrder is told so,
            // which stops verifyOrderFinish firing them again; otherwise they wait until
            // verification succeeds.
            @Override
            public void onSuccess(boolean bIsSelfVerify) {
                //支付完成数据统计
                if(bIsSelfVerify)
                    paySuccessDot();

                // Starts a fresh attempt count; verifyOrder raises it to 1 on its first call.
                m_TotalVerifyNum = 0;
                verifyOrder(bIsSelfVerify);
            }
            @Override
            public void onFailed(String errMsg) {
                // The channel's error message must be a decimal number, because it is parsed into
                // the error code passed to the caller.
                m_WarriorPayCallback.onFailed(Integer.parseInt(errMsg),"pay failed");
                clearTempData();
            }
        });

    }
    /**
     * Fires every revenue and analytics report for one paid order; the bIsSelfVerify flag decides
     * whether this runs at payment or after verification, so it runs once.
     */
    private void paySuccessDot()
    {
        event2Adjust();
        eventFirstPurchase();
        event2WarriorAnalytics(2);
        event2TAUserProperty();
        event2FirebaseTotalAds();
        event2Firebase();
    }

    private void verifyOrder(boolean bHasPaySuccessDot)
    {
        // Counting before the request means attempts 1 to 4 retry on failure and the fifth failure
        // goes to the caller, so there are at most five attempts.
        m_TotalVerifyNum++;
        if(WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "开始校验订单");

        //正常的服务器校验
        if(m_warrior_server_id.equals("0"))
        {
            // On the "0" path the game server verifies by its own order id, with empty data and
            // signature.
            Map<String,Object> _userData = new HashMap<>();
            _userData.put("dataJson", "");//校验用的订单数据，此处为空
            _userData.put("sign", "");
            _userData.put("serialId", m_CurrentGameOrderId);
            _userData.put("type", 11);

            WarriorGameServerPurchase.getInstance().verifyOrder(_userData, new WarriorGameServerPurchaseVerifyOrderCallback() {
                @Override
                public void onSuccess() {
                    verifyOrderFinish(bHasPaySuccessDot);
                }
                @Override
                public void onFailed(String errMsg) {
                    //重试5次，不成功就拉倒吧
                    if(m_TotalVerifyNum >= 5)
                    {
                        m_TotalVerifyNum = 0;

                        // Gives up with code 201 and the server's message.
                        m_WarriorPayCallback.onFailed(201, errMsg);
                        clearTempData();
                    }
                    else
                    {
                        // Retries at once, with no delay between attempts.
                        verifyOrder(bHasPaySuccessDot);
                    }

                }
            });
            return;
        }

        //新的购买系统验证
        Map<String,Object> _userData = new HashMap<>();
        // This path verifies by the serial id from WarriorPurchaseSystem.createOrder; type is a
        // string here but an integer on the "0" path.
        _userData.put("serialId", m_CurrentSerialId);
        _userData.put("dataJson", "");//校验用的订单数据，此处为空
        _userData.put("sign", "");
        _userData.put("type","11");


        WarriorPurchaseSystem.getInstance().verifyOrder(_userData, new WarriorPurchaseCommonCallback() {
            @Override
            public void onSuccess(String... args) {
                verifyOrderFinish(bHasPaySuccessDot);
            }

            @Override
            public void onFailed(int errCode,String errMsg) {
                //重试5次，不成功就拉倒吧
                if(m_TotalVerifyNum >= 5)
                {
                    m_TotalVerifyNum = 0;

                    m_WarriorPayCallback.onFailed(errCode, errMsg);
                    clearTempData();
                }
                else
                {
                    verifyOrder(bHasPaySuccessDot);
                }

            }

            @Override
            public void onThrow(String errMsg) {
                // A thrown error reports 6002 at once, without retrying.
                m_WarriorPayCallback.onFailed(6002, errMsg);
            }

        });
    }
    /**
     * Fires the revenue reports if the payment step did not, then asks the game server to consume
     * the order; the caller learns of success only after the order is consumed.
     */
    private void verifyOrderFinish(boolean bHasPaySuccessDot)
    {
        if(!bHasPaySuccessDot)
            paySuccessDot();

        event2WarriorAnalytics(3);

        Map<String,Object> _userData = new HashMap<>();
        _userData.put("serialId", m_CurrentGameOrderId);//发给游戏服的是游戏服的serialId
        if(m_warrior_server_id.equals("1"))
        {//游戏服要用新购买系统，单独需要这个参数
            _userData.put("isNewPurchaseSys", 1);
        }

        //对接游戏服消耗接口
        WarriorGameServerPurchase.getInstance().costOrder(_userData, new WarriorGameServerPurchaseCostOrderCallback() {

            @Override
            public void onSuccess(String sdkOrderId,String serialId) {
                event2WarriorAnalytics(4);
                // The caller receives the game product id and the serial id returned by the
                // consume call, not the stored order id.
                m_WarriorPayCallback.onSuccess(m_CurrentProductId, serialId);
                clearTempData();

            }
            @Override
            public void onFailed(String errMsg) {
                // A failed consume passes the server's message, parsed as a number, as the code,
                // with a fixed text.
                m_WarriorPayCallback.onFailed(Integer.parseInt(errMsg), "消耗订单失败");
                clearTempData();
            }
        });

    }

    //*****************************************************************************
    //*****************************************************************************
    //入口逻辑
    public void pay(
            String product_id,//游戏支付ID
            String payer_max_product_id,//payermax产品ID,只有payermax渠道用到，其它渠道为空
            double amount,//准备登录system的价格，卢布为单位
            double amount_usd,//USD为单位
            String language,
            String currency,//用户currency
            String pos,//购买位置，方便做统计
            String extraInfo,//接入方订单信息
            String commonAttr,//公用属性
            WarriorPayerMaxPayBridgeCallback callback)
    {
        if(!m_Inited)
        {
            // Without init the caller gets 1001 and no order field is touched.
            callback.onFailed(1001, "Not init");
            return;
        }
        // Overwrites any earlier order's fields, because the object tracks one purchase at a time.
        m_PurchasePos = pos;
        m_CurrentProductId = product_id;
        m_CurrentPayerMaxProductId = payer_max_product_id;
        m_CurrentProductAmount = amount_usd;
        m_CurrentProductRUBPrice = amount;
        m_WarriorPayCallback = callback;

        //上报购买 1
        event2WarriorAnalytics(1);

        Map<String,Object> _userData = new HashMap<>();
        _userData.put("productId", product_id);//游戏ID
        _userData.put("amount", amount);//卢布
        _userData.put("type", "11");
        _userData.put("extra", extraInfo);

        // The game server order is always created first; its id links the later purchase-system
        // order, verification and consumption.
        WarriorGameServerPurchase.getInstance().createOrder(_userData, new WarriorGameServerPurchaseCreateOrderCallback() {
            @Override
            public void onSuccess(String gameOrderId, double playerMaxUSDAmount,String tokenId) {
                m_CurrentGameOrderId = gameOrderId;

                // On the "0" path the game server's token goes straight to the channel and no
                // purchase-system order is made.
                if(m_warrior_server_id.equals("0"))
                {
                    payByChannel(tokenId);
                    return;
                }


                // Attribution and pricing data attached to the purchase-system order, priced in
                // USD, unlike the amount field.
                com.alibaba.fastjson.JSONObject _jsonObject = new com.alibaba.fastjson.JSONObject();
                _jsonObject.put("price", m_CurrentProductAmount);
                _jsonObject.put("currency", "USD");
                _jsonObject.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
                _jsonObject.put("discountId", WarriorThinkingAnalytics.getInstance().getDiscountId());
                _jsonObject.put("adid", WarriorAdjust.getInstance().getAdid());
                _jsonObject.put("gps_adid", WarriorThinkingAnalytics.getInstance().getGAID());
                _jsonObject.put("pos", m_PurchasePos);

                Map<String,Object> _userData2 = new HashMap<>();
                _userData2.put("userId", WarriorGameServerLogin.getInstance().getUserId());
                _userData2.put("rechargeId", gameOrderId);//游戏服订单ID
                _userData2.put("productId", product_id);//游戏ID
                _userData2.put("payerMaxProductId", payer_max_product_id);//要叫payermax 的产品ID
                // amount is sent as a string here, while the game server request above gets it as
                // a double.
                _userData2.put("amount", String.valueOf(amount));//卢布
                _userData2.put("rechargeInfo", extraInfo);//接入方订单信息
                _userData2.put("type", "11");
                _userData2.put("language", language);
                _userData2.put("currency", currency);

                // WarriorPayment's sandbox mode is sent as "1", otherwise "0".
                _userData2.put("debugMode", WarriorPayment.getInstance().isSandbox()?"1":"0");
                _userData2.put("payerMaxEvent", _jsonObject);

                _userData2.put("commonAttr", commonAttr);//公用属性

                WarriorPurchaseSystem.getInstance().createOrder(_userData2, new WarriorPurchaseCommonCallback() {
                    @Override
                    public void onSuccess(String... args) {
                        // args[0] is the purchase-system serial id and args[1] the channel token;
                        // both must be present.
                        m_CurrentSerialId = args[0];
                        if(WarriorGame.getInstance().getDebugMode())
                            Log.e(TAG, "充值创建订单成功");


                        String _tokenId = args[1];
                        payByChannel(_tokenId);
                    }

                    @Override
                    public void onFailed(int errCode,String errMsg)
                    {
                        m_WarriorPayCallback.onFailed(errCode,errMsg);
                        clearTempData();
                    }

                    @Override
                    public void onThrow(String errMsg)
                    {
                        // A thrown error during order creation reports 6001.
                        m_WarriorPayCallback.onFailed(6001, errMsg);
                        clearTempData();
                    }
                });


            }
            @Override
            public void onFailed(String errMsg) {
                // The game server's failure message is parsed as the numeric code.
                m_WarriorPayCallback.onFailed(Integer.parseInt(errMsg),"游戏服创建订单失败");
                clearTempData();
            }
        });
    }

    /**
     * Forwards the host activity's results to the channel unchanged; the activity must call this,
     * and onResume, for the channel to receive them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WarriorPayerMaxPayChannel.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onResume(){
        WarriorPayerMaxPayChannel.getInstance().onResume();
    }

}
