/*
 * Sends a GET with the app id, language, version and user id in the query string. It turns each
 * element of the reply's data array into a WarriorCampaignData, keeping the server's order.
 * Success and error both go to the caller's callback through the WarriorRfmCallback adapter.
 */
package com.talviria.gameServer.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.socket.WarriorHttpTools;
import com.talviria.socket.WarriorRfmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The campaigns open to a user, for a language and game version, from the studio backend.
 * Callbacks run on HttpThread.
 */
public class WarriorGameActivity {
    private static WarriorGameActivity m_Inst;

    public static synchronized WarriorGameActivity getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameActivity();
        }
        return m_Inst;
    }

    public void requestActivityDataList(String language, String gameVersion, String userId, final WarriorGameCampaignCallback callback) {
        String url = String.format("https://api.studio-backend.example/client-api/rfm/user/campaign/list?appId=%s&language=%s&version=%s&userId=%s",
                WarriorGame.getInstance().getGameConfig("warrior_server_app_id"), language, gameVersion, userId);
        // No extra headers are sent.
        WarriorHttpTools.doHttpGet(url, new HashMap<String, String>(), new WarriorRfmCallback() {
            @Override
            public void onData(JSONObject reply) {
                List<WarriorCampaignData> campaigns = new ArrayList<>();
                JSONArray data = reply.getJSONArray("data");
                // A missing data array yields an empty list, which is still passed to onSuccess.
                for (int i = 0; data != null && i < data.size(); i++) {
                    campaigns.add(new WarriorCampaignData(data.getJSONObject(i)));
                }
                callback.onSuccess(campaigns);
            }

            @Override
            public void onError(String code) {
                // The code from the adapter is passed on unchanged.
                callback.onFailed(code);
            }
        });
    }
}
