/*
 * Builds the lookup URL from the configured server app id, sends a GET with no extra headers, and
 * reads the country from the data object of the JSON reply. The callback is reached only when the
 * reply's code field is 200 and its data holds a non-empty countryCode. On any other outcome the
 * caller hears nothing back, so callers cannot wait on a failure reply.
 */
package com.talviria.countryCode;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

import java.util.HashMap;

/**
 * Asks the studio backend for the country of the IP address the request comes from. The callback
 * runs on HttpThread and only on success; a failure is logged.
 */
public class WarriorCountryCode {
    private static final String TAG = "WarriorCountryCode";
    private static WarriorCountryCode m_Inst;

    public static synchronized WarriorCountryCode getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorCountryCode();
        }
        return m_Inst;
    }

    public void getCountryCode(final WarriorCountryCodeCallback callback) {
        // The app id comes from the game config key warrior_server_app_id.
        String url = String.format("https://api.studio-backend.example/client-api/rfm/user/ip/country?appId=%s",
                WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        WarriorHttpTools.doHttpGet(url, new HashMap<String, String>(), new WarriorHttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONObject reply = JSON.parseObject(data);
                // getIntValue gives 0 when code is missing, so such a reply counts as a failure
                // and code becomes null.
                String code = reply.getIntValue("code") == 200 ? reply.getJSONObject("data").getString("countryCode") : null;
                // An empty countryCode is treated like a missing one.
                if (code == null || code.isEmpty()) {
                    Log.e(TAG, "no country in " + data);
                    return;
                }
                callback.onSuccess(code);
            }

            @Override
            public void onFailed(int code, String data) {
                Log.e(TAG, "country lookup failed: " + code);
            }

            @Override
            public void onThrow(String data) {
                Log.e(TAG, "country lookup failed: " + data);
            }
        });
    }
}
