/*
 * Stand-in for the studio backend's content routes (api.studio-backend.example, client-api/rfm,
 * the {"code","data"} wrapper): notices (data/notices.json, by language and app version, each
 * reward received once per user), campaigns (data/campaigns.json, by language, app version and
 * their time window) and gift packs (data/gift_packs.json, by app version and time window, the
 * title in the asked language). Filter keys of the data files stay on the server.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import server.StandInServer.Reply;
import server.StandInServer.Request;

/**
 * Answers the backend's notice, campaign and gift-pack list requests and its notice-reward claims.
 * Each list handler first passes the query through badListRequest and stops at its refusal. It
 * then walks a data file, keeps entries whose version range (and, for campaigns and packs, time
 * window) fits, and adds a copy of each without its filter keys to the wrapped reply. Reward
 * claims share one static set of claimed user and code pairs, so a second claim of the same reward
 * by the same user is refused with 409.
 */
public class ContentRoutes {
    private static final String RFM = "/client-api/rfm/user";
    /**
     * Holds "userId:code" strings, one per reward handed out. Nothing here ever clears it, so a
     * claim stays recorded until the class is unloaded.
     */
    private static final Set<String> sReceivedRewards = new HashSet<>();

    static void register(StandInServer server) {
        server.route(StudioRoutes.BACKEND, RFM + "/notice/list", ContentRoutes::notices);
        server.route(StudioRoutes.BACKEND, RFM + "/notice/reward/receive", ContentRoutes::noticeReward);
        server.route(StudioRoutes.BACKEND, RFM + "/campaign/list", ContentRoutes::campaigns);
        server.route(StudioRoutes.BACKEND, RFM + "/gift/pack/list", ContentRoutes::giftPacks);
    }

    /** The refusal of a list request lacking a known app, a language or a version, else null. */
    private static Reply badListRequest(Request request, String... otherKeys) throws Exception {
        if (!((JSONObject) StandInServer.data("apps.json")).containsKey(request.query.get("appId"))) {
            return StudioRoutes.refused(403, "unknown app");
        }
        for (String key : otherKeys) {
            // Keys are checked in the order the caller gives, so the first missing or empty one is
            // reported. Every caller passes "version", so version is known present by the next
            // check.
            if (request.query.get(key) == null || request.query.get(key).isEmpty()) {
                return StudioRoutes.refused(400, "no " + key);
            }
        }
        // A version must be dot-separated digits: "1.10.2" passes, while "1.x" or "1." gets "bad
        // version".
        return request.query.get("version").matches("\\d+(\\.\\d+)*") ? null : StudioRoutes.refused(400, "bad version");
    }

    /** Whether the entry's minVersion..maxVersion (either may be absent) holds the version. */
    private static boolean forVersion(JSONObject entry, String version) {
        String min = entry.getString("minVersion");
        String max = entry.getString("maxVersion");
        // Both bounds are inclusive: with minVersion "1.2" and maxVersion "2.0", the versions
        // "1.2" and "2.0" both match.
        return (min == null || StudioRoutes.compareVersions(version, min) >= 0) && (max == null || StudioRoutes.compareVersions(version, max) <= 0);
    }

    private static boolean running(JSONObject entry, String fromKey) {
        // Times are Unix seconds and the window is half-open, from fromKey up to but not including
        // endTime. An absent key reads as 0 through getLongValue, so an entry without endTime
        // never runs.
        long now = System.currentTimeMillis() / 1000;
        return entry.getLongValue(fromKey) <= now && now < entry.getLongValue("endTime");
    }

    private static JSONObject shown(JSONObject entry, String... filterKeys) {
        // Keys are removed from a copy, so the entry read from the data file keeps its filter
        // keys.
        JSONObject copy = (JSONObject) entry.clone();
        for (String key : filterKeys) {
            copy.remove(key);
        }
        return copy;
    }

    private static Reply notices(Request request) throws Exception {
        Reply bad = badListRequest(request, "language", "version");
        if (bad != null) {
            return bad;
        }
        JSONArray all = (JSONArray) StandInServer.data("notices.json");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            JSONObject notice = all.getJSONObject(i);
            if (notice.getString("language").equals(request.query.get("language")) && forVersion(notice, request.query.get("version"))) {
                list.add(shown(notice, "language", "minVersion", "maxVersion"));
            }
        }
        return StudioRoutes.wrapped(list);
    }

    private static synchronized Reply noticeReward(Request request) throws Exception {
        JSONObject body = request.json();
        if (!((JSONObject) StandInServer.data("apps.json")).containsKey(body.getString("appId"))) {
            return StudioRoutes.refused(403, "unknown app");
        }
        String userId = body.getString("userId");
        if (userId == null || userId.isEmpty()) {
            return StudioRoutes.refused(400, "no userId");
        }
        JSONArray notices = (JSONArray) StandInServer.data("notices.json");
        for (int i = 0; i < notices.size(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            // A notice whose instanceID matches but has no "reward" key is passed over, so such a
            // claim ends in 404.
            if (notice.getString("instanceID").equals(body.getString("code")) && notice.containsKey("reward")) {
                // The claim is recorded and tested in one add call, and the method is
                // synchronized. For user "42" and code "N1", the first claim stores "42:N1" and
                // returns the reward. A repeat claim finds the pair already stored and gets 409.
                if (!sReceivedRewards.add(userId + ":" + body.getString("code"))) {
                    return StudioRoutes.refused(409, "reward already received");
                }
                return StudioRoutes.wrapped(notice.getJSONArray("reward"));
            }
        }
        return StudioRoutes.refused(404, "no notice reward " + body.getString("code"));
    }

    private static Reply campaigns(Request request) throws Exception {
        Reply bad = badListRequest(request, "language", "version", "userId");
        if (bad != null) {
            return bad;
        }
        JSONArray all = (JSONArray) StandInServer.data("campaigns.json");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            JSONObject campaign = all.getJSONObject(i);
            // Campaigns list the languages they are shown in, so the asked language must be a
            // member of that array. Their window opens at readyTime.
            if (campaign.getJSONArray("languages").contains(request.query.get("language"))
                    && forVersion(campaign, request.query.get("version")) && running(campaign, "readyTime")) {
                list.add(shown(campaign, "languages", "minVersion", "maxVersion"));
            }
        }
        return StudioRoutes.wrapped(list);
    }

    private static Reply giftPacks(Request request) throws Exception {
        Reply bad = badListRequest(request, "language", "version", "userId");
        if (bad != null) {
            return bad;
        }
        JSONArray all = (JSONArray) StandInServer.data("gift_packs.json");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            JSONObject pack = all.getJSONObject(i);
            // Packs are not filtered by language. The language only picks which title is shown.
            if (forVersion(pack, request.query.get("version")) && running(pack, "startTime")) {
                JSONObject titles = pack.getJSONObject("title");
                JSONObject shown = shown(pack, "minVersion", "maxVersion");
                // When the pack has no title in the asked language, the "en" title is used
                // instead.
                shown.put("title", titles.containsKey(request.query.get("language")) ? titles.getString(request.query.get("language")) : titles.getString("en"));
                list.add(shown);
            }
        }
        return StudioRoutes.wrapped(list);
    }
}
