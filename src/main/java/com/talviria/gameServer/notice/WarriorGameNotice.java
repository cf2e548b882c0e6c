/*
 * Calls the studio backend directly through WarriorHttpTools rather than WarriorGameServer, and
 * reads the app id from the game config key warrior_server_app_id on each call. The notice list is
 * a GET with query parameters. The reward claim is a POST with a JSON body. Each
 * WarriorRfmCallback answer goes straight to the caller's callback, and nothing is kept between
 * calls.
 */
package com.talviria.gameServer.notice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.socket.WarriorHttpTools;
import com.talviria.socket.WarriorRfmCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's notices from the studio backend: the list for a language and game version, and
 * taking a notice's reward, once per user. Callbacks run on HttpThread.
 */
public class WarriorGameNotice {
    private static WarriorGameNotice m_Inst;

    public static synchronized WarriorGameNotice getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameNotice();
        }
        return m_Inst;
    }

    public void requestNoticeDataNew(String language, String gameVersion, final WarriorGameNewNoticeCallback callback) {
        // language and gameVersion are placed into the query exactly as given.
        String url = String.format("https://api.studio-backend.example/client-api/rfm/user/notice/list?appId=%s&language=%s&version=%s",
                WarriorGame.getInstance().getGameConfig("warrior_server_app_id"), language, gameVersion);
        WarriorHttpTools.doHttpGet(url, new HashMap<String, String>(), new WarriorRfmCallback() {
            @Override
            public void onData(JSONObject reply) {
                // A reply without a data array becomes an empty array, so onSuccess never receives
                // null.
                JSONArray notices = reply.getJSONArray("data");
                callback.onSuccess(notices == null ? new JSONArray() : notices);
            }

            @Override
            public void onError(String code) {
                callback.onFailed(code);
            }
        });
    }

    public void costReward(String userId, String noticeCode, final WarriorGameNoticeRewardCallback callback) {
        JSONObject body = new JSONObject();
        body.put("appId", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        body.put("userId", userId);
        body.put("code", noticeCode);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WarriorHttpTools.doHttpPost("https://api.studio-backend.example/client-api/rfm/user/notice/reward/receive", body.toJSONString(), headers, new WarriorRfmCallback() {
            @Override
            public void onData(JSONObject reply) {
                // Success carries nothing from the reply; reaching onData alone counts as a
                // completed claim.
                callback.onSuccess();
            }

            @Override
            public void onError(String code) {
                callback.onFailed(code);
            }
        });
    }
}
