/*
 * Runs game-server login and third-party account binding, and sends analytics events along the
 * way. login takes the server user id cached in SharedPreferences and the device's Android id and
 * sends both to WarriorGameServerLogin; a successful reply overwrites the cached id and reaches
 * the caller as a WarriorLoginUnifyResult. bindThirdAccount first gets an account id from the
 * Facebook, Google or VK wrapper picked by the account type string, then asks the server to bind
 * it to the cached user and device, caching the returned server user id too. Both flows keep the
 * caller's Activity and callback in instance fields, so a second call before the first finishes
 * replaces them.
 */
package com.talviria.gameServer.login.newBridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.login.WarriorGameServerLoginCallback;
import com.talviria.gameServer.login.bridge.WarriorLoginUnifyResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFBLoginResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorGoogleLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLoginResult;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorLoginBridge {
    private final static String TAG = "WarriorLoginBridge";
    private static WarriorLoginBridge m_Inst = null;
    /**
     * Callback of the login in progress; set to null after the server answers, whether it succeeds
     * or fails.
     */
    private WarriorLoginCallBack<WarriorLoginUnifyResult> m_WarriorLoginCallback;
    /**
     * Callback of the bind in progress; it is read when each bind step finishes, so a newer
     * bindThirdAccount call redirects pending results to its own callback.
     */
    private WarriorBindThridAccountCallback<WarriorBindAccountResult> m_WarriorBindCallback;
    /**
     * Activity last passed to login or bindThirdAccount; its SharedPreferences hold the server
     * user id that a successful login or bind writes.
     */
    private Activity m_BindActivity = null;

    /**
     * Creates the single shared instance on first call, without locking.
     */
    public static WarriorLoginBridge getInstance() {
        if (null == m_Inst) {
            m_Inst = new WarriorLoginBridge();
        }
        return m_Inst;
    }

    /**
     * Sends the cached user id and device id to the game server and reports the outcome as a login
     * event, with result 1 on success or 0 on failure plus the milliseconds since this call.
     */
    private void loginGameServer(String _userId, String _deviceId) {
        long _curTime = System.currentTimeMillis();
        // Captures the current callback so the reply reaches the caller that started this login
        // even if the field changes meanwhile.
        WarriorLoginCallBack<WarriorLoginUnifyResult> _callback = m_WarriorLoginCallback;
        WarriorGameServerLogin.getInstance().loginWithUserId(_userId, _deviceId, new WarriorGameServerLoginCallback() {
            @Override
            public void onSuccess(String userId, String uuid, String loginTime, long rechargePoints, long aghanimPoints, String payTotal) {
                // The success event uses the user id returned by the server, not the one that was
                // sent.
                event2WarriorAnalytics(1, userId, "", (System.currentTimeMillis() - _curTime));
                // Caches the server's id so the next login sends it instead of the earlier value,
                // which is empty on a first run.
                saveUserIdToLocalCache(m_BindActivity, userId);
                WarriorLoginUnifyResult _uniResult = new WarriorLoginUnifyResult(userId, uuid, loginTime, rechargePoints, aghanimPoints, payTotal);
                _callback.onSuccess(_uniResult);
                eventUserId2ThinkingData(userId);
                // The field is cleared only after the caller's callback has returned.
                m_WarriorLoginCallback = null;
            }

            @Override
            public void onFailed(String _ec) {
                // The failure event records the id that was sent and the server's error code.
                event2WarriorAnalytics(0, _userId, _ec, (System.currentTimeMillis() - _curTime));
                Log.e(TAG, "登录失败:" + _ec);
                _callback.onFailed(_ec);
                m_WarriorLoginCallback = null;
            }
        });
    }

    /**
     * On success the server user id in the result replaces the cached one, so later logins use the
     * bound account's user.
     */
    private void bindAccount(String _userId, String _deviceId, String _account_type, String _account_id) {
        WarriorGameServerLogin.getInstance().bindThirdAccount(_userId, _deviceId, _account_type, _account_id, new WarriorBindThridAccountCallback<WarriorBindAccountResult>() {
            @Override
            public void onSuccess(WarriorBindAccountResult _result) {
                saveUserIdToLocalCache(m_BindActivity, _result.getServerUserId());
                eventBindAccount(1, _account_type, _account_id, "");
                m_WarriorBindCallback.onSuccess(_result);
            }

            @Override
            public void onFailed(String _ec) {
                eventBindAccount(0, _account_type, _account_id, _ec);
                m_WarriorBindCallback.onFailed(_ec);
            }
        });
    }

    /**
     * Builds the "login" analytics event; _result is 11 when login starts and 1 or 0 once the
     * server replies.
     */
    public void event2WarriorAnalytics(int _result, String _userId, String _reason, long _time) {
        Map<String, Object> _eventMap = new HashMap<>();
        _eventMap.put("login_result", _result);
        _eventMap.put("login_user_id", _userId);
        _eventMap.put("login_reason", _reason);
        _eventMap.put("login_deltatime", _time);
        WarriorAnalytics.getInstance().event("login", _eventMap);
    }

    /**
     * Stores the server user id as a user property in the thinking analytics SDK; a JSONException
     * while building the object is only logged.
     */
    public void eventUserId2ThinkingData(String _user_id) {
        try {
            JSONObject _propertis = new JSONObject();
            _propertis.put("warrior_game_server_user_id", _user_id);
            WarriorThinkingAnalytics.getInstance().setUserProperties("set", _propertis);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void eventFacebookId2ThinkingData(String _id) {
        try {
            JSONObject _propertis = new JSONObject();
            _propertis.put("warrior_facebook_user_id", _id);
            WarriorThinkingAnalytics.getInstance().setUserProperties("set", _propertis);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds the "bind_account" event; _result is 11 at start, 12 after the third-party login
     * succeeds, 13 when it fails, 1 or 0 from the server bind, and -1 for an unknown type; _other
     * carries an error code, email or message.
     */
    public void eventBindAccount(int _result, String _account_type, String _account_id, String _other) {
        Map<String, Object> _eventMap = new HashMap<>();
        _eventMap.put("result", _result);
        _eventMap.put("other_info", _other);
        _eventMap.put("account_type", _account_type);
        _eventMap.put("account_id", _account_id);
        WarriorAnalytics.getInstance().event("bind_account", _eventMap);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so a
     * following getLocalCacheUserId already sees the new id.
     */
    private void saveUserIdToLocalCache(Activity _act, String _user_id) {
        SharedPreferences sp = _act.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("warrior_server_user_id", _user_id);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing is cached yet, and login then sends that empty id.
     */
    private String getLocalCacheUserId(Activity _act) {
        SharedPreferences sp = _act.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE);
        return sp.getString("warrior_server_user_id", "");
    }

    public void login(Activity _act, WarriorLoginCallBack<WarriorLoginUnifyResult> _callback) {
        m_WarriorLoginCallback = _callback;
        m_BindActivity = _act;
        String _device_id = WarriorTouristLogin.getInstance().getAndroidId(_act);
        String _curUserId = getLocalCacheUserId(_act);
        // The start event goes out before the server request, with zero elapsed time.
        event2WarriorAnalytics(11, _curUserId, "", 0);
        loginGameServer(_curUserId, _device_id);
    }

    public void bindThirdAccount(Activity _act, String _account_type, WarriorBindThridAccountCallback<WarriorBindAccountResult> _callback) {
        m_BindActivity = _act;
        m_WarriorBindCallback = _callback;
        // Fails at once with "1000" when WarriorGameServer reports its dynamic request unfinished,
        // before any third-party login starts.
        if (!WarriorGameServer.getInstance().isRequestDynamicFinish()) {
            m_WarriorBindCallback.onFailed("1000");
            return;
        }

        // Device and user id are read now, before the third-party login UI runs, and are captured
        // by the callbacks below.
        String _deviceId = WarriorTouristLogin.getInstance().getAndroidId(_act);
        String _userId = getLocalCacheUserId(_act);
        eventBindAccount(11, _account_type, "", "");
        // The type must be exactly "facebook", "google" or "vk" (case-sensitive); any other value
        // fails with "1001", and a null type throws NullPointerException here.
        if (_account_type.equals("facebook")) {
            WarriorFacebookLogin.getInstance().login(_act, new WarriorLoginCallBack<WarriorFBLoginResult>() {
                @Override
                public void onSuccess(WarriorFBLoginResult _result) {
                    String _accountId = _result.getUserId();
                    // Only the Facebook branch also stores the account id as an analytics user
                    // property.
                    eventFacebookId2ThinkingData(_accountId);
                    eventBindAccount(12, "facebook", _accountId, "");
                    bindAccount(_userId, _deviceId, _account_type, _accountId);
                }

                @Override
                public void onFailed(String _ec) {
                    eventBindAccount(13, "facebook", "", _ec);
                    m_WarriorBindCallback.onFailed(_ec);
                }
            });
        } else if (_account_type.equals("google")) {
            WarriorGoogleLogin.getInstance().login(_act, new WarriorLoginCallBack<String>() {
                @Override
                public void onSuccess(String _result) {
                    // The email that WarriorGoogleLogin caches just before it calls onSuccess is
                    // reported as other_info.
                    eventBindAccount(12, "google", _result, WarriorGoogleLogin.getInstance().getMailInfo());
                    bindAccount(_userId, _deviceId, _account_type, _result);
                }

                @Override
                public void onFailed(String _ec) {
                    eventBindAccount(13, "google", "", _ec);
                    m_WarriorBindCallback.onFailed(_ec);
                }
            });
        } else if (_account_type.equals("vk")) {
            WarriorVKLogin.getInstance().login(new WarriorLoginCallBack<WarriorVKLoginResult>() {
                @Override
                public void onSuccess(WarriorVKLoginResult _result) {
                    String _accountId = _result.getUserId();
                    eventBindAccount(12, "vk", _accountId, "");
                    bindAccount(_userId, _deviceId, _account_type, _accountId);
                }

                @Override
                public void onFailed(String _ec) {
                    eventBindAccount(13, "vk", "", _ec);
                    m_WarriorBindCallback.onFailed(_ec);
                }
            });
        } else {
            eventBindAccount(-1, _account_type, "", "非法账号类型");
            m_WarriorBindCallback.onFailed("1001");
        }
    }
}
