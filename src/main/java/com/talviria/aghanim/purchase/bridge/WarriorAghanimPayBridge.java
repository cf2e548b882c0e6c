/*
 * Connects the game to the web store and the game server for purchases, and logs each step to
 * WarriorAnalytics. pay asks WarriorAghanimChannel for an order URL and openStore builds a store
 * URL. Each opens its URL in a browser and keeps its callback pending until onResume, which
 * reports success. Pending callbacks are one-shot, because callStoreCallback and callPayCallback
 * clear them before invoking. Item listing, item spending and point deduction are delegated to
 * WarriorGameServerPurchase, with the spend callbacks wrapped to log analytics on success. Before
 * init, getItemList, costItem and costFreeItem fail with 1001, and openStore reports false.
 */
package com.talviria.aghanim.purchase.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talviria.adjust.WarriorAdjust;
import com.talviria.aghanim.purchase.channel.CreateOrderCallback;
import com.talviria.aghanim.purchase.channel.WarriorAghanimChannel;
import com.talviria.aghanim.purchase.gameServer.WarriorGameServerConsumePointsCallback;
import com.talviria.aghanim.purchase.gameServer.WarriorGameServerPurchase;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.Map;

public class WarriorAghanimPayBridge {
    private final static String TAG = "WarriorAghanimPayBridge";

    private static WarriorAghanimPayBridge m_Inst = null;

    // 数据分析系数
    private float m_RevenueCoefficient = 0.85f;

    /**
     * Set by init; used to launch browser intents and to read the package manager and the app
     * version.
     */
    private Activity m_Activity = null;
    /**
     * Pending openStore callback, cleared once reported.
     */
    private AghanimStoreCallbcak m_storeCallback;
    /**
     * Pending pay callback, cleared once reported.
     */
    private AghanimPayCallback m_payCallback;

    /**
     * Once this is true, init ignores later calls, so the first activity stays bound.
     */
    private boolean m_Inited = false;
    private boolean m_IsSandbox = false;

