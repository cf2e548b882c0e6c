/*
 * Sends login and bind requests through WarriorGameServer.post and, on success, passes the reply
 * through keepSession. keepSession overwrites the shared user id, token and bound-type set before
 * the caller's callback runs. On failure both methods report the code from
 * WarriorGameServer.errorCode and leave the session as it was. Other classes read the session
 * through isLoginIn, getToken, getUserId and isAccountBound, so these reflect the most recent
 * successful reply.
 */
package com.talviria.gameServer.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.newBridge.WarriorBindAccountResult;
import com.talviria.gameServer.login.newBridge.WarriorBindThridAccountCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The game-server session: logs the device's user in (the cached user id, or a new tourist
 * account when it is empty), keeps the user id and token the other game-server requests send, and
 * binds third-party accounts to the user. A bound account that belongs to another user logs that
 * user in instead, so the session follows the returned user.
 */
public class WarriorGameServerLogin {
    private static WarriorGameServerLogin m_Inst;

    /**
     * Volatile so that a write made in a reply callback is visible to readers on other threads.
     */
    private volatile String m_UserId = "";
    /**
     * Stays null until the first successful login or bind, and isLoginIn tests exactly this, so
     * the token also serves as the logged-in flag.
     */
    private volatile String m_Token = null;
    /**
     * Guarded by its own monitor, because keepSession rebuilds it while isAccountBound may read it
     * from another thread.
     */
    private final Set<String> m_BoundAccountTypes = new HashSet<>();

    public static WarriorGameServerLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerLogin();
        }
        return m_Inst;
    }

    /**
     * The user id reported on success is the one the server returned, read from m_UserId after
     * keepSession, and it can differ from the userId sent.
     */
    public void loginWithUserId(String userId, String deviceId, final WarriorGameServerLoginCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        body.put("deviceId", deviceId);
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getLoginUrl(), body, new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (!isSuccess) {
                    callback.onFailed(WarriorGameServer.errorCode(result));
                    return;
                }
                // The session is stored before the callback runs, so code inside onSuccess already
                // sees the new token and user id.
                JSONObject reply = keepSession(result);
                // fastjson's getLongValue gives 0 for an absent field, so missing point values
                // arrive as 0 rather than failing.
                callback.onSuccess(m_UserId, reply.getString("uuid"), reply.getString("loginTime"),
                        reply.getLongValue("rechargePoints"), reply.getLongValue("aghanimPoints"), reply.getString("payTotal"));
            }
        });
    }

    /**
     * Follows the same path as loginWithUserId. The server may answer with a different user, and
     * the result carries whatever user keepSession stored.
     */
    public void bindThirdAccount(String userId, String deviceId, final String accountType, String accountId,
                                 final WarriorBindThridAccountCallback<WarriorBindAccountResult> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        body.put("deviceId", deviceId);
        body.put("accountType", accountType);
        body.put("accountId", accountId);
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getBindUrl(), body, new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (!isSuccess) {
                    callback.onFailed(WarriorGameServer.errorCode(result));
                    return;
                }
                JSONObject reply = keepSession(result);
                callback.onSuccess(new WarriorBindAccountResult(m_UserId, reply.getString("uuid"), reply.getString("gameData")));
            }
        });
    }

    /**
     * Parses the reply once and returns the parsed object, so callers read their extra fields
     * without parsing again. For example, bindAccounts ["google","vk"] makes
     * isAccountBound("google") true and isAccountBound("facebook") false.
     */
    private JSONObject keepSession(String result) {
        JSONObject reply = JSON.parseObject(result);
        m_UserId = reply.getString("userId");
        m_Token = reply.getString("token");
        JSONArray bound = reply.getJSONArray("bindAccounts");
        // The clear and refill happen under one lock, so a reader never sees a half-built set. A
        // reply without bindAccounts leaves the set empty.
        synchronized (m_BoundAccountTypes) {
            m_BoundAccountTypes.clear();
            if (bound != null) {
                for (int i = 0; i < bound.size(); i++) {
                    m_BoundAccountTypes.add(bound.getString(i));
                }
            }
        }
        return reply;
    }

    public boolean isLoginIn() {
        return m_Token != null;
    }

    public String getToken() {
        return m_Token;
    }

    // "" before the first login.
    public String getUserId() {
        return m_UserId;
    }

    // Whether the logged-in user has an account of this type ("google", "facebook", "vk") bound.
    public boolean isAccountBound(String accountType) {
        synchronized (m_BoundAccountTypes) {
            return m_BoundAccountTypes.contains(accountType);
        }
    }
}
