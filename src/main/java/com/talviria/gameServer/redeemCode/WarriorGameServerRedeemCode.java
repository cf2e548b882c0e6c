package com.talviria.gameServer.redeemCode;

import com.alibaba.fastjson.JSON;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;

import java.util.HashMap;
import java.util.Map;

/**
 * Redeems a gift code for the logged-in user. An unknown or already used code fails with the
 * server's error code; without a login the call fails at once with "1000".
 */
public class WarriorGameServerRedeemCode {
    private static WarriorGameServerRedeemCode m_Inst;

    public static synchronized WarriorGameServerRedeemCode getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerRedeemCode();
        }
        return m_Inst;
    }

    public void useRedeemCode(String code, final WarriorGameServerRedeemCodeRewardCallback callback) {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            callback.onFailed("1000");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        WarriorGameServer.getInstance().post(WarriorGameServer.getInstance().getRedeemCodeUrl(), body, new WarriorGameServer.RequestCallback() {
            @Override
            public void onResult(boolean isSuccess, String result) {
                if (isSuccess) {
                    callback.onSuccess(JSON.parseObject(result).getString("reward"));
                } else {
                    callback.onFailed(WarriorGameServer.errorCode(result));
                }
            }
        });
    }
}