    public static WarriorAghanimPayBridge getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorAghanimPayBridge();
        }
        return m_Inst;
    }

    public void init(Activity activity) {
        // A repeat call keeps the first activity and only logs in debug mode.
        if (m_Inited) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "init: 重复初始化");
            }
            return;
        }
        m_Activity = activity;
        m_Inited = true;
    }

    /**
     * Chooses the event by platform. The payTypeStr value logs a purchase with the scaled price,
     * order id, user tag and position. Any other platform logs a free grant, with the count and
     * the platform as source.
     */
    private void event2WarriorAnalytics(String productId, String price, String channelOrderId, String platform, int count,
                                        int state, String locationName) {
        Map<String, Object> map = new HashMap<>();
        map.put("product_id", productId);

        String event;
        // platform must not be null, since equals is called on it.
        if (platform.equals(payTypeStr())) {
            event = "purchase";
            // price must parse as a number or parseDouble throws; for example, "9.99" is logged as
            // about 8.4915 after scaling by 0.85.
            double price_d = Double.parseDouble(price) * m_RevenueCoefficient;
            map.put("channel_order_id", channelOrderId);
            map.put("price", price_d);
            // 支付用户分层
            map.put("group_tag", WarriorGameInfo.getInstance().getUserTag());

            map.put("purchase_website", 1);
            map.put("state", state);
            map.put("pos", locationName);
        } else {
            event = "official_free_get";
            map.put("count", count);
            map.put("source", platform);
        }
        WarriorAnalytics.getInstance().event(event, map);
    }

    /**
     * Voucher events: deductPoints logs state 1 before the server call and state 2 after success.
     */
    private void event2WarriorAnayticsVoucher(String productId, int state, int count) {
        String eventName = "purchase_official_voucher";
        Map<String, Object> params = new HashMap<>();
        params.put("product_id", productId);
        params.put("state", state);
        params.put("count", count);
        WarriorAnalytics.getInstance().event(eventName, params);
    }

    /**
     * Order events: pay logs state 1 before creating the order and state 2 once a browser is
     * found.
     */
    private void event2WarriorAnayticsOrder(String productId, int state) {
        String eventName = "purchase_official_db";
        Map<String, Object> params = new HashMap<>();
        params.put("product_id", productId);
        params.put("state", state);
        WarriorAnalytics.getInstance().event(eventName, params);
    }

    private void callStoreCallback(boolean success) {
        if (m_storeCallback == null) {
            return;
        }
        // The field is cleared before invoking, so each callback fires at most once, and a
        // callback that starts a new openStore does not have its new callback wiped.
        AghanimStoreCallbcak cb = m_storeCallback;
        m_storeCallback = null;
        cb.onSuccess(success);
    }

    private void callPayCallback(boolean success, String msg) {
        if (m_payCallback == null) {
            return;
        }

        // Same one-shot handling as callStoreCallback; msg is passed only on failure.
        AghanimPayCallback cb = m_payCallback;
        m_payCallback = null;

        if (success) {
            cb.onSuccess();
        } else {
            cb.onFailed(msg);
        }
    }

    /**
     * Both pending callbacks report success on the first resume after pay or openStore; with none
     * pending, nothing happens.
     */
    public void onResume() {
        // 网页反馈 相当于支付成功
        callPayCallback(true, "");
        callStoreCallback(true);
    }

    /**
     * Passing this value as platform selects the purchase event in event2WarriorAnalytics.
     */
    public String payTypeStr() {
        return "order.paid";
    }

    public void pay(String platform, String productId, String price, String pos, String uid, AghanimPayCallback callback) {
        // Replaces any earlier pending pay callback without calling it; init must have set
        // m_Activity before the order succeeds.
        m_payCallback = callback;

        event2WarriorAnayticsOrder(productId, 1);
        // Logs the purchase event with state 1 and no order id yet.
        event2WarriorAnalytics(productId, price, "", payTypeStr(), 0, 1, pos);

        // The platform argument goes only to the channel; the analytics above always use
        // payTypeStr.
        WarriorAghanimChannel.getInstance().createOrder(platform, productId, uid, new CreateOrderCallback() {
            @Override
            public void onSuccess(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets the browser open in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // resolveActivity returns null when no installed app handles the URL. Only then is
                // failure reported right away; otherwise the callback waits for onResume.
                if (intent.resolveActivity(m_Activity.getPackageManager()) != null) {
                    event2WarriorAnayticsOrder(productId, 2);
                    m_Activity.startActivity(intent);
                } else {
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "pay: 没有找到可用的浏览器");
                    }
                    // don't have 浏览器
                    callPayCallback(false, "没有找到可用的浏览器");
                }
            }

            @Override
            public void onFailed(String errors) {
                callPayCallback(false, "创建订单失败 : " + errors);
            }
        });
    }

    public void getDynamicParameter(AghanimDynamicParamCallback callback) {
        WarriorAghanimChannel.getInstance().getDynamicParameter(callback);
    }

    public void openStore(String uid, AghanimStoreCallbcak callback) {
        // Stored before the init check, so the failure below can be reported through
        // callStoreCallback.
        m_storeCallback = callback;

        if (!m_Inited) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "openStore: 模块未初始化");
            }
            callStoreCallback(false);
            return;
        }

        String appUrl = WarriorGame.getInstance().getGameConfig("warrior_aghanim_app_url");

        // Joins uid, the adid from WarriorAdjust and the discount id with underscores; for
        // example, uid 42 gives 42_<adid>_<discountId>.
        String player_for_url = uid + "_" + WarriorAdjust.getInstance().getAdid() + "_" + WarriorThinkingAnalytics.getInstance().getDiscountId();

        // Debug mode uses the test store URL. The result looks like
        // <base>?player_id=android:42_<adid>_<discountId>&attributes.client_version=<versionName>.
        String url = String.format(
                "%s?player_id=android:%s&attributes.client_version=%s",
                WarriorGame.getInstance().getDebugMode()
                        ? WarriorGame.getInstance().getGameConfig("warrior_aghanim_app_url_test") : appUrl,
                player_for_url,
                WarriorUtil.GetAppVersionName(m_Activity));

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "openStore: " + url);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 打开浏览器
        if (intent.resolveActivity(m_Activity.getPackageManager()) != null) {
            m_Activity.startActivity(intent);
        } else {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "openStore: 没有找到可用的浏览器");
            }
            // 没有找到可用的浏览器
            callStoreCallback(false);
        }
    }

    public void getItemList(AghanimItemListCallback callback) {
        if (!m_Inited) {
            callback.onFailed(1001, "Not init");
            return;
        }

        // The callback goes straight to the server layer, and nothing is logged for listing.
        WarriorGameServerPurchase.getInstance().getItemList(callback);
    }

    public void costItem(String duid, String productId, String price, String channelOrderId, String pos, AghanimCostItemCallback callback) {
        if (!m_Inited) {
            callback.onFailed(1001, "Not init");
            return;
        }

        // Only duid goes to the server; productId, price, channelOrderId and pos feed the state 4
        // purchase event after a successful spend.
        WarriorGameServerPurchase.getInstance().costItem(duid, new AghanimCostItemCallback() {
            @Override
            public void onSuccess(long remaining) {
                event2WarriorAnalytics(productId, price, channelOrderId, payTypeStr(), 0, 4, pos);
                callback.onSuccess(remaining);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                // Failures are passed through without logging.
                callback.onFailed(errorCode, msg);
            }
        });
    }

    public void costFreeItem(String duid, String id, String connectMethod, int costCount, AghanimCostItemCallback callback) {
        if (!m_Inited) {
            callback.onFailed(1001, "Not init");
            return;
        }

        // Uses the same server spend as costItem; id, connectMethod and costCount only feed the
        // analytics, with price "0".
        WarriorGameServerPurchase.getInstance().costItem(duid, new AghanimCostItemCallback() {
            @Override
            public void onSuccess(long remaining) {
                // connectMethod acts as the platform, so any value other than payTypeStr logs a
                // free grant with costCount.
                event2WarriorAnalytics(id, "0", "", connectMethod, costCount, 4, "");
                callback.onSuccess(remaining);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                callback.onFailed(errorCode, msg);
            }
        });
    }

    /**
     * Logs voucher state 1, calls consumePoints with id, and logs state 2 only on success; count
     * is used only in analytics.
     */
    public void deductPoints(String id, int count, AghanimDeductPointsCallback callback) {
        event2WarriorAnayticsVoucher(id, 1, count);
        WarriorGameServerPurchase.getInstance().consumePoints(id, new WarriorGameServerConsumePointsCallback() {
            @Override
            public void onSuccess(long remaining) {
                event2WarriorAnayticsVoucher(id, 2, count);
                callback.onSuccess(remaining);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
