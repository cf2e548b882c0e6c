/*
 * Stand-in for the studio's services other than the game server: the config service
 * (config.example), the BI collector (warrior-bi.example), the mail collector and the studio
 * backend's client API (api.studio-backend.example, the {"code","data"} wrapper). Their data
 * comes from the files in data/.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.StandInServer.Reply;
import server.StandInServer.Request;

public class StudioRoutes {
    static final String BACKEND = "api.studio-backend.example";
    private static final List<String> RECORD_TYPES = Arrays.asList("track", "user_set", "user_add", "user_setOnce", "user_unset", "user_append", "user_del");
    private static final Set<String> sDurationIndexes = new HashSet<>();

    static void register(StandInServer server) throws Exception {
        server.route("config.example", "/ServerLink/server/getUrl4codeAndType", StudioRoutes::configUrl);
        JSONObject configs = (JSONObject) StandInServer.data("configs.json");
        for (String code : configs.keySet()) {
            final JSONObject config = configs.getJSONObject(code);
            server.route("config.example", "/ServerLink/config/" + code + ".json", request -> Reply.ok(config));
        }
        server.route("warrior-bi.example", "/bi/receive/add/event", StudioRoutes::biEvent);
        server.route("warrior-bi.example", "/bi/receive/add/duration", StudioRoutes::biDuration);
        server.route("gw.mailcollect.example", "/mail/add", StudioRoutes::mail);
        server.route(BACKEND, "/client-api/rfm/user/ip/country", StudioRoutes::ipCountry);
    }

    /** The {"code":200,"data":...} reply of the studio backend. */
    static Reply wrapped(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", 200);
        reply.put("data", data);
        return Reply.ok(reply);
    }

    /** The backend's refusal: HTTP 200 with its own code. */
    static Reply refused(int code, String msg) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        return Reply.ok(reply);
    }

    /** Compares dotted versions part by part as numbers ("2.10" is after "2.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static Reply configUrl(Request request) throws Exception {
        String code = request.query.get("code");
        if (!((JSONObject) StandInServer.data("configs.json")).containsKey(code)) {
            return refused(404, "no config " + code);
        }
        return wrapped("https://config.example/ServerLink/config/" + code + ".json");
    }

    private static Reply biEvent(Request request) {
        JSONObject record = request.json();
        String type = record.getString("#type");
        if (request.query.get("appId") == null || !RECORD_TYPES.contains(type)
                || ("track".equals(type) && record.getString("#event_name") == null) || record.getString("#distinct_id") == null) {
            return Reply.error(400, 400, "bad record");
        }
        return wrapped(null);
    }

    private static synchronized Reply biDuration(Request request) {
        for (String key : new String[]{"appId", "eventId", "duration", "eventTime", "eventIndex"}) {
            if (request.query.get(key) == null || request.query.get(key).isEmpty()) {
                return Reply.error(400, 400, "no " + key);
            }
        }
        // The index makes a resent span count once.
        sDurationIndexes.add(request.query.get("eventIndex"));
        return wrapped(sDurationIndexes.size());
    }

    private static Reply mail(Request request) {
        String mail = request.json().getString("mail");
        if (mail == null || !mail.contains("@")) {
            return Reply.error(400, 400, "bad mail");
        }
        return wrapped(null);
    }

    /** The country of the caller's address, from the networks of data/ip_countries.json. */
    private static Reply ipCountry(Request request) throws Exception {
        byte[] address = InetAddress.getByName(request.remoteAddress).getAddress();
        JSONArray networks = (JSONArray) StandInServer.data("ip_countries.json");
        for (int i = 0; i < networks.size(); i++) {
            JSONObject network = networks.getJSONObject(i);
            byte[] base = InetAddress.getByName(network.getString("network")).getAddress();
            int prefix = network.getIntValue("prefix");
            if (base.length == address.length && sameNetwork(address, base, prefix)) {
                JSONObject data = new JSONObject();
                data.put("countryCode", network.getString("country"));
                return wrapped(data);
            }
        }
        return refused(404, "unknown address");
    }

    private static boolean sameNetwork(byte[] address, byte[] base, int prefix) {
        for (int bit = 0; bit < prefix; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((address[bit / 8] & mask) != (base[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
