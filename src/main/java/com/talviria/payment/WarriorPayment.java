package com.talviria.payment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.gameServer.purchase.WarriorGameServerPurchase;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseVerifyOrderCallback;
import com.talviria.gameServer.purchase.bridge.WarriorPay;
import com.talviria.paychannel.WarriorGooglePayChannel;
import com.talviria.paychannel.WarriorPayQueryCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders paid but not delivered, and their delivery. Unfinished orders are the purchases the store
 * still holds unconsumed (verified with the game server first, then consumed on the store when all
 * pass) and the orders WarriorPay recorded before verification and has not delivered.
 */
public class WarriorPayment {
    private static WarriorPayment m_Inst;

    private List<WarriorPaymentChannelEnum> m_Channels = new ArrayList<>();

    public static synchronized WarriorPayment getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorPayment();
        }
        return m_Inst;
    }

    // The channels' own init runs in WarriorPay.init; the sandbox switch matters to no channel here.
    public void init(List<WarriorPaymentChannelEnum> channels, boolean isSandbox) {
        m_Channels = channels;
    }

    public void getUnconsumeOrderList(final WarriorReplenishOrderCallback callback) {
        if (!m_Channels.contains(WarriorPaymentChannelEnum.Google)) {
            callback.onSuccess(WarriorPay.getInstance().getNotCostProductData());
            return;
        }
        WarriorGooglePayChannel.getInstance().queryPurchases(new WarriorPayQueryCallback<Map<String, String>>() {
            @Override
            public void onSuccess(List<Map<String, String>> orders) {
                verifyStoreOrders(orders, 0, true, new ArrayList<Map<String, String>>(), callback);
            }

            @Override
            public void onFailed(String code) {
                callback.onFailed(code);
            }
        });
    }

    /**
     * Verifies the store's orders one after another, then lists them with WarriorPay's recorded
     * ones. A pending purchase is not listed, and it keeps the store's orders from being consumed.
     */
    private void verifyStoreOrders(final List<Map<String, String>> orders, final int index, final boolean allVerified,
                                   final List<Map<String, String>> result, final WarriorReplenishOrderCallback callback) {
        if (index == orders.size()) {
            WarriorGooglePayChannel.getInstance().consumeAllOrder(allVerified);
            for (Map<String, String> recorded : WarriorPay.getInstance().getNotCostProductData()) {
                if (!containsSerialId(result, recorded.get("serialId"))) {
                    result.add(recorded);
                }
            }
            callback.onSuccess(result);
            return;
        }
        Map<String, String> order = orders.get(index);
        final JSONObject purchase = JSON.parseObject(order.get("dataJson"));
        if (purchase.getIntValue("purchaseState") == 4) {
            verifyStoreOrders(orders, index + 1, false, result, callback);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("dataJson", order.get("dataJson"));
        data.put("sign", order.get("sign"));
        data.put("serialId", purchase.getString("obfuscatedProfileId"));
        data.put("type", 1);
        WarriorGameServerPurchase.getInstance().verifyOrder(data, new WarriorGameServerPurchaseVerifyOrderCallback() {
            @Override
            public void onSuccess() {
                Map<String, String> unfinished = new HashMap<>();
                unfinished.put("serialId", purchase.getString("obfuscatedProfileId"));
                unfinished.put("productId", purchase.getString("productId"));
                unfinished.put("orderId", purchase.getString("orderId"));
                result.add(unfinished);
                verifyStoreOrders(orders, index + 1, allVerified, result, callback);
            }

            @Override
            public void onFailed(String code) {
                verifyStoreOrders(orders, index + 1, false, result, callback);
            }
        });
    }

    private static boolean containsSerialId(List<Map<String, String>> orders, String serialId) {
        for (Map<String, String> order : orders) {
            if (order.get("serialId").equals(serialId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delivers an unfinished order on the game server (once: a second delivery fails) and drops
     * WarriorPay's record of it.
     */
    public void replenishOrder(final String serialId, final String productId, final String orderId, final WarriorCostOrderCallback callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("serialId", serialId);
        WarriorGameServerPurchase.getInstance().costOrder(data, new WarriorGameServerPurchaseCostOrderCallback() {
            @Override
            public void onSuccess(String deliveredSerialId, String payTotal) {
                WarriorPay.getInstance().deletePurchaseOrderData(serialId);
                WarriorPay.getInstance().eventRestoreOrder(1, serialId, orderId, productId);
                callback.onSuccess(payTotal);
            }

            @Override
            public void onFailed(String code) {
                WarriorPay.getInstance().eventRestoreOrder(0, serialId, orderId, productId);
                callback.onFailed(code);
            }
        });
    }
}
