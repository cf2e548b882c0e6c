/*
 * Stand-in for the Aghanim web store's servers: the pay gateway (host gw.pay-gateway.example: an
 * app's pay conditions, direct-pay orders and their checkout page) and the game server's Aghanim
 * routes (the player's web-store items, an item delivered once for its points, points spent on a
 * product). The gateway's userId is the game server's user id. An order is paid when its
 * checkout page is visited (where the player pays) and then becomes the player's item of source
 * "order.paid"; each player also gets the free rewards of data/aghanim_rewards.json.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.GameServerRoutes.User;
import server.StandInServer.Reply;
import server.StandInServer.Request;

public class AghanimRoutes {
    static final String GATEWAY = "gw.pay-gateway.example";
    private static final String SERVER = GameServerRoutes.BASE + "/aghanim";

    /** Orders by order id: the ordered item, its buyer and whether it is paid. */
    private static final Map<String, JSONObject> sOrders = new HashMap<>();
    private static final Map<String, User> sBuyers = new HashMap<>();
    /** Each user's items not yet delivered, and the codes delivered. */
    private static final Map<String, List<JSONObject>> sItems = new HashMap<>();
    private static final Set<String> sDelivered = new HashSet<>();
    private static int sNextOrder = 1;

    static void register(StandInServer server) {
        server.route(GATEWAY, "/client-api/rfm/web/pay/config", AghanimRoutes::payConfig);
        server.route(GATEWAY, "/aghanim/pay/order", AghanimRoutes::order);
        server.route(GATEWAY, "/aghanim/pay/order/sandbox", AghanimRoutes::order);
        server.route(GATEWAY, "/aghanim/checkout", AghanimRoutes::checkout);
        server.route(GameServerRoutes.HOST, SERVER + "/item/list", AghanimRoutes::itemList);
        server.route(GameServerRoutes.HOST, SERVER + "/item/cost", AghanimRoutes::costItem);
        server.route(GameServerRoutes.HOST, SERVER + "/points/cost", AghanimRoutes::costPoints);
    }

    private static JSONObject data(String name, String section) throws Exception {
        return ((JSONObject) StandInServer.data(name)).getJSONObject(section);
    }

    private static Reply payConfig(Request request) throws Exception {
        JSONObject config = data("aghanim_gateway.json", "payConfig").getJSONObject(request.query.get("appId"));
        return config == null ? StudioRoutes.refused(2003, "unknown app") : StudioRoutes.wrapped(config);
    }

    private static synchronized Reply order(Request request) throws Exception {
        if (!((JSONObject) StandInServer.data("apps.json")).containsKey(request.header("X-APP-ID"))) {
            return Reply.error(403, 2003, "unknown app");
        }
        JSONObject body = request.json();
        User user = GameServerRoutes.user(body.getString("userId"));
        if (user == null) {
            return Reply.error(404, 2011, "unknown user");
        }
        JSONObject item = data("aghanim_gateway.json", "skus").getJSONObject(body.getString("sku"));
        if (item == null) {
            return Reply.error(404, 2012, "unknown sku");
        }
        String orderId = "AGH" + sNextOrder++;
        item.put("sku", body.getString("sku"));
        item.put("quantity", 1);
        item.put("orderId", orderId);
        item.put("extra", body.getString("extra"));
        sOrders.put(orderId, item);
        sBuyers.put(orderId, user);
        JSONObject reply = new JSONObject();
        reply.put("checkoutUrl", "https://" + GATEWAY + "/aghanim/checkout?orderId=" + orderId);
        return Reply.ok(reply);
    }

    /** The player pays on the checkout page: a first visit makes the order a paid item. */
    private static synchronized Reply checkout(Request request) throws Exception {
        String orderId = request.query.get("orderId");
        JSONObject item = sOrders.get(orderId);
        if (item == null) {
            return Reply.error(404, 2013, "unknown order");
        }
        if (item.getString("source") == null) {
            User user = sBuyers.get(orderId);
            item.put("source", "order.paid");
            item.put("code", UUID.randomUUID().toString());
            user.payTotal += item.getDoubleValue("usdPrice");
            items(user).add(item);
        }
        JSONObject reply = new JSONObject();
        reply.put("orderId", orderId);
        reply.put("status", "paid");
        return Reply.ok(reply);
    }

    /** The user's undelivered items, starting with a copy of each free reward. */
    private static List<JSONObject> items(User user) throws Exception {
        List<JSONObject> items = sItems.get(user.userId);
        if (items == null) {
            items = new ArrayList<>();
            JSONArray rewards = ((JSONObject) StandInServer.data("aghanim_rewards.json")).getJSONArray("freeRewards");
            for (int i = 0; i < rewards.size(); i++) {
                JSONObject reward = rewards.getJSONObject(i);
                reward.put("code", UUID.randomUUID().toString());
                items.add(reward);
            }
            sItems.put(user.userId, items);
        }
        return items;
    }

    private static synchronized Reply itemList(Request request) throws Exception {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        JSONObject reply = new JSONObject();
        reply.put("payTotal", GameServerRoutes.money(user.payTotal));
        reply.put("itemList", items(user));
        return Reply.ok(reply);
    }

    /** Delivers an item once: its points go to the user. */
    private static synchronized Reply costItem(Request request) throws Exception {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        String code = request.json().getString("code");
        for (JSONObject item : items(user)) {
            if (item.getString("code").equals(code)) {
                items(user).remove(item);
                sDelivered.add(code);
                user.aghanimPoints += item.getLongValue("points");
                return points(user);
            }
        }
        return sDelivered.contains(code) ? Reply.error(409, 2015, "item already delivered") : Reply.error(404, 2014, "unknown item");
    }

    /** Spends the points a product costs (data/aghanim_rewards.json). */
    private static synchronized Reply costPoints(Request request) throws Exception {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        Long price = data("aghanim_rewards.json", "pointPrices").getLong(request.json().getString("productId"));
        if (price == null) {
            return Reply.error(404, 2016, "unknown product");
        }
        if (user.aghanimPoints < price) {
            return Reply.error(402, 2017, "points short");
        }
        user.aghanimPoints -= price;
        return points(user);
    }

    private static Reply points(User user) {
        JSONObject reply = new JSONObject();
        reply.put("aghanimPoints", user.aghanimPoints);
        return Reply.ok(reply);
    }
}
