/*
 * Stand-in for the services behind the Unity jobs that are not the game server: the A/B-test
 * assignment service (gw.eo/gw.ru.abtest-service.example), the studio backend's feature config and
 * its reward-link awards (api.studio-backend.example, the {"code","data"} wrapper). Experiments,
 * feature config and award codes come from the files in data/.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import server.StandInServer.Reply;
import server.StandInServer.Request;

public class UnityRoutes {
    private static final String ASSIGN = "/experiment/client/experiment/assign/all";
    private static final Set<String> sReceived = new HashSet<>();

    static void register(StandInServer server) {
        server.route("gw.eo.abtest-service.example", ASSIGN, UnityRoutes::assign);
        server.route("gw.ru.abtest-service.example", ASSIGN, UnityRoutes::assign);
        server.route(StudioRoutes.BACKEND, "/client-api/rfm/user/feature/config/get", UnityRoutes::featureConfig);
        server.route(StudioRoutes.BACKEND, "/client-api/rfm/user/award/info", request -> award(request.query, false));
        server.route(StudioRoutes.BACKEND, "/client-api/rfm/user/award/receive", request -> award(request.json(), true));
    }

    /**
     * The experiments of data/abtest_experiments.json that take in users whose first version lies
     * in their window, each with the variant this user falls in: a hash of user id and experiment
     * key, spread over the variants' weights, so a user keeps their variant.
     */
    private static Reply assign(Request request) throws Exception {
        JSONObject body = request.json();
        for (String key : new String[]{"userId", "appId", "nowVersion", "firstVersion"}) {
            if (body.getString(key) == null || body.getString(key).isEmpty()) {
                return Reply.error(400, 400, "no " + key);
            }
        }
        if (!body.getString("firstVersion").matches("\\d+(\\.\\d+)*")) {
            return Reply.error(400, 400, "bad firstVersion");
        }
        JSONObject app = ((JSONObject) StandInServer.data("abtest_experiments.json")).getJSONObject(body.getString("appId"));
        if (app == null) {
            return StudioRoutes.refused(404, "unknown app");
        }
        String firstVersion = body.getString("firstVersion");
        JSONArray assigned = new JSONArray();
        JSONArray experiments = app.getJSONArray("experiments");
        for (int i = 0; i < experiments.size(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            String from = experiment.getString("firstVersionFrom");
            String to = experiment.getString("firstVersionTo");
            if (StudioRoutes.compareVersions(firstVersion, from) < 0 || (to != null && StudioRoutes.compareVersions(firstVersion, to) > 0)) {
                continue;
            }
            JSONObject variant = variantOf(body.getString("userId"), experiment);
            JSONObject item = new JSONObject();
            item.put("experimentType", experiment.getString("experimentType"));
            item.put("experimentKey", experiment.getString("experimentKey"));
            item.put("version", experiment.getIntValue("version"));
            item.put("variantLabel", variant.getString("label"));
            item.put("variantParameters", variant.getJSONObject("parameters"));
            assigned.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("experiments", assigned);
        data.put("config", app.getJSONObject("config"));
        return StudioRoutes.wrapped(data);
    }

    private static JSONObject variantOf(String userId, JSONObject experiment) throws Exception {
        JSONArray variants = experiment.getJSONArray("variants");
        int total = 0;
        for (int i = 0; i < variants.size(); i++) {
            total += variants.getJSONObject(i).getIntValue("weight");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((userId + ":" + experiment.getString("experimentKey")).getBytes(StandardCharsets.UTF_8));
        long point = (((hash[0] & 0xffL) << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff)) % total;
        for (int i = 0; ; i++) {
            point -= variants.getJSONObject(i).getIntValue("weight");
            if (point < 0) {
                return variants.getJSONObject(i);
            }
        }
    }

    /**
     * The app's entry of data/feature_config.json. It carries its own top-level key
     * ("featureInfo"), because the app hands the data object to Unity as it is.
     */
    private static Reply featureConfig(Request request) throws Exception {
        JSONObject config = ((JSONObject) StandInServer.data("feature_config.json")).getJSONObject(String.valueOf(request.query.get("appId")));
        return config == null ? StudioRoutes.refused(404, "unknown app") : StudioRoutes.wrapped(config);
    }

    /**
     * A reward link's award code (data/reward_links.json) for this user: 0 (with the award when
     * asked about; received now when receiving), 1 no such code, 20 already received. A code is
     * received once per user.
     */
    private static synchronized Reply award(Map<String, ?> params, boolean receive) throws Exception {
        for (String key : new String[]{"appId", "code", "userId"}) {
            if (params.get(key) == null || String.valueOf(params.get(key)).isEmpty()) {
                return StudioRoutes.refused(400, "no " + key);
            }
        }
        JSONObject codes = ((JSONObject) StandInServer.data("reward_links.json")).getJSONObject(String.valueOf(params.get("appId")));
        if (codes == null) {
            return StudioRoutes.refused(404, "unknown app");
        }
        String code = String.valueOf(params.get("code"));
        String receipt = params.get("appId") + "/" + code + "/" + params.get("userId");
        JSONObject data = new JSONObject();
        if (!codes.containsKey(code)) {
            data.put("state", 1);
        } else if (sReceived.contains(receipt)) {
            data.put("state", 20);
        } else {
            data.put("state", 0);
            if (receive) {
                sReceived.add(receipt);
            } else {
                data.put("data", codes.getString(code));
            }
        }
        return StudioRoutes.wrapped(data);
    }
}
