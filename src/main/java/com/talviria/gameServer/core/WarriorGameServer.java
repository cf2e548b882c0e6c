package com.talviria.gameServer.core;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

import java.util.HashMap;
import java.util.Map;

/**
 * The game server: its endpoint URLs and the requests of the classes that call it. The base URL
 * is the config key "warrior_server_url"; init asks the server's dynamic configuration for the
 * address serving this app id, channel and version, and keeps the configured one when that fails.
 * Every request carries the X-WRE headers and the login token, runs on HttpThread, and succeeds
 * only with HTTP 200, whose body is the flat JSON reply.
 */
public class WarriorGameServer {
    private static final String TAG = "WarriorGameServer";
    private static WarriorGameServer m_Inst;

    private String m_ServerUrl = "";
    private volatile boolean m_IsRequestDynamicFinish = false;

    public interface RequestCallback {
        void onResult(boolean isSuccess, String result);
    }

    public static WarriorGameServer getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServer();
        }
        return m_Inst;
    }

    public void init() {
        m_ServerUrl = WarriorGame.getInstance().getGameConfig("warrior_server_url");
        request("GET", m_ServerUrl + "/dynamic", null, new RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (isSuccess) {
                    String url = JSON.parseObject(result).getString("serverUrl");
                    if (url != null && !url.isEmpty()) {
                        m_ServerUrl = url;
                    }
                } else {
                    Log.e(TAG, "dynamic config failed, keeping " + m_ServerUrl + ": " + result);
                }
                m_IsRequestDynamicFinish = true;
            }
        });
    }

    public boolean isRequestDynamicFinish() {
        return m_IsRequestDynamicFinish;
    }

    public String getAppVersion() {
        Activity act = WarriorGame.getInstance().GetBindActivity();
        return act == null ? "" : WarriorUtil.GetAppVersionName(act);
    }

    public String getLoginUrl() { return m_ServerUrl + "/user/login"; }

    public String getBindUrl() { return m_ServerUrl + "/user/bind"; }

    public String getGameDataUploadUrl() { return m_ServerUrl + "/game/data/upload"; }

    public String getGameDataRequestUrl() { return m_ServerUrl + "/game/data/get"; }

    public String getGameDataDeleteUrl() { return m_ServerUrl + "/game/data/delete"; }

    public String getRedeemCodeUrl() { return m_ServerUrl + "/redeem/use"; }

    public String getCreateOrderUrl() { return m_ServerUrl + "/order/create"; }

    public String getVerifyOrderUrl() { return m_ServerUrl + "/order/verify"; }

    public String getCostOrderUrl() { return m_ServerUrl + "/order/cost"; }

    public String getAghanimItemUrl() { return m_ServerUrl + "/aghanim/item/list"; }

    public String getAghanimCostUrl() { return m_ServerUrl + "/aghanim/item/cost"; }

    public String getAghanimCostPointsUrl() { return m_ServerUrl + "/aghanim/points/cost"; }

    /**
     * Queues a POST of the body as JSON; the callback runs on HttpThread with the reply body, or
     * the error body or exception message.
     */
    public void post(final String url, final Map<String, Object> body, final RequestCallback callback) {
        request("POST", url, JSON.toJSONString(body), callback);
    }

    public void get(final String url, final RequestCallback callback) {
        request("GET", url, null, callback);
    }

    private void request(final String method, final String url, final String body, final RequestCallback callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        headers.put("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
        headers.put("X-WRE-VERSION", getAppVersion());
        headers.put("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
        String token = WarriorGameServerLogin.getInstance().getToken();
        if (token != null) {
            headers.put("X-WRE-TOKEN", token);
        }
        WarriorHttpCallback httpCallback = new WarriorHttpCallback() {
            @Override
            public void onSuccess(String data) {
                reply(true, data);
            }

            @Override
            public void onFailed(int code, String data) {
                reply(false, data);
            }

            @Override
            public void onThrow(String data) {
                reply(false, data);
            }

            private void reply(boolean isSuccess, String result) {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, method + " " + url + " -> " + isSuccess + " " + result);
                }
                callback.onResult(isSuccess, result);
            }
        };
        if (body == null) {
            WarriorHttpTools.doHttpGet(url, headers, httpCallback);
        } else {
            WarriorHttpTools.doHttpPost(url, body, headers, httpCallback);
        }
    }

    /**
     * The error code a failed request reports: the server's numeric "code" when its error body
     * carries one, else "1003".
     */
    public static String errorCode(String result) {
        try {
            JSONObject object = JSON.parseObject(result);
            if (object != null && object.containsKey("code")) {
                return object.getString("code");
            }
        } catch (Exception e) {
            // not a JSON error body
        }
        return "1003";
    }
}
