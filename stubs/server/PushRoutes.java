/*
 * Stand-in for the studio's push registry on api.studio.example: the app posts its Firebase Cloud
 * Messaging token with its app id (an app of data/apps.json) and the device code, and the registry
 * keeps the latest token of each device, the address the studio's pushes go to.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import server.StandInServer.Reply;
import server.StandInServer.Request;

public class PushRoutes {
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();

    static void register(StandInServer server) {
        server.route("api.studio.example", "/client-api/rfm/user/firebase/token/add", PushRoutes::addToken);
    }

    /** The push token registered for a device code, or null. */
    public static String tokenOf(String deviceCode) {
        return sTokens.get(deviceCode);
    }

    private static Reply addToken(Request request) throws Exception {
        JSONObject body = request.json();
        for (String key : new String[]{"token", "deviceCode"}) {
            if (body.getString(key) == null || body.getString(key).isEmpty()) {
                return Reply.error(400, 400, "no " + key);
            }
        }
        if (!((JSONObject) StandInServer.data("apps.json")).containsKey(body.getString("appId"))) {
            return StudioRoutes.refused(404, "unknown app " + body.getString("appId"));
        }
        sTokens.put(body.getString("deviceCode"), body.getString("token"));
        return StudioRoutes.wrapped(null);
    }
}
