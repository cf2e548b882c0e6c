/*
 * Each call checks the login first. It then sends through WarriorGameServer, which adds the
 * headers and token, and maps its boolean result onto the caller's callback. Upload posts the save
 * as the gameData field of a JSON object, request reads that same field back, and delete posts an
 * empty object.
 */
package com.talviria.gameServer.gameData;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's saved game, kept on the game server: upload replaces it, request fetches
 * it, delete clears it. Without a login each call fails at once with "1000"; a server failure
 * gives the server's code or "1003". Callbacks run on HttpThread.
 */
public class WarriorGameServerData {
    private static WarriorGameServerData m_Inst;

    public static synchronized WarriorGameServerData getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerData();
        }
        return m_Inst;
    }

    public void uploadGameData(String gameData, final WarriorGameServerDataUploadCallback callback) {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            // This failure is reported synchronously on the caller's thread, before any request,
            // unlike the server replies, which come on HttpThread.
            callback.onFailed("1000");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        // The body is sent as {"gameData": ...}. The save is a string, so it is escaped as a JSON
        // string rather than nested as an object.
        body.put("gameData", gameData);
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getGameDataUploadUrl(), body, new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (isSuccess) {
                    callback.onSuccess();
                } else {
                    // errorCode gives the error body's code; for example {"code":5} becomes "5".
                    // It gives "1003" when the body is not JSON or has no code.
                    callback.onFailed(WarriorGameServer.errorCode(result));
                }
            }
        });
    }

    public void requestGameData(final WarriorGameServerDataRequestCallback callback) {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            callback.onFailed("1000");
            return;
        }
        WarriorGameServer.getInstance().get(WarriorGameServer.getInstance().getGameDataRequestUrl(), new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (isSuccess) {
                    // A reply without gameData gives "" to onSuccess, so callers cannot tell it
                    // apart from an empty save.
                    String gameData = JSON.parseObject(result).getString("gameData");
                    callback.onSuccess(gameData == null ? "" : gameData);
                } else {
                    callback.onFailed(WarriorGameServer.errorCode(result));
                }
            }
        });
    }

    public void deleteGameData(Activity act, final WarriorGameServerDataDeleteCallback callback) {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            callback.onFailed("1000");
            return;
        }
        // The empty map becomes {}, and because the body is not null, request sends a POST rather
        // than a GET.
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getGameDataDeleteUrl(), new HashMap<String, Object>(), new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (isSuccess) {
                    callback.onSuccess();
                } else {
                    callback.onFailed(WarriorGameServer.errorCode(result));
                }
            }
        });
    }
}
