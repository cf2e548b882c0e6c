/*
 * Stand-in for the game server (host game.studio-backend.example, base path /warrior): the
 * dynamic config, device login and third-party account binding, with the users it keeps in
 * memory for the other game-server routes (game data, orders, Aghanim items). Requests carry the
 * X-WRE headers; the app id must be one of data/apps.json, and every call after login needs the
 * X-WRE-TOKEN that login or bind issued. Replies are flat JSON on 200, {"code","msg"} otherwise.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.StandInServer.Reply;
import server.StandInServer.Request;

public class GameServerRoutes {
    public static final String HOST = "game.studio-backend.example";
    public static final String BASE = "/warrior";
    private static final List<String> ACCOUNT_TYPES = Arrays.asList("facebook", "google", "vk");

    /** One player account. */
    public static final class User {
        public final String userId;
        public final String uuid = UUID.randomUUID().toString();
        public final Map<String, String> boundAccounts = new LinkedHashMap<>();
        public String gameData = "";
        public long rechargePoints;
        public long aghanimPoints;
        public double payTotal;

        User(String userId) {
            this.userId = userId;
        }
    }

    private static final Map<String, User> sUsers = new HashMap<>();
    private static final Map<String, User> sByDevice = new HashMap<>();
    private static final Map<String, User> sByAccount = new HashMap<>();
    private static final Map<String, User> sByToken = new HashMap<>();
    private static int sNextUserId = 100001;

    static void register(StandInServer server) {
        server.route(HOST, BASE + "/dynamic", GameServerRoutes::dynamic);
        server.route(HOST, BASE + "/user/login", GameServerRoutes::login);
        server.route(HOST, BASE + "/user/bind", GameServerRoutes::bind);
    }

    /** The app's entry of data/apps.json, or null when the X-WRE-APP-ID is unknown. */
    static JSONObject app(Request request) throws Exception {
        JSONObject apps = (JSONObject) StandInServer.data("apps.json");
        return apps.getJSONObject(String.valueOf(request.header("X-WRE-APP-ID")));
    }

    /** The user of the request's token, or null. */
    public static synchronized User userOf(Request request) {
        return sByToken.get(String.valueOf(request.header("X-WRE-TOKEN")));
    }

    /** The user of this user id, or null. */
    public static synchronized User user(String userId) {
        return sUsers.get(userId);
    }

    /** The reply to a request that needs a logged-in user it lacks. */
    public static Reply notLoggedIn() {
        return Reply.error(401, 2002, "invalid token");
    }

    private static Reply dynamic(Request request) throws Exception {
        JSONObject app = app(request);
        if (app == null) {
            return Reply.error(403, 2003, "unknown app");
        }
        JSONObject reply = new JSONObject();
        reply.put("serverUrl", app.getString("serverUrl"));
        return Reply.ok(reply);
    }

    private static synchronized Reply login(Request request) throws Exception {
        if (app(request) == null) {
            return Reply.error(403, 2003, "unknown app");
        }
        JSONObject body = request.json();
        String deviceId = body.getString("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return Reply.error(400, 2004, "no device id");
        }
        User user = sUsers.get(body.getString("userId"));
        if (user == null) {
            user = sByDevice.get(deviceId);
        }
        if (user == null) {
            user = new User(String.valueOf(sNextUserId++));
            sUsers.put(user.userId, user);
        }
        sByDevice.put(deviceId, user);
        return Reply.ok(session(user));
    }

    private static synchronized Reply bind(Request request) throws Exception {
        User user = userOf(request);
        if (user == null) {
            return notLoggedIn();
        }
        JSONObject body = request.json();
        String type = body.getString("accountType");
        String accountId = body.getString("accountId");
        if (!ACCOUNT_TYPES.contains(type) || accountId == null || accountId.isEmpty()) {
            return Reply.error(400, 2001, "bad account");
        }
        User owner = sByAccount.get(type + ":" + accountId);
        if (owner == null) {
            owner = user;
            owner.boundAccounts.put(type, accountId);
            sByAccount.put(type + ":" + accountId, owner);
        }
        sByDevice.put(body.getString("deviceId"), owner);
        JSONObject reply = session(owner);
        reply.put("gameData", owner.gameData);
        return Reply.ok(reply);
    }

    /** Issues a token for the user: the login reply. */
    private static JSONObject session(User user) {
        String token = UUID.randomUUID().toString();
        sByToken.put(token, user);
        JSONObject reply = new JSONObject();
        reply.put("userId", user.userId);
        reply.put("uuid", user.uuid);
        reply.put("token", token);
        reply.put("loginTime", String.valueOf(System.currentTimeMillis() / 1000));
        reply.put("rechargePoints", user.rechargePoints);
        reply.put("aghanimPoints", user.aghanimPoints);
        reply.put("payTotal", money(user.payTotal));
        reply.put("bindAccounts", user.boundAccounts.keySet());
        return reply;
    }

    /** A USD amount as text without trailing zeros: 0, 4.99, 10.5. */
    public static String money(double amount) {
        return new BigDecimal(String.valueOf(amount)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
