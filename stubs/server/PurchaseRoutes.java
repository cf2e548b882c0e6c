/*
 * Stand-in for the game server's Google Play order routes (host and base of GameServerRoutes).
 * create keeps an order per request with its user, product and USD price, the price taken from
 * the store's catalog (the billing stand-in's products.json); verify accepts only the receipt the
 * store issued for that order (its signature, obfuscatedProfileId = serialId, the same product, a
 * purchase token no other order used); cost delivers a verified order once and adds its price to
 * the user's pay total.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import server.GameServerRoutes.User;
import server.StandInServer.Reply;
import server.StandInServer.Request;

public class PurchaseRoutes {
    /** The key the billing stand-in signs its purchases with. */
    private static final String RECEIPT_KEY = "standin-billing-key";
    private static final long ORDER_LIFETIME_SECONDS = 1800;

    private static final class Order {
        final String serialId;
        final User user;
        final String productId;
        final double amount;
        boolean verified;
        boolean delivered;

        Order(String serialId, User user, String productId, double amount) {
            this.serialId = serialId;
            this.user = user;
            this.productId = productId;
            this.amount = amount;
        }
    }

    private static final Map<String, Order> sOrders = new HashMap<>();
    /** Purchase token → the serial id of the order it paid. */
    private static final Map<String, String> sTokens = new HashMap<>();
    private static int sNextOrder = 1;

    static void register(StandInServer server) {
        server.route(GameServerRoutes.HOST, GameServerRoutes.BASE + "/order/create", PurchaseRoutes::create);
        server.route(GameServerRoutes.HOST, GameServerRoutes.BASE + "/order/verify", PurchaseRoutes::verify);
        server.route(GameServerRoutes.HOST, GameServerRoutes.BASE + "/order/cost", PurchaseRoutes::cost);
    }

    private static synchronized Reply create(Request request) throws Exception {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        String productId = request.json().getString("productId");
        Double price = prices().get(productId);
        if (price == null) {
            return Reply.error(400, 2005, "unknown product " + productId);
        }
        long now = System.currentTimeMillis() / 1000;
        Order order = new Order(String.format("GP%d%04d", now, sNextOrder++), user, productId, price);
        sOrders.put(order.serialId, order);
        JSONObject reply = new JSONObject();
        reply.put("serialId", order.serialId);
        reply.put("amount", price);
        reply.put("outTime", String.valueOf(now + ORDER_LIFETIME_SECONDS));
        return Reply.ok(reply);
    }

    private static synchronized Reply verify(Request request) throws Exception {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        JSONObject body = request.json();
        Order order = sOrders.get(body.getString("serialId"));
        if (order == null || order.user != user) {
            return Reply.error(404, 2006, "unknown order");
        }
        String dataJson = String.valueOf(body.getString("dataJson"));
        if (!sign(dataJson).equals(body.getString("sign"))) {
            return Reply.error(400, 2007, "bad receipt signature");
        }
        JSONObject purchase = JSON.parseObject(dataJson);
        if (!order.serialId.equals(purchase.getString("obfuscatedProfileId")) || !order.productId.equals(purchase.getString("productId"))) {
            return Reply.error(400, 2007, "receipt of another order");
        }
        String token = purchase.getString("purchaseToken");
        String paid = sTokens.putIfAbsent(token, order.serialId);
        if (paid != null && !paid.equals(order.serialId)) {
            return Reply.error(400, 2007, "receipt already used");
        }
        order.verified = true;
        JSONObject reply = new JSONObject();
        reply.put("serialId", order.serialId);
        return Reply.ok(reply);
    }

    private static synchronized Reply cost(Request request) {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        Order order = sOrders.get(request.json().getString("serialId"));
        if (order == null || order.user != user) {
            return Reply.error(404, 2006, "unknown order");
        }
        if (!order.verified) {
            return Reply.error(409, 2008, "order not paid");
        }
        if (order.delivered) {
            return Reply.error(409, 2009, "order already delivered");
        }
        order.delivered = true;
        user.payTotal += order.amount;
        JSONObject reply = new JSONObject();
        reply.put("serialId", order.serialId);
        reply.put("payTotal", GameServerRoutes.money(user.payTotal));
        return Reply.ok(reply);
    }

    /** USD price by product id, from the store's catalog. */
    private static Map<String, Double> prices() throws Exception {
        Map<String, Double> prices = new HashMap<>();
        try (InputStream in = PurchaseRoutes.class.getResourceAsStream("/com/android/billingclient/api/products.json")) {
            JSONArray products = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.size(); i++) {
                JSONObject product = products.getJSONObject(i);
                prices.put(product.getString("productId"), product.getLongValue("priceAmountMicros") / 1e6);
            }
        }
        return prices;
    }

    private static String sign(String json) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(RECEIPT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(json.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
