/*
 * Fetches the gift packs offered to a user with one GET, built from the game's configured app id
 * and the caller's user, language and version. WarriorRfmCallback turns the reply into data or an
 * error code. Each element of the reply's "data" array becomes one WarriorCampaignGiftPackData,
 * and the list goes to onSuccess.
 */
package com.talviria.refinedOperation.giftPack;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.socket.WarriorHttpTools;
import com.talviria.socket.WarriorRfmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The gift packs offered to a user, for a language and game version, from the studio backend.
 * Callbacks run on HttpThread.
 */
public class WarriorOperationGiftPack {
    private static WarriorOperationGiftPack m_Inst;

    public static synchronized WarriorOperationGiftPack getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorOperationGiftPack();
        }
        return m_Inst;
    }

    public void getGiftPackDataList(String userId, String language, String gameVersion, final WarriorCampaignGiftPackCallback callback) {
        String url = String.format("https://api.studio-backend.example/client-api/rfm/user/gift/pack/list?appId=%s&userId=%s&language=%s&version=%s",
                WarriorGame.getInstance().getGameConfig("warrior_server_app_id"), userId, language, gameVersion);
        WarriorHttpTools.doHttpGet(url, new HashMap<String, String>(), new WarriorRfmCallback() {
            @Override
            public void onData(JSONObject reply) {
                List<WarriorCampaignGiftPackData> packs = new ArrayList<>();
                JSONArray data = reply.getJSONArray("data");
                // A reply without a "data" array gives an empty list rather than a failure.
                for (int i = 0; data != null && i < data.size(); i++) {
                    packs.add(new WarriorCampaignGiftPackData(data.getJSONObject(i)));
                }
                callback.onSuccess(packs);
            }

            @Override
            public void onError(String code) {
                // code is numeric here (the body's code, the HTTP status or "-1" from
                // WarriorRfmCallback), so the parse does not throw.
                callback.onFailed(Integer.parseInt(code), "gift pack request failed");
            }
        });
    }
}
