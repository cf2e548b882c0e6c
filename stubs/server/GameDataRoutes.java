/*
 * Stand-in for the game server's game-data and redeem-code routes (host
 * game.studio-backend.example, base /warrior): the logged-in user's saved game (upload replaces
 * it, get returns it, "" before any upload, delete clears it) and redeem codes from
 * data/redeem_codes.json, each usable once per user. Every route needs the X-WRE-TOKEN of a login.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import server.GameServerRoutes.User;
import server.StandInServer.Reply;
import server.StandInServer.Request;

public class GameDataRoutes {
    private static final Map<User, Set<String>> sUsedCodes = new HashMap<>();

    static void register(StandInServer server) {
        String base = GameServerRoutes.BASE;
        server.route(GameServerRoutes.HOST, base + "/game/data/upload", GameDataRoutes::upload);
        server.route(GameServerRoutes.HOST, base + "/game/data/get", GameDataRoutes::get);
        server.route(GameServerRoutes.HOST, base + "/game/data/delete", GameDataRoutes::delete);
        server.route(GameServerRoutes.HOST, base + "/redeem/use", GameDataRoutes::redeem);
    }

    private static synchronized Reply upload(Request request) {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        String gameData = request.json().getString("gameData");
        if (gameData == null) {
            return Reply.error(400, 2021, "no game data");
        }
        user.gameData = gameData;
        return Reply.ok(new JSONObject());
    }

    private static synchronized Reply get(Request request) {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        JSONObject reply = new JSONObject();
        reply.put("gameData", user.gameData);
        return Reply.ok(reply);
    }

    private static synchronized Reply delete(Request request) {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        user.gameData = "";
        return Reply.ok(new JSONObject());
    }

    private static synchronized Reply redeem(Request request) throws Exception {
        User user = GameServerRoutes.userOf(request);
        if (user == null) {
            return GameServerRoutes.notLoggedIn();
        }
        String code = request.json().getString("code");
        JSONObject entry = ((JSONObject) StandInServer.data("redeem_codes.json")).getJSONObject(String.valueOf(code));
        if (entry == null) {
            return Reply.error(404, 2022, "unknown redeem code");
        }
        if (!sUsedCodes.computeIfAbsent(user, u -> new HashSet<>()).add(code)) {
            return Reply.error(409, 2023, "redeem code already used");
        }
        JSONObject reply = new JSONObject();
        reply.put("reward", entry.getJSONArray("reward").toJSONString());
        return Reply.ok(reply);
    }
}
