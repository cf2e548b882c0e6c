/*
 * Wraps three WarriorGameServer posts that share one shape. Each checks isLoginIn, posts the
 * caller's map as it is, and maps the reply to a typed callback. The caller builds every body, so
 * the fields the server needs must already be in the map. Only createOrder switches to the main
 * Looper, so only its callback may touch UI directly. Failed replies are turned into codes by
 * WarriorGameServer.errorCode.
 */
package com.talviria.gameServer.purchase;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;

import java.util.Map;

/**
 * The game server's side of a Google purchase: create the order, verify the store receipt, and
 * mark the order delivered (cost). Without a login each call fails at once with "1000"; a failed
 * request gives the server's code or "1003". The created order comes back on the main thread,
 * where the store's payment screen is launched; the other replies come on HttpThread.
 */
public class WarriorGameServerPurchase {
    private static WarriorGameServerPurchase m_Inst;

    public static synchronized WarriorGameServerPurchase getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerPurchase();
        }
        return m_Inst;
    }

    public void createOrder(Map<String, Object> data, final WarriorGameServerPurchaseCreateOrderCallback callback) {
        // The check runs before any request, so without a token the callback fires synchronously
        // on the caller's thread.
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            callback.onFailed("1000");
            return;
        }
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getCreateOrderUrl(), data, new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(final boolean isSuccess, final String result) {
                // A Handler bound to the main Looper moves both the success and the failure branch
                // onto the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            // amount is read with getDoubleValue, so a missing amount arrives as
                            // 0.
                            JSONObject order = JSON.parseObject(result);
                            callback.onSuccess(order.getString("serialId"), order.getDoubleValue("amount"), order.getString("outTime"));
                        } else {
                            callback.onFailed(WarriorGameServer.errorCode(result));
                        }
                    }
                });
            }
        });
    }

    public void verifyOrder(Map<String, Object> data, final WarriorGameServerPurchaseVerifyOrderCallback callback) {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            callback.onFailed("1000");
            return;
        }
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getVerifyOrderUrl(), data, new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                // Verification success carries no data, and the reply body is not read.
                if (isSuccess) {
                    callback.onSuccess();
                } else {
                    callback.onFailed(WarriorGameServer.errorCode(result));
                }
            }
        });
    }

    public void costOrder(Map<String, Object> data, final WarriorGameServerPurchaseCostOrderCallback callback) {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            callback.onFailed("1000");
            return;
        }
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getCostOrderUrl(), data, new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (isSuccess) {
                    // The serialId passed on comes from the reply, not from the request map.
                    JSONObject order = JSON.parseObject(result);
                    callback.onSuccess(order.getString("serialId"), order.getString("payTotal"));
                } else {
                    callback.onFailed(WarriorGameServer.errorCode(result));
                }
            }
        });
    }
}
